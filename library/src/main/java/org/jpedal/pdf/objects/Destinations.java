package org.jpedal.pdf.objects;

import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.utils.LogWriter;

/**
 * Destinations of links and GoTo actions: named ones resolved, their page and view.
 */
public final class Destinations {

    private static final String[] VIEW_TYPES = {"XYZ", "Fit", "FitH", "FitV", "FitR", "FitB", "FitBH", "FitBV"};

    private Destinations() {
    }

    /**
     * The explicit destination array of an annotation (/Dest) or action (/D): dest when it is one
     * already, else the named destination it gives, looked up in the catalog; null if none.
     */
    public static PdfArray resolve(final PdfObject owner, final PdfArray dest, final PdfFileReader reader) {
        if (dest != null) {
            return dest;
        }
        COSBase value = owner.get(PdfObject.getKey("Dest"));
        if (value == null) {
            value = owner.get(PdfObject.getKey("D"));
        }
        try {
            final String name = value instanceof COSName ? ((COSName) value).getName() : value instanceof COSString ? ((COSString) value).getString() : null;
            if (name != null) {
                final PDPageDestination pd = reader.getDocument().getDocumentCatalog().findNamedDestinationPage(
                        value instanceof COSName ? new org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination((COSName) value)
                                : new org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination((COSString) value));
                return pd == null ? null : new PdfArray(pd.getCOSObject());
            }
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to resolve destination " + e);
        }
        return null;
    }

    /**
     * Page number (from 1) the destination shows, -1 when unknown.
     */
    public static int getPage(final PdfArray dest, final PdfFileReader reader) {
        try {
            final PDPageDestination pd = (PDPageDestination) PDPageDestination.create(dest.getCOSObject());
            final int index = pd.retrievePageNumber();
            return index < 0 ? (pd.getPageNumber() >= 0 ? pd.getPageNumber() + 1 : -1) : index + 1;
        } catch (final IOException | ClassCastException e) {
            return -1;
        }
    }

    /**
     * The view of the destination: its type name then its numbers (null where absent), or null.
     */
    public static Object[] getView(final PdfFileReader reader, final PdfArray dest) {
        final COSArray array = dest.getCOSObject();
        if (array.size() < 2 || !(array.getObject(1) instanceof COSName)) {
            return null;
        }
        final Object[] view = new Object[array.size() - 1];
        view[0] = ((COSName) array.getObject(1)).getName();
        for (int i = 2; i < array.size(); i++) {
            final COSBase v = array.getObject(i);
            view[i - 1] = v instanceof COSNumber ? ((COSNumber) v).floatValue() : null;
        }
        return view;
    }

    /**
     * The view as numbers: the index of its type (XYZ 0 … FitBV 7), then its values (NaN where absent).
     */
    public static Object toZoom(final Object[] view) {
        final float[] zoom = new float[view.length];
        for (int i = 0; i < VIEW_TYPES.length; i++) {
            if (VIEW_TYPES[i].equals(view[0])) {
                zoom[0] = i;
            }
        }
        for (int i = 1; i < view.length; i++) {
            zoom[i] = view[i] == null ? Float.NaN : (Float) view[i];
        }
        return zoom;
    }
}
