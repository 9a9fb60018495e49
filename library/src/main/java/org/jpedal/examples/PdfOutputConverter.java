package org.jpedal.examples;

import java.io.File;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.PdfDecoderInt;
import org.jpedal.ExampleUsage;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.FontMapping;
import org.jpedal.objects.acroforms.factory.FormFactory;
import org.jpedal.render.output.ConversionOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.AbstractPageWriter;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;

/**
 * This class is a base implementation of the methods used by PdfOutputConverters
 *
 */
public abstract class PdfOutputConverter {

    //flag to set flags used in our testing
    private static final boolean testRedecodes = "true".equalsIgnoreCase(System.getProperty("testRedecodes"));

    /**
     * Each constructor sets exactly one of pdfFile and pdfBytes; convert uses pdfBytes whenever it
     * is non-null.
     */
    private File pdfFile;

    private byte[] pdfBytes;

    protected File outputDir;

    protected final ConversionOptions conversionOptions;
    protected final OutputModeOptions outputModeOptions;

    private String password;

    /**
     * Read from the system property when the object is built; setEncryptTempFiles can switch it on
     * but never off.
     */
    private boolean encryptTempFiles = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.encryptTempFiles"));

    private ErrorTracker errorTracker;
    private CustomIO customIO;

    //static final Defaults
    private static final String fileSeparator = System.getProperty("file.separator");

    protected PdfDecoderInt decoder;
    private FormFactory formFactory;

