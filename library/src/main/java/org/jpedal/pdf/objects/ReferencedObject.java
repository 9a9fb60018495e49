package org.jpedal.pdf.objects;

/**
 * An object known by its reference ("12 0 R") until the object reader reads it.
 */
public class ReferencedObject extends PdfObject {

    public ReferencedObject(final String reference) {
        super(reference);
    }
}
