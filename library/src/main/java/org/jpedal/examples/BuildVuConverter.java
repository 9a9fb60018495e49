package org.jpedal.examples;

import java.io.File;
import java.util.Map;

import org.jpedal.examples.html.PDFtoHTML5Converter;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;

/**
 * This class converts a PDF to Vu format
 */
public class BuildVuConverter extends PDFtoHTML5Converter {

    /**
     * The initial constructor to create the converter from the given pdf bytes. The document
     * will only be saved if the convert() method is called.
     *
     * @param pdfBytes
     * @param outputDir
     * @param conversionOptions
     * @param vuOptions
     */
    public BuildVuConverter(final byte[] pdfBytes, final File outputDir, final Map<String, String> conversionOptions, final OutputModeOptions vuOptions) {
        // The raw option map is wrapped in HTMLConversionOptions, so this converter takes the same
        // option keys as the HTML5 conversion.
        super(pdfBytes, outputDir, new HTMLConversionOptions(conversionOptions), vuOptions);
    }

    /**
     * The initial constructor to create the converter from the given pdf file. The document
     * will only be saved if the convert() method is called.
     *
     * @param pdfFile
     * @param outputDir
     * @param conversionOptions
     * @param vuOptions
     */
    public BuildVuConverter(final File pdfFile, final File outputDir, final Map<String, String> conversionOptions, final OutputModeOptions vuOptions) {
        // Same as the byte-array constructor except the PDF is read from a file, so getBaseName
        // can derive the output folder name from it.
        super(pdfFile, outputDir, new HTMLConversionOptions(conversionOptions), vuOptions);
    }
}
