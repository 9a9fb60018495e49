package com.fenrevia.image.process;

import com.fenrevia.image.process.Watermark.WatermarkPosition;
import com.fenrevia.image.process.Watermark.WatermarkShapeProperties;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A class holding a chain of BufferedImage operations and an undo list for these operations.
 */
public class ImageProcessingOperations implements ImageProcessingOps {

    /**
     * A {@code java.util.List} of {@code ImageOperation}s
     *
     * @see ImageOperation
     */
    private final List<ImageOperation> operations = new ArrayList<>();

    /**
     * A {@code java.util.Deque} of the undo operations
     */
    private final Deque<ImageOperation> lastOps = new ArrayDeque<>();

    /**
     * Apply all the conversion operations
     *
     * @param image image to apply operations on
     *
     * @return The output {@code BufferedImage} after all operations
     */
    @Override
    public BufferedImage apply(BufferedImage image) {

        // Operations run in the order they were added, each one getting the previous result. An
        // empty chain returns the input unchanged, and the list is kept so it can be applied
        // again.
        for (final ImageOperation conversion : this.operations) {
            // An operation may draw onto the image it receives and return that same instance, as
            // Watermark does, so the caller's image can change.
            image = conversion.apply(image);
        }

        return image;
    }


    //
    // Blur
    //

    /**
     * Run a {@code Blur} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Blur
     */
    public ImageProcessingOperations blur() {
        // Every builder method only appends to the chain and returns this. No image work happens
        // until apply is called.
        this.operations.add(new Blur());
        return this;
    }


    //
    // Custom
    //

    public ImageProcessingOperations custom(final ImageOperation custom) {
        // The operation is stored as given. A null is accepted here and only fails when apply
        // reaches it.
        this.operations.add(custom);
        return this;
    }


    //
    // Clip
    //

    /**
     * Run a {@code Clip} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Clip
     */
    public ImageProcessingOperations clip(final Shape s, final boolean clipToShape) {
        // The boolean is passed through to Clip unchanged.
        this.operations.add(new Clip(s, clipToShape));
        return this;
    }


    //
    // Crop
    //

    /**
     * Run a {@code Crop} operation on the {@code BufferedImage}
     *
     * @param rec Rectangle to use, cropped area will be of the same size
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Crop
     */
    public ImageProcessingOperations crop(final Rectangle rec) {
        // Crop receives this Rectangle instance as given.
        this.operations.add(new Crop(rec));
        return this;
    }

    //
    // EdgeDetection
    //

    /**
     * Run a {@code EdgeDetection} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see EdgeDetection
     */
    public ImageProcessingOperations edgeDetection() {
        this.operations.add(new EdgeDetection());
        return this;
    }

    //
    // Emboss
    //

    /**
     * Run a {@code Emboss} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Emboss
     */
    public ImageProcessingOperations emboss() {
        this.operations.add(new Emboss());
        return this;
    }

    //
    // Exposure
    //

    /**
     * Run a {@code Exposure} operation on the {@code BufferedImage}
     *
     * @param exposure exposure value passed to the {@code Exposure} operation
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Exposure
     */
    public ImageProcessingOperations exposure(final float exposure) {
        this.operations.add(new Exposure(exposure));
        return this;
    }

    //
    // GaussianBlur
    //

    /**
     * Run a {@code GaussianBlur} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see GaussianBlur
     */
    public ImageProcessingOperations gaussianBlur() {
        this.operations.add(new GaussianBlur());
        return this;
    }

    //
    // InvertColors
    //

    /**
     * Run a {@code InvertColors} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see InvertColors
     */
    public ImageProcessingOperations invertColors() {
        this.operations.add(new InvertColors());
        return this;
    }

    //
    // Kernel
    //

    /**
     * Run a {@code Kernel} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Kernel
     */
    public ImageProcessingOperations kernel(final float[] kernel) {
        // The kernel array is handed to the Kernel operation as given.
        this.operations.add(new Kernel(kernel));
        return this;
    }


    //
    // Brighten
    //

    /**
     * Run a {@code Brighten} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Brighten
     */
    public ImageProcessingOperations brighten(final float bright) {
        this.operations.add(new Brighten(bright));
        return this;
    }

