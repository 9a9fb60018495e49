package com.fenrevia.image.jpeg2000.precinct;

import java.util.ArrayList;
import java.util.List;

/**
 * One resolution of a component: its bounds, precincts and sub-bands (CodeBlockGroups)
 */
public final class Subband {

    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public PrecinctInfo precinctInfo;
    public final List<CodeBlockGroup> groups = new ArrayList<>();
}
