/*
 * Specialises the PDF output converter for HTML: it picks the form handler, checks form-mode
 * requirements before and during conversion, builds form scripts afterwards, and creates one
 * HtmlPageRenderer per page. The output mode options decide several branches, and form mode is
 * recognised only by the options class's simple name, "FormViewerOptions".
 */
package org.jpedal.examples.html;

import java.io.File;
import java.lang.reflect.Constructor;

import org.jpedal.exception.PdfException;
import org.jpedal.examples.PdfOutputConverter;
import org.jpedal.external.RenderSession;
import org.jpedal.objects.acroforms.FormRenderer;
import org.jpedal.objects.acroforms.factory.FormFactory;
import org.jpedal.render.output.AnnotationWriter;
import org.jpedal.render.output.AbstractPageWriter;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HtmlPageRenderer;
import org.jpedal.utils.LogWriter;

public class PDFtoHTML5Converter extends PdfOutputConverter {

    public PDFtoHTML5Converter(final byte[] inputStream, final File outputDir, final HTMLConversionOptions conversionOptions, final OutputModeOptions outputModeOptions) {
        super(inputStream, outputDir, conversionOptions, outputModeOptions);
    }

    public PDFtoHTML5Converter(final File fileInput, final File outputDir, final HTMLConversionOptions conversionOptions, final OutputModeOptions outputModeOptions) {
        super(fileInput, outputDir, conversionOptions, outputModeOptions);
    }

    /**
     * Creates forms handler
     */
    @Override
    protected final FormFactory createExternalHandler() {

        FormFactory formFactory = null;

        // The form factory is loaded reflectively by class name, and only when the form viewer is
        // enabled and the options are form-viewer options.
        if (!AbstractPageWriter.formViewerDisabled && "FormViewerOptions".equals(outputModeOptions.getClass().getSimpleName())) {
            try {
                final Class<?> clazz2 = Class.forName("org.jpedal.examples.html.HTMLFormFactory");
                final Constructor<?> constructor2 = clazz2.getDeclaredConstructor();
                formFactory = (FormFactory) constructor2.newInstance();
            } catch (final Exception e) {
                // Any failure to load or construct the factory is logged rather than thrown, and
                // the fallback below applies.
                LogWriter.writeLog("[PDF] Unable to instance HTMLFormFactory " + e);
            }
        }
        // A non-null handler is always returned; AnnotationWriter is the default.
        if (formFactory == null) {
            formFactory = new AnnotationWriter();
        }

        return formFactory;
    }

    /**
     * Checks that the file is actually a form when using FormViewerOptions and throws an exception
     * if it is not.
     *
     * @throws PdfException
     */
    @Override
    protected final void convertPages() throws PdfException {
        // Form mode on a document without a form fails before any page is converted.
        if ("FormViewerOptions".equals(outputModeOptions.getClass().getSimpleName()) && !decoder.isForm()) {
            throw new RuntimeException("File is not a form. To understand which files are supported by FormVu, see https://help.example/hc/en-us/articles/360004765132");
        }
        super.convertPages();
    }

    @Override
    public void convert() throws PdfException {

        // IDRViewerOptions is not supported in FormVu
        if (RenderSession.isFormVuPresent() && outputModeOptions instanceof IDRViewerOptions && !AbstractPageWriter.formViewerDisabled) {
            if (!RenderSession.isIdrViewerJsPresent()) {
                throw new RuntimeException("IDRViewerOptions is not available in FormVu, please use FormViewerOptions instead.");
            }
        }

        super.convert();

        /* Handle form actions */
        final FormRenderer formRenderer = decoder.getFormRenderer();
        if (formRenderer.hasFormData() && formRenderer.isFormOutputEnabled()) {
            FormRenderer.jsFormBuilder(conversionOptions.getApplyBranding(), outputDir.getPath(), getBaseName(),
                    outputModeOptions.getBooleanValue("SETTING_ENABLE_MENU", true));
        }
    }

    /**
     * For given page, creates an HtmlPageRenderer instance.
     *
     * @param baseName unique substring for page name
     * @param page_id  page number
     */
    @Override
    protected final AbstractPageWriter createPageHandler(final String baseName, final int page_id, final int rotation) {
        // The cast relies on both constructors accepting only HTMLConversionOptions.
        return new HtmlPageRenderer(baseName, page_id, rotation, decoder.getPdfPageData(), (HTMLConversionOptions) conversionOptions, outputModeOptions, decoder.getObjectStore());
    }
}
