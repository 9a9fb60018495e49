package org.jpedal.objects.page;

/**
 * The page a decoder works on.
 */
public class PageInfo {

    private final int page;

    public PageInfo(final int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
