package com.fenrevia.image.process;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Draw a text, shape or image watermark on a {@code BufferedImage}
 *
 */
public final class Watermark implements ImageOperation {

    /**
     * Specify the position to draw the watermark.
     */
    public enum WatermarkPosition {

        /**
         * Draw in the centre of the image
         */
        Center,

        /**
         * Scale the Shape to fit the full length of the {@code BufferedImage}
         */
        FitToImage,
        /**
         * Draw according to shape coordinates
         */
        USE_SHAPE_COORDINATES
    }

    /**
     * Only used by shape watermarks. DRAW strokes the outline and FILL paints the interior.
     */
    public enum WatermarkShapeProperties {
        DRAW, FILL
    }

    /**
     * Set by the constructor that was used, and decides which apply path runs.
     */
    public enum WatermarkType {
        IMAGE, SHAPE, TEXT
    }

    private String text;
    private Color color;
    private final WatermarkPosition pos;
    private Font font;
    private boolean wrapText;
    private Shape shape;

    private BufferedImage watermarkImage;
    private final WatermarkType type;
    private WatermarkShapeProperties properties;

    private AlphaComposite alphaComposite;

    /**
     * A constructor to write text on image. Handles multiline text strings
     *
     * @param text  Text to draw
     * @param color Color to draw with
     * @param font  Font to use
     * @param pos   Position to draw it
     */
    public Watermark(final String text, final Color color, final Font font, final WatermarkPosition pos) {
        this.text = text;
        this.color = color;
        this.pos = pos;
        this.font = font;

        // Multiline drawing is chosen once here, from whether the text contains a newline.
        wrapText = text.contains("\n");
        type = WatermarkType.TEXT;
    }

    /**
     * A constructor to write text on image. Handles multiline text strings
     *
     * @param text  Text to draw
     * @param color Color to draw with
     * @param font  Font to use
     * @param pos   Position to draw it
     * @param rect  A {@code java.awt.Rectangle} specifying the position to draw text
     */
    public Watermark(final String text, final Color color, final Font font, final WatermarkPosition pos, final Rectangle rect) {
        this.text = text;
        this.color = color;
        this.pos = pos;
        this.font = font;
        // Stored as the shape so the USE_SHAPE_COORDINATES path can cast it back to Rectangle.
        this.shape = rect;

        wrapText = text.contains("\n");
        type = WatermarkType.TEXT;
    }

    /**
     * A constructor to write a shape on an image.
     *
     * @param shape      the {@code java.awt.Shape} to watermark {@code BufferedImage}
     *                   with
     * @param color      the color of the {@code java.awt.Shape}
     * @param pos        an enum specifying the position to draw on {@code BufferedImage}
     * @param properties specify if the {@code Shape} has to be filled or drawn
     */
    public Watermark(final Shape shape, final Color color, final WatermarkPosition pos, final AlphaComposite alphaComposite, final WatermarkShapeProperties properties) {
        this.shape = shape;
        this.color = color;
        this.pos = pos;

        type = WatermarkType.SHAPE;
        this.alphaComposite = alphaComposite;
        this.properties = properties;
    }

    /**
     * A constructor to write an image onto another {@code BufferedImage}.
     *
     * @param watermarkImage The {@code java.awt.image.BufferedImage} to watermark
     *                       with
     * @param pos            An enum specifying the position to draw on
     *                       {@code BufferedImage}
     */
    public Watermark(final BufferedImage watermarkImage, final WatermarkPosition pos, final AlphaComposite alphaComposite) {
        this.watermarkImage = watermarkImage;
        this.pos = pos;

        type = WatermarkType.IMAGE;
        this.alphaComposite = alphaComposite;
    }

    /**
     * Draw the watermark on the {@code BufferedImage}
     *
     * @param sourceImage the input image
     *
     * @return The output {@code BufferedImage} after the operation
     */
    @Override
    public BufferedImage apply(final BufferedImage sourceImage) {
        // Every type is handled. The trailing return is only reached if a new type is added
        // without a case.
        switch (type) {
            case IMAGE:
                return applyImage(sourceImage);
            case SHAPE:
                return applyShape(sourceImage);
            case TEXT:
                return applyText(sourceImage);
        }
        return sourceImage;
    }

