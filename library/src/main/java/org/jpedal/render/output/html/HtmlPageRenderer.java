/*
 * Converts one PDF page at a time into HTML. writeText and drawText turn text runs into positioned
 * div or span elements, with one CSS rule per element id plus shared style classes. setParameter
 * collects form markup, form scripts and raw HTML into the page's buffers, and closePage puts
 * everything together when the page ends. closePage picks a layout from outputMode: a form-viewer
 * document built up across pages (13), a standalone page plus a first-page index and viewer assets
 * (11), or a page div that may be wrapped in a full HTML document. isTextVisible drops text that a
 * clip rectangle recorded after it covers completely.
 */
package org.jpedal.render.output.html;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jpedal.external.RenderSession;
import org.jpedal.parser.ResourceStore;
import org.jpedal.fonts.io.StreamReader;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.objects.PageData;
import org.jpedal.model.ScriptAction;
import org.jpedal.render.output.AbstractPageWriter;
import org.jpedal.render.output.TextStyle;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.SvgClassRegistry;
import org.jpedal.render.output.SvgValues;
import org.jpedal.render.output.TextBlock;
import org.jpedal.render.output.html.css.CssClassMapper;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.utils.JsNames;
import org.jpedal.utils.store.arrays.IntArrayStore;
import org.jpedal.utils.LogWriter;

/**
 * Renders PDF content as HTML and SVG markup.
 */
public final class HtmlPageRenderer extends AbstractPageWriter {

    /**
     * Set once by the static initializer from the "release" property of the version.num resource,
     * or to an empty string when the resource or property is absent.
     */
    public static String releaseVersion;

    /**
     * Read once at class initialization from the experimentalSelection system property. It is true
     * only for the case-insensitive value "true", and it stays fixed for the life of the JVM.
     */
    private static final boolean experimentalSelection;


    // ============================================================
    // Fields
    // ============================================================

    private final CssClassMapper styleRegistry;
    /**
     * Gates writeComment, so every HTML comment marker written through it is left out when the
     * conversion options disable comments.
     */
    private final boolean commentsEnabled;
    /**
     * When set, writePageContent puts a transparent, non-selectable full-size div with z-index 1
     * in front of the page background.
     */
    private final boolean overlayEnabled;
    /**
     * Controls the Submit and Save As links in the form-viewer menu, and whether the last page
     * embeds the base64 document dump.
     */
    private final boolean fdfXfaDumpEnabled;
    /**
     * Chooses between the full menu bar with form.head.css and no menu with form.head.reduced.css
     * in the form-viewer header.
     */
    private final boolean menuEnabled;
    /**
     * Target passed to submitForm in the menu's submit link. A null value is written as an empty
     * string.
     */
    private final String submitUrl;
    /**
     * Vertical pixel position of the previous text block. It is used only in experimentalSelection
     * mode, where each block's margin-top is relative to the previous one. It starts at 0 for each
     * renderer.
     */
    private int lastTextY;

    // page state under the names this class reads: the text layer (ids in order, HTML, bounds and
    // the graphics count at the time of each text) and the page's buffers
    private boolean addJS, svgImages, rawFormsAdded, thinLineAdjust;
    /**
     * Registry of SVG classes. Its CSS goes into the defs of both the standalone SVG file and the
     * inline SVG, and the constructor also installs it as the superclass graphics state.
     */
    private SvgClassRegistry svgPathCache;
    /**
     * Field initializers run after the super constructor returns, so each of these fields takes
     * the superclass value at that moment. The booleans and maxChannel stay fixed for this
     * renderer. The lists, maps, store and builders refer to the same objects as the superclass
     * fields, so changes made through either name are seen by both.
     */
    private final boolean drawClippedImages = svgTextEnabled;
    private final boolean blurDownscale = selectableText;
    private final boolean substituteColorEnabled = realText;
    private final boolean smoothingDisabled = false;
    private final boolean fillWidth = false;
    /**
     * Compared with currentPage in resolvePageList to decide when to close the form-viewer
     * document and the body and html tags.
     */
    private final int maxChannel = lastPage;
    /**
     * Ordered entries for the text layer. An id found in textHtmlMap is replaced by its markup;
     * any other entry is written as it stands.
     */
    private final List<String> textIds = structLines;
    private final Map<String, String> textHtmlMap = stringMap;
    private final Map<String, Rectangle> textBounds = rectangleMap;
    /**
     * Holds, for each text id, the clip count at the moment the text was written. isTextVisible
     * starts its scan just after this position.
     */
    private final Map<String, Integer> textOrder = integerMap;
    /**
     * Rectangles recorded per clip as x, y, width and height. isTextVisible enlarges them by one
     * pixel on each side before testing whether they cover a text block.
     */
    private final IntArrayStore shapeCache = clipRects;
    private final List<String> calcFields = lines;
    private final StringBuilder svgDefs = contentBuffer;
    private final StringBuilder textCss = secondaryBuffer;
    private final StringBuilder rawHtml = tertiaryBuffer;
    private final StringBuilder formData = extraBuffer;
    private final StringBuilder formScript = bufferW;
    /**
     * Extra CSS written inside the page's inline style block. writePageContent clears it after
     * writing, so its content appears once.
     */
    private final StringBuilder pendingCss = bufferT;
    private final StringBuilder calcScript = bufferY;


    // ============================================================
    // Constructor
    // ============================================================

    public HtmlPageRenderer(String outDir, int startPage, int endPage, PageData currentPdfPageData,
                            HTMLConversionOptions conversionOptions, OutputModeOptions outputModeOptions, ResourceStore resourceStore) {

        // The superclass sets up the output directory, page range, page data and options.
        // Everything below reads values that the superclass constructor has already set.
        super(4, outDir, startPage, endPage, currentPdfPageData,
                conversionOptions, outputModeOptions, resourceStore);

        // Comments are on unless the options explicitly disable them.
        commentsEnabled = !conversionOptions.getDisableComments();
        addJS = conversionOptions.getAddJavaScript();
        svgImages = conversionOptions.getInlineSVG();
        overlayEnabled = conversionOptions.getOverlay();
        // Both the dump setting and the menu setting default to true when the output mode options
        // do not set them.
        fdfXfaDumpEnabled = outputModeOptions.getBooleanValue("SETTING_ENABLE_FDF_XFA_DUMP", true);
        menuEnabled = outputModeOptions.getBooleanValue("SETTING_ENABLE_MENU", true);
        submitUrl = outputModeOptions.getStringValue("SETTING_SUBMIT_URL");
        // Both registries receive the same flag: whether the current page at construction time is
        // the end page of the range.
        styleRegistry = new CssClassMapper(currentPage == endPage);
        svgPathCache = new SvgClassRegistry(currentPage == endPage);
        // The superclass graphics state now refers to the same registry object, so graphics
        // recorded there feed the SVG class CSS built in finishPage and buildSvgMarkup.
        graphicsState = svgPathCache;
    }


