/*
 * Renders a lattice-form triangle mesh shading. The constructor decodes a packed stream of
 * vertices, each an x, y pair followed by colour components scaled through the decode array. Each
 * vertex colour becomes a packed RGB value, optionally passed through the functions first. The
 * vertices are then split into two triangles per grid cell, kept as parallel flat vertex and
 * colour lists. setTransform supplies the device-to-shading matrix that getRaster uses. getRaster
 * maps every output pixel into mesh space, finds the first triangle containing it by barycentric
 * weights and writes the colour blended from that triangle's three corners.
 */
package com.fenrevia.pdf.render.shading;

import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import com.fenrevia.image.heic.cabac.ArgumentParser;
import org.jpedal.color.ColorConverter;
import org.jpedal.function.ColorTransform;
import org.jpedal.graphics.dictionary.PdfObject;

final class LatticeTriangleMeshPaintContext implements PaintContext {
  private final ColorConverter converter;
  private final float[] background;
  //matrix to transform coordinates to pixel coords for shading
  private float[][] matrix = ArgumentParser.identity();
  /**
   * Inverse of the base matrix concatenated with the shading's own matrix; it is the second stage
   * that maps a pixel into the coordinate space where the decoded vertices live.
   */
  private final float[][] inverseMatrix;
  private final float[] coords;
  private final ColorTransform[] functions;
  /**
   * Count of colour components per vertex, (decode length - 4) / 2; a decode array of length 10
   * gives 3, and a missing or shorter-than-4 array gives 0.
   */
  private final int nbrColors;
  /**
   * Flat x, y pairs with six floats per triangle; colors holds the matching packed RGB values,
   * three entries per triangle, in the same order.
   */
  private final float[] vertices;
  private final List<Integer> colors;
  private final int noTriangles;