    //
    // Mirror
    //

    /**
     * Run a {@code Mirror} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Mirror
     */
    public ImageProcessingOperations mirror(final MirrorOperations mirrorOp) {
        this.operations.add(new Mirror(mirrorOp));
        return this;
    }

    //
    // Mirror
    //

    /**
     * Run a horizontal {@code Mirror} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Mirror
     */
    public ImageProcessingOperations mirror() {
        // The no-argument form always mirrors horizontally.
        this.operations.add(new Mirror(MirrorOperations.HORIZONTAL));
        return this;
    }

    //
    // ResizeToFit
    //

    /**
     * Run a {@code ResizeToFit} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ResizeToFit
     */
    public ImageProcessingOperations resizeToFit(final int w, final int h) {
        this.operations.add(new ResizeToFit(w, h));
        return this;
    }

    //
    // ResizeToHeight
    //

    /**
     * Run a {@code ResizeToHeight} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ResizeToHeight
     */
    public ImageProcessingOperations resizeToHeight(final int h) {
        this.operations.add(new ResizeToHeight(h));
        return this;
    }

    //
    // ResizeToWidth
    //

    /**
     * Run a {@code ResizeToWidth} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ResizeToWidth
     */
    public ImageProcessingOperations resizeToWidth(final int w) {
        this.operations.add(new ResizeToWidth(w));
        return this;
    }

    //
    // Rotate
    //

    /**
     * Run a {@code Rotate} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Rotate
     */
    public ImageProcessingOperations rotate(final double rot) {
        this.operations.add(new Rotate(rot));
        return this;
    }

    //
    // Scale
    //

    /**
     * Run a {@code Scale} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Scale
     */
    public ImageProcessingOperations scale(final double scale) {
        this.operations.add(new Scale(scale));
        return this;
    }

    //
    // Scale
    //

    /**
     * Run a {@code Scale} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Scale
     */
    public ImageProcessingOperations scale(final double scale, final int renderingHints) {
        // Same as scale(double), with the rendering hints value passed through to Scale.
        this.operations.add(new Scale(scale, renderingHints));
        return this;
    }

    //
    // Sharpen
    //

    /**
     * Run a {@code Sharpen} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Sharpen
     */
    public ImageProcessingOperations sharpen() {
        this.operations.add(new Sharpen());
        return this;
    }

    //
    // StretchToFill
    //

    /**
     * Run a {@code StretchToFill} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see StretchToFill
     */
    public ImageProcessingOperations stretchToFill(final int w, final int h) {
        this.operations.add(new StretchToFill(w, h));
        return this;
    }

    //
    // SuperScale2x
    //

    /**
     * Run a {@code SuperScale2x} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see SuperScale2x
     */
    public ImageProcessingOperations superScale2x() {
        this.operations.add(new SuperScale2x());
        return this;
    }

    //
    // ToARGB
    //

    /**
     * Run a {@code ToARGB} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ToARGB
     */
    public ImageProcessingOperations toARGB() {
        this.operations.add(new ToARGB());
        return this;
    }

    //
    // ToBinary
    //

    /**
     * Run a {@code ToBinary} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ToBinary
     */
    public ImageProcessingOperations toBinary() {
        this.operations.add(new ToBinary());
        return this;
    }

    //
    // ToGrayscale
    //

    /**
     * Run a {@code ToGrayscale} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ToGrayscale
     */
    public ImageProcessingOperations toGrayscale() {
        this.operations.add(new ToGrayscale());
        return this;
    }

    //
    // ToIndexed
    //

    /**
     * Run a {@code ToIndexed} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ToIndexed
     */
    public ImageProcessingOperations toIndexed() {
        this.operations.add(new ToIndexed());
        return this;
    }

    //
    // ToRGB
    //

    /**
     * Run a {@code ToRGB} operation on the {@code BufferedImage}
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see ToRGB
     */
    public ImageProcessingOperations toRGB() {
        this.operations.add(new ToRGB());
        return this;
    }

    //
    // QualityScale
    //