    /**
     * Called when a page is finished. It writes out the SVG content collected so far, then emits
     * the page's HTML in the layout chosen by outputMode. Modes 13 and 11 return early. Every
     * other mode shares the page-div path at the end. In every path, the standalone SVG file is
     * written only when clipped images are drawn as SVG but not inlined.
     */
    @Override
    protected final void closePage() {

        // A raster page image is added as a full-page SVG element before the flush, so it ends up
        // in the SVG content. Its href is a base64 data stream when images are embedded, a path
        // under the file base name when the SVG is inlined in the HTML, or a path relative to the
        // SVG file folder otherwise.
        if (forceRaster) {
            ImageFileType rasterExtension = outputIO.getImageTypeUsed(ImageType.SVG_ALPHA_NOT_REQUIRED);
            final String imageHref;
            if (embedImagesAsBase64) {
                imageHref = outputIO.createBase64ImageStream(backgroundImage, rasterExtension);
            } else if (svgImages) {
                imageHref = fileBaseName + "/img/1" + rasterExtension.getFileExtension();
            } else {
                imageHref = "img/1" + rasterExtension.getFileExtension();
            }

            // Builds only the attributes and the self-closing "/>"; svgWriter.addElement receives
            // this text to produce the element.
            StringBuilder sb = new StringBuilder("x=\"0\" y=\"0\" ");
            sb.append("width=\"").append(pageWidthPx).append("\" ");
            sb.append("height=\"").append(pageHeightPx).append("\" ");
            sb.append("xlink:href=\"").append(imageHref).append("\" />");
            svgWriter.addElement(sb.toString(), null, null);
        }

        //flush out Svg writer
        svgWriter.flush();

        // Mode 13 delegates the whole page to resolvePageList and returns, so the index, viewer
        // files and properties below are never written in that mode.
        if (outputMode == 13) {
            resolvePageList();
            return;
        } else if (outputMode == 11) {

            // Mode 11 always writes a complete HTML document per page. Its page div uses the fixed
            // id "jpedal" and an absolute position instead of the contentPrefix id.
            this.setParameter(0, "<!DOCTYPE html>");
            this.setParameter(0, "<html lang=\"en\">");
            this.setParameter(0, "<head>");
            this.setParameter(0, "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />");
            this.setParameter(0, "<meta charset=\"utf-8\" />");
            this.setParameter(0, "</head>\n");
            this.setParameter(0, "<body>");

            //Write the page elements
            this.setParameter(0, ("\n<div id=\"jpedal\" style=\"position:absolute;left:0px;top:0px; width: "+pageWidthPx+"px; height: "+pageHeightPx+"px; overflow: hidden; margin: 0 auto; box-shadow: 0 2px 6px rgba(100, 100, 100, 0.5);\">"));
            writePageContent();

            this.setParameter(0, "\n</div>");
            this.setParameter(0, "</body>");
            this.setParameter(0, "</html>");

            //add the required script and icons
            if (currentPage == firstPage) {
                String fileSep = "/";
                outputIO.writeFileFromStream(outputDir, fileSep + "js" + fileSep + "jBook.js", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep +
                    "examples" + fileSep + "html" + fileSep + "jBook.js"));


                //create local resources for controller
                final String fileStart = "assets" + fileSep;
                outputIO.writeFileFromStream(outputDir, fileStart + "nav.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "nav.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgThumbs.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgThumbs.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgNext.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgNext.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgPrev.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgPrev.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgZoomIn.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgZoomIn.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgZoomOut.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgZoomOut.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgShare.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgShare.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgBegin.png", getClass().getResourceAsStream(fileSep + "org" +fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgBegin.png"));
                outputIO.writeFileFromStream(outputDir, fileStart + "pgLast.png", getClass().getResourceAsStream(fileSep + "org" + fileSep + "jpedal" + fileSep + "examples" +
                        fileSep + "html" + fileSep + "icons" + fileSep + "pgLast.png"));

                // index.html loads jBook.js, and its body onload calls makeAjaxPage with the page
                // count, page width and height in pixels, an empty string and the thumbnail image
                // extension. For example, 10 pages of 600 by 800 pixels with png thumbnails give
                // makeAjaxPage('html',10,600,800,'','.png') when the extension includes its dot.
                StringBuilder fileContent = new StringBuilder();
                String ls = "\n";
                fileContent.append("<!DOCTYPE html>").append(ls);
                fileContent.append("<html lang=\"en\">").append(ls);
                fileContent.append("\t<head>").append(ls);
                fileContent.append("\t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />").append(ls);
                fileContent.append("\t\t<script type=\"text/javascript\" src=\"js/jBook.js\"></script>").append(ls);
                fileContent.append("\t\t<meta charset=\"utf-8\" />").append(ls);
                fileContent.append("\t</head>").append(ls);
                fileContent.append("\t<body onload=\"makeAjaxPage('html',").append(pageCount).append(',').append(pageWidthPx).append(',').append(pageHeightPx).append(",'','").append(outputIO.getImageTypeUsed(ImageType.THUMBNAIL).getFileExtension()).append("')\">").append(ls);
                fileContent.append("\t\t<div id=\"main\">").append(ls);
                fileContent.append("\t\t\t<div id=\"userTop\">");
                // You may add content here.
                fileContent.append("</div>").append(ls);
                fileContent.append("\t\t\t<div id=\"toolBar\"></div>").append(ls);
                fileContent.append("\t\t\t<div id=\"userLeft\">");
                // You may add content here.
                fileContent.append("</div>").append(ls);
                fileContent.append("\t\t\t<div id=\"container\"></div>").append(ls);
                fileContent.append("\t\t\t<div id=\"userRight\">");
                // You may add content here
                fileContent.append("</div>").append(ls);
                fileContent.append("\t\t\t<div id=\"userBottom\">");
                // You may add content here.
                fileContent.append("</div>").append(ls);
                fileContent.append("\t\t</div>").append(ls);
                fileContent.append("\t</body>").append(ls);
                fileContent.append("</html>").append(ls);
                final String fileEnd = fileSep + "index.html";
                outputIO.writePlainTextFile(outputDir, fileEnd, fileContent);
            }

