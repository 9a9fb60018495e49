/*
 * Builds one PaintContext for a shading dictionary, choosing its class by the shading type. The
 * constructor turns the function array into ColorTransform objects and hands them, with the
 * background and base matrix, to that context. On each createContext call the Java2D transform
 * becomes a float matrix. A soft mask may also be decoded from the graphics state's shading
 * dictionary. Both are pushed into the same context, which is then returned. setMatrix and
 * setState change what the next createContext call uses.
 */
package com.fenrevia.pdf.render.shading;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.Serializable;

import com.fenrevia.image.heic.cabac.ArgumentParser;
import org.jpedal.color.ColorConverter;
import org.jpedal.color.ColorSpaceFactory;
import org.jpedal.color.PdfColor;
import org.jpedal.font.RenderContext;
import org.jpedal.function.ColorTransform;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.graphics.dictionary.PdfArray;
import org.jpedal.graphics.dictionary.PdfObject;
import org.jpedal.parser.PdfFileReader;

/**
 * A class which implements java.awt.Paint reading a Shading object from the page file
 */
public final class ShadingPaint implements Serializable, PdfColor {

  /**
   * Left null when the function array is empty, and the context then receives null.
   */
  private ColorTransform[] functions;
  private int shadingType;
  private float weight;
  private int opDiff;
  private PaintContext paintContext;
  private RenderContext currentDrawingObject;
  /**
   * Set through setMatrix and passed as the second argument of each setTransform; null skips the
   * inverse premultiply there.
   */
  private float[][] matrix;
  private PdfFileReader objectReader;
  private GraphicsState gs;

  /**
   * @param obj                     a PDF dictionary object
   * @param colorConverter          a colorspace instance
   * @param pdfDecoder              a {@link PdfFileReader} object, the file decoder
   * @param base_ctm                a matrix to be used for transforms
   * @param viewport                a float array passed to the type 1 and 2 shading context
   * @param pdfGraphicsState        a {@link GraphicsState} instance
   * @param currentDrawingObjectGs  a {@link RenderContext} instance
   */
  public ShadingPaint(final PdfObject obj, final ColorConverter colorConverter, final PdfFileReader pdfDecoder, final float[][] base_ctm,
      final float[] viewport, final GraphicsState pdfGraphicsState, final RenderContext currentDrawingObjectGs) {

    this.shadingType = obj.getInt(1487255197);
    this.objectReader = pdfDecoder;
    this.currentDrawingObject = currentDrawingObjectGs;
    this.gs=pdfGraphicsState;

    final float[] background = obj.getFloatArray(1921025959);

    final PdfArray Function = obj.getArray(1518239089);
    // getObject(true) is called once per counted entry, with no index passed.
    final int functionCount = Function.size();
    if (functionCount > 0) {
      final PdfObject[] functionObjs = new PdfObject[functionCount];
      for (int i = 0; i < functionCount; i++) {
        functionObjs[i] = ColorSpaceFactory.createFromStream(pdfDecoder, Function.getObject(true));
      }
      this.functions = new ColorTransform[functionObjs.length];
      for (int i = 0, fLen = functionObjs.length; i < fLen; i++) {
        this.functions[i] = ArgumentParser.createColorTransform(functionObjs[i], pdfDecoder);
      }
    }

    // Types 1 to 7 each get their own context; any other value leaves paintContext null, which
    // createContext then returns.
    switch (this.shadingType) {
      case 1:
      case 2:
        this.paintContext = new ShadingPaintContext(this.shadingType, colorConverter, background, obj, base_ctm, this.functions, viewport);
        break;
      case 3:
        this.paintContext = new RadialShadingPaintContext(colorConverter, background, obj, base_ctm, this.functions);
        break;
      case 4:
        this.paintContext = new TriangleMeshPaintContext(colorConverter, background, obj, base_ctm, this.functions);
        break;
      case 5:
        this.paintContext = new LatticeTriangleMeshPaintContext(colorConverter, background, obj, base_ctm, this.functions);
        break;
      case 6:
        this.paintContext = new CoonsPatchPaintContext(colorConverter, background, obj, base_ctm, this.functions);
        break;
      case 7:
        this.paintContext = new CoonsPatchPaintContext2(colorConverter, background, obj, base_ctm, this.functions);
        break;
      default:
    }
  }

