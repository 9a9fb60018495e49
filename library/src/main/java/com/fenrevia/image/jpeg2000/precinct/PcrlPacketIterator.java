/*
 * Yields the packets of one tile-component in precinct row, precinct column, component,
 * resolution, layer order, resuming from the saved indices on each next() call. The constructor
 * precomputes per-component, per-resolution step sizes and overall bounds through computeBounds.
 * next() scales the precinct coordinates by the smallest step, skips resolutions whose step does
 * not divide that position, and turns the rest into a precinct index. It returns one packet per
 * layer for each match, and returns null on this and every later call once precinctY reaches maxY.
 */
package com.fenrevia.image.jpeg2000.precinct;

/**
 * Position, component, resolution, layer packet ordering (PCRL).
 */
public final class PcrlPacketIterator implements PacketIterator {

    private final ComponentTileData componentTileData;

    private final int numLayers;
    private final int numComponents;
    private final int numResolutions;

    private final ResolutionBounds resolutionBounds;
    private final ResolutionBounds currentBounds;

    private int layerIndex;
    private int resolutionIndex;
    private int componentIndex;
    private int precinctX;
    private int precinctY;

    /**
     * Layer and level counts come from the chosen tile-component's coding style, and the component
     * count comes from the tile's coding parameters.
     */
    public PcrlPacketIterator(final Tile tile, final int componentIndex) {
        final CodingParameters codingParameters = tile.params;
        this.componentTileData = tile.components.get(componentIndex);

        this.numLayers = componentTileData.codingStyle.layers;
        this.numComponents = codingParameters.numComponents;
        this.numResolutions = componentTileData.codingStyle.levels;

        // Compute bounds and initialize current bounds
        this.resolutionBounds = computeBounds(componentTileData, numResolutions);
        // Both fields refer to the same bounds object.
        this.currentBounds = resolutionBounds;
    }

    @Override
    public Packet next() {
        while (precinctY < currentBounds.maxY) {
            while (precinctX < currentBounds.maxX) {
                while (componentIndex < numComponents) {
                    // Each component index selects an entry from the levels list of the
                    // tile-component given to the constructor.
                    final ResolutionLevel resolutionLevel = componentTileData.levels.get(componentIndex);

                    while (resolutionIndex <= numResolutions) {
                        // Resolutions run from 0 to numResolutions inclusive, so each subbands
                        // list needs numResolutions + 1 entries.
                        final Subband subband = resolutionLevel.subbands.get(resolutionIndex);
                        final int[] steps = resolutionBounds.bands[componentIndex].resolutionSteps[resolutionIndex];
                        final int idx;

                        // With minX 64, precinctX 2 gives xCb 128; a resolution with step 256 is
                        // skipped, and one with step 128 yields column offset 1.
                        final int xCb = precinctX * currentBounds.minX;
                        final int yCb = precinctY * currentBounds.minY;

                        if (xCb % steps[0] != 0 || yCb % steps[1] != 0) {
                            idx = -1;
                        } else {
                            final int yCbInSubband = yCb / steps[1];
                            // Indices are row-major with numPrecinctsWide as the row stride; for
                            // example, row 1, column 1 and width 4 give idx 5.
                            final int codeBlocksPerYAxis = subband.precinctInfo.numPrecinctsWide;
                            final int yCbOffset = yCbInSubband * codeBlocksPerYAxis;
                            final int xCbOffset = xCb / steps[0];
                            idx = xCbOffset + yCbOffset;
                        }

                        if (idx == -1) {
                            resolutionIndex++;
                            continue;
                        }

                        // Layers are innermost, so successive calls return layers 0 to numLayers-1
                        // of the same precinct before layerIndex resets and the resolution
                        // advances.
                        if (layerIndex < numLayers) {
                            final Packet packet = new Packet();
                            packet.layer = layerIndex;

                            for (CodeBlockGroup cbg : subband.groups) {
                                for (CodeBlock codeBlock : cbg.codeBlocks) {
                                    if (codeBlock.precinctIndex == idx) {
                                        packet.codeBlocks.add(codeBlock);
                                    }
                                }
                            }

                            layerIndex++;
                            return packet;
                        } else {
                            layerIndex = 0;
                            resolutionIndex++;
                        }
                    }
                    // Each inner index is reset only after its loop ends, so a call that returns
                    // mid-loop resumes at the same position.
                    resolutionIndex = 0;
                    componentIndex++;
                }
                componentIndex = 0;
                precinctX++;
            }
            precinctX = 0;
            precinctY++;
        }
        return null;
    }

    private ResolutionBounds computeBounds(ComponentTileData tileData, int numResolutions) {
        // Minimums start at Integer.MAX_VALUE so the first value replaces them. With zero
        // components, maxY stays 0 and next() returns null at once.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        final CodeBlockBounds[] bands = new CodeBlockBounds[numComponents];


        for (int componentIndex = 0; componentIndex < numComponents; ++componentIndex) {
            final ResolutionLevel resolutionLevel = tileData.levels.get(componentIndex);
            // The array is indexed by resolution, and each row holds {xStep, yStep}.
            final int[][] resBounds = new int[numResolutions + 1][2];
            int resMinX = Integer.MAX_VALUE;
            int resMinY = Integer.MAX_VALUE;
            int resMaxX = 0;
            int resMaxY = 0;
            // The multiplier is 1 at the highest resolution and doubles per level downward. For
            // example, with 2 levels and precinct width 64, the steps for resolutions 2, 1 and 0
            // are 64, 128 and 256.
            int res = 1;

            for (int resolution = numResolutions; resolution >= 0; resolution--) {
                final Subband subband = resolutionLevel.subbands.get(resolution);
                final int subbandMinX = res * subband.precinctInfo.precinctWidth;
                final int subbandMinY = res * subband.precinctInfo.precinctHeight;

                resMinX = Math.min(resMinX, subbandMinX);
                resMinY = Math.min(resMinY, subbandMinY);
                // The maximums track precinct counts rather than scaled sizes, so they bound
                // precinctX and precinctY in next().
                resMaxX = Math.max(resMaxX, subband.precinctInfo.numPrecinctsWide);
                resMaxY = Math.max(resMaxY, subband.precinctInfo.numPrecinctsHigh);

                resBounds[resolution][0] = subbandMinX;
                resBounds[resolution][1] = subbandMinY;
                res <<= 1;
            }

            minX = Math.min(minX, resMinX);
            minY = Math.min(minY, resMinY);
            maxX = Math.max(maxX, resMaxX);
            maxY = Math.max(maxY, resMaxY);

            final CodeBlockBounds codeBlockBounds = new CodeBlockBounds();
            codeBlockBounds.resolutionSteps = resBounds;
            bands[componentIndex] = codeBlockBounds;
        }

        final ResolutionBounds bounds = new ResolutionBounds();
        bounds.bands = bands;
        bounds.minX = minX;
        bounds.minY = minY;
        bounds.maxX = maxX;
        bounds.maxY = maxY;
        return bounds;
    }

}
