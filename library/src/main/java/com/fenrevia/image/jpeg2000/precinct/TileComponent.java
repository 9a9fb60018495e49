package com.fenrevia.image.jpeg2000.precinct;

/**
 * This class is used to hold information about a tile-component from a JPEG2000 file
 */
public final class TileComponent {

    /**
     * Start coordinates in x and y
     */
    public int startX;
    public int startY;

    /**
     * End coordinates in x and y
     */
    public int endX;
    /**
     * This class enforces no ordering between start and end coordinates.
     */
    public int endY;

    /**
     * Coding style parameters
     */
    public CodingStyle codingStyle;

    /**
     * Tag tree of this tile-component
     */
    public TagTree tagTree;

}
