/*
 * Wraps a ColorTransform built from a PDF function object, so that converters can map input values
 * through it with convert.
 */
package org.jpedal.color;

import java.io.Serializable;

import org.jpedal.objects.pdf.PdfObject;

/**
 * HOLDER class wrapping transform
 */
final class TransformHolder implements Serializable {

    private final org.jpedal.function.ColorTransform transform;

    TransformHolder(final org.jpedal.parser.PdfFileReader currentPdfFile, final PdfObject functionObj) {
        transform = com.fenrevia.image.heic.cabac.ArgumentParser.createTransform(functionObj, currentPdfFile);
    }

    /**
     * Passes vals straight to the transform and returns its output array.
     */
    public final float[] convert(final float[] vals) {
        return transform.compute(vals);
    }
}
