package com.fenrevia.image.jpeg2000.precinct;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of a tile: its bounds, samples and one Subband per resolution
 */
public final class ResolutionLevel {

    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public float[] values;
    public final List<Subband> subbands = new ArrayList<>();
}
