package org.jpedal.render.output;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Options shared by all output modes. A subclass reads its own keys in applyOptions and passes the
 * rest to applyOption.
 */
public abstract class OutputModeOptions {

    protected abstract int getOutputMode();

    /**
     * loads options into objects local copies
     *
     * @param options
     */
    protected abstract void applyOptions(Map<String, String> options);

    /**
     * adds system properties to the constructor's options and applies them
     */
    final void loadOptions(Map<String, String> options) {
        if (options == null) {
            // A fresh map is used so that system properties can still be merged in when the caller
            // gives none.
            options = new HashMap<>();
        }

        final Map<String, String> ordered = new LinkedHashMap<>(options);
        Properties props = System.getProperties();
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            // System properties go after the caller's flags, so they are applied last and win. A
            // system property with the same key replaces the value the caller passed.
            ordered.remove(key);
            ordered.put((String) key, props.getProperty((String) key));
        }

        applyOptions(ordered);
    }

    private String errors = "";

    final void appendError(String line) {
        // Each message ends with a newline, so getErrors stays empty only while nothing has
        // failed.
        this.errors += line + '\n';
    }

    /**
     * @return user readable error message, empty if no errors
     */
    public String getErrors() {
        return errors;
    }

    /**
     * Check value is supported and returns boolean
     */
    final boolean parseBooleanOption(String optionName, String value) {

        // if value null assume it was a flag
        if (value == null) {
            return true;
        }

        // Only "true" and "false" are accepted, in any letter case.
        switch (value.toLowerCase()) {
            case "true":
                return true;
            case "false":
                return false;
            default:
                appendError("Value \"" + value + "\" for " + optionName + " was not recognised. Use true or false.");
                // An unrecognised value counts as false and is recorded instead of throwing.
                return false;
        }
    }

    private boolean outputThumbnails, generateSearchFile;

    final void applyOption(String optionName, String value) {
        switch (optionName) {
            case "--enable-thumbnails":
            case "org.jpedal.pdf2html.outputThumbnails":
                this.outputThumbnails = parseBooleanOption(optionName, value);
                break;
            case "--enable-search-file":
            case "org.jpedal.pdf2html.generateSearchFile":
                this.generateSearchFile = parseBooleanOption(optionName, value);
                break;
            default:
                // Unknown keys are skipped silently because the map also holds every system
                // property.
                break;
        }
    }

    public void setOutputThumbnails(boolean enable) {
        outputThumbnails = enable;
    }

    final boolean getOutputThumbnails() {
        return outputThumbnails;
    }

    void setGenerateSearchFile(boolean enable) {
        this.generateSearchFile = enable;
    }

    final boolean getGenerateSearchFile() {
        return generateSearchFile;
    }

    public Map<String, Object> getFormsValues() {
        return null;
    }

    private HashMap<String, String> stringValues = new HashMap<>();
    private HashMap<String, Boolean> booleanValues = new HashMap<>();

    public String getStringValue(String key) {
        return stringValues.get(key);
    }

    public boolean getBooleanValue(String key, boolean boolDefault) {
        Boolean b = booleanValues.get(key);
        // A key that is absent returns the caller's default.
        return b != null ? b : boolDefault;
    }
}