  /**
   * Leaves every field at its default, so shadingType is 0 and createContext returns a null
   * context.
   */
  protected ShadingPaint() {
    //default constructor
  }


  /**
   * A method to create a PaintContext instance, based on ShadingType
   *
   * @param colormodel          a {@link ColorModel} instance
   * @param deviceBounds        unused
   * @param userBounds          bounds used to place any soft mask
   * @param Xform               transformation to be applied to context
   * @param hints               unused
   * @return                    a {@link PaintContext} instance
   */
  @Override
  public final PaintContext createContext(final ColorModel colormodel, final Rectangle deviceBounds, final Rectangle2D userBounds,
      final AffineTransform Xform, final RenderingHints hints) {

    // This local holds the Java2D transform, while the field of the same name holds the matrix
    // from setMatrix.
    final float[][] matrix = ArgumentParser.toMatrix(Xform);

    BufferedImage softMask=null;
    float minX = (float) userBounds.getMinX();
    float minY = (float) userBounds.getMinY();
    float width = (float) userBounds.getWidth();
    float height = (float) userBounds.getHeight();

    // A mask is decoded only when there is a graphics state with a shading dictionary whose mask
    // dictionary exists and whose parameter 35 matches this constant.
    if(this.gs!=null && gs.shadingDict!=null){
      final PdfObject dict = gs.shadingDict;
      final PdfObject sMask = dict.getDict(23);

      if (sMask !=null && dict.getParameterConstant(35)== -2139971891){
        objectReader.loadImage(sMask);
        // A zero width becomes 1 and a zero height 3 before the mask is decoded over minX to minX
        // + width and minY to minY + height.
        width=width==0 ? 1:width;
        height=height==0 ? 3:height;
        final float maxX=width;
        final float maxY=height;
        softMask = ArgumentParser.decodeImage(sMask, minX, maxX+minX, minY, maxY+minY, objectReader, this.currentDrawingObject, 1, 1f, true, 1);
      }
    }

    //add smask as needed
    switch (this.shadingType) {
      // Types 1 and 2 share one context class, so both get the same transform and image-data
      // calls.
      case 1:
      case 2:
        ((ShadingPaintContext) this.paintContext).setTransform(matrix, this.matrix);
        if (softMask !=null){
          ((ShadingPaintContext) this.paintContext).setImageData(softMask,minX,minY);
        }
        break;
      case 3:
        ((RadialShadingPaintContext) this.paintContext).setTransform(matrix, this.matrix);
        // The radial context takes the mask origin as integers, truncating the user bounds.
        if (softMask !=null){
          ((RadialShadingPaintContext) this.paintContext).setMask(softMask,(int)minX,(int)minY);
        }
        break;
      case 4:
        ((TriangleMeshPaintContext) this.paintContext).setTransform(matrix, this.matrix);
        if (softMask !=null){
          ((TriangleMeshPaintContext) this.paintContext).setMask(softMask,minX,minY,width,height);
        }
        break;
      // Types 5 to 7 receive only the transform; any decoded soft mask is not applied to them.
      case 5:
        ((LatticeTriangleMeshPaintContext) this.paintContext).setTransform(matrix, this.matrix);
        break;
      case 6:
        ((CoonsPatchPaintContext) this.paintContext).setTransform(matrix, this.matrix);
        break;
      case 7:
        ((CoonsPatchPaintContext2) this.paintContext).setTransform(matrix, this.matrix);
        break;
      default:
    }
    // The same context instance is returned on every call, reconfigured in place.
    return this.paintContext;
  }

  @Override
  public final int getTransparency() {
    return 0;
  }

  @Override
  public final void setOpacity(final double opacity, final float wX) {
    this.weight = wX;
    this.opDiff = (int) opacity;
  }

  @Override
  public final boolean isShading() {
    return true;
  }

  @Override
  public final int getRGB() {
    // Only type 2 reports a colour, taken from its context's midpoint; every other type returns 0.
    if (this.shadingType == 2) {
      return ((ShadingPaintContext) this.paintContext).getMidColor();
    } else {
      return 0;
    }
  }

  @Override
  public final boolean isTransparent() {
    return false;
  }

  @Override
  public final void setMatrix(final float[][] matrix) {
    this.matrix = matrix;
  }

  @Override
  public final void setState(final GraphicsState gs) {
    // Replaces the state consulted for the soft mask on the next createContext call.
    this.gs = gs;
  }
}
