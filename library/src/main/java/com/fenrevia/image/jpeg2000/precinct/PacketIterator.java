package com.fenrevia.image.jpeg2000.precinct;

/**
 * Interface for packet iterators implementing the progression order algorithm.
 * Returns the next packet from the current tile.
 */
public interface PacketIterator {

    Packet next();
}
