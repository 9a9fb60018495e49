package org.jpedal.render.output.io;

/**
 * What an image written by the page writers is used for.
 */
public enum ImageType {
    BACKGROUND, SVG_ALPHA_REQUIRED, SVG_ALPHA_NOT_REQUIRED, THUMBNAIL, SHADE, FORM
}
