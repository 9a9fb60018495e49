package org.jpedal.exception;

/**
 * Checked exception for failures while opening or converting a PDF.
 */
public class PdfException extends Exception {

    public PdfException(final String message) {
        super(message);
    }
}
