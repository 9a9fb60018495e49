/*
 * Turns each supported annotation into a JSON record that the page writer collects per page. Along
 * the way it writes any appearance image, attachment, sound or rich-media file the annotation
 * refers to under the output directory. initialise must run first: it stores the page writer and
 * reads the print flag. writeAnnotation looks up the subtype and drops unknown types, widgets that
 * isRenderable rejects, and popups. It then builds the common properties, adds subtype-specific
 * data, renders an appearance image and passes the JSON text to renderer.addAnnotation. File names
 * read from the PDF are checked with isWithinDirectory before anything is written under them.
 */
package org.jpedal.render.output;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jpedal.parser.ResourceStore;
import org.jpedal.objects.acroforms.FormRenderer;
import org.jpedal.pdf.forms.annotations.DefaultAppearance;
import org.jpedal.pdf.forms.media.SoundDecoder;
import org.jpedal.pdf.objects.AppearanceRenderer;
import org.jpedal.pdf.objects.Destinations;
import org.jpedal.pdf.objects.PdfArray;
import org.jpedal.pdf.objects.PdfDictionary;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.pdf.objects.ReferencedObject;
import org.jpedal.render.RenderSink;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.render.output.json.JsonObject;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

/**
 * Renderer to allow custom annotation handling to occur
 */
public final class AnnotationWriter extends AnnotationBase {

    /**
     * Read from renderer flag 64 in initialise. When true, writeLinkAction writes no URI action.
     */
    private boolean printFlag;

    /**
     * Annotation subtypes with the key codes they are read by.
     */
    enum AnnotationType {
        /**
         * The second argument is printable. Printable subtypes get a title, plus attachment
         * handling for FileAttachment; the other subtypes go through the Widget, Link and
         * RichMedia action branch of writeAnnotation.
         */
        Text(607471684, true),
        Link(473513531, false),
        FreeText(980909433, true),
        Line(473513525, true),
        Square(1160865142, true),
        Circle(1110658926, true),
        Polygon(1230470778, true),
        PolyLine(1014528638, true),
        Highlight(1919840408, true),
        Underline(2053993372, true),
        Squiggly(1517846914, true),
        StrikeOut(2036432546, true),
        Stamp(1144077667, true),
        Caret(826422615, true),
        Ink(1654331, true),
        Popup(1061176672, false),
        FileAttachment(-1113876231, true),
        Sound(1061502534, true),
        Movie(1061566802, false),
        Widget(876043389, false),
        Screen(1110792305, false),
        PrinterMark(1536539062, false),
        TrapNet(1078097781, false),
        Watermark(1853192100, false),
        ThreeD(788, false),
        Projection(-2089577293, true),
        RichMedia(1852273008, false);

        public static AnnotationType[] copyValues() {
            return values().clone();
        }


        AnnotationType(final int newValue, final boolean print) {
            code = newValue;
            printable = print;
        }

        /**
         * Linear scan over all constants. An unknown code returns null, which writeAnnotation logs
         * and skips.
         */
        static AnnotationType fromCode(final int code) {
            for (final AnnotationType type : AnnotationType.copyValues()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }

        private final int code;
        private final boolean printable;

        @Override
        public String toString() {
            // Enum constant names cannot start with a digit, so ThreeD supplies the "3D" text that
            // ends up in the JSON type field.
            if (this == ThreeD) {
                return "3D";
            }
            return super.toString();
        }
    }

    @Override
    public void initialise(final RenderSink renderer) {
        // The sink must be an AbstractPageWriter, otherwise the cast throws ClassCastException.
        this.renderer = (AbstractPageWriter) renderer;
        printFlag = this.renderer.hasFlag(64);
    }