    protected PdfOutputConverter(final byte[] pdfBytes, final File outputDir, final ConversionOptions conversionOptions, final OutputModeOptions outputModeOptions) {
        this.pdfBytes = pdfBytes;
        this.outputDir = outputDir;
        this.conversionOptions = conversionOptions;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Create a new PdfOutputConverter for the PDF file with the given options.
     *
     * @param pdfFile           This is the file which we wish to convert.
     * @param outputDir         The directory into which the converted files will be saved. If this is null then
     *                          we must have a CustomIO available with save methods implemented.
     * @param conversionOptions Object containing options for the conversion. See HTMLConversionOptions
     * @param outputModeOptions Object containing options for outputting the SVG. See SVGOutputModeOptions
     */
    protected PdfOutputConverter(final File pdfFile, final File outputDir, final ConversionOptions conversionOptions, final OutputModeOptions outputModeOptions) {
        this.pdfFile = pdfFile;
        this.outputDir = outputDir;
        this.conversionOptions = conversionOptions;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Create an external handler to handle Annotations.
     *
     * @return
     */
    protected abstract FormFactory createExternalHandler();


    /**
     * Convert the PDF.
     *
     * @throws PdfException
     */
    public void convert() throws PdfException {

        try {
            /*
             * Create the decoder
             */
            decoder = new ExampleUsage(true);

            // Applied before the PDF is opened so the setting covers files written while opening.
            if (encryptTempFiles) {
                decoder.setEncryptTempFiles();
            }
            /*
             * Ensure embedded fonts are mapped to local font alternatives where one is included with JPedal
             */
            FontMapping.mapDefaultFonts();

            /*
             * Create a handler to process annotations (i.e. most form fields)
             */
            formFactory = createExternalHandler();

            outputModeOptions.getFormsValues();

            decoder.addExternalHandler(formFactory, 3);
            if (errorTracker != null) {
                decoder.addExternalHandler(errorTracker, 31);
            }

            //if password supplied and none set try to open with it
            if (password == null) {
                // A password from setPassword takes precedence over the one in the conversion
                // options.
                password = conversionOptions.getPassword();
            }

            if (pdfBytes != null) {
                if (password != null) {
                    decoder.openPdfArray(pdfBytes, password);
                } else {
                    decoder.openPdfArray(pdfBytes);
                }
            } else if (password != null) {
                decoder.openPdfFile(pdfFile.getAbsolutePath(), password);
            } else {
                decoder.openPdfFile(pdfFile.getAbsolutePath());
            }
        } catch (final PdfException e) {
            // The message names the file path, or "byte array" when converting from bytes.
            throw new PdfException("Exception " + e + " in pdf code in " + (pdfFile != null ? pdfFile.getAbsolutePath() : "byte array"));
        }

        // The viewability check comes first; the extraction check only applies when no password
        // was supplied.
        if (decoder.isEncrypted() && !decoder.isFileViewable()) {
            decoder.closePdfFile();
            throw new PdfException("Wrong password password used=>" + password + '<');
        } //exit if clashes with security settings
        else if (decoder.isEncrypted() && !decoder.isPasswordSupplied() && !decoder.isExtractionAllowed()) {
            decoder.closePdfFile();
            throw new PdfException("Extraction not allowed");
        } else {
            convertPages();
        }
    }


    protected final String getBaseName() {

        String fileName = "output";
        if (pdfFile != null) {

            final String pdfFileName = pdfFile.getName();		//Cache the pdf file name for speed.
            // Drops a trailing ".pdf" if present, then spaces become
            // underscores: "My Report.pdf" gives "My_Report".
            fileName = pdfFileName.toLowerCase().endsWith(".pdf") ? pdfFileName.substring(0, pdfFileName.length() - 4) : pdfFileName;//strip .pdf
            fileName = fileName.replaceAll(" ", "_");	//Ensure no spaces to avoid confusion.
        }
        return fileName;

    }

    /**
     * Create a handler to output an individual page. This page will be closed at the end of page decode.
     *
     * @param outputDirString
     * @param pageIndex
     * @param pageCount
     * @return
     */
    protected abstract AbstractPageWriter createPageHandler(String outputDirString, final int pageIndex, final int pageCount);


    /**
     * Convert each page in the document
     *
     * @throws PdfException
     */
    protected void convertPages() throws PdfException {

        final String baseName = getBaseName();

        //Create the directory for the output conversions.

        if (this.outputDir == null) {
            if (customIO == null) {
                decoder.closePdfFile();
                throw new RuntimeException("Output directory can only be null if customIO set ");
            }
        } else {
            // Unless omitNameDir is set, output goes into a sub-folder named after the base name,
            // e.g. out/My_Report/.
            if (!conversionOptions.getOmitNameDir()) {
                //pdf plus name wanted so add
                if (pdfFile == null || pdfFile.getName().toLowerCase().contains(".pdf")) {
                    outputDir = new File(outputDir.getAbsolutePath() + fileSeparator + baseName + fileSeparator);
                } else {
                    outputDir = new File(outputDir, baseName + fileSeparator);
                }
            }

            // mkdirs also creates missing parents; an existing plain file with the same name is
            // rejected.
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    decoder.closePdfFile();
                    throw new RuntimeException("Unable to create directory " + outputDir);
                }
            } else if (!outputDir.isDirectory()) {
                decoder.closePdfFile();
                throw new RuntimeException("Unable to create directory - file with same name already exists " + outputDir);
            }
        }

        String errorString;

        errorString = conversionOptions.getErrors();
        // Option errors are checked only after the output directory exists, so a failure here can
        // leave an empty directory behind.
        if (!errorString.isEmpty()) {
            decoder.closePdfFile();
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errorString);
        }

