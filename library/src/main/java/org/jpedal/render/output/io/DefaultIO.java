/*
 * Writes a conversion's files to disk, each resolved from rootDir and a relative path, creating
 * missing parent folders first. Images pass through getImageTypeUsed, which picks PNG or JPEG from
 * the constructor flags and setCompressImages, and through toWritable, which flattens them for
 * JPEG. Text goes out as UTF-8, either plain, appended or gzipped. I/O failures are logged with
 * LogWriter and not thrown, so a conversion carries on after a file fails.
 */
package org.jpedal.render.output.io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.jpedal.utils.LogWriter;

/**
 * Writes the output files under the output directory (UTF-8 text, PNG or JPEG images).
 */
public class DefaultIO implements CustomIO {

    private final boolean useJpegForOpaque;
    private final boolean useLegacyImageFileType;
    /**
     * False until setCompressImages is called, so every image is PNG before then.
     */
    private boolean compressImages;

    /**
     * @param useJpegForOpaque opaque backgrounds and thumbnails may be written as JPEG when images are compressed
     * @param useLegacyImageFileType write every image as PNG
     */
    public DefaultIO(final boolean useJpegForOpaque, final boolean useLegacyImageFileType) {
        this.useJpegForOpaque = useJpegForOpaque;
        this.useLegacyImageFileType = useLegacyImageFileType;
    }

    /**
     * A null rootDir leaves path to resolve against the working directory. A folder that cannot be
     * made is only logged; the write that follows then fails and logs its own error.
     */
    private static File resolve(final String rootDir, final String path) {
        final File file = rootDir == null ? new File(path) : new File(rootDir, path);
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogWriter.writeLog("Unable to create directory " + parent);
        }
        return file;
    }

    @Override
    public void writeImage(final String rootDir, final String path, final BufferedImage image, final ImageType imageType) {
        if (image == null) {
            return;
        }
        final ImageFileType type = getImageTypeUsed(imageType);
        try {
            // The extension comes from the chosen type, so callers pass the path without one.
            ImageIO.write(toWritable(image, type), type.getFormatName(), resolve(rootDir, path + type.getFileExtension()));
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to write image " + path + ' ' + e);
        }
    }

    private static BufferedImage toWritable(final BufferedImage image, final ImageFileType type) {
        // JPEG holds no alpha, so any image not already TYPE_INT_RGB is drawn onto a white RGB
        // copy and its transparent pixels come out white. Other formats keep the image as it is.
        if (type != ImageFileType.JPG || image.getType() == BufferedImage.TYPE_INT_RGB) {
            return image;
        }
        final BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = rgb.createGraphics();
        g2.drawImage(image, 0, 0, Color.WHITE, null);
        g2.dispose();
        return rgb;
    }

    @Override
    public void writePlainTextFile(final String rootDir, final String path, final StringBuilder content) {
        writePlainTextAppendedFile(rootDir, path, content, false);
    }

    @Override
    public void writePlainTextAppendedFile(final String rootDir, final String path, final StringBuilder content, final boolean append) {
        try {
            final File file = resolve(rootDir, path);
            if (append) {
                // CREATE plus APPEND adds to an existing file or starts a new one; without
                // options, writeString creates or truncates, replacing the old content.
                Files.writeString(file.toPath(), content, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            }
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to write " + path + ' ' + e);
        }
    }

    @Override
    public void writeGZIPCompressedFile(final String rootDir, final String path, final StringBuilder content) {
        // Closing the writer through try-with-resources finishes the gzip stream and writes its
        // trailer; the file is not complete until then.
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(resolve(rootDir, path).toPath())), StandardCharsets.UTF_8)) {
            out.append(content);
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to write " + path + ' ' + e);
        }
    }

    /**
     * A null stream (a resource that is not there) writes nothing.
     */
    @Override
    public void writeFileFromStream(final String rootDir, final String path, final InputStream stream) {
        if (stream == null) {
            LogWriter.writeLog("No content for " + path);
            return;
        }
        // The given stream is closed here too, whether the copy succeeds or fails.
        try (InputStream in = stream; OutputStream out = Files.newOutputStream(resolve(rootDir, path).toPath())) {
            in.transferTo(out);
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to write " + path + ' ' + e);
        }
    }

    @Override
    public String createBase64ImageStream(final BufferedImage image, final ImageFileType fileType) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(toWritable(image, fileType), fileType.getFormatName(), bos);
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to encode image " + e);
        }
        // On an encoding failure the data URI is still returned, carrying whatever bytes were
        // written, possibly none.
        return "data:" + fileType.getMimeType() + ";base64," + Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    @Override
    public ImageFileType getImageTypeUsed(final ImageType imageType) {
        // JPEG is chosen only when legacy PNG is off, compression is on and opaque JPEG is
        // allowed, and then only for BACKGROUND, THUMBNAIL and SVG_ALPHA_NOT_REQUIRED; every other
        // case gives PNG.
        if (useLegacyImageFileType || !compressImages || !useJpegForOpaque) {
            return ImageFileType.PNG;
        }
        switch (imageType) {
            case BACKGROUND:
            case THUMBNAIL:
            case SVG_ALPHA_NOT_REQUIRED:
                return ImageFileType.JPG;
            default:
                return ImageFileType.PNG;
        }
    }

    @Override
    public void setCompressImages(final boolean compressImages) {
        this.compressImages = compressImages;
    }

    /**
     * Deletes the folder of the cancelled page (its images), which is written again.
     */
    @Override
    public void cancelPage(final String pathPrefix) {
        // Only the contents are removed: subfolders are emptied by recursion before their own
        // delete, and the folder at pathPrefix itself remains. A path that is missing or not a
        // folder gives null here, and nothing is deleted.
        final File[] files = new File(pathPrefix).listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    cancelPage(file.getPath());
                }
                if (!file.delete()) {
                    LogWriter.writeLog("Unable to delete " + file);
                }
            }
        }
    }

    @Override
    public void completeDocument() {
        // every file is complete when written
    }
}