    @Override
    public Object writeAnnotation(final PdfDictionary annot) {
        // The same key is read in isSupported to compare against the Widget code.
        final int subtypeCode = annot.getKeyConstant(1147962727);
        final AnnotationType subtype;

        if ((subtype = AnnotationType.fromCode(subtypeCode)) == null) {
            LogWriter.writeLog("Unknown annotation subtype: " + subtypeCode);
            return null;
        }

        //Don't write a widget if we can't emulate the action
        if (subtype == AnnotationType.Widget && !isRenderable(annot)) {
            return null;
        }

        // Marked handled before the Popup check, so popups count as handled yet produce no output.
        // Unknown subtypes and rejected widgets return earlier and stay unhandled.
        annot.setHandled(true);

        if (subtype == AnnotationType.Popup) {
            return null;
        }

        final JsonObject props = new JsonObject();
        props.put("type", subtype.toString());
        // Bounds use the annotation's own page, so each page's rotation and size apply.
        props.put("bounds", getBounds(annot, false, annot.getPageNumber()));
        props.put("objref", String.valueOf(annot.getObjectRefId()));
        props.put("contents", annot.getTextString(1216184967));

        if (subtype.printable) {
            props.put("title", annot.getTextString(36));
            switch (subtype) {
                case FileAttachment: {
                    // The file specification is read through objectReader before its entries are
                    // accessed.
                    final PdfObject fs = annot.getDictionary(5667);
                    objectReader.readObject(fs);

                    final String filePath = renderer.fileBaseName + "/attachments/";
                    final File subDir = new File(renderer.outputDir + filePath);
                    if (!subDir.exists()) {
                        subDir.mkdirs();
                    }

                    final String attachmentName = String.valueOf(fs.getTextString(22));
                    // A name that would resolve outside the attachments directory, such as ../x,
                    // ends the case. No attachment property is set and no file is written, but the
                    // rest of the annotation is still output.
                    if (!isWithinDirectory(subDir, attachmentName)) {
                        LogWriter.writeLog("Ignoring attachment with invalid file name: " + attachmentName);
                        break;
                    }

                    final String filename = filePath + attachmentName;
                    // The property holds the path relative to outputDir, and the file is written
                    // to that same relative path.
                    props.put("attachment", filename);

                    // Without an embedded-file dictionary, the attachment property is still set
                    // but no file is written.
                    final PdfObject ef = fs.getDictionary(5398);
                    if (ef != null) {
                        objectReader.readObject(ef);
                        writeMediaFile(fs, filename, ef.getDictionary(22));
                    }
                    break;
                }
            }
        } else {
            switch (subtype) {
                case Widget:
                    final PdfObject action = annot.getDictionary(17);
                    if (action != null) {
                        writeLinkAction(annot.getDictionary(17), props);
                    }
                    break;

                case Link:
                    // For a link, an action takes precedence over a destination. If there is no
                    // action, the destination under key 339034948 is resolved, and an empty or
                    // missing result adds no action.
                    final PdfObject linkAction = annot.getDictionary(17);
                    if (linkAction != null) {
                        writeLinkAction(linkAction, props);
                        break;
                    }
                    final PdfArray linkDest = Destinations.resolve(annot, annot.getArray(339034948), objectReader);
                    if (linkDest != null && linkDest.getTokenCount() > 0) {
                        writeGoToAction(linkDest, props);
                    }
                    break;

                case RichMedia:
                    writeRichMedia(annot, props);
                    break;
            }
        }

        final PdfObject apObj;
        // An appearance stream is rendered only when one of these two nested entries exists.
        // Otherwise DefaultAppearance builds the image, and if that yields null no appearance
        // property is added.
        if (annot.getDictionary(4384) != null && annot.getDictionary(4384).getDictionary(30) != null || annot.getDictionary(7451) != null && annot.getDictionary(7451).getDictionary(25) != null) {
            final Object[] p = AppearanceRenderer.getAppearanceObjects(annot, objectReader.getObjectSource());
            apObj = (PdfObject) p[2];
        } else {
            apObj = null;
        }

        final BufferedImage image;
        if (apObj != null) {
            // Rendered at the renderer's scale so the image matches the bounds getBounds produced.
            image = AppearanceRenderer.renderAppearance(annot, objectReader, apObj, subtype.code, 0, 0, 0, renderer.getScale());
        } else {
            image = DefaultAppearance.createImage(annot);
        }

        if (image != null) {
            final CustomIO io = (CustomIO) renderer.getIO();
            final ImageFileType fileType = io.getImageTypeUsed(ImageType.FORM);
            // Images are named by object reference id under fileBaseName/annots. The JSON path
            // gets the extension of the file type the IO uses for FORM images.
            final String path = renderer.fileBaseName + "/annots/" + annot.getObjectRefId();
            io.writeImage(renderer.outputDir, path, image, ImageType.FORM);
            props.put("appearance", path + fileType.getFileExtension());
        }

        renderer.addAnnotation(props.toString(), annot.getPageNumber());
        // Always returns null; the result reaches the output only through addAnnotation.
        return null;
    }

