package com.fenrevia.image.jpeg2000.precinct;

/**
 * Internal class to track bounds
 */
final class ResolutionBounds {
    public CodeBlockBounds[] bands;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
}
