package com.fenrevia.image.avif;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.avif.options.AvifMetadata;
import com.fenrevia.image.metadata.Metadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class AvifTest {

    /** grad.avif: a 64x48 image written by heif-enc -A -q 50 from a JPEG whose Exif names the camera make "Cam" */
    static byte[] grad() throws Exception {
        try (InputStream in = AvifTest.class.getResourceAsStream("grad.avif")) {
            return in.readAllBytes();
        }
    }

    @Test
    void readsDimensionInfoAndExifFromTheContainer() throws Exception {
        final byte[] avif = grad();
        assertEquals(new Rectangle(64, 48), JDeli.readDimension(avif));
        final Metadata info = JDeli.getImageInfo(avif);
        assertEquals(ImageFormat.AVIF_IMAGE, info.getType());
        assertEquals(64, info.getWidth());
        assertEquals("Cam", ((AvifMetadata) info).getExif().getTag(0x10F));
    }

    /** the AV1 pixels are not decoded here, but the file read for them is closed again */
    @Test
    void closesTheFileItReads(@TempDir final Path dir) throws Exception {
        final File file = dir.resolve("grad.avif").toFile();
        Files.write(file.toPath(), grad());
        final File openFiles = new File("/proc/self/fd");
        assumeTrue(openFiles.isDirectory());
        // A first read loads the classes, so that the count below sees only what the read leaves open.
        assertThrows(UnsupportedOperationException.class, () -> new AvifDecoder().read(file));
        final int open = openFiles.list().length;
        assertThrows(UnsupportedOperationException.class, () -> new AvifDecoder().read(file));
        assertEquals(open, openFiles.list().length);
    }
}
