package org.jpedal.image.mask;

import com.fenrevia.image.heic.cabac.ArgumentParser;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jpedal.color.ColorConverter;
import org.jpedal.color.ColorSpaceFactory;
import org.jpedal.color.RgbConverter;
import org.jpedal.function.ColorTransform;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.parser.ResourceStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfArray;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.objects.raw.PdfInputStream;
import org.jpedal.font.FontOperatorBase;
import org.jpedal.font.RenderContext;
import org.jpedal.render.OutputRenderer;
import org.jpedal.render.RenderSink;
import org.jpedal.utils.LogWriter;

public class ImageMaskRenderer {

    public int offsetX;

    public int offsetY;

    public int pixelWidth;
    public int pixelHeight;
    public int pixelStride;

    public boolean hasSoftMask;

    public boolean isUpscaled;

    public int pageRotation;

    public int maskDepth;

    /**
     * Draws a mask image, combined with the soft mask if one is given.
     *
     * @param maskObj    the PDF mask object
     * @param name       name of the mask image resource
     * @param softMask   the soft mask object, or null
     * @param state      graphics state
     * @param renderer   renderer to draw to
     * @param reader     PdfFileReader object
     * @param context    render context
     * @param rotation   rotation
     * @param scale      scaling
     * @param useHiRes   whether to use hires images
     * @param type       blend mode value set on the image state
     */
    public static void drawMaskedImage(PdfObject maskObj, String name, PdfObject softMask, GraphicsState state, RenderSink renderer, PdfFileReader reader, RenderContext context, final int rotation, float scale, boolean useHiRes, int type) {

        float[] decodeArray = maskObj.getFloatArray(303185736);
        float[] matteColor;

        if ((matteColor = maskObj.getFloatArray(1145198201)) != null) {
            /* Remove the scaling of the matrix from the bounds */
            AffineTransform at = new AffineTransform(matteColor);
            Point2D.Double point1 = new Point2D.Double(1, 0);
            Point2D.Double point2 = new Point2D.Double(0, 1);

            // deltaTransform drops the translation, so each scale is the length of a transformed
            // unit vector and shear still counts. For a matrix 2 0 0 3 10 20, xScale is 2 and
            // yScale is 3, and bounds 0 0 100 60 become 0 0 50 20.
            point1 = (Point2D.Double) at.deltaTransform(point1, point1);
            double xScale = point1.distance(0, 0);

            point2 = (Point2D.Double) at.deltaTransform(point2, point2);
            double yScale = point2.distance(0, 0);

            decodeArray[0] /= xScale;
            decodeArray[1] /= yScale;
            decodeArray[2] /= xScale;
            decodeArray[3] /= yScale;
        }

        int x1 = (int) decodeArray[0];
        int y1 = (int) decodeArray[1];
        int x2 = (int) decodeArray[2];
        int y2 = (int) decodeArray[3];

        /* Masks are upscaled unless the property is set to anything other than true */
        float quality = 1;
        // A missing value or any case of "true" gives quality 4; any other value gives 1.
        final String property = System.getProperty("org.jpedal.upscaleMasks");
        if (property == null || "true".equalsIgnoreCase(property)) {
            quality = 4f;
        }

        // Only the first corner is clamped to zero; x2 and y2 are used as given.
        if (x1 < 0) {
            x1 = 0;
        }

        if (y1 < 0) {
            y1 = 0;
        }

        // Hi-res images are only asked for when no soft mask has to be merged.
        BufferedImage img = ArgumentParser.createMaskImage(maskObj, x1, x2, y1, y2, reader, context, rotation, scale, softMask == null && useHiRes, quality);

        /* Merge soft mask if present */
        if (softMask != null) {
            img = combineSoftMask(softMask, state, reader, context, rotation, scale, x1, y1, x2, y2, quality, img);
        }

        // Dividing by quality gives the size in page units; a 400 pixel wide image at quality 4
        // gives w 100. w and h must be at least 1, as they divide the spans below.
        int w = Math.max(1, (int) (img.getWidth() / quality));
        int h = Math.max(1, (int) (img.getHeight() / quality));

        /* Without a soft mask, transparency of the state is set on the renderer directly */
        boolean resetTransparency = false;
        GraphicsState imgState;

        // This path alters the renderer itself, so it must be undone by the reset after drawing,
        // which uses the state's own blend mode.
        if (softMask == null && state.getAlphaMax(2) < 1) {
            resetTransparency = true;
            imgState = new GraphicsState();
            imgState.setMaxAlpha(2, state.getAlphaMax(2));
            imgState.setMaxAlpha(1, state.getAlphaMax(1));
            renderer.setGraphicsState(1, state.getAlpha(1), 1111314299);
            renderer.setGraphicsState(2, state.getAlpha(2), type);
        } else {
            imgState = new GraphicsState(state);
        }

        // The previous blend mode is put back once drawing is done.
        int savedAlpha = imgState.getBMValue();
        imgState.setBMValue(type);

        /* Move image */
        imgState.ctm = new float[][]{{w, 0, 0}, {0, h, 0}, {0, 0, 1}};

        imgState.x = x1;

        // Bounds given top down place the image h units below y1.
        if (y1 < y2) {
            imgState.y = y1;
        } else {
            imgState.y = y1 - h;
        }

        /* Fill area with image matrix */
        int xRepeat = Math.abs(x2 - x1) / w;
        int yRepeat = Math.abs(y2 - y1) / h;

        /* Now scale these for image size and for size on page */
        //position image
        imgState.ctm[2][0] = imgState.x * state.ctm[0][0] + state.ctm[2][0];
        imgState.ctm[2][1] = imgState.y * state.ctm[1][1] + state.ctm[2][1];

        //scale image
        imgState.ctm[0][0] *= state.ctm[0][0];
        // Negated so the image is drawn flipped vertically. Line 164 then shifts the origin to
        // make up for it.
        imgState.ctm[1][1] = -imgState.ctm[1][1] * state.ctm[1][1];

        //fill area with repeat image
        imgState.ctm[0][0] *= xRepeat;
        imgState.ctm[1][1] *= yRepeat;

        //adjust y
        imgState.ctm[2][1] = imgState.ctm[2][1] - imgState.ctm[1][1];

        if (renderer.hasPendingOutput()) {

            Area mask = state.getClippingShape();

            if (mask != null) {
                imgState.updateClip(mask);
            }

            renderer.drawImage2(context.getPageNumber(), img, imgState, false, name, -2);
        } else {
            // Without pending output, the translation is copied into x and y before drawing.
            imgState.x = imgState.ctm[2][0];
            imgState.y = imgState.ctm[2][1];
            renderer.drawImage2(context.getPageNumber(), img, imgState, false, name, -1);
        }

        imgState.setBMValue(savedAlpha);

        if (resetTransparency) {
            renderer.setGraphicsState(1, state.getAlpha(1), state.getBMValue());
            renderer.setGraphicsState(2, state.getAlpha(2), state.getBMValue());
        }
    }