    private BufferedImage applyText(final BufferedImage sourceImage) {

        // Draws straight onto the source image, so the image passed in is modified and returned.
        final Graphics2D g2d = (Graphics2D) sourceImage.getGraphics();
        g2d.setColor(color);

        int x, y;

        final int imageWidth = sourceImage.getWidth();
        final int imageHeight = sourceImage.getHeight();

        switch (pos) {
            case Center:

                g2d.setFont(font);

                final FontMetrics fontMetrics = g2d.getFontMetrics();
                // Measured over the whole text. In the wrapped case its height stands in for one
                // line's height.
                final Rectangle2D rect = fontMetrics.getStringBounds(text, g2d);

                if (wrapText) {
                    final String[] split = text.split("\n");

                    // Centres the block of lines, then adds one line height because drawString
                    // takes a baseline. Example: height 100, line height 20, 3 lines gives
                    // baselines 40, 60 and 80.
                    int centreY = (int) ((sourceImage.getHeight() - rect.getHeight() * split.length) / 2d + rect.getHeight());
                    for (final String w : split) {
                        Rectangle2D rect1 = fontMetrics.getStringBounds(w, g2d);

                        int centreX = (imageWidth - (int) rect1.getWidth()) / 2;
                        g2d.drawString(w, centreX, centreY);

                        centreY += (int) rect1.getHeight();
                    }
                } else {
                    final int centerX = (imageWidth - (int) rect.getWidth()) / 2;
                    // The baseline sits at half height, so single-line text is drawn above the
                    // centre line.
                    final int centerY = imageHeight / 2;

                    g2d.drawString(text, centerX, centerY);
                }
                g2d.dispose();
                break;

            case FitToImage:

                // The font is first fitted to the full text's width, starting from the watermark
                // font.
                g2d.setFont(font);
                g2d.setFont(scaleFontToFit(text, imageWidth, g2d, g2d.getFont()));

                int msgWidth = (int) g2d.getFont().getStringBounds(text, g2d.getFontRenderContext()).getWidth();

                if (wrapText) {
                    final String[] split = text.split("\n");

                    // For several lines, the smallest per-line fit is used and then shrunk until
                    // every line fits the height.
                    final Font flagFont = scaleFontToFit(split, imageHeight, imageWidth, g2d);
                    g2d.setFont(flagFont);

                    // The bottom baseline is raised by the descent so descenders stay inside the
                    // image.
                    y = imageHeight - g2d.getFontMetrics().getDescent();

                    // draw the lines bottom-up, starting at the last one
                    for (int i = split.length - 1; i >= 0; i--) {
                        final String w = split[i];

                        final Rectangle2D lineBounds = g2d.getFont().getStringBounds(w, g2d.getFontRenderContext());
                        msgWidth = (int) lineBounds.getWidth();

                        x = (imageWidth - msgWidth) / 2;
                        g2d.drawString(w, x, y);

                        y -= (int) lineBounds.getHeight();
                    }

                } else {
                    g2d.drawString(text, (imageWidth - msgWidth) / 2, imageHeight - g2d.getFontMetrics().getDescent());
                }
                g2d.dispose();
                break;

            case USE_SHAPE_COORDINATES:
                final Rectangle rect2;
                g2d.setFont(font);

                if (shape != null) {
                    // Only a Rectangle is accepted here. Any other Shape would throw
                    // ClassCastException.
                    rect2 = (Rectangle) shape;
                } else {
                    // Measured with the watermark font set above. The first baseline is placed
                    // two text heights down.
                    rect2 = g2d.getFontMetrics().getStringBounds(text, g2d).getBounds();
                    rect2.setLocation(0, rect2.height * 2);
                }

                g2d.setFont(font);

                if (wrapText) {
                    final String[] split = text.split("\n");

                    y = (int) rect2.getY();
                    x = (int) rect2.getX();

                    for (final String w : split) {
                        Rectangle2D rect1 = g2d.getFontMetrics().getStringBounds(w, g2d);

                        g2d.drawString(w, x, y);
                        y += (int) rect1.getHeight();
                    }
                } else {
                    g2d.drawString(text, (int) rect2.getX(), (int) rect2.getY());
                }
                g2d.dispose();
                break;
            default:
                break;
        }

        return sourceImage;
    }

    private BufferedImage applyImage(final BufferedImage sourceImage) {
        final Graphics2D g2d = (Graphics2D) sourceImage.getGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);

        g2d.setComposite(alphaComposite);
        // The watermark's bounds are taken at the origin, so only pos and the two sizes decide
        // placement.
        final AffineTransform aff = getAffineTransform(new Rectangle(0, 0, watermarkImage.getWidth(), watermarkImage.getHeight()),
                new Rectangle(0, 0, sourceImage.getWidth(), sourceImage.getHeight()), pos);
        g2d.drawImage(watermarkImage, aff, null);
        g2d.dispose();