        errorString = outputModeOptions.getErrors();
        if (!errorString.isEmpty()) {
            decoder.closePdfFile();
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errorString);
        }

        try {

            final int pageCount = decoder.getPageCount();
            // Pages are 1-based and run up to pageCount inclusive.
            int i = 1;

            /*
             * Setup up a handler to generate each page in the appopriate format
             */

            PageRanges pageRange = conversionOptions.getLogicalPageRange();
            // A logical page range takes precedence over a real one; if both are null, every page
            // is converted.
            if (pageRange == null) {
                pageRange = conversionOptions.getRealPageRange();
            }

            boolean redecode = false;

            while (i <= pageCount) {

                if (pageRange != null && !pageRange.contains(i)) {
                    i++;
                    continue;
                }

                // A new writer is made for every page. Its path ends with a separator, or is null
                // when output goes only through customIO.
                final AbstractPageWriter pageWriter = createPageHandler((this.outputDir == null ? null : outputDir.getAbsolutePath() + fileSeparator), i, pageCount);

                // tell the page writer whether this is a redecode of the previous page
                pageWriter.setPageFlags(redecode && !testRedecodes, redecode);

                // on a redecode, reset the form components and recreate the form handler for this page
                if (redecode) {
                    // On a redecode, form components for this page are reset and a new form
                    // handler replaces the old one, so nothing from the cancelled pass is reused.
                    decoder.getFormRenderer().getFormComponents().resetComponents(i, null, true);

                    formFactory = createExternalHandler();
                    decoder.getJavaScript();
                    formFactory.setPageWriter(pageWriter);
                    formFactory.reset(decoder.getFormRenderer().getActionHandler(), decoder.getFormRenderer().getFormData(), decoder.getPdfPageData(), decoder.getIO());
                    decoder.addExternalHandler(formFactory, 3);
                    decoder.getFormRenderer().setFormFactory(formFactory);
                }

                // DefaultIO is created once on the first converted page and reused for all later
                // pages; it is never created when setCustomIO was called first.
                if (this.customIO == null) {
                    customIO = new DefaultIO(true, conversionOptions.getUseLegacyImageFileType());
                }

                pageWriter.setIO(customIO);
                //Add the fileName to the page output so this can be used inside the resulting page
                //for example, for a link to a related page in a document set.
                if (pdfFile != null) {
                    pageWriter.setParameter(34, pdfFile.getName());
                    pageWriter.setParameter(35, pdfFile.getAbsolutePath());
                }
                /*
                 * Make our HTML/SVG writer the external handler for page output
                 */
                decoder.addExternalHandler(pageWriter, 20);

                decoder.getJavaScript();
                formFactory.setPageWriter(pageWriter);
                formFactory.reset(decoder.getFormRenderer().getActionHandler(), decoder.getFormRenderer().getFormData(), decoder.getPdfPageData(), decoder.getIO());

                //Pass in additional Javascript used by JPedal to manipulate HTML
                pageWriter.setParameter(17, decoder.getJavaScript());


		        /*
                 * Adds global information to document
	             */
                if (i == (pageRange == null ? 1 : pageRange.next(0)) || i == pageCount) {
                    pageWriter.setParameter(37, decoder.getViewerPreferences());
                    pageWriter.setParameter(29, decoder.getOutlineAsXML());
                    pageWriter.setParameter(30, decoder.getFileInformationData());
                    pageWriter.setParameter(33, decoder.getIO().getImageData());
                }

                /**
                 * decode page and write to output
                 * this is the CORE DECODE COMMAND, so all else is just preparation and tidying up
                 */
                decoder.decodePage(i);

                // A failed image decode is only reported; conversion continues with the next page.
                if (!decoder.getPageDecodeStatus(2)) {
                    System.err.println("One or more images could not be processed on page " + i + ".\n" +
                            "The most common cause is insufficient memory to decode the images on this page.\n" +
                            "Try allocating Java more memory. This can be done with the -Xmx VM argument.\n" +
                            "For example to allocate 512MB, use java -Xmx512M.\n" +
                            "-------------------------------------------------");
                }

                //tell JPedal to flush objects
                decoder.flushObjectValues(true);

                //if the page writer asks for it, decode the same page again
                redecode = pageWriter.isCancelled();
                // Paired with the increment below, this leaves i unchanged, so the same page is
                // decoded again for as long as the writer reports cancelled.
                if (redecode) {
                    i--;

                }

                i++;

            }
        }catch (final Exception e) {
            // Any exception ends the page loop, is printed and is thrown on as a PdfException, so
            // a partial conversion is not taken for a finished one.
            e.printStackTrace(System.err);
            throw new PdfException("Exception " + e + " while converting " + baseName);
        } finally {
            // customIO is null here only if the failure happened before the first page set it.
            if (customIO != null) {
                customIO.completeDocument();
            }

            //Ensure the pdf file is closed.
            decoder.closePdfFile();
        }
    }

    /**
     * Set a custom error tracker used while decoding.
     */
    public void setCustomErrorTracker(final ErrorTracker errorTracker) {
        this.errorTracker = errorTracker;
    }

    /**
     * Set a method to override the built in CustomIO handling and manually save each file.
     */
    public void setCustomIO(final CustomIO customIO) {
        // Must be called before convert; otherwise a DefaultIO is created during conversion.
        this.customIO = customIO;
    }

    /**
     * Overrides the password from the conversion options.
     */
    public void setPassword(final String pass) {
        password = pass;
    }

    public void setEncryptTempFiles() {
        encryptTempFiles = true;
    }
}