    /**
     * Writes the annotation's media clips into outputDir/media/ and returns a map from each
     * written output path to its MIME type. The LinkedHashMap keeps clip order for the richmedia
     * array. An empty map comes back when either nested dictionary is missing or the clip array is
     * absent or empty.
     */
    private Map<String, String> writeMedia(final PdfDictionary annot) {
        final Map<String, String> files = new LinkedHashMap<>();
        PdfObject mediaPlayParams = annot.getDictionary(-1263082253);
        if (mediaPlayParams == null) {
            return files;
        }
        objectReader.readObject(mediaPlayParams);

        mediaPlayParams = mediaPlayParams.getDictionary(1127568774);
        PdfArray clips = null;
        if (mediaPlayParams != null) {
            objectReader.readObject(mediaPlayParams);
            final PdfArray values = mediaPlayParams.getArray(826094945);
            clips = values != null && values.getTokenCount() != 0 ? values : null;
        }
        if (clips == null) {
            return files;
        }

        // The array is consumed in pairs: a display file name, then a reference string that is
        // loaded as a proxy object.
        while (clips.hasMoreTokens()) {
            final String filename = StringUtils.getTextString(clips.getNextValueAsBytes(true), false);
            final String uriName  = clips.getNextValueAsString(true);

            //Create proxy PdfObject for the clip reference
            final PdfObject mediaFile = new ReferencedObject(uriName);
            // The reference type is chosen by whether the string starts with '<'.
            if (uriName.charAt(0) == '<') {
                mediaFile.setRefType(2);
            } else {
                mediaFile.setRefType(1);
            }
            mediaFile.setRefData(StringUtils.toBytes(uriName), 5667);

            objectReader.readObject(mediaFile);

            final PdfObject ref = mediaFile.getDictionary(5398);
            final PdfObject embeddedPdf;
            if (ref == null) {
                embeddedPdf = null;
            } else {
                objectReader.readObject(ref);
                embeddedPdf = ref.getDictionary(22);
            }

            // Clips with no embedded stream are skipped and do not appear in the map.
            if (embeddedPdf == null) {
                continue;
            }

            final String nameCopy = filename;
            String mimeType = null;

            // The extension is compared case-insensitively: m4v, mp4 and mov map to video/mp4, and
            // mp3 maps to audio/mpeg. Any other extension, or a name with no dot, means the clip
            // is not written.
            final int extPos = filename.lastIndexOf('.');
            if (extPos != -1) {
                switch (nameCopy.substring(extPos + 1).toLowerCase()) {
                    case "m4v":
                    case "mp4":
                    case "mov":
                        mimeType = "video/mp4";
                        break;
                    case "mp3":
                        mimeType = "audio/mpeg";
                        break;
                }
            }

            if (mimeType != null) {
                final int uid = embeddedPdf.getObjectRefId();
                // clip.mp4 with reference id uid becomes media/clip_ followed by formatId(uid) and
                // .mp4. The id suffix keeps same-named clips from overwriting each other.
                final StringBuilder newFilename = new StringBuilder("media/");
                newFilename.append(filename.substring(0, filename.lastIndexOf('.')));
                newFilename.append('_').append(SvgValues.formatId(uid));
                newFilename.append(filename.substring(filename.lastIndexOf('.')));

                //Make the directory if it doesn't exist
                final File mediaDir = new File(renderer.outputDir + "media/");
                if (!mediaDir.exists()) {
                    mediaDir.mkdirs();
                }

                final String outputName = newFilename.toString();
                // Only the part after media/ is checked, against the media directory itself.
                if (!isWithinDirectory(mediaDir, outputName.substring("media/".length()))) {
                    LogWriter.writeLog("Ignoring media file with invalid file name: " + filename);
                    continue;
                }
                // The embedded stream serves as both cache lookup object and decode source in
                // writeMediaFile.
                writeMediaFile(embeddedPdf, outputName, embeddedPdf);
                files.put(outputName, mimeType);
            }
        }

        return files;
    }

    /**
     * The page is mapped to an output page index by the renderer. A zoom is added only when the
     * destination has a view, and it is adjusted by that page's scale, bounds and rotation.
     */
    private void writeGoToAction(final PdfArray dest, final JsonObject props) {
        final int page = renderer.findPageIndex(Destinations.getPage(dest, objectReader));
        final JsonObject action = new JsonObject();
        action.put("type", "GoTo");
        action.put("page", page);

        final Object[] value = Destinations.getView(objectReader, dest);
        if (value != null) {
            action.put("zoom", SvgValues.createZoom(Destinations.toZoom(value), renderer.getPageScale(page), renderer.getPageBounds(page), renderer.getPageRotation(page)));
        }

        props.put("action", action);
    }

