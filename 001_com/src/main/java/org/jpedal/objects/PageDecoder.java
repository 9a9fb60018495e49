package org.jpedal.objects;

import org.jpedal.objects.acroforms.FormRenderer;
import org.jpedal.objects.page.PageInfo;

/**
 * The page and form renderer of the current decode.
 */
public class PageDecoder {

    private final PageInfo pageInfo;
    private final FormRenderer formRenderer;

    public PageDecoder(final PageInfo pageInfo, final FormRenderer formRenderer) {
        this.pageInfo = pageInfo;
        this.formRenderer = formRenderer;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public FormRenderer getFormRenderer() {
        return formRenderer;
    }
}
