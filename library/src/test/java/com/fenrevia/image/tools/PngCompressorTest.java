/*
 * Runs the compresspng command through Launcher.main on a PNG in a JUnit temporary folder and
 * checks that a_compressed.png appears beside it with the same 60 by 40 size; pixel values are not
 * compared.
 */
package com.fenrevia.image.tools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * compresspng, run through the jar's main class
 */
class PngCompressorTest {

    @TempDir
    Path dir;

    @Test
    void compresspngWritesCompressedFile() throws Exception {
        final File in = dir.resolve("a.png").toFile();
        final BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 2400; i++) {
            // The long product is 0 only for i = 0, so pixel 0 is white and each other pixel takes
            // i * 40503.
            image.setRGB(i % 60, i / 60, i * 2654435761L > 0 ? i * 40503 : 0xFFFFFF);
        }
        ImageIO.write(image, "png", in);
        Launcher.main(new String[]{"compresspng", in.getPath()});
        final BufferedImage out = ImageIO.read(dir.resolve("a_compressed.png").toFile());
        assertEquals(60, out.getWidth());
        assertEquals(40, out.getHeight());
    }
}
