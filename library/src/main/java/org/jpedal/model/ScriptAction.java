package org.jpedal.model;

/**
 * The document-level JavaScript of a PDF.
 */
public class ScriptAction {

    private final String script;

    public ScriptAction(final String script) {
        this.script = script == null ? "" : script;
    }

    /**
     * @param context unused
     */
    public String toScript(final Object context) {
        return script;
    }
}
