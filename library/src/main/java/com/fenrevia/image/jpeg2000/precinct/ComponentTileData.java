package com.fenrevia.image.jpeg2000.precinct;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of one tile: one ResolutionLevel per component
 */
public final class ComponentTileData {

    public final List<ResolutionLevel> levels = new ArrayList<>();
    public QuantizationParams quantization;
    public CodingStyle codingStyle;
}
