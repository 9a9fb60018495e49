/*
 * Turns a Coons patch, given as twelve boundary control points and four corner colours, into a
 * flat triangle mesh and answers colour queries against it. The constructor builds a closed
 * four-curve outline and its bounding box. buildPatch samples the four side curves, blends them
 * into a grid of points with corner-interpolated colours, and splits each grid cell into two
 * triangles. colorAt then searches those triangles for the one holding a point and blends its
 * three vertex colours by barycentric weight. The vertices and triangleColors arrays are parallel:
 * triangle n owns floats 6n to 6n+5 and colours 3n to 3n+2.
 */
package com.fenrevia.shading;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

final class CoonsPatch {

    /**
     * Points 0, 3, 6 and 9 end the curves and the rest are control points, so each of the four
     * sides is one cubic Bezier.
     */
    private final GeneralPath outline;

    /**
     * Triangle corners as x,y pairs, six floats per triangle, in the same order as triangleColors.
     */
    private float[] vertices;
    /**
     * Packed 0xRRGGBB colour per triangle corner, three per triangle, with no alpha byte.
     */
    private int[] triangleColors;

    /**
     * Triangle that matched the previous colorAt call, or 0 after a miss, so nearby lookups can
     * skip the scan from triangle 0.
     */
    private int lastHit;

    final float maxX;
    final float maxY;
    final float minX;
    final float minY;

    /**
     * ySource needs at least twelve points and cSource at least four colours; col is the
     * subdivision count per side, giving col by col cells and 2*col*col triangles.
     */
    CoonsPatch(final Point2D[] ySource, final Color[] cSource, final int col) {

        this.outline = new GeneralPath();
        outline.moveTo(ySource[0].getX(), ySource[0].getY());
        outline.curveTo(ySource[1].getX(), ySource[1].getY(), ySource[2].getX(), ySource[2].getY(), ySource[3].getX(), ySource[3].getY());
        outline.curveTo(ySource[4].getX(), ySource[4].getY(), ySource[5].getX(), ySource[5].getY(), ySource[6].getX(), ySource[6].getY());
        outline.curveTo(ySource[7].getX(), ySource[7].getY(), ySource[8].getX(), ySource[8].getY(), ySource[9].getX(), ySource[9].getY());
        outline.curveTo(ySource[10].getX(), ySource[10].getY(), ySource[11].getX(), ySource[11].getY(), ySource[0].getX(), ySource[0].getY());
        outline.closePath();
        final Rectangle2D bounds=outline.getBounds2D();

        /*
         * Build the triangle mesh for the patch
         */
        buildPatch(ySource, cSource, col);

        /*
         * Fill in bounding box coordinates
         */
        this.minY = (float) bounds.getMinY();
        this.minX = (float) bounds.getMinX();
        this.maxX = (float) bounds.getMaxX();
        this.maxY = (float) bounds.getMaxY();
    }