    /**
     * Combines an image with a soft mask image, using the transfer function and
     * backdrop colour held in the graphics state where present.
     *
     * @param softMaskObj the soft mask object
     * @param gs graphics state holding the soft mask settings
     * @param reader PDF file reader
     * @param currentRenderContext rendering context
     * @param rotation rotation
     * @param scaling scaling
     * @param x1 first x of the mask bounds
     * @param y1 first y of the mask bounds
     * @param x2 second x of the mask bounds
     * @param y2 second y of the mask bounds
     * @param quality upscaling factor for the mask image
     * @param baseImage the image to apply the soft mask to
     * @return the combined image
     */
    private static BufferedImage combineSoftMask(PdfObject softMaskObj, GraphicsState gs, PdfFileReader reader, RenderContext currentRenderContext, int rotation, float scaling, int x1, int y1, int x2, int y2, float quality, BufferedImage baseImage) {
        // Render the soft mask image from the SMask stream.
        BufferedImage maskImage = ArgumentParser.createMaskImage(softMaskObj, x1, x2, y1, y2, reader, currentRenderContext, rotation, scaling, false, quality);

        // --- Extract transfer function (optional) ---
        ColorTransform tf = null;
        PdfObject tfObj = gs.smask.getDictionary(9250);
        if (tfObj != null) {
            PdfInputStream in = new PdfInputStream(tfObj.getObjectRefAsString());
            reader.resolveStream(in);
            tf = ArgumentParser.createFunction(in, reader);
        }

        // --- Extract soft mask type ---
        int type = gs.smask.getNameAsConstant(35);
        BufferedImage result;

        if (type == -2139971891) {

            // --- Extract backdrop colour ---
            float[] backdropRGB = gs.smask.getFloatArray(4627);

            // --- Build transfer mapping as an array (0–255 to 0–255) ---
            int[] transferMap = null;
            // The function is sampled at 256 evenly spaced inputs from 0 to 1. Results are
            // truncated, not rounded or clamped, so outputs outside 0 to 1 fall outside 0 to 255.
            if (tf != null) {
                transferMap = new int[256];
                for (int i = 0; i < 256; i++) {
                    float[] v = tf.compute(new float[]{i / 255f});
                    transferMap[i] = (int) (v[0] * 255);
                }
            }

            if (backdropRGB != null) {
                int bc = sampleMaskColor(gs, reader, backdropRGB);

                result = ImageCompositor.applyLuminosityMask(baseImage, maskImage, transferMap, true, bc);
            } else {
                result = ImageCompositor.applyLuminosityMask(baseImage, maskImage, transferMap, false, 0);
            }

        } else {
            result = ImageCompositor.applyAlphaMask(baseImage, maskImage, tf);
        }

        // Flushed only after compositing, since the result is built from this image.
        if (maskImage != null) {
            maskImage.flush();
        }

        return result;
    }

