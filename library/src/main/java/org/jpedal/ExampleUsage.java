/*
 * Opens a PDF from a path or a byte array with PDFBox. It records each page's media box, crop box
 * and rotation in pageData and sets up the session's renderer and form flag. decodePage then
 * builds one FontOperatorBase per page and runs it into the RenderSink taken from the session,
 * then passes the page's annotations on. Before any open, document is null and the query methods
 * return empty results, but decodePage needs an opened document.
 */
package org.jpedal;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.jpedal.exception.PdfException;
import org.jpedal.external.RenderSession;
import org.jpedal.font.FontOperatorBase;
import org.jpedal.model.ScriptAction;
import org.jpedal.objects.DocumentInfo;
import org.jpedal.objects.PageData;
import org.jpedal.objects.acroforms.FormRenderer;
import org.jpedal.objects.page.PageInfo;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.parser.ResourceStore;
import org.jpedal.pdf.forms.annotations.AnnotationHandler;
import org.jpedal.pdf.objects.PdfDictionary;
import org.jpedal.render.RenderSink;
import org.jpedal.utils.LogWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The PDF decoder of the converter. PDFBox parses and decrypts the file; FontOperatorBase
 * interprets each page into the registered renderer, then the page's annotations go to the form
 * factory and the renderer is told the page is done.
 */
public class ExampleUsage implements PdfDecoderInt {

    /**
     * Holds the handlers given to addExternalHandler, supplies the form renderer and the page
     * renderer, and is written into each page's decoder.
     */
    private final RenderSession session = new RenderSession();
    private final ResourceStore objectStore = new ResourceStore();
    private final PageData pageData = new PageData();

    private PDDocument document;
    private PdfFileReader reader;
    /**
     * All three are false until a file is opened; they are set by open or openedWithoutPassword.
     */
    private boolean encrypted, viewable, passwordSupplied;
    /**
     * Starts true and then holds the result of the last page that decoded without throwing.
     */
    private boolean imagesDecoded = true;

    /**
     * @param render true to decode pages for output
     */
    public ExampleUsage(final boolean render) {
    }

    public static void printUsage() {
        System.out.println("Usage: java -jar <converter jar> <in.pdf or folder> <output folder> [password]");
        System.out.println("   or: java -jar <converter jar> --input <in.pdf or folder> --output <output folder> [--password <password>] [options]");
        System.out.println("       --help lists the options, --version prints the version");
    }

    /**
     * Temporary files are not written by this decoder, so there is nothing to encrypt.
     */
    @Override
    public void setEncryptTempFiles() {
    }

    @Override
    public void addExternalHandler(final Object handler, final int type) {
        // decodePage fetches its renderer from the session on every call, so the RenderSink has to
        // be registered before the first page is decoded.
        session.setParam(handler, type);
    }

    @Override
    public void openPdfFile(final String path) throws PdfException {
        openPdfFile(path, null);
    }

    @Override
    public void openPdfFile(final String path, final String password) throws PdfException {
        try {
            // A null password is passed to PDFBox as the empty string.
            open(Loader.loadPDF(new File(path), password == null ? "" : password), password);
        } catch (final InvalidPasswordException e) {
            // A wrong or missing password does not throw: the decoder reports encrypted and not
            // viewable, and document and reader stay as they were.
            openedWithoutPassword();
        } catch (final IOException e) {
            // Other load failures become a PdfException that carries only the IOException's
            // message, not its cause.
            throw new PdfException(e.getMessage());
        }
    }

    @Override
    public void openPdfArray(final byte[] data) throws PdfException {
        openPdfArray(data, null);
    }

    @Override
    public void openPdfArray(final byte[] data, final String password) throws PdfException {
        try {
            // Same handling as openPdfFile, with the PDF bytes held in memory.
            open(Loader.loadPDF(data, password == null ? "" : password), password);
        } catch (final InvalidPasswordException e) {
            openedWithoutPassword();
        } catch (final IOException e) {
            throw new PdfException(e.getMessage());
        }
    }

    /**
     * An encrypted file whose password was wrong or missing: it stays closed and is not viewable.
     */
    private void openedWithoutPassword() {
        encrypted = true;
        viewable = false;
    }

