package com.fenrevia.image.webp.format;

import com.fenrevia.image.format.ImageFormat;
import com.fenrevia.image.format.provider.FormatProvider;

/**
 *
 * Instance of the Webp format to be used to access encoder options
 */
public final class WebpFormat implements FormatProvider {

    @Override
    public final ImageFormat getFormat() {
        return ImageFormat.WEBP;
    }

}
