package com.fenrevia.image.filter;

/**
 * Chooses the filter and whether it compresses or decompresses
 */
public class FilterOptions {

    public enum FilterMode {
        COMPRESS,
        DECOMPRESS
    }

    private final Filter filter;
    private final FilterMode mode;

    public FilterOptions(final Filter filter, final FilterMode mode) {
        this.filter = filter;
        this.mode = mode;
    }

    public Filter getFilter() {
        return filter;
    }

    public FilterMode getMode() {
        return mode;
    }
}