  LatticeTriangleMeshPaintContext(final ColorConverter converter, final float[] background, final PdfObject shadingObj,
      final float[][] base_ctm, final ColorTransform[] functions) {

    this.converter = converter;

    // Vertices per lattice row; a value of zero or less yields no rows and so no triangles.
    final int nbrVerticesPerRow = shadingObj.getInt(-1180057884);

    /* Read bits per coordinate, component and flag, decode */
    final int BitsPerComponent = shadingObj.getInt(-1344207655);
    final int BitsPerFlag =(shadingObj.getInt(1500422077));
    final int BitsPerCoordinate = shadingObj.getInt(-335950113);
    coords = shadingObj.getFloatArray(859785322);

    this.functions = functions;
    this.background = background;

    // Without at least the x and y ranges nothing is decoded, so the mesh stays empty and
    // getRaster leaves every pixel at its background.
    final boolean hasDecode = coords != null && coords.length >= 4;
    nbrColors = hasDecode ? (coords.length - 4) / 2 : 0;

    /* Combine the base matrix with the shading matrix and invert the result */
    float[][] shadingSpace = ArgumentParser.identity();
    if (base_ctm != null) {
      shadingSpace = base_ctm;
    }
    /* Add any transform applied to shading data */
    float[][] shadingDataSpace = ArgumentParser.identity();
    final float[] Matrixvalues = shadingObj.getFloatArray(1145198201);
    if (Matrixvalues != null && Matrixvalues.length >= 6) {
      shadingDataSpace = new float[][]{{Matrixvalues[0], Matrixvalues[1], 0}, {Matrixvalues[2], Matrixvalues[3], 0}, {Matrixvalues[4], Matrixvalues[5], 1}};
    }
    shadingDataSpace = ArgumentParser.concatenate(shadingSpace, shadingDataSpace);
    inverseMatrix = ArgumentParser.invert(shadingDataSpace);

    /* Stream containing data */
    final byte[] stream = shadingObj.getData();

    /* Generate array of vertices values */
    boolean backByteBoundary = false;
    // The decoder is told whether any field is narrower than one byte; BitsPerFlag is used only
    // here, since no flag bits are read per vertex.
    if ((BitsPerFlag < 8)||(BitsPerComponent<8)||(BitsPerCoordinate<8)) {
      backByteBoundary = true;
    }
    final ShadingDecoder decoder = new ShadingDecoder(stream, backByteBoundary);

    // Maps a raw n-bit value in [0, 2^n - 1] onto [0, 1]; with 8 bits the ratio is 1/255, so raw
    // 255 and an x range of [0, 100] give x = 100; the long shift keeps a 32-bit width from
    // overflowing.
    final double coordRatio = 1.0 / ( (1L << BitsPerCoordinate) - 1 );
    final double colorRatio = 1.0 / ( (1L << BitsPerComponent) - 1 );
    final float[] coords=this.coords;

    final List<Point2D> p = new ArrayList<>();
    colors = new ArrayList<>();

    final List<Point2D.Double> listOfPoints = new ArrayList<>();
    final List<Integer> listOfColors = new ArrayList<>();

    // Each pass consumes one whole vertex, x then y then nbrColors components, until the bit
    // position reaches the stream length.
    while (hasDecode && decoder.getBitPosition() < decoder.getBitLength()) {
      final double x = coordRatio * decoder.readLongBits(BitsPerCoordinate) * (coords[1] - coords[0]) + coords[0];
      final double y = coordRatio * decoder.readLongBits(BitsPerCoordinate) * (coords[3] - coords[2]) + coords[2];
      final Point2D.Double point = new Point2D.Double(x, y);

      final int rgb = readColor(decoder, colorRatio, BitsPerComponent);

      listOfPoints.add(point);
      listOfColors.add(rgb);

    }
    // Integer division drops any partial final row of vertices.
    final int noDataRows = nbrVerticesPerRow > 0 ? listOfPoints.size()/nbrVerticesPerRow : 0;

    // Each cell between rows r and r + 1 gives triangles (k, k+1, k+n) and (k+1, k+n, k+n+1),
    // where n is the row length; with n = 3 and k = 0 that is (0,1,3) and (1,3,4).
    for(int r = 0; r< noDataRows-1;r++){
      final int row = r*nbrVerticesPerRow;
      for(int c = 0; c< nbrVerticesPerRow -1;c++){
        final int column = row + c;

        final int[] addTriangle = {column, column + 1, column + nbrVerticesPerRow, column + 1, column + nbrVerticesPerRow, column + nbrVerticesPerRow + 1};
        for (final int integer : addTriangle) {
          p.add(listOfPoints.get(integer));
          colors.add(listOfColors.get(integer));
        }
      }
    }


    vertices = new float[p.size()*2]; int i =0;
    for(final Point2D point : p){
      vertices[i++] = (float) point.getX();
      vertices[i++] =(float) point.getY();
    }

    // Six floats, three x, y pairs, make one triangle.
    noTriangles = vertices.length / 6;

  }
  /**
   * Set the transform to be applied to the shading and to be used during rendering.
   * During rendering it is simply inverted and combined with original transform.
   *
   * @param shading to combine with view to ensure rendered correctly
   * @param ctm     to combine with matrix to ensure rendered correctly
   */
  public final void setTransform(float[][] shading, final float[][] ctm) {
    // With a ctm the shading matrix is first premultiplied by the inverse ctm; the stored inverse
    // then carries device pixels back toward user space.
    if (ctm != null) {
      shading = ArgumentParser.multiply(ArgumentParser.invert(ctm), shading);
    }
    matrix = ArgumentParser.invert(shading);
  }

  @Override
  public final void dispose() {
  }

  @Override
  public final ColorModel getColorModel() {
    return ColorModel.getRGBdefault();
  }

  /**
   * @param decoder          a {@link ShadingDecoder} instance
   * @param colorRatio       a decimal number used when reading color
   * @param BitsPerComponent decimal number representing bits per component
   * @return an integer representing an rgb color
   */
  private int readColor(final ShadingDecoder decoder, final double colorRatio, final int BitsPerComponent) {
    // Component i uses the decode pair at 4 + 2i, after the x and y ranges; a raw 8-bit 128 with
    // range [0, 1] decodes to about 0.502.
    float[] colValues = new float[this.nbrColors];
    for (int i = 0, j = 4; i < this.nbrColors; i++, j += 2) {
      final double decoded = decoder.readLongBits(BitsPerComponent) * colorRatio * (this.coords[j + 1] - this.coords[j]) + this.coords[j];
      colValues[i] = (float) decoded;
    }
    // With functions, the decoded values are function inputs and the outputs go to the converter;
    // otherwise the components are set directly.
    if (this.functions != null) {
      colValues = ShadingDecoder.evaluateFunctions(this.functions, colValues);
      this.converter.setComponents(colValues);
    } else {
      this.converter.setComponents(colValues);
    }
    // The converter is shared state, so its colour is read straight after setting the components.
    return this.converter.getColor().getRGB();
  }

    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {
        // A fresh ARGB image is made per call; its backing int array is indexed j * w + i.
        final WritableRaster raster = (new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)).getRaster();

