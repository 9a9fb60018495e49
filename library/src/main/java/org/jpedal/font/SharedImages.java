package org.jpedal.font;

import com.fenrevia.image.source.ImageSource;

/**
 * Image source shared by the renderers (patterns painted as images); none by default.
 */
public final class SharedImages {

    public static ImageSource imageSource;

    private SharedImages() {
    }
}
