package com.fenrevia.image.jpeg2000.precinct;

/**
 * This class is used to iterate over the packets of a JPEG2000 tile in resolution, layer,
 * component, precinct order
 */
public final class RpclPacketIterator implements PacketIterator {

    /**
     * current ComponentTileData being decoded
     */
    private final ComponentTileData componentTileData;

    /**
     * Number Resolution levels
     */
    private final int numResolutions;

    /**
     * Number of layers present in the file
     */
    private final int numLayers;

    /**
     * total number of components
     */
    private final int numComponents;

    /**
     * Resolution index currently on
     */
    private int resolutionIndex;

    /**
     * Layer index currently on
     */
    private int layerIndex;

    /**
     * Component index currently on
     */
    private int componentIndex;

    /**
     * Precinct index currently on
     */
    private int precinctIndex;

    /**
     * Constructor used to set all the variables
     *
     * @param tile           information about the tile currently being decoded
     * @param componentIndex index of the component currently being decoded
     */
    public RpclPacketIterator(final Tile tile, final int componentIndex) {
        final CodingParameters codingParameters = tile.params;

        this.componentTileData = tile.components.get(componentIndex);
        this.numLayers = componentTileData.codingStyle.layers;
        this.numComponents = codingParameters.numComponents;
        // Resolution indices run from 0 to decompositionLevels inclusive, one more than the level
        // count.
        this.numResolutions = componentTileData.codingStyle.levels;
    }

    /**
     * Returns the next packet of the tile
     *
     * @return the next packet, or null once all have been returned
     */
    @Override
    public Packet next() {
        // Loop order is resolution, layer, component, precinct. The indices live in fields, so
        // each call resumes after the last packet. Once resolutionIndex passes numResolutions,
        // every call returns null.
        while (resolutionIndex <= numResolutions) {
            while (layerIndex < numLayers) {
                while (componentIndex < numComponents) {
                    final ResolutionLevel resolutionLevel = componentTileData.levels.get(componentIndex);
                    if (resolutionIndex > componentTileData.codingStyle.levels) {
                        componentIndex++;
                        continue;
                    }
                    final Subband subband = resolutionLevel.subbands.get(resolutionIndex);


                    final int precinctsPerSubband = subband.precinctInfo.numPrecincts;
                    // A subband with no precincts yields no packet for this component.
                    if (precinctIndex < precinctsPerSubband) {

                        // generate packet
                        final Packet packet = new Packet();
                        packet.layer = layerIndex;

                        for (CodeBlockGroup codeBlockGroup : subband.groups) {
                            for (CodeBlock codeBlock : codeBlockGroup.codeBlocks) {
                                // Gathers matching code-blocks from every group; the packet stays
                                // empty if none match.
                                if (codeBlock.precinctIndex == precinctIndex) {
                                    packet.codeBlocks.add(codeBlock);
                                }
                            }
                        }

                        // precinctIndex moves on before returning, so the next call takes the next
                        // precinct of the same subband.
                        precinctIndex++;
                        return packet;

                    } else {
                        precinctIndex = 0;
                    }
                    componentIndex++;
                }
                componentIndex = 0;
                layerIndex++;
            }
            layerIndex = 0;
            resolutionIndex++;
        }

        //Finished parsing this tile
        return null;
    }

}
