package org.jpedal.support.transform;

import java.awt.geom.AffineTransform;

import org.jpedal.objects.PageData;

/**
 * Transform from PDF user space of a page to the pixels of its image (y down, origin at the top
 * left of the crop box, page rotation applied).
 */
public final class PageTransforms {

    private PageTransforms() {
    }

    public static AffineTransform getPageTransform(final float scale, final int page, final PageData pageData) {
        final float x = pageData.getCropBoxX(page), y = pageData.getCropBoxY(page);
        final float w = pageData.getCropBoxWidth(page), h = pageData.getCropBoxHeight(page);
        final AffineTransform af = new AffineTransform();
        switch (pageData.getRotation(page)) {
            case 90:
                af.translate(h * scale, 0);
                af.rotate(Math.PI / 2);
                break;
            case 180:
                af.translate(w * scale, h * scale);
                af.rotate(Math.PI);
                break;
            case 270:
                af.translate(0, w * scale);
                af.rotate(-Math.PI / 2);
                break;
            default:
                break;
        }
        af.scale(scale, -scale);
        af.translate(-x, -(y + h));
        return af;
    }
}
