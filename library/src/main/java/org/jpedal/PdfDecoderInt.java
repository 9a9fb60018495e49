package org.jpedal;

import org.jpedal.exception.PdfException;
import org.jpedal.model.ScriptAction;
import org.jpedal.objects.DocumentInfo;
import org.jpedal.objects.PageData;
import org.jpedal.objects.acroforms.FormRenderer;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.parser.ResourceStore;
import org.jpedal.pdf.objects.PdfDictionary;
import org.w3c.dom.Document;

/**
 * A PDF decoder: opens a document and decodes its pages into the renderer registered as
 * handler type 20 (handlers: 3 form factory, 20 renderer, 31 error tracker).
 */
public interface PdfDecoderInt {

    void setEncryptTempFiles();

    void addExternalHandler(Object handler, int type);

    void openPdfFile(String path) throws PdfException;

    void openPdfFile(String path, String password) throws PdfException;

    void openPdfArray(byte[] data) throws PdfException;

    void openPdfArray(byte[] data, String password) throws PdfException;

    boolean isEncrypted();

    boolean isFileViewable();

    boolean isPasswordSupplied();

    boolean isExtractionAllowed();

    boolean isForm();

    int getPageCount();

    void decodePage(int page) throws PdfException;

    /**
     * @param type 2: all images of the last page were decoded
     */
    boolean getPageDecodeStatus(int type);

    void flushObjectValues(boolean reinit);

    void closePdfFile();

    PageData getPdfPageData();

    ResourceStore getObjectStore();

    FormRenderer getFormRenderer();

    ScriptAction getJavaScript();

    PdfFileReader getIO();

    PdfDictionary getViewerPreferences();

    Document getOutlineAsXML();

    DocumentInfo getFileInformationData();
}
