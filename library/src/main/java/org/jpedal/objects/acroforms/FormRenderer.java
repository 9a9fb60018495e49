package org.jpedal.objects.acroforms;

import java.awt.image.BufferedImage;

import org.jpedal.objects.acroforms.factory.FormFactory;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.pdf.objects.PdfDictionary;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Stand-in for the form engine (interactive AcroForm/XFA output is not part of this build): it
 * reports whether the document has form fields, holds the form factory and draws no forms.
 */
public class FormRenderer {

    private FormFactory formFactory;
    private boolean hasFormData;

    public void init() {
    }

    public void setUseXfa(final boolean useXfa) {
    }

    public void setIgnoreErrors(final boolean ignoreErrors) {
    }

    public void dispose() {
        formFactory = null;
    }

    public void setFormFactory(final FormFactory formFactory) {
        this.formFactory = formFactory;
    }

    public FormFactory getFormFactory() {
        return formFactory;
    }

    public void setHasFormData(final boolean hasFormData) {
        this.hasFormData = hasFormData;
    }

    public boolean hasFormData() {
        return hasFormData;
    }

    /**
     * Form fields are written as annotations only.
     */
    public boolean isFormOutputEnabled() {
        return false;
    }

    public FormRenderer getFormComponents() {
        return this;
    }

    public void resetComponents(final int page, final Object unused, final boolean redecode) {
    }

    public Object getActionHandler() {
        return null;
    }

    public Object getFormData() {
        return null;
    }

    /**
     * The form output's scripts; never called while isFormOutputEnabled() is false.
     */
    public static void jsFormBuilder(final boolean branding, final String outputDir, final String baseName, final boolean menu) {
    }

    /**
     * true when the page renderer draws this annotation itself; page content is drawn without annotations here.
     */
    public static boolean canRender(final PdfDictionary annot) {
        return false;
    }

    public static BufferedImage renderXfaImage(final PdfObject form, final PdfFileReader reader, final PdfObject data, final int x, final int y,
                                               final int w, final int h, final float scale) {
        return null;
    }
}
