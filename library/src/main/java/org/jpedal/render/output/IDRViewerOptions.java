package org.jpedal.render.output;

import org.jpedal.utils.ArgumentParser;

import java.util.Map;

public class IDRViewerOptions extends OutputModeOptions {
    /**
     * creates an instance of options object with default values
     */
    public IDRViewerOptions() {
        // A null map becomes an empty one in loadOptions, so only system properties apply and
        // viewerUI stays Complete unless one of them sets it.
        this((Map) null);
    }

    public IDRViewerOptions(Map<String, String> options) {
        loadOptions(options);
    }

    /**
     * Creates an Instance of options object with values derived from command line arguments
     *
     * @param args - used exactly as passed in from command line
     */
    public IDRViewerOptions(String args) {
        this(ArgumentParser.parse(args));
    }

    @Override
    protected final int getOutputMode() {
        return 12;
    }

    @Override
    protected final void applyOptions(Map<String, String> options) {
        // If both the flag and the property name are present, the property comes later in the
        // map and wins.
        for (Map.Entry<String, String> entry : options.entrySet()) {
            switch (entry.getKey()) {
                case "--viewer-ui":
                case "org.jpedal.pdf2html.viewerUI":
                    set(entry.getValue());
                    break;
                default:
                    // Every other key, including unrelated system properties, goes to the shared
                    // handler, which ignores keys it does not know.
                    applyOption(entry.getKey(), entry.getValue());
                    break;
            }
        }
    }

    /**
     * list options for viewer UI
     */
    public enum ViewerUI {
        Complete, Clean, Simple, SlideShow, Custom
    }

    private ViewerUI viewerUI = ViewerUI.Complete;

    /**
     * Set the UI that will be used with our stand-alone viewer.
     *
     * @param viewerUI the viewer UI to use
     */
    public void setViewerUI(ViewerUI viewerUI) {
        this.viewerUI = viewerUI;
    }

    final ViewerUI getViewerUI() {
        return viewerUI;
    }

    /**
     * parses the user set values for Viewer UI
     *
     * @param value name of the viewer UI, case insensitive
     */
    private void set(String value) {
        // A null value only records an error. Matching is case-insensitive, so "SLIDESHOW" selects
        // SlideShow.
        switch (value == null ? "" : value.toLowerCase()) {
            case "complete":
                viewerUI = ViewerUI.Complete;
                break;
            case "simple":
                viewerUI = ViewerUI.Simple;
                break;
            case "clean":
                viewerUI = ViewerUI.Clean;
                break;
            case "slideshow":
                viewerUI = ViewerUI.SlideShow;
                break;
            case "custom":
                viewerUI = ViewerUI.Custom;
                break;
            default:
                // An unknown name keeps the current viewerUI and only records an error.
                appendError("Setting viewerUI failed with value: " + value + '.');
                break;
        }
    }

    /**
     * This makes the package-private base setter public for this mode.
     */
    @Override
    public void setGenerateSearchFile(boolean enable) {
        super.setGenerateSearchFile(enable);
    }

    @Override
    public void setOutputThumbnails(boolean enable) {
        super.setOutputThumbnails(enable);
    }
}