    private void open(final PDDocument doc, final String password) {
        document = doc;
        reader = new PdfFileReader(doc);
        // encrypted comes from the loaded document, so a file opened with the right password still
        // reports true; any file PDFBox could load is viewable.
        encrypted = doc.isEncrypted();
        viewable = true;
        // An empty password counts as not supplied, the same as null.
        passwordSupplied = password != null && !password.isEmpty();
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            final PDPage page = doc.getPage(i);
            // PDFBox pages count from 0 and pageData pages from 1, so page index 0 is stored as
            // page 1.
            pageData.setPage(i + 1, toBox(page.getMediaBox()), toBox(page.getCropBox()), page.getRotation());
        }
        session.initRenderer(new PageInfo(1));
        // isForm reads the document field, so it has to run after document is set above.
        getFormRenderer().setHasFormData(isForm());
    }

    /**
     * Boxes are stored as x, y, width, height: a box with lower-left (10,20) and upper-right
     * (110,220) becomes {10, 20, 100, 200}.
     */
    private static float[] toBox(final PDRectangle r) {
        return new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()};
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isFileViewable() {
        return viewable;
    }

    @Override
    public boolean isPasswordSupplied() {
        return passwordSupplied;
    }

    @Override
    public boolean isExtractionAllowed() {
        // False before any open and when the document's access permission forbids content
        // extraction.
        return document != null && document.getCurrentAccessPermission().canExtractContent();
    }

    @Override
    public boolean isForm() {
        final PDAcroForm form = document == null ? null : document.getDocumentCatalog().getAcroForm(null);
        // A form dictionary with no fields does not count as a form.
        return form != null && !form.getFields().isEmpty();
    }

    @Override
    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    @Override
    public void decodePage(final int page) throws PdfException {
        // page counts from 1, as in pageData, so page 1 is PDFBox page index 0.
        final PDPage pdPage = document.getPage(page - 1);
        final RenderSink renderer = (RenderSink) session.getParam(20);
        final FontOperatorBase decoder = new FontOperatorBase(reader, pdPage, page);
        // Every page gets a new decoder; the session writes into it before the renderer is
        // attached.
        session.writeTo(decoder);
        decoder.setRenderer(renderer);
        try {
            decoder.decodePage();
            // Reached only when decoding does not throw: a failed page leaves imagesDecoded from
            // the previous page and writes no annotations.
            imagesDecoded = decoder.isImagesDecoded();
            writeAnnotations(pdPage, page);
        } finally {
            // Runs even when decoding or annotation writing throws, so this renderer parameter is
            // reset to null after every page.
            renderer.setParameter(19, null);
        }
    }

    /**
     * Hands each annotation of the page to the form factory.
     */
    private void writeAnnotations(final PDPage pdPage, final int page) {
        final Object factory = getFormRenderer().getFormFactory();
        final COSBase annots = pdPage.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        // Nothing is written unless the form factory is an AnnotationHandler and the page's Annots
        // entry is an array.
        if (!(factory instanceof AnnotationHandler) || !(annots instanceof COSArray)) {
            return;
        }
        final AnnotationHandler handler = (AnnotationHandler) factory;
        final COSArray array = (COSArray) annots;
        for (int i = 0; i < array.size(); i++) {
            final COSBase item = array.get(i);
            // Indirect entries are resolved to read their dictionary, while their object number is
            // kept as the reference.
            final COSBase value = item instanceof COSObject ? ((COSObject) item).getObject() : item;
            if (value instanceof COSDictionary) {
                // A dictionary held directly in the array has no object number and gets reference
                // 0.
                final int ref = item instanceof COSObject ? (int) ((COSObject) item).getObjectNumber() : 0;
                final PdfDictionary annot = new PdfDictionary((COSDictionary) value, ref, page);
                try {
                    if (handler.isSupported(annot)) {
                        handler.writeAnnotation(annot);
                    }
                } catch (final RuntimeException e) {
                    // A failure on one annotation is logged and the loop goes on to the next, so
                    // it does not stop the page.
                    LogWriter.writeLog("Annotation " + ref + " on page " + page + " not written " + e);
                }
            }
        }
    }

    @Override
    public boolean getPageDecodeStatus(final int type) {
        // type is not used; the result is the image status of the last decoded page.
        return imagesDecoded;
    }

    @Override
    public void flushObjectValues(final boolean reinit) {
    }

    @Override
    public void closePdfFile() {
        // Closing with no document open does nothing, and a close failure is only logged, so this
        // method does not throw.
        if (document != null) {
            try {
                document.close();
            } catch (final IOException e) {
                LogWriter.writeLog("Unable to close document " + e);
            }
        }
    }

    @Override
    public PageData getPdfPageData() {
        return pageData;
    }

    @Override
    public ResourceStore getObjectStore() {
        return objectStore;
    }

    @Override
    public FormRenderer getFormRenderer() {
        return session.getRenderer();
    }

    /**
     * The document-level JavaScript (the names tree's JavaScript actions), one after another.
     */
    @Override
    public ScriptAction getJavaScript() {
        // Each script is followed by a newline, in the map's iteration order; with no names tree,
        // no JavaScript or a read error, the result holds whatever was appended so far, which may
        // be empty.
        final StringBuilder script = new StringBuilder();
        try {
            final PDDocumentNameDictionary names = document == null ? null : document.getDocumentCatalog().getNames();
            final PDJavascriptNameTreeNode js = names == null ? null : names.getJavaScript();
            final Map<String, PDActionJavaScript> scripts = js == null ? null : js.getNames();
            if (scripts != null) {
                for (final PDActionJavaScript action : scripts.values()) {
                    script.append(action.getAction()).append('\n');
                }
            }
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to read document JavaScript " + e);
        }
        return new ScriptAction(script.toString());
    }

    @Override
    public PdfFileReader getIO() {
        return reader;
    }

    @Override
    public PdfDictionary getViewerPreferences() {
        final COSBase prefs = document == null ? null : document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.VIEWER_PREFERENCES);
        // Null with no document open, or when the catalog's ViewerPreferences entry is missing or
        // not a dictionary.
        return prefs instanceof COSDictionary ? new PdfDictionary((COSDictionary) prefs) : null;
    }

    /**
     * The outline as XML: nested elements "title" with attributes title and page (from 1).
     */
    @Override
    public Document getOutlineAsXML() {
        // Null with no document open, when the document has no outline, or when no XML document
        // builder can be made.
        if (document == null || document.getDocumentCatalog().getDocumentOutline() == null) {
            return null;
        }
        try {
            final Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = xml.createElement("PDFOutlines");
            xml.appendChild(root);
            appendOutline(xml, root, document.getDocumentCatalog().getDocumentOutline());
            return xml;
        } catch (final ParserConfigurationException e) {
            LogWriter.writeLog("Unable to build outline " + e);
            return null;
        }
    }

    private void appendOutline(final Document xml, final Element parent, final PDOutlineNode node) {
        // Recursive: each outline item becomes a title element under its parent and its own
        // children go under it, so the XML nesting follows the outline tree.
        for (final PDOutlineItem item : node.children()) {
            final Element e = xml.createElement("title");
            e.setAttribute("title", item.getTitle() == null ? "" : item.getTitle());
            try {
                final PDPage target = item.findDestinationPage(document);
                if (target != null) {
                    // indexOf counts from 0, so the first page is written as 1; an item whose
                    // destination page is not found gets no page attribute.
                    e.setAttribute("page", String.valueOf(document.getPages().indexOf(target) + 1));
                }
            } catch (final IOException ex) {
                // An item whose destination cannot be read is logged and still added, without a
                // page attribute.
                LogWriter.writeLog("Unable to resolve outline item " + ex);
            }
            parent.appendChild(e);
            appendOutline(xml, e, item);
        }
    }

    @Override
    public DocumentInfo getFileInformationData() {
        // Before any open the info is returned with no values set.
        final DocumentInfo info = new DocumentInfo();
        if (document != null) {
            final PDDocumentInformation pdInfo = document.getDocumentInformation();
            for (final String name : DocumentInfo.getFieldNames()) {
                final Object value = pdInfo.getCOSObject().getDictionaryObject(COSName.getPDFName(name));
                // A string entry gives its text, a missing entry the empty string and any other
                // object its toString.
                info.setFieldValue(name, value instanceof org.apache.pdfbox.cos.COSString
                        ? ((org.apache.pdfbox.cos.COSString) value).getString() : value == null ? "" : value.toString());
            }
        }
        return info;
    }
}
