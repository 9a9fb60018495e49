package com.fenrevia.image.filter;

/**
 * The filter {@code JDeli.filter} runs and whether it compresses or decompresses
 */
public class FilterOptions {

    /**
     * Direction of the filter
     */
    public enum FilterMode {
        COMPRESS, DECOMPRESS
    }

    private final Filter filter;
    private final FilterMode mode;

    /**
     * @param filter the filter to run, such as {@code org.jpedal.io.filter.Flate}
     * @param mode   COMPRESS to encode, DECOMPRESS to decode
     */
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