    /**
     * Evaluates the Coons surface on a grid: the blend of the two pairs of opposite curves minus
     * the bilinear blend of the four corners. With colSteps 2 each curve gives 3 samples and the
     * grid 9 points, and its 4 cells become 8 triangles, that is 48 vertex floats and 24 colours.
     */
    private void buildPatch(final Point2D[] points, final Color[] colSource, final int colSteps) {

        // c1 (points 0 to 9) and c2 (3 to 6) are the v=0 and v=1 edges; c3 (0 to 3) and c4 (9 to
        // 6) are the u=0 and u=1 edges, all meeting at corners 0, 3, 6 and 9.
        Point2D[] c1 = subdivideCurve(points[0], points[11], points[10], points[9], colSteps);
        Point2D[] c2 = subdivideCurve(points[3], points[4], points[5], points[6], colSteps);
        Point2D[] c3 = subdivideCurve(points[0], points[1], points[2], points[3], colSteps);
        Point2D[] c4 = subdivideCurve(points[9], points[8], points[7], points[6], colSteps);

        // Row-major grid indexed row*c1.length+col, where row steps v along c3 and col steps u
        // along c1.
        final float[] ys = new float[c1.length * c3.length];
        final float[] xs = new float[ys.length];

        final int[] colourArray = new int[ys.length];

        float x, y;

        // With colSteps 4 the step is 0.25, so u and v take 0, 0.25, ..., 1.
        final float cSize = 1f / (c3.length - 1);
        final float rSize = 1f / (c1.length - 1);

        // v starts one step below 0 so the increment at the top of the first row lands exactly on
        // 0; u does the same per column.
        float u, v = -cSize, u2, v2;

        //Set colors
        final int[][] rgb = new int[4][3];
        // Colour 0 sits at point 0, colour 1 at point 3, colour 2 at point 6 and colour 3 at point
        // 9, where the bilinear weights below reach 1.
        for (int ii = 0; ii < 4; ii++) {
            rgb[ii] = new int[]{colSource[ii].getRed(), colSource[ii].getGreen(), colSource[ii].getBlue()};
        }

        int ptr = 0;
        int[] cIn = new int[3];
        float xIn = 0, yIn = 0, xOut = 0, yOut = 0, sumU = 0.0f, sumV = 0.0f;

        //for each point
        for (int row = 0; row < c3.length; row++) {

            v += cSize;
            v2 = 1 - v;

            u = -rSize;

            for (int col = 0; col < c1.length; col++) {

                u += rSize;
                u2 = 1 - u;

                //lxy
                xIn = (float) (v2 * c1[col].getX() + v * c2[col].getX());
                yIn = (float) (v2 * c1[col].getY() + v * c2[col].getY());

                //gxy 
                xOut = (float) (u2 * c3[row].getX() + u * c4[row].getX());
                yOut = (float) (u2 * c3[row].getY() + u * c4[row].getY());
                //uv
                sumU = (float) (v2 * (u2 * c1[0].getX() + u * c1[c1.length - 1].getX()) + v * ((u2)
                        * c2[0].getX() + u * c2[c2.length - 1].getX()));

                // Both ruled surfaces already include the corners, so subtracting this bilinear
                // corner blend once makes the surface follow all four edges; at u=0, v=0 every
                // term equals point 0 and x is point 0.
                sumV = (float) (v2 * ((1 - u) * c1[0].getY() + u * c1[c1.length - 1].getY()) + v * ((u2)
                        * c2[0].getY() + u * c2[c2.length - 1].getY()));

                //lxy + gxy - uv
                x = xIn + xOut - sumU;
                y = yIn + yOut - sumV;

                xs[ptr] = x;
                ys[ptr] = y;

                for (int kk = 0; kk < 3; kk++) {
                    // Weights are non-negative and sum to 1, so each truncated channel stays
                    // within 0 to 255.
                    cIn[kk] = (int) (v2 * (u2 * rgb[0][kk] + u * rgb[3][kk]) + v * ((u2)
                            * rgb[1][kk] + u * rgb[2][kk]));
                }

                colourArray[ptr] = cIn[0] << 16 | (cIn[1] << 8) | cIn[2];

                ptr++;

            }
        }

        //now join together in triangles, two per grid cell
        ptr = 0;
        int cPtr = 0;
        // stride uses c3.length while grid rows are c1.length long; both are colSteps+1, so the
        // indexing agrees.
        final int stride = c3.length;
        final int steps = stride - 1;
        final int[] cTemp = new int[steps * steps * 6];
        final float[] vTemp = new float[steps * steps * 12];
        int a, b, c, d;
        for (int x1 = 0; x1 < steps; x1++) {
            for (int x2 = 0; x2 < steps; x2++) {

                //corners of the grid cell
                a = x1 * stride + x2;
                // a and b are neighbours on one grid row, c and d directly below; the cell splits
                // along the b-c diagonal into triangles a,b,c and b,d,c.
                b = x1 * stride + x2 + 1;
                c = (x1 + 1) * stride + x2;
                d = (x1 + 1) * stride + x2 + 1;

                vTemp[ptr++]=xs[a];
                vTemp[ptr++]=ys[a];

                vTemp[ptr++]=xs[b];
                vTemp[ptr++]=ys[b];

                vTemp[ptr++]=xs[c];
                vTemp[ptr++]=ys[c];

                vTemp[ptr++]=xs[b];
                vTemp[ptr++]=ys[b];

                vTemp[ptr++]=xs[d];
                vTemp[ptr++]=ys[d];

                vTemp[ptr++]=xs[c];
                vTemp[ptr++]=ys[c];

                cTemp[cPtr++]=colourArray[a];
                cTemp[cPtr++]=colourArray[b];
                cTemp[cPtr++]=colourArray[c];
                cTemp[cPtr++]=colourArray[b];
                cTemp[cPtr++]=colourArray[d];
                cTemp[cPtr++]=colourArray[c];
            }
        }

        this.triangleColors =cTemp;
        this.vertices =vTemp;
        
    }

    public final GeneralPath getOutline() {
        return this.outline;
    }