    /**
     * Converts a backdrop colour into a packed RGB value, using the colour space
     * of the soft mask group if it has one and RGB otherwise.
     *
     * @param gs Graphics state from mask object
     * @param reader The PDF reader
     * @param backdrop Backdrop colour components
     * @return packed RGB value of the backdrop colour
     */
    public static int sampleMaskColor(GraphicsState gs, PdfFileReader reader, float[] backdrop) {
        ColorConverter colorSpace = new RgbConverter();

        PdfObject smObj = null;
        PdfObject G = gs.smask.getDictionary(23);
        if(G != null) {
            smObj = G.getDictionary(1111442775);
        }

        // The group object is resolved before its colour space is read. RGB is used when there is
        // no group.
        if (smObj != null) {
            reader.resolveObject(smObj);

            PdfArray array = smObj.getMixedArray(2087749783);
            // RGB stays in use unless a colour space is given
            if (array != null && array.getTokenCount() > 0) {
                colorSpace = ColorSpaceFactory.createFromStream(reader, array);
            }
        }

        colorSpace.setColor(backdrop);

        return colorSpace.getColor().getRGB();
    }

    /**
     * Renders the content stream of an object into an upscaled image.
     *
     * @param maskObj the object holding the content stream
     * @param reader the PdfFileReader object
     * @param pageNumber the page number
     * @param scaling scaling value
     * @return BufferedImage of the rendered content
     */
    public static BufferedImage renderToImage(PdfObject maskObj, int w, int h, int bitmapNumber, PdfFileReader reader, int pageNumber, float scaling) {

        byte[] dataString= reader.readStream(maskObj,true,true,false,false,false,maskObj.getCacheName(reader.getObjectReader()));

        ResourceStore resources=reader.getResourceStore();

        RenderSink bg=new OutputRenderer(0,false, 20, resources);


        FontOperatorBase operator= new FontOperatorBase(reader);
        operator.setParameters(true,true, 3,65,false);
        operator.setObjectValue(-8,resources);
        operator.setPageNumber(pageNumber);
        operator.setScaling(scaling);

        operator.setRenderer(bg);
        try {

            PdfObject resObj = maskObj.getDictionary(2004251818);

            if(resObj!=null)
                operator.readResources(resObj,false);

        } catch (Exception e) {
            // A failure reading resources is logged and the stream is still decoded without them.
            LogWriter.writeLog("Exception: " + e.getMessage());
        }

        // and run
        if (dataString != null)
            operator.decodeStream(dataString,false);

        // Height is bitmapNumber unless w exceeds it. w 300 and bitmapNumber 100 give 200; w 50
        // gives 100.
        int height = bitmapNumber;
        if (w > bitmapNumber)
            height = w - bitmapNumber;

        // The factor is chosen from the larger side. With h 600 and height 200 it stays 4, giving
        // a 2400 by 800 image.
        float upscale = getUpscaleFactor(Math.max(h, height));

        // flip the y axis and apply the upscaling
        BufferedImage image = new BufferedImage(Math.max(1, (int) (h * upscale)), Math.max(1, (int) (height * upscale)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        // The translate must come before the flip so that flipped content lands between 0 and the
        // image height.
        g2.translate(0, upscale * height);
        g2.scale(1, -1);
        g2.scale(upscale, upscale);

        bg.setGraphics(g2);
        bg.paint(null, null);
        g2.dispose();

        return image;
    }

    /** Halves the upscaling of 4 until the scaled size is no more than 4000. */
    private static float getUpscaleFactor(int width) {
        float upscale;
        // Halving goes on below 1 when needed. A size of 1500 gives 2, and 10000 gives 0.25. A
        // size of zero or less returns 4.
        for (upscale = 4f; upscale * width > 4000f; upscale /= 2f) {}
        return upscale;
    }

    public final List<ImageCompositor> tiles =
            new ArrayList<ImageCompositor>();

    public final HashMap<Integer, Integer> indexMap =
            new HashMap<Integer, Integer>();

}
