package com.fenrevia.image.jpeg2000.precinct;

import java.util.List;

/**
 * RPCL (Resolution, Position, Component, Layer) packet ordering.
 * <p>
 * The maximum number of precincts of each resolution level over all components
 * is calculated during construction.
 */
public final class RpclBoundedPacketIterator implements PacketIterator {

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
     * Pre-calculated maximum precincts per resolution level
     */
    private final int[] maxPrecinctsPerResolution;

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
     * Pre-calculates maximum precincts per resolution
     *
     * @param tile           information about the tile currently being decoded
     * @param componentIndex index of the component currently being decoded
     */
    public RpclBoundedPacketIterator(final Tile tile, final int componentIndex) {
        final CodingParameters codingParameters = tile.params;

        this.componentTileData = tile.components.get(componentIndex);
        this.numLayers = componentTileData.codingStyle.layers;
        this.numComponents = codingParameters.numComponents;
        this.numResolutions = componentTileData.codingStyle.levels;

        // One entry per resolution, indices 0 to numResolutions inclusive.
        this.maxPrecinctsPerResolution = new int[numResolutions + 1];

        for (int res = 0; res <= numResolutions; ++res) {
            int maxPrecincts = 0;
            for (int comp = 0; comp < numComponents; ++comp) {
                final List<Subband> subbands = componentTileData.levels.get(comp).subbands;
                // Components with fewer subbands add nothing at this resolution instead of failing
                // the lookup.
                if (res < subbands.size()) {
                    maxPrecincts = Math.max(maxPrecincts, subbands.get(res).precinctInfo.numPrecincts);
                }
            }
            // Largest precinct count over all components; counts 4 and 9 give 9. A value of 0
            // makes next() skip the resolution.
            maxPrecinctsPerResolution[res] = maxPrecincts;
        }

        // Initialize iteration state
        this.resolutionIndex = 0;
        this.layerIndex = 0;
        this.componentIndex = 0;
        this.precinctIndex = 0;
    }

    /**
     * Returns the next packet of the tile
     *
     * @return the next packet, or null once all have been returned
     */
    @Override
    public Packet next() {
        // Main loop: resolution -> precinct -> component -> layer
        while (resolutionIndex <= numResolutions) {
            // Use pre-calculated max precincts for current resolution
            while (precinctIndex < maxPrecinctsPerResolution[resolutionIndex]) {
                // Layer is innermost, so all layers of one precinct and component come out back to
                // back before the component changes.
                while (componentIndex < numComponents) {
                    final ResolutionLevel resolutionLevel = componentTileData.levels.get(componentIndex);

                    // Check if current resolution is valid for this component
                    if (resolutionIndex > componentTileData.codingStyle.levels) {
                        componentIndex++;
                        continue;
                    }

                    final Subband subband = resolutionLevel.subbands.get(resolutionIndex);
                    final int precinctsPerSubband = subband.precinctInfo.numPrecincts;

                    // Check if current precinct is valid for this component
                    if (precinctIndex < precinctsPerSubband) {
                        // Valid packet found - check if we have more layers to process
                        if (layerIndex < numLayers) {
                            // Generate packet for current layer
                            final Packet packet = new Packet();
                            packet.layer = layerIndex;

                            // Collect code blocks for this precinct
                            for (CodeBlockGroup cbg : subband.groups) {
                                for (CodeBlock codeBlock : cbg.codeBlocks) {
                                    if (codeBlock.precinctIndex == precinctIndex) {
                                        packet.codeBlocks.add(codeBlock);
                                    }
                                }
                            }

                            // Advance to next layer for current position
                            layerIndex++;
                            return packet;
                        }

                        // All layers processed for current position - move to next component
                        layerIndex = 0;
                        componentIndex++;
                    } else {
                        // This component has no such precinct at this resolution - move to next component
                        componentIndex++;
                    }
                }

                // All components processed for current precinct
                // Reset component index and move to next precinct
                componentIndex = 0;
                precinctIndex++;
            }

            // All precincts processed for current resolution
            // Move to next resolution
            precinctIndex = 0;
            resolutionIndex++;
        }

        // Finished parsing this tile
        return null;
    }

}
