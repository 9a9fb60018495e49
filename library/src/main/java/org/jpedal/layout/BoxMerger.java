/*
 * Collects rectangles {x, y, width, height} into groups chosen by an integer key, and joins each
 * new rectangle with stored ones of the same type that lie close enough. addBox fetches the
 * group's box list and the parallel list of types. It tests the new box against each same-type
 * entry with a per-type nearness rule, then either stores the union in each matched slot or
 * appends the box with its type. mergeBoxes builds the union inside the new box's array, and
 * intersects is the shared overlap test.
 */
package org.jpedal.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BoxMerger{

    /**
     * For each key, the stored boxes; entry i pairs with entry i of that key's list in
     * indexesByKey, so both lists must change together.
     */
    private Map<Integer, ArrayList<int[]>> boxesByKey = new HashMap<>();
    private Map<Integer, ArrayList<Integer>> indexesByKey = new HashMap<>();
    private Map<Integer, int[][]> blocksByKey = new HashMap<>();

    /**
     * A null newBox stores nothing. Types other than 0 to 3 match no case and are always appended,
     * even as duplicates.
     */
    public final void addBox(int[] newBox, int type, int valKey) {

        // Turns false on any merge and then decides whether newBox is appended as its own entry.
        boolean boolVar=true;

        //make sure cache exists
        if (boxesByKey == null) {
            // After clearCache the box map is null; both maps are replaced together, which also
            // discards the old type lists so keys stay paired.
            boxesByKey = new HashMap<>();
            indexesByKey = new HashMap<>();
        }

        ArrayList<int[]> blocksAdded = this.boxesByKey.get(valKey);
        ArrayList<Integer> indexesAdded = this.indexesByKey.get(valKey);

        if (newBox != null) {
            if (blocksAdded != null) {
                // Every stored box of the same type is tested, so one new box can merge into
                // several. mergeBoxes grows newBox in place and stores that array, so later tests
                // see the enlarged box and the merged entries share one array. A box that merged
                // into any is not appended.
                for (int i = 0; i != blocksAdded.size(); i++) {

                    // The stored box's type; boxes of another type are skipped even when they
                    // overlap.
                    int index = indexesAdded.get(i);

                    //only compare against boxes of the same type
                    if(type==index){
                        // boxes that are on the same line, merge them
                        int[] oldBox = blocksAdded.get(i);

                        int x1 = newBox[0], y1 = newBox[1], w1=newBox[2], h1=newBox[3];
                        int x3 = oldBox[0], y3 = oldBox[1], w2=oldBox[2], h2=oldBox[3];

                        switch (type) {
                            case 0:
                                // Type 0: top and height must lie strictly within a fifth of the
                                // new height, and the old box must start within 1.1 heights of the
                                // new right edge, end within 1.1 heights of the new left edge, or
                                // overlap. Example: new {100,50,40,10} accepts y in (48,52),
                                // height in (8,12), old x in (129,151).
                                if ((y3 > y1 - h1 / 5.0f) && (y3 < y1 + h1 / 5.0f) &&
                                        (h2 < h1 + h1 / 5.0f) && (h2 > h1 - h1 / 5.0f)) {
                                    if (((x3 > x1 + w1 - h1 * 1.1f) && (x3 < x1 + w1 + h1 * 1.1f) ||
                                            ((x3 + w2 > x1 - h1 * 1.1f) && (x3 + w2 < x1 + h1 * 1.1f)) ||
                                            intersects(oldBox, newBox)
                                    )
                                    ) {
                                        boolVar = false;
                                        blocksAdded.set(i, mergeBoxes(oldBox, newBox));
                                    }
                                }
                                break;

                            case 1:

                                int x2=oldBox[0];
                                int y2=oldBox[1];
                                int w2_=oldBox[2];
                                int h2_=oldBox[3];

                                int x1_=newBox[0];
                                int y1_=newBox[1];
                                int w1_=newBox[2];
                                int h1_=newBox[3];

                                // boxes that are on the same line, merge them
                                if ((y2 > y1_ - 5) && (y2 < y1_ + 5)) {
                                    if ((h2_ <= h1_ + h1_ / 5) && (h2_ >= h1_ - h1_ / 5)) {

                                        if (((x2 > x1_ + w1_ - h1_ * 0.6) && (x2 < x1_ + w1_ + h1_ * 0.6)) ||
                                                ((x2 + w2_ > x1_ - h1_ * 0.6) && (x2 + w2_ < x1_ + h1_ * 0.6) ||
                                                        (true && (intersects(oldBox, newBox)))
                                        )
                                                ) {
                                            boolVar = false;
                                            //never add new box, but use larger one and merge smaller
                                            blocksAdded.set(i, mergeBoxes(oldBox, newBox));

                                        }
                                    }
                                }
                                break;

                            case 2 : // vertical
                                int y2_=oldBox[1];
                                int x2_=oldBox[0];
                                int h2__=oldBox[3];
                                int w2__=oldBox[2];

                                int y1__=newBox[1];
                                int x1__=newBox[0];
                                int h1__=newBox[3];
                                int w1__=newBox[2];

                                // boxes that are in the same column, merge them
                                if((x2_ > x1__ - 5) && (x2_ < x1__ + 5)) {

                                    double dimTest = w2__ * 0.6;
                                    int dimComp = Math.abs(w2__ - w1__);
                                    if (((dimComp - dimTest) < 0)) {

                                        if (((y2_ > y1__ + h1__ - w1__ * 0.6) && (y2_ < y1__ + h1__ + w1__ * 0.6)) ||
                                                ((y2_ + h2__ > y1__ - w1__ * 0.6) && (y2_ + h2__ < y1__ + w1__ * 0.6) ||

                                                        (true && (intersects(oldBox,newBox)))
                                        )
                                                ) {
                                            boolVar = false;
                                            blocksAdded.set(i, mergeBoxes(oldBox, newBox));
                                        }
                                    }
                                }
                                break;

                            case 3: // right edges aligned
                                int x1_e=x1+w1;
                                int x2_e=x3+w2;

                                // Type 3: right edges within a third of the old width, by integer
                                // division, so an old width of 2 needs exact alignment. The new
                                // top must lie within 0.6 old widths of the old bottom, or the new
                                // bottom that near the old top, or the boxes overlap.
                                if(x1_e>=x2_e - w2/3 && x1_e<=x2_e + w2/3) {

                                    if((((y3+(h2+w2*0.6)>y1) &&(y3+(h2-w2*0.6)<y1)) || ((y3+w2*0.6>y1+h1) && (y3-w2*0.6<y1+h1))||
                                            (true && (intersects(newBox,oldBox)))
                                    )){
                                        boolVar = false;
                                        blocksAdded.set(i, mergeBoxes(oldBox, newBox));
                                    }
                                }
                                break;
                        }
                    }}
            } else {

                blocksAdded = new ArrayList<int[]>();
                this.boxesByKey.put(valKey, blocksAdded);

                indexesAdded=new ArrayList<Integer>();
                this.indexesByKey.put(valKey, indexesAdded);
            }

            if (boolVar) {
                blocksAdded.add(newBox);
                indexesAdded.add(type);
            }
        }
    }

    /**
     * The argument is not read and only the box map is nulled; the next addBox rebuilds both maps.
     */
    public final void clearCache(final Map<Integer, int[][]> boxes) {
        this.boxesByKey = null;
    }

    /**
     * Writes the union into newBox and returns that array; all edges are read before any write.
     * Example: new {10,10,5,5} with old {12,8,10,4} gives {10,8,12,7}.
     */
    private static int[] mergeBoxes(final int[] oldBox, final int[] newBox) {

        final int x1 = newBox[0];
        final int x2 = newBox[0] + newBox[2];
        final int y1 = newBox[1];
        final int y2 = newBox[1] + newBox[3];

        final int x3 = oldBox[0];
        final int x4 = oldBox[0] + oldBox[2];
        final int y3 = oldBox[1];
        final int y4 = oldBox[1] + oldBox[3];

        if (x1 >= x3) {
            newBox[0] = x3;
        }
        if (y1 >= y3) {
            newBox[1] = y3;
        }
        if (y2 > y4) {
            newBox[3] = y2 - newBox[1];
        } else {
            newBox[3] = y4 - newBox[1];
        }
        if (x2 > x4) {
            newBox[2] = x2 - newBox[0];
        } else {
            newBox[2] = x4 - newBox[0];
        }

        return newBox;
    }

    /**
     * Edges compare inclusively, so touching boxes count: {0,0,10,10} and {10,0,5,5} intersect
     * since 10 >= 10.
     */
    private static boolean intersects(final int[] a, final int[] b) {
        final int ax = a[0];
        final int ay = a[1];
        final int aw = a[2];
        final int ah = a[3];
        final int bx = b[0];
        final int by = b[1];
        final int bw = b[2];
        final int bh = b[3];
        return (ax + aw >= bx && bx + bw >= ax && ay + ah >= by && by + bh >= ay);
    }
}
