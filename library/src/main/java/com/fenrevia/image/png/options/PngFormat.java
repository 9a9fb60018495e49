/*
 * Metadata subclass whose constructor tags each instance with the PNG image format.
 */
package com.fenrevia.image.png.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

public final class PngFormat extends Metadata {

    public PngFormat() {
        this.type = ImageFormat.PNG_IMAGE;
    }
}
