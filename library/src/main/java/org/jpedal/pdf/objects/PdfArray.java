/*
 * Walks a COSArray with one cursor that every read shares: hasMoreTokens compares it with the
 * size, and each getNextValue call reads the entry under the cursor and moves it on by one only
 * when advance is true, so false peeks. The cursor is not checked against the size here, so
 * callers test hasMoreTokens before each read.
 */
package org.jpedal.pdf.objects;

import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

/**
 * A PDF array, read by index or token by token.
 */
public class PdfArray {

    private final COSArray array;
    private int position;

    public PdfArray(final COSArray array) {
        this.array = array;
    }

    public COSArray getCOSObject() {
        return array;
    }

    public int getTokenCount() {
        return array.size();
    }

    public boolean hasMoreTokens() {
        return position < array.size();
    }

    /**
     * The next value as text: a string's text, a name, a number, or a reference as "12 0 R".
     */
    public String getNextValueAsString(final boolean advance) {
        // get keeps an indirect reference as a COSObject, so a reference comes back as its "12 0
        // R" text, not as the object it points to.
        final COSBase raw = array.get(position);
        if (advance) {
            position++;
        }
        if (raw instanceof COSObject) {
            final COSObject ref = (COSObject) raw;
            return ref.getObjectNumber() + " " + ref.getGenerationNumber() + " R";
        } else if (raw instanceof COSString) {
            return ((COSString) raw).getString();
        } else if (raw instanceof COSName) {
            return ((COSName) raw).getName();
        } else if (raw instanceof COSNumber) {
            // Every number goes through floatValue, so the integer 3 reads as "3.0".
            return String.valueOf(((COSNumber) raw).floatValue());
        }
        return String.valueOf(raw);
    }

    public byte[] getNextValueAsBytes(final boolean advance) {
        // getObject resolves references, so a string reached through a reference still yields its
        // raw bytes. Any other entry falls back to the text form, encoded as ISO-8859-1 so that
        // each char below 256 becomes one byte.
        final COSBase raw = array.getObject(position);
        if (raw instanceof COSString) {
            if (advance) {
                position++;
            }
            return ((COSString) raw).getBytes();
        }
        return getNextValueAsString(advance).getBytes(StandardCharsets.ISO_8859_1);
    }
}
