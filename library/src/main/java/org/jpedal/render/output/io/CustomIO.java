package org.jpedal.render.output.io;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Receives every file a conversion writes. Paths are the output directory (ending with a
 * separator, or null when no directory is used) and a name relative to it.
 */
public interface CustomIO {

    void writeImage(String rootDir, String path, BufferedImage image, ImageType imageType);

    void writePlainTextFile(String rootDir, String path, StringBuilder content);

    void writePlainTextAppendedFile(String rootDir, String path, StringBuilder content, boolean append);

    void writeGZIPCompressedFile(String rootDir, String path, StringBuilder content);

    void writeFileFromStream(String rootDir, String path, InputStream stream);

    String createBase64ImageStream(BufferedImage image, ImageFileType fileType);

    ImageFileType getImageTypeUsed(ImageType imageType);

    void setCompressImages(boolean compressImages);

    /**
     * Called when the page with this path prefix is abandoned (it will be written again).
     */
    void cancelPage(String pathPrefix);

    void completeDocument();
}
