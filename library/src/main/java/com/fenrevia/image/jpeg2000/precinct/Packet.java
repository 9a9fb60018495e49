package com.fenrevia.image.jpeg2000.precinct;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a packet: its layer and the code-blocks it contains.
 */
public final class Packet {

    /**
     * list of code-blocks for the packet
     */
    public final List<CodeBlock> codeBlocks = new ArrayList<>();

    /**
     * layer this packet belongs to
     */
    public int layer;
}
