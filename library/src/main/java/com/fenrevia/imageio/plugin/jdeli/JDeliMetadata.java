package com.fenrevia.imageio.plugin.jdeli;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataFormatImpl;

/**
 * The native image metadata format that {@link JDeliImageReaderSpi} names; the reader reports no
 * metadata values, so the format is its root element alone.
 */
public final class JDeliMetadata extends IIOMetadataFormatImpl {

    private static final JDeliMetadata instance = new JDeliMetadata();

    private JDeliMetadata() {
        super("com.fenrevia.imageio.plugin.jdeli.JDeliMetadata_1.0", CHILD_POLICY_EMPTY);
    }

    @Override
    public boolean canNodeAppear(final String elementName, final ImageTypeSpecifier imageType) {
        return true;
    }

    public static IIOMetadataFormat getInstance() {
        return instance;
    }
}
