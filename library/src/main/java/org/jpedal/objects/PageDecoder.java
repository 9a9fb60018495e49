package org.jpedal.objects;

import org.jpedal.objects.acroforms.FormRenderer;
import org.jpedal.objects.page.PageInfo;

/**
 * The page and form renderer of the current decode; RenderSession creates it, nothing reads it here.
 */
public class PageDecoder {

    public PageDecoder(final PageInfo pageInfo, final FormRenderer formRenderer) {
    }
}
