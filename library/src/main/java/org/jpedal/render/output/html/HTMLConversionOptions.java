/*
 * Adds four HTML-only switches to the shared conversion options; each can be set under a
 * command-line key or a property key and is read back through its getter.
 */
package org.jpedal.render.output.html;

import java.util.Map;

import org.jpedal.render.output.ConversionOptions;

/**
 * Conversion options of the HTML output.
 */
public class HTMLConversionOptions extends ConversionOptions {

    /**
     * All four stay false unless their key is applied.
     */
    private boolean disableComments, addJavaScript, inlineSVG, overlay;

    public HTMLConversionOptions(final Map<String, String> options) {
        super(options);
    }

    @Override
    protected void applyOption(final String key, final String value) {
        // Both spellings of a key set the same flag, each value parsed by isTrue; any other key
        // goes to ConversionOptions so the shared options still apply.
        switch (key) {
            case "--disable-comments":
            case "org.jpedal.pdf2html.disableComments":
                disableComments = isTrue(value);
                break;
            case "--add-javascript":
            case "org.jpedal.pdf2html.addJavaScript":
                addJavaScript = isTrue(value);
                break;
            case "--inline-svg":
            case "org.jpedal.pdf2html.inlineSVG":
                inlineSVG = isTrue(value);
                break;
            case "--overlay":
            case "org.jpedal.pdf2html.overlay":
                overlay = isTrue(value);
                break;
            default:
                super.applyOption(key, value);
                break;
        }
    }

    public boolean getDisableComments() {
        return disableComments;
    }

    public boolean getAddJavaScript() {
        return addJavaScript;
    }

    public boolean getInlineSVG() {
        return inlineSVG;
    }

    public boolean getOverlay() {
        return overlay;
    }
}