    private void writeLinkAction(final PdfObject action, final JsonObject props) {
        // Dispatch on the action's name code. One code builds a GoTo from the destination under
        // key 20, one writes a sound, one writes a URI, and one writes a named action. Any other
        // code adds no action.
        switch (action.getNameId(35)) {
            case 390014015:
                final PdfArray dest = Destinations.resolve(action, action.getArray(20), objectReader);
                writeGoToAction(dest, props);
                break;
            case 1061502534:
                writeSound(action, props);
                break;
            case 2433561:
                // URI actions are left out when the print flag is set.
                if (!printFlag) {
                    final String ref = action.getTextString(2433561);
                    props.put("action", new JsonObject().put("type", "URI").put("uri", ref));
                }
                break;
            case 826094930:
                final String name = namedActionName(action);
                // An empty name means the code is not one of the four page-navigation codes, so no
                // action is added.
                if (!name.isEmpty()) {
                    props.put("action", new JsonObject().put("type", "Named").put("name", name));
                }
                break;
        }
    }

    /**
     * Decodes the sound object to a WAV file named after its object reference id. The action
     * property is put only after AudioSystem.write returns. Any exception is logged and leaves the
     * annotation without an action.
     */
    private void writeSound(final PdfObject action, final JsonObject props) {
        final PdfObject sound = action.getDictionary(1061502534);
        if (sound != null) {
            objectReader.readObject(sound);

            final File outDir = new File(renderer.outputDir + "media/");
            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            final String soundPath = "media/" + SvgValues.formatId(sound.getObjectRefId()) + ".wav";

            try (final AudioInputStream ais = SoundDecoder.decode(sound)) {
                AudioSystem.write(ais, AudioFileFormat.Type.WAVE, new File(renderer.outputDir + soundPath));
                props.put("action", new JsonObject().put("type", "Sound").put("sound", soundPath));
            } catch (final Exception e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Normalises both paths so that .. segments are resolved. The target must lie under the base
     * and must not equal it. For example, base /out/media with name ../x gives /out/x, which
     * fails. An empty name or "." resolves to the base and fails too. A name the file system
     * cannot parse throws InvalidPathException and also yields false.
     */
    private static boolean isWithinDirectory(final File dir, final String name) {
        try {
            final Path base = dir.toPath().toAbsolutePath().normalize();
            final Path target = base.resolve(name).normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (final InvalidPathException e) {
            return false;
        }
    }

    /**
     * Maps the four accepted codes under key 30 to page names. Any other code gives the empty
     * string, which callers treat as no action.
     */
    private static String namedActionName(final PdfObject action) {
        switch (action.getNameId(30)) {
            case 1046904697:
                return "NextPage";
            case 1081306235:
                return "PrevPage";
            case 1500740239:
                return "FirstPage";
            case 1013086841:
                return "LastPage";
            default:
                return "";
        }
    }

    /**
     * A cached copy of the stream is preferred. If there is none, or reading it throws
     * IOException, the decoded stream of ef is used. When both are null nothing is written. Write
     * failures are logged, not thrown.
     */
    private void writeMediaFile(final PdfObject ref, final String filename, final PdfObject ef) {
        byte[] arr = null;

        final String fileRef = ref.getCachedFile(objectReader.getObjectSource());
        if (fileRef != null) {
            try {
                arr = ResourceStore.readBytes(fileRef, null);
            } catch (final IOException e) {
                LogWriter.writeLog("Exception reading cached file " + fileRef);
            }
        }

        if (arr == null) {
            arr = ef.getDecodedStream();
        }

        if (arr != null) {
            try (final ByteArrayInputStream in = new ByteArrayInputStream(arr)) {
                final CustomIO io = (CustomIO) renderer.getIO();
                io.writeFileFromStream(renderer.outputDir, filename, in);
            } catch (final IOException e) {
                LogWriter.writeLog("Exception writing file from Stream");
            }
        }
    }

    /**
     * Produces one {src, type} object per written clip in map order. When no media was written the
     * property is an empty array.
     */
    private void writeRichMedia(final PdfDictionary annot, final JsonObject props) {
        final Map<String, String> media = writeMedia(annot);
        final JsonObject[] formatted = new JsonObject[media.size()];
        int i = 0;

        for (final Map.Entry<String, String> file : media.entrySet()) {
            formatted[i++] = new JsonObject().put("src", file.getKey()).put("type", file.getValue());
        }

        props.put("richmedia", formatted);
    }

    @Override
    public int getRenderType() {
        return 4;
    }

    @Override
    public boolean isSupported(final PdfDictionary annot) {
        // True when FormRenderer cannot render the annotation. It is also true for a widget whose
        // action isRenderable rejects. Every other annotation is left to FormRenderer.
        return !(FormRenderer.canRender(annot) && (annot.getKeyConstant(1147962727) != AnnotationType.Widget.code || isRenderable(annot)));
    }
}
