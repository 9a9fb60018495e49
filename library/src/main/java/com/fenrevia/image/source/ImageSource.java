package com.fenrevia.image.source;

import java.awt.image.BufferedImage;

/**
 * Source that can provide an image, its underlying data object and a preview image.
 */
public interface ImageSource {
    BufferedImage getImage();

    /**
     * Returned as Object, so callers must cast to whatever type the implementation supplies.
     */
    Object getData();

    BufferedImage getPreview();
}
