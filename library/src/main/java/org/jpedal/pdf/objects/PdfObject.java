package org.jpedal.pdf.objects;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jpedal.utils.LogWriter;

/**
 * A PDF dictionary (or stream) read by key constants. A key constant is computed from the name:
 * each character c at position i of a name of length n adds (c - 48) shifted left by
 * 8 * ((n - 1 - i) mod 4) bits, summed as an int (Type gives 608780341). Name values are
 * compared by the same constant (getNameId).
 */
public class PdfObject {

    protected COSDictionary dictionary;
    private int objectRefId;
    private int pageNumber;
    private boolean handled;
    private int refType;
    private String reference;

    public PdfObject(final COSDictionary dictionary) {
        this.dictionary = dictionary == null ? new COSDictionary() : dictionary;
    }

    public PdfObject(final COSDictionary dictionary, final int objectRefId, final int pageNumber) {
        this(dictionary);
        this.objectRefId = objectRefId;
        this.pageNumber = pageNumber;
    }

    /**
     * A reference to an object not yet read (an object number and generation as "12 0 R").
     */
    protected PdfObject(final String reference) {
        this((COSDictionary) null);
        this.reference = reference;
    }

    public static int getKey(final String name) {
        int key = 0;
        final int n = name.length();
        for (int i = 0; i < n; i++) {
            key += (name.charAt(i) - 48) << (8 * ((n - 1 - i) % 4));
        }
        return key;
    }

    public COSDictionary getCOSObject() {
        return dictionary;
    }

    /**
     * The value of the key with this constant, with references resolved.
     */
    protected final COSBase get(final int key) {
        for (final COSName name : dictionary.keySet()) {
            if (getKey(name.getName()) == key) {
                return dictionary.getDictionaryObject(name);
            }
        }
        return null;
    }

    public PdfObject getDictionary(final int key) {
        final COSBase value = get(key);
        if (value instanceof COSDictionary) {
            final COSBase raw = dictionary.getItem(nameOf(key));
            final int ref = raw instanceof COSObject ? (int) ((COSObject) raw).getObjectNumber() : 0;
            return new PdfDictionary((COSDictionary) value, ref, pageNumber);
        }
        return null;
    }

    private COSName nameOf(final int key) {
        for (final COSName name : dictionary.keySet()) {
            if (getKey(name.getName()) == key) {
                return name;
            }
        }
        return null;
    }

    public PdfArray getArray(final int key) {
        final COSBase value = get(key);
        return value instanceof COSArray ? new PdfArray((COSArray) value) : null;
    }

    /**
     * The constant of a name value (or of a string value), -1 when absent.
     */
    public int getNameId(final int key) {
        final COSBase value = get(key);
        if (value instanceof COSName) {
            return getKey(((COSName) value).getName());
        } else if (value instanceof COSString) {
            return getKey(((COSString) value).getString());
        }
        return -1;
    }

    public int getKeyConstant(final int key) {
        return getNameId(key);
    }

    public String getName(final int key) {
        final COSBase value = get(key);
        return value instanceof COSName ? ((COSName) value).getName() : null;
    }

    public String getTextString(final int key) {
        final COSBase value = get(key);
        if (value instanceof COSString) {
            return ((COSString) value).getString();
        } else if (value instanceof COSName) {
            return ((COSName) value).getName();
        }
        return null;
    }

    public int getInt(final int key) {
        final COSBase value = get(key);
        return value instanceof COSNumber ? ((COSNumber) value).intValue() : -1;
    }

    /**
     * The decoded data of a stream, null for a dictionary.
     */
    public byte[] getDecodedStream() {
        if (dictionary instanceof COSStream) {
            try (InputStream in = ((COSStream) dictionary).createInputStream()) {
                return in.readAllBytes();
            } catch (final IOException e) {
                LogWriter.writeLog("Unable to decode stream " + e);
            }
        }
        return null;
    }

    /**
     * The file a large stream is cached in; streams are held in memory here.
     */
    public String getCachedFile(final Object source) {
        return null;
    }

    /**
     * The /Rect of an annotation.
     */
    public Rectangle getBoundingRectangle() {
        final COSBase value = dictionary.getDictionaryObject(COSName.RECT);
        if (value instanceof COSArray) {
            final PDRectangle r = new PDRectangle((COSArray) value);
            return new Rectangle((int) r.getLowerLeftX(), (int) r.getLowerLeftY(), (int) r.getWidth(), (int) r.getHeight());
        }
        return new Rectangle();
    }

    public int getMinimumHeight() {
        return 0;
    }

    public int getObjectRefId() {
        return objectRefId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setHandled(final boolean handled) {
        this.handled = handled;
    }

    /**
     * @param refType 1 an indirect reference, 2 a direct (inline) object
     */
    public void setRefType(final int refType) {
        this.refType = refType;
    }

    /**
     * Records the reference data of the object under key; the object reader resolves it.
     */
    public void setRefData(final byte[] data, final int key) {
        reference = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public String getReference() {
        return reference;
    }

    /**
     * Replaces the content once the object is read.
     */
    public void setContent(final COSDictionary content) {
        if (content != null) {
            dictionary = content;
        }
    }
}