        return sourceImage;
    }

    private BufferedImage applyShape(final BufferedImage sourceImage) {
        final Graphics2D g2d = (Graphics2D) sourceImage.getGraphics();

        g2d.setComposite(alphaComposite);
        g2d.setColor(color);

        final AffineTransform aff = getAffineTransform(shape.getBounds(), new Rectangle(0, 0, sourceImage.getWidth(), sourceImage.getHeight()), pos);

        // The transform is applied to the graphics, so FitToImage scales the stroke width as well
        // as the shape.
        g2d.transform(aff);
        switch (properties) {
            case DRAW:
                g2d.draw(shape);
                break;
            case FILL:
                g2d.fill(shape);
                break;
        }
        g2d.dispose();

        return sourceImage;
    }

    /**
     * Returns null for an empty array. Otherwise it returns the smallest width-fitted font among
     * the lines, shrunk further if the lines stack taller than mHeight.
     */
    private static Font scaleFontToFit(final String[] text, final int mHeight, final int mWidth, final Graphics2D g2d) {

        Font flagFont = null;
        for (final String w : text) {
            final Font font = scaleFontToFit(w, mWidth, g2d, g2d.getFont());
            if (flagFont == null || flagFont.getSize() > font.getSize()) {
                flagFont = font;
            }
        }

        if (flagFont != null) {
            // Line height is measured on the first line only.
            int height = (int) flagFont.getStringBounds(text[0], g2d.getFontRenderContext()).getHeight();
            if (height * text.length > mHeight) {

                float fontSize = flagFont.getSize();

                float fHeight = g2d.getFontMetrics(flagFont).getHeight() * text.length;
                // This is a proportional first guess. Example: size 12 with 3 lines of height 14
                // (42) against mHeight 30 gives about 8.57, and the loop then drops one point at a
                // time until the stack is shorter than mHeight.
                fontSize = mHeight / fHeight * fontSize;
                flagFont = flagFont.deriveFont(fontSize);

                fHeight = g2d.getFontMetrics(flagFont).getHeight() * text.length;
                while (fHeight >= mHeight) {
                    fontSize--;
                    flagFont = flagFont.deriveFont(fontSize);

                    fHeight = g2d.getFontMetrics(flagFont).getHeight() * text.length;
                }
            }
        }

        return flagFont;
    }

    private static Font scaleFontToFit(final String text, final int mWidth, final Graphics2D g2d, final Font pFont) {

        Font flagFont = pFont;
        float fontSize = flagFont.getSize();

        float fWidth = g2d.getFontMetrics(flagFont).stringWidth(text);
        // Scales in proportion to the width. Example: size 12 measuring 200 wide against mWidth
        // 500 becomes 30. The loop below then shrinks until the width is strictly under mWidth.
        fontSize = mWidth / fWidth * fontSize;
        flagFont = flagFont.deriveFont(fontSize);

        fWidth = g2d.getFontMetrics(flagFont).stringWidth(text);
        while (fWidth >= mWidth) {
            fontSize--;
            flagFont = flagFont.deriveFont(fontSize);
            fWidth = g2d.getFontMetrics(flagFont).stringWidth(text);
        }

        return flagFont;
    }

    /**
     * X and Y are scaled separately, so the aspect ratio is not kept. The translation applies
     * first and moves the item's corner to the origin. Example: 50x25 at (10,10) into 200x100
     * gives scale 4 and (10,10) maps to (0,0).
     */
    private static AffineTransform scaleToFit(final Rectangle itemToDraw, final Rectangle originalItem) {
        final double scaleWidth = originalItem.getWidth() / itemToDraw.getWidth();
        final double scaleHeight = originalItem.getHeight() / itemToDraw.getHeight();

        final AffineTransform aff = AffineTransform.getScaleInstance(scaleWidth, scaleHeight);
        aff.translate(-itemToDraw.x, -itemToDraw.y);

        return aff;
    }

    private static AffineTransform getAffineTransform(final Rectangle itemToDraw, final Rectangle originalItem, final WatermarkPosition pos) {
        AffineTransform aff = null;

        switch (pos) {
            case Center:
                // Subtracting the item's offset centres its bounds, not its origin. Example: a
                // 50x20 item at (0,0) on 200x100 moves by (75,40).
                final double topLeftX = (originalItem.width - itemToDraw.width) / 2.0 - itemToDraw.x;
                final double topLeftY = (originalItem.height - itemToDraw.height) / 2.0 - itemToDraw.y;

                aff = AffineTransform.getTranslateInstance(topLeftX, topLeftY);
                break;
            case FitToImage:
                aff =  scaleToFit(itemToDraw, originalItem);
                break;
            case USE_SHAPE_COORDINATES:
                aff = new AffineTransform();
                break;
        }
        return aff;
    }
}
