/*
 * Entry point that records the HTML renderer's release version, then runs the shared command-line
 * flow, converting each chosen PDF to HTML5 with PDFtoHTML5Converter.
 */
package org.jpedal.examples.html;

import java.io.File;
import java.util.Map;

import org.jpedal.exception.PdfException;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HtmlPageRenderer;

public class BuildVuHtml extends BuildVuCommandLine {

    public static void main(final String[] args) {
        // The version must be set before convert, which may print it.
        version = HtmlPageRenderer.releaseVersion;
        new BuildVuHtml().convert(args);
    }

    /* Convert document */
    @Override
    protected final void convertDocument(final File file, final File outputDir, final OutputModeOptions outputOptions, final String password, final Map<String, String> args) {
        // HTML settings are built from the same parsed map, which is null in positional mode.
        final PDFtoHTML5Converter pdfToHtml = new PDFtoHTML5Converter(file, outputDir, new HTMLConversionOptions(args), outputOptions);
        if (password != null) {
            pdfToHtml.setPassword(password);
        }
        try {
            pdfToHtml.convert();
        } catch (final PdfException e) {
            System.out.println(e.getMessage());
        }
    }


}
