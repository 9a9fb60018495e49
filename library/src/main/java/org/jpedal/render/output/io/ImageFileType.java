/*
 * Maps each output image format to its file extension (with the dot), its short format name and
 * its MIME type, and returns those fixed strings.
 */
package org.jpedal.render.output.io;

/**
 * Image file formats of the output.
 */
public enum ImageFileType {
    /**
     * For JPG the format name and the extension differ: "jpeg" against ".jpg".
     */
    PNG(".png", "png", "image/png"), JPG(".jpg", "jpeg", "image/jpeg");

    private final String extension, formatName, mimeType;

    ImageFileType(final String extension, final String formatName, final String mimeType) {
        this.extension = extension;
        this.formatName = formatName;
        this.mimeType = mimeType;
    }

    public String getFileExtension() {
        return extension;
    }

    public String getFormatName() {
        return formatName;
    }

    public String getMimeType() {
        return mimeType;
    }
}