    /**
     * Returns subdivisions+1 points; the first is start itself and the last is the curve at
     * parameter 1, which is end. With subdivisions 4 the parameters are 0, 0.25, 0.5, 0.75 and 1.
     */
    private static Point2D[] subdivideCurve(final Point2D start, final Point2D intermediate1, final Point2D intermediate2, final Point2D end, final int subdivisions) {

        final Point2D[] ref = new Point2D[subdivisions + 1];

        ref[0] = start;

        float step;

        //Add points along the Bezier curve
        for (int count = 1; count <= subdivisions; count++) {
            step = (1.0f / subdivisions) * (count);

            //Add points on spline
            ref[count] = ShadingDecoder.bezierPoint(step, start, intermediate1, intermediate2, end);
        }

        return ref;
    }

    /**
     * Returns an opaque 0xAARRGGBB colour from the first triangle, scanning from the start index,
     * whose barycentric weights are all non-negative, or 0, fully transparent, when none holds the
     * point. It updates lastHit, so calls on one patch share state.
     */
    public final int colorAt(final float x, final float y) {

        boolean isValid;

        float tX, tY, oX, oY, pX, pY;

        final int triangleCount = this.vertices.length/6;
        int start=0;

        //check the last hit triangle and start from it if the point is still inside
        if(lastHit!=0){
            // Same barycentric test as below for the remembered triangle; if it still holds the
            // point the scan begins there and matches at once, otherwise it starts at triangle 0.
            final int dataIndex=lastHit*6;
            final float oX2 = this.vertices[dataIndex+4] - this.vertices[dataIndex+2];
            final float oY2 = this.vertices[dataIndex+3] - this.vertices[dataIndex+5];
            final float oX3 = this.vertices[dataIndex] - this.vertices[dataIndex+4];
            final float det = oY2 * oX3 + oX2 * (this.vertices[dataIndex+1] - this.vertices[dataIndex+5]);

            if (det != 0) {
                final float dX = x - this.vertices[dataIndex+4];
                final float dY = y - this.vertices[dataIndex+5];
                final float L1 = (oY2 * dX + oX2 * dY) / det;
                final float L2 = ((this.vertices[dataIndex+5] - this.vertices[dataIndex+1]) * dX + oX3 * dY) / det;

                if (!((L1 < 0) || (L2 < 0) || (1 - L1 - L2 < 0))) {
                    start=lastHit;
                }
            }
        }

        //for each triangle
        for (int jj = start; jj < triangleCount; jj++) {

            final int dataIndex=jj*6;
            
            //barycentric coordinates of the point in this triangle

            //pick point and plot as p
            pX=x;
            pY=y;

            //get second point
            tX = this.vertices[dataIndex + 2];
            tY = this.vertices[dataIndex+3];
            final float oX2 = this.vertices[dataIndex+4] - tX;
            final float oY2 = tY - this.vertices[dataIndex+5];

            //get third point
            oX = this.vertices[dataIndex+4];
            oY = this.vertices[dataIndex+5];
            final float oX3 = this.vertices[dataIndex] - oX;

            // For corners P1=(v0,v1), P2=(v2,v3), P3=(v4,v5), det is twice the signed area; a
            // degenerate triangle gives 0 and is skipped.
            final float det = oY2 * oX3 + oX2 * (this.vertices[dataIndex+1] - this.vertices[dataIndex+5]);

            float L1 = 0, L2 = 0, L3 = 0;

            if (det == 0) {
                isValid = false;
            } else {

                // L1, L2 and L3 weight P1, P2 and P3; the centroid gets 1/3 each, and a point on
                // an edge gets a zero weight yet counts as inside.
                L1 = (oY2 * (pX - oX) + oX2 * (pY - oY)) / det;
                L2 = ((oY - this.vertices[dataIndex+1]) * (pX - oX) + oX3 * (pY - oY)) / det;
                L3 = 1 - L1 - L2;

                isValid = !((L1 < 0) || (L2 < 0) || (L3 < 0));
            }

            if (isValid) {

                //point is inside the triangle so use weighted sum of corner colours
                final int RGB=jj*3;

                final int a=this.triangleColors[RGB];
                final int b=this.triangleColors[RGB+1];
                final int c=this.triangleColors[RGB+2];

                // Corners with red 255, 0, 0 and weights 0.5, 0.25, 0.25 give red 127.
                final int RGB2 = (int) ((a >> 16 & 255) * L1 + (b >> 16 & 255) * L2 + (c >> 16 & 255) * L3);
                final int G = (int) ((a >> 8 & 255) * L1 + (b >> 8 & 255) * L2 + (c >> 8 & 255) * L3);
                final int B = (int) ((a & 255) * L1 + (b & 255) * L2 + (c & 255) * L3);

                lastHit=jj;

                //opaque alpha
                return (255 << 24 | RGB2 << 16 | G << 8 | B);
            }
        }

        lastHit=0;
        return 0;
    }

}
