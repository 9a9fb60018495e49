package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A shape watermark fitted to the image covers it
 */
class WatermarkOpsTest {

    @Test
    void watermarkDrawsOnChain() {
        final BufferedImage out = JDeli.process(new ImageProcessingOperations().toARGB()
                .watermark(new Rectangle(0, 0, 1, 1), Color.RED, Watermark.WatermarkPosition.FitToImage,
                        AlphaComposite.SrcOver, Watermark.WatermarkShapeProperties.FILL), new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
        assertEquals(0xFFFF0000, out.getRGB(2, 2));
    }
}
