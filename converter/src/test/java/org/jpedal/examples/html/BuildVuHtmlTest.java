/*
 * Tests the HTML conversion entry points on TestPdf documents: BuildVuHtml.main,
 * BuildVuHtml.convert with command-line arguments, PDFtoHTML5Converter with a password, and the
 * program run in a separate JVM. Each output file is read back as UTF-8 and checked for text,
 * paths and page data.
 */
package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.jpedal.exception.PdfException;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildVuHtmlTest {

    @TempDir
    File dir;

    /**
     * Reads a whole output file as UTF-8.
     */
    private static String read(final File file) throws Exception {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void contentModeWritesTextToHtmlAndPathsToSvg() throws Exception {
        final File in = TestPdf.write(new File(dir, "in.pdf"), null);
        // The property selects content mode and is cleared in finally, so it cannot leak into
        // other tests running in the same JVM.
        System.setProperty("org.jpedal.pdf2html.viewMode", "content");
        try {
            // Output goes to a subfolder named after the PDF, "in".
            BuildVuHtml.main(new String[]{in.getPath(), new File(dir, "out").getPath() + '/'});
        } finally {
            System.clearProperty("org.jpedal.pdf2html.viewMode");
        }
        final File out = new File(dir, "out/in");
        for (int page = 1; page <= 2; page++) {
            final String html = read(new File(out, page + ".html"));
            final int l1 = html.indexOf("Page " + page + " line 1"), l2 = html.indexOf("Page " + page + " line 2"), l3 = html.indexOf("Page " + page + " line 3");
            // The three lines appear in the HTML in the order they were drawn.
            assertTrue(l1 > 0 && l1 < l2 && l2 < l3, html);
            final String svg = read(new File(out, page + "/" + page + ".svg"));
            assertTrue(svg.contains("fill: #FF0000;") && svg.contains("stroke: #0000FF;"), svg);
            // Exactly two paths are expected: the red filled rectangle and the blue stroked line.
            assertEquals(2, svg.split("<path ").length - 1, svg);
        }
        final String properties = read(new File(out, "properties.json"));
        assertTrue(properties.contains("\"pagecount\":2") && properties.contains("\"bounds\":[[935,1210],[935,1210]]"), properties);
    }

    @Test
    void encryptedFileNeedsItsPassword() throws Exception {
        final File in = TestPdf.write(new File(dir, "secret.pdf"), "pw");
        final File out = new File(dir, "out");
        // Without a password, convert fails with the null password shown in the message.
        final PdfException e = assertThrows(PdfException.class,
                () -> new PDFtoHTML5Converter(in, out, new HTMLConversionOptions(null), new ContentOptions(null)).convert());
        assertEquals("Wrong password password used=>null<", e.getMessage());

        final PDFtoHTML5Converter converter = new PDFtoHTML5Converter(in, out, new HTMLConversionOptions(null), new ContentOptions(null));
        converter.setPassword("pw");
        converter.convert();
        assertTrue(read(new File(out, "secret/2.html")).contains("Page 2 line 3"));
    }

    @Test
    void folderConvertsEachPdf() throws Exception {
        final File folder = new File(dir, "pdfs");
        assertTrue(folder.mkdir());
        TestPdf.write(new File(folder, "a.pdf"), null);
        TestPdf.write(new File(folder, "b.pdf"), null);
        // Each PDF in the input folder gets its own output subfolder, a and b.
        new BuildVuHtml().convert(new String[]{"--input", folder.getPath(), "--output", new File(dir, "out").getPath()});
        assertTrue(new File(dir, "out/a/2.html").isFile());
        assertTrue(new File(dir, "out/b/2.html").isFile());
    }

    /**
     * Starts the program in a new JVM from the running Java home with the same class path, merges
     * its error output into its standard output, and fails if it takes over 60 seconds.
     */
    private static Process run(final String... args) throws Exception {
        final String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = BuildVuHtml.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process;
    }

    @Test
    void versionHelpAndNoArgumentsPrintAndExitZero() throws Exception {
        // The exit value and printed output are read from the child process.
        Process p = run("--version");
        assertEquals(0, p.exitValue());
        assertEquals("1.0-SNAPSHOT", new String(p.getInputStream().readAllBytes()).trim());

        p = run("--help");
        assertEquals(0, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("--output <path>"));

        // With no arguments the usage is printed, and the exit value is still 0.
        p = run();
        assertEquals(0, p.exitValue());
        final String usage = new String(p.getInputStream().readAllBytes());
        assertTrue(usage.contains("Software version is 1.0-SNAPSHOT") && usage.contains("Example takes 2 or 3 parameters"), usage);
        assertFalse(usage.contains("wrong number of arguments"));
    }
}
