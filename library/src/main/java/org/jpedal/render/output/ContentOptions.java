/*
 * Reads the output-mode-0 settings from the same map of flags and property names as the other
 * options. Its own three keys are taken here, and every other key is handed on to applyOption.
 */
package org.jpedal.render.output;

import java.util.Map;

/**
 * Output mode 0: the page content only (page HTML, SVG and properties.json), no viewer.
 */
public class ContentOptions extends OutputModeOptions {

    private boolean inlineCss;
    private String firstPageName;
    private String contentPrefix;

    public ContentOptions(final Map<String, String> options) {
        loadOptions(options);
    }

    @Override
    protected final int getOutputMode() {
        return 0;
    }

    /**
     * Each field has a flag spelling and a property spelling. When both appear, the one met later
     * in the map's iteration order is the one kept.
     */
    @Override
    protected final void applyOptions(final Map<String, String> options) {
        for (final Map.Entry<String, String> entry : options.entrySet()) {
            switch (entry.getKey()) {
                case "--inline-css":
                case "org.jpedal.pdf2html.inlineCss":
                    inlineCss = parseBooleanOption(entry.getKey(), entry.getValue());
                    break;
                case "--first-page-name":
                case "org.jpedal.pdf2html.firstPageName":
                    firstPageName = entry.getValue();
                    break;
                case "--content-prefix":
                case "org.jpedal.pdf2html.contentPrefix":
                    contentPrefix = entry.getValue();
                    break;
                default:
                    // Keys that are not this mode's own, including shared options such as
                    // --password, are read by applyOption.
                    applyOption(entry.getKey(), entry.getValue());
                    break;
            }
        }
    }

    final boolean getInlineCss() {
        return inlineCss;
    }

    final String getFirstPageName() {
        return firstPageName;
    }

    final String getContentPrefix() {
        return contentPrefix;
    }
}
