package com.fenrevia.blend;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

/**
 * A Composite for the separable PDF blend modes (the key of the mode's name, e.g. Multiply).
 */
public final class BlendComposite implements Composite {

    private final int blendMode;
    private final float alpha;

    public BlendComposite(final int blendMode, final float alpha) {
        this.blendMode = blendMode;
        this.alpha = alpha;
    }

    @Override
    public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel, final RenderingHints hints) {
        return new BlendCompositeContext(srcColorModel, dstColorModel, blendMode, alpha);
    }
}