            // When the page background is referenced as a separate SVG object rather than inlined,
            // that SVG file must be written here, or the object element would point at a missing
            // file.
            if (drawClippedImages && !svgImages) {
                finishPage();
            }
            return;
        }

        // Mode 12 writes the viewer files once, on the first page. Mode 12 also forces inline CSS
        // just below, so each page becomes a full HTML document.
        if(outputMode==12 && currentPage==firstPage){
            writeViewerFiles();
        }

        // Mode 0 writes the properties only once, on the first page of the run.
        if(outputMode ==0 && currentPage==firstPage){ //only required once
            writeProperties();
        }
        if(!inlineCss && outputMode ==12) {
            inlineCss = true;
        }
        // With inline CSS, each page becomes its own complete document. The matching closing body
        // and html tags are written after the page div.
        if (inlineCss) {
            this.setParameter(0, "<!DOCTYPE html>");
            this.setParameter(0, "<html lang=\"en\">");
            this.setParameter(0, "<head>");
            this.setParameter(0, "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />");
            this.setParameter(0, "<meta charset=\"utf-8\" />");
            this.setParameter(0, "</head>\n");
            this.setParameter(0, "<body style=\"margin: 0;\">");
        }

        // Gives the page div an id such as "p5" for page 5 unless a prefix was already set. Once
        // set, the prefix is kept for later pages of this renderer.
        if (contentPrefix == null) {
            contentPrefix = "p" + currentPage;
        }

        StringBuilder pageStart = new StringBuilder();
        pageStart.append("\n<div id=\"").append(contentPrefix).append("\" style=\"");
        pageStart.append("overflow: hidden; position: relative; background-color: white; ");
        pageStart.append("width: ").append(pageWidthPx).append("px; ");
        pageStart.append("height: ").append(pageHeightPx).append("px;\">");
        this.setParameter(0, pageStart.toString());

        // The validation script is referenced only when JavaScript is added and a text layer is
        // used. The aform.js file itself is copied out only on the first page.
        if(addJS && useTextLayer){
            writeComment("<!-- javascript for validation -->\n");
            this.setParameter(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");
            if(currentPage == firstPage) { //Write js file if on 1st page
                writeAformScript();
            }
        }

        // Raw HTML collected through setParameter key 1, for example the one-time form resources
        // from key 9, goes before the page elements inside the page div.
        if(rawHtml.length()>0)
            this.setParameter(0, rawHtml.toString());

        //Write the page elements
        writePageContent();

        this.setParameter(0, "\n</div>");
        if(inlineCss) {
            this.setParameter(0, "</body>");
            this.setParameter(0, "</html>");
        }

        // Same rule as in mode 11: write the standalone SVG file only when the page div references
        // it through an object element.
        if (drawClippedImages && !svgImages ) {
            finishPage();
        }
    }

    /**
     * Builds mode 13 output. It copies the two ECMA script files into the js folder on every page.
     * On the first page it writes the config, form-viewer assets, head, menu and opening container
     * divs. For each page it adds page, page-inner and pageArea wrappers around writePageContent,
     * and it closes the document on the last page. Div balance: the first page leaves formviewer
     * and contentContainer open, each page opens and closes three, and the last page closes the
     * two left open.
     */
    private void resolvePageList() {
        //Write the content for Ecma files
        String[] ecmaArray = {"EcmaParser", "EcmaJSAPI"};
        // Parallel to ecmaArray: index i names the file ecmaArray[i] with extension fileExts[i].
        // The loop below covers both entries.
        String[] fileExts = {"js", "js"};

        //create the js folder if it doesn't already exist
        File file = new File(outputDir + "/js");
        // mkdir creates only the last folder, so outputDir itself must already exist.
        if (!file.exists()) {
            file.mkdir();
        }

        //Iterate through the required js files and write them into the output folder
        for (int i = 0; i < 2; i++) {
            // Each file is overwritten on every page. Copying uses a 64 KB buffer until read
            // returns a non-positive count, and an IOException is logged without stopping the
            // loop.
            file = new File(outputDir + "/js" + '/' + ecmaArray[i] + '.' + fileExts[i]);
            try (final InputStream stream = getClass().getResourceAsStream("/com/fenrevia/pdf/acroforms/xfa/res/js/" + ecmaArray[i] + '.' + fileExts[i]);
                 final OutputStream out = new FileOutputStream(file)) {

                int read;
                final byte[] bytes = new byte[1024 * 64];
                while ((read = stream.read(bytes)) > 0) {
                    out.write(bytes, 0, read);
                }
            } catch (IOException ex) {
                LogWriter.writeLog(ex);
            }

        }

        // Header content and assets are emitted once per run, on the first page.
        if(currentPage == firstPage){ //only required once
            if(outputMode ==13){
                writeConfig("FormViewer" );


                //Write formviewer.js file from the resources
                outputIO.writeFileFromStream(outputDir, "/assets/formviewer.js", getClass().getResourceAsStream("/formviewer/js/formviewer.min.js"));
                //Also write the base form viewer css
                outputIO.writeFileFromStream(outputDir, "/assets/formviewer.css", getClass().getResourceAsStream("/formviewer/css/formviewer.css"));

                // The head fragment is read whole as UTF-8, its lines joined with the platform
                // line separator, and emitted as is. The CSS and body-start fragments below are
                // read the same way.
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(
                        this.getClass().getResourceAsStream("/formviewer/html/form.head.html"), StandardCharsets.UTF_8))) {
                    String content = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                    this.setParameter(0, content);
                } catch (IOException ex) {
                    LogWriter.writeLog(ex);
                }

                //read from resources
                if(menuEnabled){
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/formviewer/css/form.head.css"), StandardCharsets.UTF_8))) {

                        String content = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                        this.setParameter(0, "<style type=\"text/css\">\n" + content + "\n</style>");
                    } catch (IOException e) {
                        LogWriter.writeLog(e);
                    }
                } else {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/formviewer/css/form.head.reduced.css"), StandardCharsets.UTF_8))) {

                        String content = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                        this.setParameter(0, "<style type=\"text/css\">\n" + content + "\n</style>");
                    } catch (IOException e) {
                        LogWriter.writeLog(e);
                    }
                }
                this.setParameter(0, "</head>");

                //read from resources
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/formviewer/html/form.body.start.html"), StandardCharsets.UTF_8))) {

                    String content = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                    this.setParameter(0, content);

                } catch (IOException e) {
                    LogWriter.writeLog(e);
                }

                // The PDF name is HTML-escaped before being placed in the page.
                this.setParameter(0,"<div id='FDFXFA_PDFName'>"+escapeHtml(fileName)+"</div>");
                // The Submit Form and Save As links are built from two conditional parts each, so
                // both are omitted together when the dump setting is off. The navigation links
                // call app.execMenuItem with FirstPage, PrevPage, NextPage or LastPage.
                if(menuEnabled){
                    this.setParameter(0,"<div id='FDFXFA_Menu'>" +
                            (fdfXfaDumpEnabled?"<a title='Submit Form'":"") + (fdfXfaDumpEnabled?"onclick=\"app.activeDocs[0].submitForm('" + (submitUrl==null?"":submitUrl) + "')\">&#xF018;</a>":"") +
                            "<a title='Go To FirstPage'onclick=\"app.execMenuItem('FirstPage')\">&#xF01C;</a>" +
                            "<a title='Go To PrevPage'onclick=\"app.execMenuItem('PrevPage')\">&#xF01D;</a>" +
                            "<label id='FDFXFA_PageLabel'><span id=\"btnPage\">1</span></label>" +
                            "<label id='FDFXFA_PageCount'>/ <span>" + pageCount + "</span></label>" +
                            "<a title='Go To NextPage'onclick=\"app.execMenuItem('NextPage')\">&#xF01E;</a>" +
                            "<a title='Go To LastPage'onclick=\"app.execMenuItem('LastPage')\">&#xF01F;</a>" +
                            (fdfXfaDumpEnabled?"<a title='Save As Editable PDF'":"") + (fdfXfaDumpEnabled?"onclick=\"app.execMenuItem('SaveAs')\">&#xF01A;</a>":"") +
                            "<button id=\"btnZoomOut\" title=\"Zoom Out\" class=\"btn\"><i class=\"fa fa-minus fa-lg\" aria-hidden=\"true\"></i></button>" +
                            "<button id=\"btnZoomIn\" title=\"Zoom In\" class=\"btn\"><i class=\"fa fa-plus fa-lg\" aria-hidden=\"true\"></i></button>" +
                            "</div>");
                }
                // Opens the formviewer and contentContainer divs. They stay open across all pages
                // and are closed only when the last page is reached.
                setParameter(0,"<div id=\"formviewer\">");
                setParameter(0,"<div></div>");
                setParameter(0,"<div id=\"overlay\"></div>");
                setParameter(0,"<div id=\"contentContainer\">");

            }else {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/formviewer/html/form.page.head.html"), StandardCharsets.UTF_8))) {

                    String content = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                    this.setParameter(0, content);
                } catch (IOException ex) {
                    LogWriter.writeLog(ex);
                }
            }

        }
        if(outputMode ==13){
            // Each page gets three nested wrappers. The innermost has id "p" plus the page number,
            // for example "p3", and fixed pixel dimensions.
            setParameter(0, ("<div id=\"page" + currentPage + "\" style=\"width: "+pageWidthPx+"px; height: "+pageHeightPx+"px; margin-top:20px;\" class=\"page\">"));
            setParameter(0, "<div class=\"page-inner\" style=\"width: "+pageWidthPx+"px; height: "+pageHeightPx+"px;\">");
            setParameter(0, ("\n<div id=\"p" + currentPage + "\"" + " class=\"pageArea\" style=\"overflow: hidden; position: relative; width: "+pageWidthPx+"px; height: "+pageHeightPx+"px; margin-top:auto; margin-left:auto; margin-right:auto; background-color: white;\">"));
        }else{
            setParameter(0, "\n<div id=\"p" + currentPage + "\" style=\"overflow: hidden; position: relative; width: "+pageWidthPx+"px; height: "+pageHeightPx+"px; background-color: white;\">");
        }

        // Same validation-script handling as in closePage: referenced on every page, copied to
        // js/aform.js only on the first.
        if(addJS && useTextLayer){
            writeComment("<!-- javascript for validation -->\n");
            this.setParameter(0,"<script type=\"text/javascript\" src=\"js/aform.js\"></script>");
            if(currentPage == firstPage) { //Write js file if on 1st page
                writeAformScript();
            }
        }

        if(rawHtml.length()>0)
            this.setParameter(0, rawHtml.toString());

        //Write the page elements
        writePageContent();

        this.setParameter(0, "\n</div>");
        if(outputMode ==13){

            // Closes the page-inner and page wrappers opened above for mode 13.
            this.setParameter(0, "\n</div>");
            this.setParameter(0, "</div>");
        }
        // close the document on the last page
        if(currentPage == maxChannel) {

            if(outputMode ==13) {

                // Closes the contentContainer and formviewer divs opened on the first page.
                this.setParameter(0, "</div>");
                this.setParameter(0, "</div>");
                // Embeds the whole file named by documentTitle as base64 in a hidden div. A read
                // failure is logged, and the div is still closed so the markup stays balanced.
                if (!this.documentTitle.isEmpty() && fdfXfaDumpEnabled) {
                    this.setParameter(0, "<div id='FDFXFA_PDFDump' style='display:none;'>");
                    byte[] base;
                    try {
                        base = ResourceStore.readBytes(this.documentTitle, null);
                        this.setParameter(0, Base64.getEncoder().encodeToString(base));
                    } catch (Exception ex) {
                        LogWriter.writeLog(ex);
                    }
                    this.setParameter(0, "</div>");
                }
                // config.js is loaded before FormViewer.setup() is called, which is the order the
                // setup script needs its configuration in.
                this.setParameter(0, "<script src=\"config.js\" type=\"text/javascript\"></script>");
                this.setParameter(0, "<script type=\"text/javascript\">FormViewer.setup();</script>");



            }
            // Branding HTML is read from a bundled resource and written just before the body
            // closes.
            if(applyBranding) {
                //applies the branding HTML
                final InputStream resource = this.getClass().getResourceAsStream("/org/jpedal/render/output/formvu-branding.txt");
                setParameter(0, StreamReader.readAll(resource));
            }

            this.setParameter(0, "</body>");
            this.setParameter(0, "</html>");
        }

        // Writes the standalone SVG file when the page references it through an object element
        // instead of inlining it.
        if (drawClippedImages && !svgImages ) {
            this.finishPage();
        }

    }

    /**
     * Writes the SVG markup to a file
     */
    private void finishPage(){
        //finish SVG Page
        StringBuilder extraSvg = new StringBuilder();
        // Assembled in order: XML prolog and SVG 1.1 doctype, the root svg with a viewBox of the
        // page size in pixels, then defs holding the writer's definitions, any font CSS, the
        // registry CSS and the svgDefs buffer, then the writer's content. The file goes to
        // outputDir/fileBaseName/currentPage with .svgz (gzip) or .svg, the same path that
        // writePageContent's object element points to.
        StringBuilder svg = new StringBuilder();

        //write out font-face defs if needed
        if(smoothingDisabled) {
            svg.append(SvgValues.buildCss(styleWriter));

            if (svg.length() > 0) {
                svg.insert(0, "<style type=\"text/css\"><![CDATA[")
                        .append("\n]]></style>\n");
            }

            final List<String> fontdef = fontManager.getFontFaces(true);

            if (!fontdef.isEmpty()) {
                extraSvg.append("<style type=\"text/css\" ><![CDATA[\n");

                for (final String font : fontdef) {
                    extraSvg.append(font).append('\n');
                }

                extraSvg.append("]]></style>\n");
            }

        }

        // Registry CSS is wrapped in a CDATA style element only when there is any, so an empty
        // registry adds nothing to defs.
        StringBuilder styleData = SvgClassRegistry.buildCss(svgPathCache);
        if (styleData.length() > 0) {
            styleData = new StringBuilder("<style type=\"text/css\"><![CDATA[").append(styleData).append("\n]]></style>\n");
        }

        final StringBuilder page = new StringBuilder();
        page.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
        page.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"\n");
        page.append("\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");

        page.append("<svg viewBox=\"0 0 ").append(pageWidthPx).append(' ').append(pageHeightPx).append("\" ");
        page.append("version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        page.append("<defs>\n");
        page.append(svgWriter.getDefinitions());
        page.append(svg);
        page.append(styleData);
        page.append(svgDefs);
        page.append("</defs>\n");

        //Write to the SVGBuilder
        page.append(svgWriter);
        page.append(extraSvg);
        page.append("</svg>");

        final String fileEnd = '/'+fileBaseName+'/'+ currentPage;
        //write svg
        if(compressSVG) {
            outputIO.writeGZIPCompressedFile(outputDir, fileEnd + ".svgz", page);
        }else{
            outputIO.writePlainTextFile(outputDir, fileEnd + ".svg", page);
        }
    }

    /**
     * Builds the inline SVG element for the page background
     */
    private String buildSvgMarkup(String sizeAttrs) {
        // Builds the same defs and content as finishPage, but returns them as an inline svg
        // element instead of writing a file. sizeAttrs opens a style attribute, and this method
        // closes it. For a 600 by 800 page the style reads "width:600px; height:800px;
        // -moz-transform:scale(1); z-index: 0; isolation: isolate;" on an svg with id "pdf" plus
        // the page number.
        StringBuilder svg = new StringBuilder();
        StringBuilder extraSvg = new StringBuilder();

        //write out font-face defs if needed
        if(smoothingDisabled) {
            svg.append(SvgValues.buildCss(styleWriter));

            if (svg.length() > 0) {
                svg.insert(0, "<style type=\"text/css\"><![CDATA[")
                        .append("\n]]></style>\n");
            }

            final List<String> fontdef = fontManager.getFontFaces(false);

            if (!fontdef.isEmpty()) {
                extraSvg.append("<style type=\"text/css\" ><![CDATA[\n");

                for (final String font : fontdef) {
                    extraSvg.append(font).append('\n');
                }

                extraSvg.append("]]></style>\n");
            }
        }

        // As in finishPage, the registry CSS is wrapped only when there is any.
        StringBuilder styleData = SvgClassRegistry.buildCss(svgPathCache);
        if (styleData.length() > 0) {
            styleData = new StringBuilder("<style type=\"text/css\"><![CDATA[").append(styleData).append("\n]]></style>\n");
        }

        final String definitions = svgWriter.getDefinitions();
        return "<svg id=\"pdf" + currentPage + "\" width=\"" + pageWidthPx + "\" height=\"" + pageHeightPx + "\" viewBox=\"0 0 " + pageWidthPx + ' ' + pageHeightPx + '"' + sizeAttrs +
                " -moz-transform:scale(1); z-index: 0; isolation: isolate;\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n<defs>\n" +
                definitions + svg + styleData + svgDefs + "</defs>\n" + svgWriter + extraSvg + "</svg>";
    }

    /**
     * Write out the page content to the writer
     */
    private void writePageContent() {
        // Writes the page body in a fixed order: shared text CSS, inline CSS, embedded fonts,
        // optional overlay, background, text layer, form script and form data. Later elements are
        // placed after earlier ones in the markup.
        if(blurDownscale && thinLineAdjust) {
            // The shared .t rule is written only once writeText has run, which sets
            // thinLineAdjust. Each text div then gets absolute placement anchored at its
            // bottom-left corner, preserved whitespace and z-index 2, which keeps it above the
            // background.
            writeComment("\n<!-- Begin shared CSS values -->");
            setParameter(0, "<style class=\"shared-css\" type=\"text/css\" >");
            setParameter(0, ".t {");
            setParameter(0, "\ttransform-origin: bottom left;");
            setParameter(0, "\tz-index: 2;");
            setParameter(0, "\tposition: absolute;");
            setParameter(0, "\twhite-space: pre;");
            setParameter(0, "\toverflow: visible;");
            setParameter(0, "\tline-height: 1.5;");
            setParameter(0, "}");
            // This condition adds rules that make selected text transparent over a translucent
            // blue highlight, so the selection shows without changing how the text looks.
            if(smoothingDisabled || (!substituteColorEnabled && blurDownscale && !fillWidth)){
                setParameter(0, ".t::-moz-selection {");
                setParameter(0, "\tcolor: transparent;");
                setParameter(0, "\tbackground: rgba(0, 106, 173, 0.4);");
                setParameter(0, "}");
                setParameter(0, ".t::selection {");
                setParameter(0, "\tcolor: transparent;");
                setParameter(0, "\tbackground: rgba(0, 106, 173, 0.4);");
                setParameter(0, "}");
            }
            setParameter(0, "</style>");
            writeComment("<!-- End shared CSS values -->\n");
        }


        //Write out the inline css
        if (textCss.length() > 0 || pendingCss.length() > 0) {
            writeComment("\n<!-- Begin inline CSS -->");
            //Add start of inline css tag
            setParameter(0, "<style type=\"text/css\" >\n");
            if (textCss.length() > 0) {
                //Write out the text styles seen for the current page
                setParameter(0, textCss.toString());

                // Writes one rule per distinct style that the registry collected from writeText.
                // Weight and style are written only when they differ from "normal", which keeps
                // the rules short.
                for (var entry : styleRegistry.getStyleIds().entrySet()) {
                    final var key = entry.getKey();
                    final StringBuilder textBd = new StringBuilder();
                    textBd.append('.').append(entry.getValue()).append('{');
                    textBd.append("font-size:").append(key.getFontSize()).append("px;");
                    textBd.append("font-family:").append(key.getFontFamily()).append(';');

                    // The fourth component is treated as alpha. At 0 the text becomes fully
                    // transparent, below 255 it uses rgba with alpha scaled to 0..1, and at 255 it
                    // uses a hex color. For example, alpha 51 gives 51/255 = 0.2.
                    final int color = key.getColor();
                    final int[] rgba = SvgValues.argbComponents(color);
                    final String colorText;
                    if (rgba[3]==0) {
                        colorText = "rgba(0,0,0,0)";
                    } else if (rgba[3]<255) {
                        colorText = "rgba(" + rgba[0] + ',' + rgba[1] + ',' + rgba[2] + ',' + SvgValues.formatNumber( rgba[3]/255f) + ')';
                    } else {
                        colorText = SvgValues.toHexColor(color);
                    }
                    textBd.append("color:").append(colorText).append(';');

                    final String weight = key.getFontWeight(); // default normal
                    if (!"normal".equals(weight)) {
                        textBd.append("font-weight:").append(weight).append(';');
                    }

                    final String fontStyle = key.getFontStyle(); // default normal
                    if (!"normal".equals(fontStyle)) {
                        textBd.append("font-style:").append(fontStyle).append(';');
                    }

                    final String strokeColorText = key.getStrokeColor();
                    final String strokeWidthText = key.getStrokeWidth();
                    // A text stroke is written only when writeText produced both a color and a
                    // width, which happens only for visible, non-zero strokes.
                    if (strokeColorText!=null && strokeWidthText!=null) {
                        // write both the webkit-prefixed and the standard form
                        textBd.append("-webkit-text-stroke:").append(strokeWidthText).append("px ").append(strokeColorText).append(';');
                        textBd.append("text-stroke:").append(strokeWidthText).append("px ").append(strokeColorText).append(';');
                    }

                    textBd.append('}');
                    setParameter(0, textBd);
                }

                // A horizontal scale class is named v plus its index and the page, for example
                // ".t.v2_7{transform:scaleX(1.25);}". The page suffix keeps the same index on
                // different pages from clashing.
                for (var entry : styleRegistry.getScaleIds().entrySet()) {
                    final String transform = "scaleX(" + entry.getKey();
                    setParameter(0, ".t.v" + entry.getValue() + '_' + currentPage + "{transform:" + transform + ");}");
                }

                // Only the four linear terms are used. Translation is set to 0 because each
                // element's position already comes from its left and bottom (or margin) rule.
                for (var entry : styleRegistry.getMatrixIds().entrySet()) {
                    final String[] text = entry.getKey().getValues();
                    final String transform = "matrix(" + text[0] + ',' + text[1] + ',' + text[2] + ',' + text[3] + ',' + 0 + ',' + 0 + ')';
                    setParameter(0, ".t.m" + entry.getValue() + '_' + currentPage + "{transform:" + transform + ";}");
                }

            }

            // Written after the generated rules, so a rule here with equal specificity overrides
            // them. It is cleared so the next page starts empty.
            if (pendingCss.length() > 0) {
                setParameter(0, pendingCss);
                pendingCss.setLength(0);
            }

            //Add End of inline css tag
            setParameter(0, "</style>");
            writeComment("<!-- End inline CSS -->");
        }

        final List<String> fontDefs = fontManager.getFontFaces(false);

        // Embedded font faces are written only when blurDownscale, which was taken from
        // selectableText at construction, is set. The style element id includes the page number,
        // for example "fonts4".
        if (!fontDefs.isEmpty() && blurDownscale) {
            writeComment("\n<!-- Begin embedded font definitions -->");
            setParameter(0, "<style id=\"fonts" + currentPage + "\" type=\"text/css\" >\n");

            for (final String font : fontDefs) {
                setParameter(0, font);
            }

            setParameter(0, "</style>");
            writeComment("<!-- End embedded font definitions -->");
        }
        writeComment("\n<!-- Begin page background -->");
        // The overlay sits above the background (z-index 1) but below the text (z-index 2 from the
        // shared .t rule).
        if(overlayEnabled){
            setParameter(0, "<div id=\"pg" + currentPage + "Overlay\" style=\"width:100%; height:100%; position:absolute; z-index:1; background-color:rgba(0,0,0,0); -webkit-user-select: none;\"></div>");
        }
        final StringBuilder snippet = new StringBuilder("<div id=\"");
        snippet.append("pg").append(currentPage).append("\" style=\"-webkit-user-select: none;\">");
        // the style attribute is left open so callers can append to it
        final String elementSizeAttrs = " style=\"width:"+pageWidthPx+"px; height:"+pageHeightPx+"px;";
        String img;
        // Clipped-image mode uses the inline SVG or an object pointing at the file that finishPage
        // writes. Otherwise a raster background image is used, either embedded as base64 or
        // referenced at fileBaseName/page plus its extension.
        if (drawClippedImages) {
            if (svgImages) {
                img = buildSvgMarkup(elementSizeAttrs);
            } else {
                String fileend = compressSVG ? ".svgz" : ".svg";
                img = "<object width=\"" + pageWidthPx + "\" height=\"" + pageHeightPx + "\" data=\"" + fileBaseName + "/"  + currentPage + fileend+ "\" type=\"image/svg+xml\" " +
                        "id=\"pdf" + currentPage + '"' + elementSizeAttrs + " -moz-transform:scale(1); z-index: 0;\"></object>";
            }
        } else {
            final ImageFileType extension = outputIO.getImageTypeUsed(ImageType.BACKGROUND);

            final String path;
            if (embedImagesAsBase64 && !drawClippedImages) {
                path = outputIO.createBase64ImageStream(backgroundImage, extension);
            } else {
                path = fileBaseName + '/' + currentPage + extension.getFileExtension();
            }
            img = "<img src=\"" + path + "\" id=\"pdf" + currentPage + '"' + elementSizeAttrs + "\"/>";

        }

        snippet.append(img);
        snippet.append("</div>");

        this.setParameter(0, snippet.toString());
        writeComment("<!-- End page background -->\n");

        // Builds all text in one pass over textIds. Entries with markup are kept only if
        // isTextVisible accepts them. Entries without markup are written verbatim, so non-id
        // entries placed in the list survive as raw content.
        if (!textIds.isEmpty()) {
            // append all text to a single StringBuilder
            final StringBuilder b = new StringBuilder(10000);

            //Get each text object and if needed replace the string with a swapped out string
            for(final String textId : textIds){
                final String textOut = textHtmlMap.get(textId);
                if(textOut!=null){
                    if(isTextVisible(textId)){
                        b.append(textOut);
                    }
                }else{
                    b.append(textId);
                }
            }
            String textOut=b.toString();

            // URLs are wrapped in links only after the text is assembled, so a URL split across
            // text blocks is not matched.
            if(!disableLinkGeneration && !disableOutboundLinks)
                textOut = addHyperlinks(textOut);

            //Write out all text objects
            writeComment("\n<!-- Begin text definitions (Positioned/styled in CSS) -->");
            setParameter(0, textOut);
            writeComment("<!-- End text definitions -->\n");
        }



        //If JavaScript is enabled, include a javascript calculate event
        if(addJS){

            writeComment("\n<!-- Begin form JavaScript -->");

            setParameter(0, "<script type=\"text/javascript\">");
            setParameter(0, formScript.toString()+'\n');
            setParameter(0, "function calculateEvent() {");
            setParameter(0, calcScript.toString());
            //Add all the calculation field calls
            for(final String s : calcFields)
                setParameter(0, JsNames.toIdentifier(s)+"();");

            setParameter(0, "}");
            setParameter(0, "</script>");
            writeComment("\n<!-- End form JavaScript -->");
        }
        //If any form fields are found, append the form tag to the stream
        if(formData.length() > 0){
            writeComment("\n<!-- Begin Form Data -->");
            setParameter(0, formTag);
            setParameter(0, formData.toString());
            setParameter(0, "</form>");
            writeComment("<!-- End Form Data -->");

            // replaceChecks is emitted only when the key 9 resources were added, and it receives
            // whether images are embedded as base64.
            if(rawFormsAdded)
            setParameter(0, "\n<!-- call to setup Radio and Checkboxes as images, without this call images dont work for them -->\n" +
                "<script type=\"text/javascript\">\n"+
                "replaceChecks(" + embedImagesAsBase64 +");\n"+
                "</script>");

        }
    }

    private static String addHyperlinks(String textOut) {
        //Add hyperlinks around any URL
        //first identify links and make sure they're not already links
        final Pattern ptr = Pattern.compile("(?<!\\<a\\ href=\")(((https?|ftp|sftp|telnet):(//)[a-zA-Z0-9]+)|(www))((\\.)[a-zA-Z0-9_-]+)((\\.)[a-zA-Z0-9_-]+)?[^< ]*");
        final Matcher m =  ptr.matcher(textOut);
        final StringBuilder sb=new StringBuilder();

        //Find all URLS in the text and add an anchor around them
        int end=0;
        while (m.find()) {
            final int start = m.start();
            final String url= textOut.substring(m.start(), m.end());

            //Copy the text since the previous match to the replacement string
            sb.append(textOut, end, start);

            sb.append("<a href=\""); //Add anchor
            if(url.startsWith("www."))
                sb.append("http://");
            sb.append(url); //Add url

            //close tag and add target to the hyperlink
            sb.append("\" target=\"_blank\" style=\"color: inherit; text-decoration: none;\">");
            sb.append(url);
            sb.append("</a>");
            end = m.end();
        }
        sb.append(textOut.substring(end));

        textOut =sb.toString();
        return textOut;
    }

    /**
     * Saves js file for validation
     */
    private void writeAformScript() {

        // Copies the bundled validation script to js/aform.js in the output folder.
        outputIO.writeFileFromStream(outputDir, "/js/aform.js", getClass().getResourceAsStream("/org/jpedal/examples/html/aform.js"));
    }

    /**
     * Generates the id for the next text element of this renderer.
     * @return an id for SVG text as a String
     */
    private String nextTextId() {
        // Base-36 text counter plus the page number. For example, counter 40 on page 3 gives
        // "t14_3", since 40 = 1×36 + 4. The counter advances only after a text is recorded, so
        // skipped blocks use up no id.
        return 't' + Integer.toString(svgTextCount, 36) + '_' + currentPage;
    }

    /**
     * Converts one text block into a positioned div. It writes the block's position and spacing
     * into a per-id CSS rule, registers a shared style class and a scale or matrix class, and
     * stores the markup, bounds and clip count used later by writePageContent and isTextVisible. A
     * null block throws. A block whose base height is under 1 is ignored.
     */
    @Override
    protected final void writeText(final TextBlock textBlock) {

        if(textBlock==null)
            throw new RuntimeException("writeOutTextBlock() called incorrectly.  Attempted to write out text with empty text block use flushText().");

        final float size = textBlock.getBaseHeight();
        if (size < 1) {
            // if too small we can skip for regular text
            return;
        }

        final String textId = nextTextId();
        // The transform's third row gives the translation. Position values are rounded by adding
        // 0.5 and truncating.
        final float[][] matrix = computeTransform(textBlock.getMatrix(), false, false);

        textCss.append('#').append(textId).append('{');

        // Marks that text exists, which turns on the shared .t CSS in writePageContent.
        thinLineAdjust = true;
        final int leftPx = (int)(matrix[2][0]+0.5);
        final int topPx = (int)(matrix[2][1]+0.5);
        // In experimental mode, blocks use margins relative to the previous block's top plus an
        // explicit width. Otherwise they use absolute left and bottom values.
        if (experimentalSelection) {
            textCss.append("margin-left:").append(leftPx).append("px;");
            textCss.append("margin-top: ").append(topPx - lastTextY).append("px;");
            textCss.append("width: ").append((int) (textBlock.getWidth()*scale2)).append("px;");
            lastTextY = topPx;
        } else {
            textCss.append("left:").append(leftPx).append("px;");
            textCss.append("bottom:").append(topPx).append("px;");  //bottom of text
        }

        // letter spaces and words spaces
        final float letterSpacingPx = textBlock.getAverageSpacing()*scale2;
        final float rawWidthPx = textBlock.getWidth()*scale2;

        final float sizePx = textBlock.getBaseHeight()*scale2;
        // The browser draws the font at the rounded pixel size, so the natural width changes in
        // the same ratio. The difference is spread over the characters by reducing letter spacing.
        // Example: size 11.6 rounds to 12; a raw width of 116 becomes 120; the difference of 4
        // over 10 characters lowers letter spacing by 0.4px.
        final float scaledWidthPx = ((int)(sizePx+0.5f)*(rawWidthPx/sizePx));   //scale to size

        final float diffPx = scaledWidthPx -rawWidthPx;
        final float adjustForWidthPx=diffPx /textBlock.getText(true,false).length();


        float spacePx = letterSpacingPx -adjustForWidthPx;
        String s = SvgValues.formatNumber(spacePx);
        //Don't add letter spacing if it's 0
        if(!"0".equals(s))
            textCss.append("letter-spacing:").append(s).append("px;");

        //Add word spacing if needed
        spacePx =textBlock.getIndent()*scale2;
        s = SvgValues.formatNumber(spacePx);
        if(!"0".equals(s))
            textCss.append("word-spacing:").append(s).append("px;");

        //close the css tag
        textCss.append("}\n");

        //get the text and reverse it if R to L
        String textStr=textBlock.getText(true,true);
        // When the block reports hasNewLine, its characters are reversed and wrapped in a
        // right-to-left bdo element.
        if(textBlock.hasNewLine()){
            textStr = "<bdo dir='rtl'>"+ new StringBuilder(textStr).reverse() +"</bdo>";
        }

        //build the text block
        final TextStyle fontInfo = textBlock.getFontMetrics();
        final String baseFontName = fontInfo.getFontName();
        final String fontFamily = fontInfo.getFontFamily();
        // Resolves the font key for this block and marks it used with the font manager, which
        // affects which font faces are reported for the page.
        final String embeddedFont = fontInfo.resolveFontKey(textBlock, fontManager);
        fontManager.markUsed(embeddedFont);

        final int fill_color;
        final int stroke_color;
        // With colour substitution enabled, the fill and stroke come from the block's style index
        // and style flags. Otherwise both use the constant 0xffffff.
        if (!smoothingDisabled && substituteColorEnabled) {
            fill_color = textBlock.getStyleIndex();
            stroke_color = textBlock.getStyleFlags();
        } else {
            fill_color = 0xffffff;
            stroke_color = 0xffffff;
        }

        // Font size in whole pixels: base height times scale, rounded. For example, 11.6 becomes
        // "12".
        String fontSize = String.valueOf((int)(size*scale2+0.5f));
        final int[] stroke_components=SvgValues.argbComponents(stroke_color);
        final String text_stroke_color;
        final String text_stroke_width;
        // No stroke is written when the stroke colour's alpha is 0 or the scaled width formats to
        // "0". A partly transparent stroke uses rgba, and an opaque one uses hex.
        if (stroke_components[3]==0) {
            // show unstroked text
            text_stroke_color = null;
            text_stroke_width = null;
        } else {
            BasicStroke stroke=(BasicStroke) textBlock.getStroke();
            String strokeWidthPx = SvgValues.formatWidth(stroke.getLineWidth()*sizePx);
            if ("0".equals(strokeWidthPx)) {
                text_stroke_color = null;
                text_stroke_width = null;
            } else {
                text_stroke_width = strokeWidthPx;
                if (stroke_components[3]<255) {
                    // semi-transparent, use rgba()
                    text_stroke_color = "rgba(" + stroke_components[0] + ", " + stroke_components[1] + ", " + stroke_components[2] + ", " + SvgValues.formatNumber(stroke_components[3]/255f) + ')';
                } else {
                    // opaque
                    text_stroke_color = SvgValues.toHexColor(stroke_color);
                }
            }
        }

        // Blocks sharing size, font, colours and stroke get the same class id from the registry,
        // which writePageContent later turns into one CSS rule.
        final String styleId = styleRegistry.getOrCreateStyleId(fontSize, embeddedFont, fill_color, baseFontName, fontFamily, text_stroke_color, text_stroke_width, currentPage);

        // scaling transforms
        final String transform;
        // Any rotation, skew or flip needs a full matrix class. Its terms are divided by the font
        // size, because font-size already applies the scale.
        final boolean matrix_transform = !(matrix[0][0] > 0 && matrix[1][1] > 0 && matrix[0][1] == 0 && matrix[1][0] == 0);
        if (matrix_transform) { // if not a simple scale on diagonal components, use matrix()
            final String m00 = SvgValues.formatNumber(matrix[0][0] / size);
            final String m01 = SvgValues.formatNumber(matrix[0][1] / size);
            final String m10 = SvgValues.formatNumber(matrix[1][0] / size);
            final String m11 = SvgValues.formatNumber(matrix[1][1] / size);
            final int matrixId = styleRegistry.getOrCreateMatrixId(m00, m01, m10, m11);
            transform = "m" + matrixId + '_' + currentPage + ' ';
        } else {
            float hvScale = matrix[0][0] / matrix[1][1];
            // A horizontal-to-vertical ratio near 1 is treated as 1: within 0.005 below size 20,
            // otherwise within 0.001. Infinite or NaN ratios are also treated as 1. For example,
            // at size 12 a ratio of 1.004 needs no class, while 1.2 gets a scaleX class.
            float deviationFromOne = size < 20.0f ? 0.005f : 0.001f; // allow larger imprecision for small text
            if (Float.isInfinite(hvScale) || Float.isNaN(hvScale) || hvScale < (1.0f + deviationFromOne) && hvScale > (1.0f - deviationFromOne)) {
                hvScale = 1.0f;
            }
            if (hvScale != 1.0f) {
                int scaleIndex = styleRegistry.getOrCreateScaleId(SvgValues.formatFloat(hvScale));
                transform = "v" + scaleIndex + '_' + currentPage + ' ';
            } else {
                transform = "";
            }
        }

        // use a div rather than spans to encapsulate text
        textHtmlMap.put(textId, "<div id=\"" + textId + "\" class=\"t " + transform + styleId + "\">" + textStr + "</div>\n"); //add text to map
        // The id is passed to the superclass under key 6. The bounds and the current clip count
        // are stored so that isTextVisible can later test whether a clip recorded after this text
        // covers it.
        setParameter(6, textId); // save text id so we can find its sequence in relation to graphics later, for use with isTextVisible()
        final float[] bounds = textBlock.getBounds(); // get text bounds for checking against graphics bounds later, in isTextVisible()
        textBounds.put(textId, new Rectangle((int)bounds[0],(int)bounds[1],(int)bounds[2],(int)bounds[3]));
        textOrder.put(textId, clipCount); // store sequence on SVG layer
        svgTextCount++;

        if (smoothingDisabled) {
            writeOutTextBlock2(textBlock);
        }

    }

    @Override
    public final synchronized void setParameter(final int key, final Object value) {

        // Keys 1, 3, 9, 16, 17 and 21 fill this renderer's buffers. Every other key, including 0
        // for output and 6 for text ids, goes to the superclass. The method is synchronized, so
        // buffer appends from different threads are not interleaved.
        switch (key) {

            case 1:
                rawHtml.append(value);
                rawHtml.append('\n');
                break;

            case 3:
                formData.append(value);
                break;

            // Only the first value under key 9 is forwarded to key 1 and marks the form resources
            // as added. Later values are ignored.
            case 9:
                // only added once
                if(!rawFormsAdded) {
                    this.setParameter(1, value);
                    rawFormsAdded = true;
                }
                break;

            case 16:
                calcScript.append(value);
                break;

            // The value must be a ScriptAction. Its script is kept only when JavaScript output is
            // enabled; otherwise it is dropped without a cast.
            case 17:
                //add the form validation
                if(addJS){
                    final ScriptAction field = (ScriptAction) value;
                    formScript.append(field.toScript(null));
                }
                break;

            case 21:
                // Each value's text becomes a function call inside calculateEvent. Duplicates
                // produce repeated calls.
                calcFields.add(value.toString());
                break;

            default:
                super.setParameter(key, value);
                break;
        }
    }

    /**
     * Writes text as an absolutely positioned yellow span measured in points, with its top at the
     * page height plus y. It records neither bounds nor clip order, so isTextVisible always keeps
     * it. The text is HTML-escaped.
     */
    @Override
    public final void drawText(final float[][] Trm, final String text, final GraphicsState currentGraphicsState, final float x, final float y, final Font awtFont) {

        final String textId = nextTextId();

        final String fontSize = String.valueOf(awtFont.getSize());
        textCss.append('#').append(textId).append('{');
        textCss.append("color:yellow; ");
        textCss.append("position:absolute; ");
        textCss.append("left:").append(x).append("pt; ");
        textCss.append("font-size:").append(fontSize).append("pt; ");
        textCss.append("font-family:").append(awtFont.getFamily()).append("; ");
        textCss.append("top:").append(pageBounds.getHeight()+y).append("pt; ");
        textCss.append("}\n");

        textHtmlMap.put(textId, "<span id=\"" + textId + "\">" + escapeHtml(text) + "</span>\n"); //add text to map
        setParameter(6, textId); // save text id so we can find its sequence in relation to graphics later, for use with isTextVisible()
        svgTextCount++;

    }

    /**
     * Unknown ids are kept. Otherwise the clip rectangles recorded after this text are scanned,
     * from position order + 1 up to but not including the last entry. The text is hidden if any
     * rectangle, enlarged by one pixel on each side, fully contains the text bounds. For example,
     * [10,10,50,20] becomes x 9, y 9, width 52, height 22.
     */
    private boolean isTextVisible(String textId) {

        final Integer order = textOrder.get(textId);
        if (order == null) { // no sequence or bounds recorded for this text
            return true;
        }
        final Rectangle textBounds = this.textBounds.get(textId);

        final int endIndex = shapeCache.size() - 1;
        for (int i = order + 1; i < endIndex; i++) { // iterate over graphics, starting with the clip found before this text occurred
            final int[] graphicsBounds = shapeCache.get(i);
            if (graphicsBounds != null) {
                // enlarge graphics bounds slightly to cover sub-pixel offsets
                final Rectangle g = new Rectangle(graphicsBounds[0] - 1, graphicsBounds[1] - 1, graphicsBounds[2] + 2, graphicsBounds[3] + 2);
                if (g.contains(textBounds)) { // if any graphics bounds entirely cover this text, it is considered to be behind it and invisible
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Routes HTML comment markers to the output only when comments are enabled.
     */
    private void writeComment(String comment) {
        if(commentsEnabled) {
            setParameter(0, comment);
        }
    }

    /**
     * Escapes the five characters & < > " and ' as entities and copies all others. A null input
     * returns null.
     */
    private static String escapeHtml(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    static{
        // The resource is looked up through the class loader of RenderSession. A load failure is
        // logged, and the version then falls back to an empty string.
        String prop = "version.num";
        InputStream is = RenderSession.class.getClassLoader().getResourceAsStream(prop);
        Properties properties = new Properties();


        // load a properties file
        if(is!=null) {
            try {
                properties.load(is);
            } catch (IOException e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
            }
        }

        //set the release from the property if exists
        final String release = properties.getProperty("release");
        if(release!=null)
            releaseVersion=release;
        else
            releaseVersion="";

        // Evaluated once, so changing the system property after this class loads has no effect.
        experimentalSelection = "true".equalsIgnoreCase(System.getProperty("experimentalSelection"));
    }

}
