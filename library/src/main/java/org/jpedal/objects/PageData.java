/*
 * Records each page's boxes and rotation through setPage and answers box queries by page number.
 * Pages never set fall back to a 612 by 792 box at the origin with rotation 0. The int getters
 * truncate the crop box values, and the page position and size getters return the same values as
 * the crop box getters.
 */
package org.jpedal.objects;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.objects.resources.ConversionResources;

/**
 * Page boxes and rotation of every page of the open document (pages count from 1), and the
 * resources shared by the page writers of one conversion.
 */
public class PageData {

    /** x, y, w, h of the media box and of the crop box, by page */
    private final Map<Integer, float[]> mediaBoxes = new HashMap<>();
    private final Map<Integer, float[]> cropBoxes = new HashMap<>();
    private final Map<Integer, Integer> rotations = new HashMap<>();

    /**
     * One resources object per PageData; getResources returns the same instance each time.
     */
    private final ConversionResources resources = new ConversionResources();

    public void setPage(final int page, final float[] mediaBox, final float[] cropBox, final int rotation) {
        mediaBoxes.put(page, mediaBox);
        cropBoxes.put(page, cropBox);
        // Normalises rotation into 0..359, even for negative input: -90 gives ((-90 % 360) + 360)
        // % 360 = 270, and 450 gives 90.
        rotations.put(page, ((rotation % 360) + 360) % 360);
    }

    public ConversionResources getResources() {
        return resources;
    }

    private static float[] box(final Map<Integer, float[]> boxes, final int page) {
        final float[] b = boxes.get(page);
        // A new default array is made on each miss, so no default is shared between callers. The
        // arrays passed to setPage are stored by reference.
        return b != null ? b : new float[]{0, 0, 612, 792};
    }

    public int getRotation(final int page) {
        return rotations.getOrDefault(page, 0);
    }

    public float getMediaBoxX(final int page) {
        return box(mediaBoxes, page)[0];
    }

    public float getMediaBoxY(final int page) {
        return box(mediaBoxes, page)[1];
    }

    public float getMediaBoxHeight(final int page) {
        return box(mediaBoxes, page)[3];
    }

    public float getCropBoxX(final int page) {
        return box(cropBoxes, page)[0];
    }

    public float getCropBoxY(final int page) {
        return box(cropBoxes, page)[1];
    }

    public float getCropBoxWidth(final int page) {
        return box(cropBoxes, page)[2];
    }

    public float getCropBoxHeight(final int page) {
        return box(cropBoxes, page)[3];
    }

    public int getCropBoxWidthInt(final int page) {
        // The cast truncates toward zero, so a width of 595.9 gives 595.
        return (int) getCropBoxWidth(page);
    }

    public int getCropBoxHeightInt(final int page) {
        return (int) getCropBoxHeight(page);
    }

    public int getPageX(final int page) {
        return (int) getCropBoxX(page);
    }

    public int getPageY(final int page) {
        return (int) getCropBoxY(page);
    }

    public int getPageWidth(final int page) {
        return getCropBoxWidthInt(page);
    }

    public int getPageHeight(final int page) {
        return getCropBoxHeightInt(page);
    }
}
