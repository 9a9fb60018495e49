/*
 * Collects the parameters of a JPEG 2000 image: size, component depths, colour space, and the SIZ,
 * COD, QCD and palette segments. It also holds the tiles derived from them, fixed-size scratch
 * arrays and an entropy coder instance. generateTileMap reads siz to cut the reference grid into
 * tiles and per-component tile rectangles. updateCodeBlocks then splits one subband of a tile
 * resolution into code-blocks and groups them into precincts. siz must be set before
 * generateTileMap is called.
 */
package com.fenrevia.image.jpeg2000.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Info {

    /**
     * The enumerated colour space code for CMYK.
     */
    public static final int CS_CMYK = 12;
    /**
     * The enumerated colour space code for sYCC.
     */
    public static final int CS_SYCC = 18;

    public int imageWidth;
    public int imageHeight;
    public int nComp;
    public byte[] bitDepths;
    public int enumerateCS;

    /*
     * list storing Jp2c boxes in file
     */
    public final List<Integer> contiguousCodeStreamBoxes = new ArrayList<>();

    public Tile tileProcess;
    public boolean mainSOC;
    public SIZ siz;
    public COD cod;
    public QCD qcd;
    public QCD[] qcc;
    public Palette palette;
    public final int[] ROI = new int[8];

    /**
     * Keyed by raster tile index, counting from 0 left to right, then top to bottom.
     */
    public final HashMap<Integer, Tile> tilesMap = new HashMap<>();

    public int[] magnArray = new int[4096];
    public byte[] nbrArray = new byte[4096];
    public byte[] signArray = new byte[4096];
    public byte[] curFlagArray = new byte[4096];
    public byte[] bitsDecArray = new byte[4096];
    public final byte[] a_Array = new byte[4096];
    public final byte[] zArray = new byte[4096];
    public final EntropyEncoder entropy = new EntropyEncoder();

    public void generateTileMap() {
        // Tile counts come from the span after the tile-grid offset, rounded up: Xsiz 1000, XTOsiz
        // 0 and XTsiz 256 give ceil(3.906) = 4 columns.
        int numXTiles = (int) Math.ceil((1.0 * (siz.Xsiz - siz.XTOsiz) / siz.XTsiz));
        int numYTiles = (int) Math.ceil((1.0 * (siz.Ysiz - siz.YTOsiz) / siz.YTsiz));

        int index = 0;
        for (int q = 0; q < numYTiles; q++) {
            for (int p = 0; p < numXTiles; p++) {
                Tile tile = new Tile();

                /**
                 * The x coord relative to the reference grid
                 */
                tile.x0 = Math.max(siz.XTOsiz + p * siz.XTsiz, siz.XOsiz);

                /**
                 * The y coord relative to the reference grid
                 */
                tile.y0 = Math.max(siz.YTOsiz + q * siz.YTsiz, siz.YOsiz);

                /**
                 * End coord of the tile in the reference grid
                 */
                tile.x1 = Math.min(siz.XTOsiz + (p + 1) * siz.XTsiz, siz.Xsiz);

                /**
                 * End coord of the tile in the reference grid
                 */
                tile.y1 = Math.min(siz.YTOsiz + (q + 1) * siz.YTsiz, siz.Ysiz);

                // create component tiles defaults
                for (int i = 0; i < siz.Csiz; i++) {
                    // Columns 1 and 2 of precisionInfo are the horizontal and vertical divisors
                    // that map tile coordinates into this component's grid.
                    int XRsiz_ = siz.precisionInfo[i][1];
                    int YRsiz_ = siz.precisionInfo[i][2];

                    TileComponent tc = new TileComponent();

                    // Ceiling division maps both edges. For the last column of the example above,
                    // tile x0 768 and x1 min(1024, 1000) = 1000 with divisor 2 give 384 and 500.
                    tc.x0 = (int) Math.ceil(1.0 * tile.x0 / XRsiz_); // new min X co-ordinate
                    tc.x1 = (int) Math.ceil(1.0 * tile.x1 / XRsiz_); // new max X co-ordinate
                    tc.y0 = (int) Math.ceil(1.0 * tile.y0 / YRsiz_); // new min Y co-ordinate
                    tc.y1 = (int) Math.ceil(1.0 * tile.y1 / YRsiz_); // new max Y co-ordinate
                    tile.components.add(tc);
                }

                tilesMap.put(index, tile);
                index++;
            }
        }
    }
    
    public static void updateCodeBlocks(TileResolution tr, TileBand tb, int xcb_, int ycb_) {

        int codeblockWidth = 1 << xcb_;
        int codeblockHeight = 1 << ycb_;


        // Start indices round down and end indices round up, so every code-block touching the band
        // is visited. A band spanning x 10 to 200 with xcb_ 6 (width 64) gives indices from 0 up
        // to (200+63)>>6 = 4, exclusive.
        int cbx0 = tb.x0 >> xcb_;
        int cby0 = tb.y0 >> ycb_;
        int cbx1 = (tb.x1 + codeblockWidth - 1) >> xcb_;
        int cby1 = (tb.y1 + codeblockHeight - 1) >> ycb_;

        PrecinctInfo precintInfo = tr.precinctInfo;
        List<CodeBlock> codeblocks = tb.codeBlocks;
        List<Precinct> precincts = tb.precincts;

        for (int j = cby0; j < cby1; j++) {
            for (int i = cbx0; i < cbx1; i++) {
                CodeBlock cblk = new CodeBlock();
                //absolute position in the grid of codeblocks
                cblk.x = i;
                cblk.y = j;

                /**
                 * Absolute codeblock position, before
                 * intersection with subband
                 */
                cblk.tbx0 = codeblockWidth * i;
                cblk.tby0 = codeblockHeight * j;
                cblk.tbx1 = codeblockWidth * (i + 1);
                cblk.tby1 = codeblockHeight * (j + 1);

                /**
                 * Final codeblock position, after
                 * intersection with subband
                 */
                //clip blocks to the subband so they don't go outside its edge
                cblk.tbx0_ = Math.max(tb.x0, cblk.tbx0);
                cblk.tby0_ = Math.max(tb.y0, cblk.tby0);
                cblk.tbx1_ = Math.min(tb.x1, cblk.tbx1);
                cblk.tby1_ = Math.min(tb.y1, cblk.tby1);

                // Precinct column and row are measured from the band origin using the clipped
                // start. In the example, block 0 is clipped to 10..64, lies at offset 0 and so
                // falls in precinct column 0.
                final int pi = (int) Math.floor((cblk.tbx0_ - tb.x0) / (precintInfo.precinctWidthInSubband * 1.0));
                final int pj = (int) Math.floor((cblk.tby0_ - tb.y0) / (precintInfo.precinctHeightInSubband * 1.0));

                final int precintNumber = pi + pj * precintInfo.numPrecinctsWide;
                cblk.precinctNumber = precintNumber;
                cblk.subbandType = tb.type;
                cblk.Lblock = 3;

                //skip empty blocks
                if (cblk.tbx1_ <= cblk.tbx0_ || cblk.tby1_ <= cblk.tby0_) {
                    continue;
                }

                codeblocks.add(cblk);

                Precinct precinct;
                // If the list already has an entry at this number, it is widened to include the
                // block's indices. Otherwise a new precinct is appended at the next list position,
                // with this block's indices as its extent.
                if (precincts.size() > precintNumber) {
                    precinct = precincts.get(precintNumber);
                    if (i < precinct.cbx0) {
                        precinct.cbx0 = i;
                    } else if (i > precinct.cbx1) {
                        precinct.cbx1 = i;
                    }
                    if (j < precinct.cby0) {
                        precinct.cbx0 = j;
                    } else if (j > precinct.cby1) {
                        precinct.cby1 = j;
                    }

                } else {
                    precinct = new Precinct();
                    precinct.cby0 = j;
                    precinct.cby1 = j;
                    precinct.cbx0 = i;
                    precinct.cbx1 = i;

                    precincts.add(precinct);
                }

                // Each kept code-block links back to its precinct, while the precinct stores only
                // index bounds.
                cblk.precinct = precinct;
            }
        }
    }

    public final HashMap<Integer, Integer> cDef = new HashMap<>();

    /**
     * Copies the rectangle spanning columns x to x2 and rows y to y2, both end-exclusive, out of a
     * row-major array of row width iw. The rows are packed one after another into a new array.
     */
    public static float[] getBoundary(final int x, final int y, final int x2, final int y2, final int iw, final int ih, final float[] data) {
        final float[] result = new float[(x2 - x) * (y2 - y)];
        for (int i = y, p = 0; i < y2; i++) {
            for (int j = x; j < x2; j++) {
                result[p++] = data[i * iw + j];
            }
        }
        return result;
    }

}