        final int[] pixels = ((DataBufferInt)raster.getDataBuffer()).getData();

        // Pixels that no triangle covers keep this background, or stay fully transparent zero when
        // there is none.
        if (this.background != null) {
            ShadingDecoder.fillRgbaSamples(w, h, pixels, converter, this.background);
        }

        //loop through Triangles and fill
        for (int i = 0; i<w; i++){
          for(int j = 0; j<h; j++){
            final float[] inputPoint = new float[]{x + i,y + j};
            // Device pixel to user space through matrix, then into mesh data space through
            // inverseMatrix.
            final float[] transformed = ArgumentParser.transformPoint(this.matrix, inputPoint[0], inputPoint[1]);
            final float[] imgcoord = ArgumentParser.transformPoint(inverseMatrix, transformed[0], transformed[1]);
            final float x_p = imgcoord[0];
            final float y_p = imgcoord[1];
            for(int l = 0; l<this.noTriangles; l++){
              final int t=l*3;
              final float x_1 = vertices[t<<1];
              final float y_1 = vertices[(t<<1)+1];
              final float x_2 = vertices[(t<<1)+2];
              final float y_2 = vertices[(t<<1)+3];
              final float x_3 = vertices[(t<<1)+4];
              final float y_3 = vertices[(t<<1)+5];
              // Twice the signed triangle area; zero marks a degenerate triangle, which is
              // skipped.
              final float divisor = ((y_2-y_3)*(x_1-x_3))+((x_3-x_2)*(y_1-y_3));
              if(divisor!=0) {
                // Barycentric weights; for corners (0,0), (1,0), (0,1) and point (0.25, 0.25) the
                // divisor is 1, BC1 = 0.5, BC2 = 0.25 and BC3 = 0.25, so the point is inside.
                final float BC1= ((((y_2 - y_3) * (x_p - x_3)) + ((x_3 - x_2) * (y_p - y_3)))) / divisor;
                final float BC2= ((((y_3 - y_1) * (x_p - x_3)) + ((x_1 - x_3) * (y_p - y_3)))) / divisor;
                final float BC3= 1-BC1-BC2;
                // Edges count as inside because only strictly negative weights reject the point.
                if (!(BC1<0) && !(BC2<0) && !(BC3<0)) {
                  final int color1 = colors.get(t);
                  final int color2 = colors.get(t+1);
                  final int color3 = colors.get(t+2);
                  final int r1 = (color1 >> 16) & 0xff;
                  final int g1 = (color1 >> 8) & 0xff;
                  final int b1 = color1 & 0xff;
                  final int r2 = (color2 >> 16) & 0xff;
                  final int g2 = (color2 >> 8) & 0xff;
                  final int b2 = color2 & 0xff;
                  final int r3 = (color3 >> 16) & 0xff;
                  final int g3 = (color3 >> 8) & 0xff;
                  final int b3 = color3 & 0xff;
                  // Each channel is the weighted sum of the corner channels, truncated, and alpha
                  // is forced opaque.
                  final int r = (int) ((BC1 * r1) + (BC2 * r2) + (BC3 * r3));
                  final int g = (int) ((BC1 * g1) + (BC2 * g2) + (BC3 * g3));
                  final int b = (int) ((BC1 * b1) + (BC2 * b2) + (BC3 * b3));
                  final int color = 0xFF000000 | (r<<16)|(g<<8)|b;
                  pixels[j * w + i] = color;
                  // The first containing triangle in list order wins, so later overlapping
                  // triangles never paint this pixel.
                  break;
                }
              }
            }
          }
        }
        return raster;
    }
  }
