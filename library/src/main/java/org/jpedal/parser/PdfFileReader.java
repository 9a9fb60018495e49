/*
 * Wraps a PDFBox document for the rest of the program. readObject fills a PdfObject that holds
 * only a reference, taking the object from the document's pool. getImageData collects the
 * catalog's page labels keyed by page number from 1. Failures are logged, and the object or label
 * set is returned as far as it got.
 */
package org.jpedal.parser;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.jpedal.data.PageLabels;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.LogWriter;

/**
 * Reader of the objects of the open document (parsed and decrypted by PDFBox).
 */
public class PdfFileReader {

    private final PDDocument document;

    public PdfFileReader(final PDDocument document) {
        this.document = document;
    }

    public PDDocument getDocument() {
        return document;
    }

    public PdfFileReader getObjectSource() {
        return this;
    }

    /**
     * Reads an object known only by its reference ("12 0 R"); objects read already are left as they are.
     */
    public void readObject(final PdfObject object) {
        if (object == null || object.getReference() == null) {
            return;
        }
        // A reference like "12 0 R" splits into object number 12 and generation 0. A malformed
        // reference fails in parsing or indexing, which the RuntimeException catch logs.
        final String[] parts = object.getReference().trim().split("\\s+");
        try {
            final COSObject cos = document.getDocument().getObjectFromPool(new COSObjectKey(Long.parseLong(parts[0]), Integer.parseInt(parts[1])));
            final COSBase value = cos == null ? null : cos.getObject();
            // Only dictionaries are copied in; any other object type leaves the object unchanged.
            if (value instanceof COSDictionary) {
                object.setContent((COSDictionary) value);
            }
        } catch (final RuntimeException e) {
            LogWriter.writeLog("Unable to read object " + object.getReference() + ' ' + e);
        }
    }

    /**
     * The page labels of the document, empty when it has none.
     */
    public PageLabels getImageData() {
        final PageLabels labels = new PageLabels();
        try {
            final PDPageLabels pdLabels = document.getDocumentCatalog().getPageLabels();
            if (pdLabels != null) {
                final String[] byIndex = pdLabels.getLabelsByPageIndices();
                for (int i = 0; i < byIndex.length; i++) {
                    if (byIndex[i] != null) {
                        // Array index 0 is page 1, and entries without a label are skipped.
                        labels.put(i + 1, byIndex[i]);
                    }
                }
            }
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to read page labels " + e);
        }
        return labels;
    }
}
