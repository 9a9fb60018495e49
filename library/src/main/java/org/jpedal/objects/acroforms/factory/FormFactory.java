package org.jpedal.objects.acroforms.factory;

import org.jpedal.objects.PageData;
import org.jpedal.render.output.AbstractPageWriter;

/**
 * Handler (type 3) the decoder gives each annotation of a page to.
 */
public interface FormFactory {

    void setPageWriter(AbstractPageWriter pageWriter);

    /**
     * Called before each page with the document's form state and its object reader.
     */
    void reset(Object actionHandler, Object formData, PageData pageData, Object objectReader);
}
