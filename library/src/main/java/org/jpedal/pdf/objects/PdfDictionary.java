/*
 * Passes a COSDictionary to PdfObject unchanged; the three-argument form also records the object
 * number and page, as getDictionary does.
 */
package org.jpedal.pdf.objects;

import org.apache.pdfbox.cos.COSDictionary;

/**
 * A dictionary object (annotation, action, viewer preferences ...).
 */
public class PdfDictionary extends PdfObject {

    public PdfDictionary(final COSDictionary dictionary) {
        super(dictionary);
    }

    public PdfDictionary(final COSDictionary dictionary, final int objectRefId, final int pageNumber) {
        super(dictionary, objectRefId, pageNumber);
    }
}