    /**
     * Resize the image applying the provided affine scale
     *
     * @param scale affine scaling to apply
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     */
    public ImageProcessingOperations qualityScale(final double scale) {
        this.operations.add(new QualityScale(scale));
        return this;
    }

    //
    // Thumbnail
    //

    /**
     * Create a thumbnail from the image
     *
     * @param width  of the thumbnail
     * @param height of the thumbnail
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     */
    public ImageProcessingOperations thumbnail(final int width, final int height) {
        // The width and height are passed to Thumbnail as given.
        this.operations.add(new Thumbnail(width, height));
        return this;
    }

    //
    // Watermark Text
    //

    /**
     * Run a {@code drawString} operation on the {@code BufferedImage}
     *
     * @param text  Text to draw
     * @param color Color to draw with
     * @param font  Font to use
     * @param pos   Position to draw in
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Watermark
     */
    public ImageProcessingOperations watermark(final String text, final Color color, final Font font, final WatermarkPosition pos) {
        // A newline in the text makes the watermark multiline. A null text throws here in the
        // Watermark constructor, not later in apply.
        this.operations.add(new Watermark(text, color, font, pos));
        return this;
    }

    /**
     * Run a {@code drawString} operation on the {@code BufferedImage}
     *
     * @param text  Text to draw
     * @param color Color to draw with
     * @param font  Font to use
     * @param pos   Position to draw in
     * @param rect  A {@code java.awt.Rectangle} to specify position to draw the text
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Watermark
     */
    public ImageProcessingOperations watermark(final String text, final Color color, final Font font, final WatermarkPosition pos, final Rectangle rect) {
        // The rectangle is only read when pos is USE_SHAPE_COORDINATES. Its x is the left edge and
        // its y is the first text baseline.
        this.operations.add(new Watermark(text, color, font, pos, rect));
        return this;
    }

    /**
     * Draw an image onto the {@code BufferedImage}
     *
     * @param watermarkImage Image to draw
     * @param pos            Position to draw in
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Watermark
     */
    public ImageProcessingOperations watermark(final BufferedImage watermarkImage, final WatermarkPosition pos, final AlphaComposite alphaComposite) {
        // The composite is set on the graphics before the image is drawn, so it controls the
        // watermark's blending and opacity.
        this.operations.add(new Watermark(watermarkImage, pos, alphaComposite));
        return this;
    }

    /**
     * @param shape    the {@code java.awt.Shape} to watermark {@code BufferedImage} with
     * @param color    the color of the {@code java.awt.Shape}
     * @param pos
     * @param properties
     *
     * @return a {@code ImageProcessingOperations} instance to chain operations on
     *
     * @see Watermark
     */
    public ImageProcessingOperations watermark(final Shape shape, final Color color, final WatermarkPosition pos, final AlphaComposite alphaComposite,
                                               final WatermarkShapeProperties properties) {
        // The properties value chooses whether the shape is outlined or filled.
        this.operations.add(new Watermark(shape, color, pos, alphaComposite, properties));
        return this;
    }

    /**
     * Remove the last operation from the chain
     */
    public ImageProcessingOperations undo() {
        // Does nothing on an empty chain. Otherwise the last operation moves to the tail of the
        // undo history.
        if (!this.operations.isEmpty()) {
            this.lastOps.add(this.operations.get(this.operations.size() - 1));
            this.operations.remove(this.operations.size() - 1);
            // At most five undone operations are kept, and the oldest is dropped first. After six
            // undos in a row, only the last five can be redone.
            if (this.lastOps.size() > 5) {
                this.lastOps.removeFirst();
            }
        }

        return this;
    }

    /**
     * Reapply the last removed operation
     */
    public ImageProcessingOperations redo() {
        // Redo is last-in first-out, so the most recently undone operation comes back first.
        // Adding new operations does not clear the history, so a redo can append an old operation
        // after newer ones.
        if (!this.lastOps.isEmpty()) {
            this.operations.add(this.lastOps.getLast());
            this.lastOps.removeLast();
        }

        return this;
    }

    /**
     * @return size of operations list
     */
    public int operationsListSize() {
        // Counts only operations currently in the chain, not ones held in the undo history.
        return this.operations.size();
    }
}
