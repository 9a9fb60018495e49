package org.jpedal.pdf.forms.annotations;

import org.jpedal.objects.PageData;
import org.jpedal.objects.acroforms.factory.FormFactory;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.pdf.forms.FormContext;
import org.jpedal.pdf.objects.PdfDictionary;
import org.jpedal.render.RenderSink;
import org.jpedal.render.output.AbstractPageWriter;

/**
 * Base of the form factories that write annotations: the decoder hands each annotation of the
 * page it decodes to writeAnnotation when isSupported accepts it.
 */
public class AnnotationHandler implements FormFactory {

    protected PageData pageData;
    protected PdfFileReader objectReader;

    public FormContext createContext() {
        return new FormContext();
    }

    /**
     * Called with the page writer of each page.
     */
    public void initialise(final RenderSink renderer) {
    }

    /**
     * Writes the annotation out; the base writes nothing.
     */
    public Object writeAnnotation(final PdfDictionary annot) {
        return null;
    }

    public int getRenderType() {
        return 0;
    }

    public boolean isSupported(final PdfDictionary annot) {
        return false;
    }

    @Override
    public void setPageWriter(final AbstractPageWriter pageWriter) {
        initialise(pageWriter);
    }

    @Override
    public void reset(final Object actionHandler, final Object formData, final PageData pageData, final Object objectReader) {
        this.pageData = pageData;
        this.objectReader = (PdfFileReader) objectReader;
    }
}
