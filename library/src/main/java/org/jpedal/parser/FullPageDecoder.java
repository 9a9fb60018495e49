package org.jpedal.parser;

/**
 * Subclass of ObjectDecoder which decodes in full page mode.
 */
final public class FullPageDecoder extends ObjectDecoder {

    public FullPageDecoder(final PdfObjectSource source) {
        super(source);

        // Set after super(), so it overrides whatever the ObjectDecoder constructor left.
        fullPageMode = true;
    }
}
