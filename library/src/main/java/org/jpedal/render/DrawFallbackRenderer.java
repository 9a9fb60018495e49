package org.jpedal.render;

import java.util.Arrays;

/**
 * Abstract base for renderers needing stub implementations
 * of drawCustom and drawAffine that throw UnsupportedOperationException.
 */
public abstract class DrawFallbackRenderer extends FillStrokePainter {

    /**
     * Always throws; the object is included in the message.
     */
    void drawCustomUnsupported(Object obj) {
        throw new UnsupportedOperationException("drawCustom base method in GUI data should not be called "+obj);
    }

    /**
     * Always throws; the matrix is included in the message.
     */
    void drawAffineUnsupported(double[] ctm) {
        throw new UnsupportedOperationException("drawAffine only supported in Swing Viewer "+Arrays.toString(ctm));
    }
}
