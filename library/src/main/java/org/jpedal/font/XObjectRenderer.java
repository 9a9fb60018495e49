/*
 * Loads fonts for the text operators through a per-page cache and renders form XObjects, using
 * instance fields for scale, render mode, graphics state and output sink. loadFont tries the cache
 * first, then an alias recorded for the same raw reference bytes, and otherwise decodes those
 * bytes or falls back to a standard or Arial-family name before the resource store builds the
 * font. doXObject saves graphics state, reads the form stream and passes it to renderForm, then
 * restores state. renderForm joins the form matrix onto the CTM, swaps in the form's resources and
 * clip, then replays the bytes as content or draws them through the mask renderer, and puts
 * everything back afterwards.
 */
package org.jpedal.font;

import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import com.fenrevia.image.heic.cabac.ArgumentParser;
import org.jpedal.exception.PdfException;
import org.jpedal.render.image.AreaUtils;
import org.jpedal.render.image.Debug;
import org.jpedal.image.mask.ImageMaskRenderer;
import org.jpedal.render.state.GraphicsStateStack;
import org.jpedal.fonts.FontMapping;
import org.jpedal.fonts.FontNameUtils;
import org.jpedal.fonts.PdfFont;
import org.jpedal.parser.ObjectDecoder;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.data.PdfObject;
import org.jpedal.objects.data.PdfTokenStream;
import org.jpedal.render.RenderSink;
import org.jpedal.utils.LogWriter;

/**
 * Holds graphics state and renderer references used by the content stream
 * operators. Also contains static helpers for font loading
 * and form XObject rendering.
 */

public class XObjectRenderer {

    /**
     * Set only in setRenderer from the sink's pending-output flag, so it reflects the sink at the
     * time it was set.
     */
    protected boolean hasTransparency;

    /**
     * The same instance is passed to stateStack below, so replacing this field later leaves the
     * stack on the old context.
     */
    protected RenderContext renderState=new RenderContext();

    final GraphicsStateStack stateStack=new GraphicsStateStack(renderState);

    protected RenderSink renderer;

    protected GraphicsState graphicsState =new GraphicsState();

    protected float scale=1;

    protected int renderMode;

    /**
     * set scaling
     */
    public final void setScale(final float scale) {
        this.scale=scale;
    }

    /**
     * set mode for rendering
     */
    public final void setRenderMode(final int renderMode) {
        this.renderMode=renderMode;
    }
    /**
     * set graphics state
     */
    public final void setGraphicsState(final GraphicsState gs) {
        this.graphicsState=gs;
    }


    /**
     * set the renderer and note whether it has output pending
     */
    public final void setRenderer(final RenderSink renderer) {
        this.renderer=renderer;
        // Renderer must be non-null here because its pending-output flag is read straight away.
        this.hasTransparency=renderer.hasPendingOutput();
    }

    /**
     * create a font and store in font cache
     */
    public static PdfFont loadFont(final GraphicsState gs, final FontOperatorBase ops, String fontSubType, final ResourceStore res, final FontCache cache) {

        // Lookup order: cache by key, then alias of the raw reference, then decode, then
        // standard-font fallback; the result may be null if creation throws.
        final PdfFileReader currentPdfFile = ops.fileReader;
        final RenderContext context = ops.renderState;

        PdfFont currentFontData = null;
        boolean useAlias = false;
        PdfObject fontObj = null;

        //use separate cache key if marked with t- entry
        String indent = fontSubType;
        // Once a t- marker exists for a name, the key adds the fill colour, so one font name under
        // different fills gets separate entries; for example F1 with pure red fill is keyed
        // F1:-65536.
        if (gs!=null && cache.fonts.get("t-" + fontSubType) != null) {
            indent = fontSubType + ':' + gs.fillColor.getColor().getRGB();
        }

        currentFontData = cache.fonts.get(indent);

        //check not already loaded (on page at least)
        if (currentFontData == null) {
            // A null entry means the name has no known reference, so the standard-font fallback
            // below is used.
            final byte[] fontRef = cache.fontData.get(fontSubType);

            if (fontRef == null) {
                //font not found
                cache.unresolved.remove(fontSubType);
            }else{
                //check for alias
                final boolean isCompressed = fontRef[0] != '<';
                // Bytes not starting with '<' are a reference rather than an inline dictionary,
                // and their string form is the alias key shared by every name pointing at the same
                // object.
                if (isCompressed) {
                    final String ref = new String(fontRef);
                    final String alias = cache.aliases.get(ref);
                    useAlias = alias != null;
                    currentFontData = cache.fonts.get(alias);
                    // An alias hit of this type is discarded, so such fonts are always decoded
                    // again.
                    if (currentFontData != null && currentFontData.getType() == 1228944679) {
                        currentFontData = null; //do not reuse fonts of this type
                    }
                }

                //decode the font
                if (currentFontData == null) {
                    final PdfTokenStream fontStream = new PdfTokenStream(new String(fontRef));
                    // Status 2 marks inline dictionary bytes and 1 marks reference bytes.
                    if (fontRef[0] == '<') {
                        fontStream.setStatus(2);
                    } else {
                        fontStream.setStatus(1);
                    }
                    fontStream.setUnresolvedData(fontRef, 373243460);

                    final ObjectDecoder objectDecoder = new ObjectDecoder(currentPdfFile.getConfig());

                    objectDecoder.decode(fontStream);

                    fontObj = fontStream;

                    //add so we only decode once
                    if (isCompressed) {
                        // Maps the reference to this key, which may carry a colour suffix, so
                        // later names with the same bytes find the font through the alias map.
                        cache.aliases.put(new String(fontRef), indent);
                    }
                }
            }

            if(currentFontData==null){

                // No decoded object means the name was absent from fontData, so a placeholder
                // reference is built for the object store.
                if (fontObj == null) {

                    //see if we can find in standard fonts
                    fontObj=new PdfTokenStream("0 0 R");//just used to ref in object store

                    //map to Arial if needed
                    String normalized=FontNameUtils.normaliseName(fontSubType.replace(",", "-"));

                    // Falls back to the Arial family only when the name is not a standard font and
                    // the alias table exists but lacks it; a name containing both bold and italic
                    // maps to Arial-Bold because bold is tested first.
                    if(FontMapping.standardFonts.get(normalized)==null &&
                            (FontMapping.fontAliases!=null && FontMapping.fontAliases.get(normalized)==null)) {
                        final String lookup = normalized.toLowerCase();

                        if (lookup.contains("bold")) {
                            normalized = "Arial-Bold";

                        } else if (lookup.contains("italic")) {
                            normalized = "Arial-Italic";

                        } else {
                            normalized="Arial";
                        }
                    }

                    //we cannot assume standard font so mark so it is stored
                    fontObj.setUnresolved(1147962727, 1217103210);
                    // From here createFont and the t- marker use the fallback name, while the
                    // cache key keeps the original one.
                    fontSubType=FontNameUtils.normaliseName(normalized);

                }

                //register object with reader
                currentPdfFile.register(fontObj);

                try {
                    //extract details from Dictionary
                    final RenderSink sink = ops.renderer;
                    boolean isExtract=false;
                    // Rendering needs a sink with pending output; extraction also needs flag 46 to
                    // be clear on that sink.
                    final boolean isRender= sink !=null && sink.hasPendingOutput();
                    if (isRender && !sink.hasFlag(46)) {
                        isExtract=true;
                    }

                    currentFontData = res.createFont(isExtract, fontObj, fontSubType, ops.imageStore, context.getFontFlags(), ops.pageMessages, isRender);

                    if(isRender) {
                        // Extra setup against the sink runs only when rendering.
                        ArgumentParser.applyTo(currentFontData, sink, fontObj, currentPdfFile);
                    }

                } catch (final PdfException e) {
                    // On failure the font stays null and null is returned without caching
                    // anything.
                    LogWriter.writeLog("Exception: " + e.getMessage());
                }
            }
            // The font is cached only when an alias entry was found earlier and the context is not
            // plain; otherwise it is returned uncached and decoded again next time.
            if (useAlias && currentFontData != null && !ops.renderState.isPlain()) {
                cache.fonts.put(indent, currentFontData);
                // Storing the marker makes later lookups of this name key by fill colour.
                if(currentFontData.getType()==1228944679){ //mark with t- entry
                    cache.fonts.put("t-" + fontSubType, new PdfFont());
                }
            }
        }

        return currentFontData;
    }

    /**
     * Each save must pair with the restore at the end; an Error is caught so the restore still
     * runs and the page is flagged instead.
     */
    static void doXObject(final FontOperatorBase ops, final PdfObject xObject, final ContentStream stream) {
        final String XObjectName = ops.formName;

        // The first token is the form's name, used for debug labels and nested form names.
        final String XObject = stream.getToken(0,true);

        //track nesting of form
        ops.stateStack.save(ops.graphicsState, ops.renderer);

        try{
            // Labels stack with the newest form first, one per line.
            if(Debug.enabled){
                if(ops.formLabel ==null)
                    ops.formLabel =XObject+' '+"Form";
                else
                    ops.formLabel =XObject+' '+"Form"+'\n'+ ops.formLabel;
            }
            stream.consume();

            // Null stream data skips rendering, but formName and state are still restored.
            final byte[] xdata = ops.fileReader.readStream(xObject, true, true, false, false, false, xObject.getIntValue(ops.fileReader.getConfig()));

            if (xdata != null)
                renderForm(ops, xObject, XObject, xdata);

        }catch(final Error err){
            LogWriter.writeLog("Exception: " + err.getMessage());
            // A caught Error marks the page invalid and records a failure message.
            ops.renderState.valid =false;
            ops.pageMessages.addPageFailureMessage("Error "+err+" in DO");
        }
        // renderForm extends formName for nesting, so the caller's value is put back here.
        ops.formName =XObjectName;

        ops.graphicsState =ops.stateStack.restore(ops.renderer);
    }

    /**
     * Must run between the save and restore in doXObject; it undoes its own changes to matrix,
     * colours, opacity, cache and indent before returning.
     */
    private static void renderForm(final FontOperatorBase ops, final PdfObject xObject, final String XObject, final byte[] xdata) {
        final String oldInd = FontOperatorBase.indent;
        // Indent grows three spaces per nesting level and is reset at the end.
        FontOperatorBase.indent +="   ";

        //get matrix and save
        float[] matrix = new float[6];

        final float[] newVals = xObject.getFloatArray(1145198201);
        //matrix is not applied if missing or invalid
        final boolean invalidMatrix = newVals == null || newVals.length < 6 || AreaUtils.isInvalid(newVals);
        // The array is kept even when invalid, but it is only applied when the check above passed.
        if (newVals != null) {
            matrix = newVals;
        }

        //save current state
        final int matrixDepth=ops.stateStack.getDepth();
        // A row-by-row copy is needed because the live CTM reference is replaced by the product
        // below, and this copy is what gets restored.
        final float[][] flatArray = new float[3][3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(ops.graphicsState.matrix[i], 0, flatArray[i], 0, 3);
        }
        final float[][] savedCTM=flatArray;
        final float[][] currentCTM=ops.graphicsState.matrix;

        // After the form the line matrix becomes the form matrix if one was applied, otherwise it
        // keeps its old value.
        float[][] saveLineTM=ops.graphicsState.lineMatrix;

        float maxScalingForm=-1;

        // For example [2,0,0,2,10,20] gives rows {2,0,0},{0,2,0},{10,20,1}, which are multiplied
        // with the current CTM.
        if (newVals != null && !invalidMatrix) {
            //get form matrix
            final float[][] formMatrix = new float[][]{
                    {matrix[0], matrix[1], 0},
                    {matrix[2], matrix[3], 0},
                    {matrix[4], matrix[5], 1}};

            //line matrix takes the form matrix when state is put back
            saveLineTM = formMatrix;

            //apply old CTM
            ops.graphicsState.matrix = ArgumentParser.multiply(formMatrix, currentCTM);

            //set size
            maxScalingForm=matrix[0] *ops.graphicsState.getResolution();
            // Scale uses a, or b when a is zero, taken as an absolute value; with a=0, b=-0.5 and
            // resolution 2 it is 1.
            if(maxScalingForm==0)
                maxScalingForm=matrix[1] *ops.graphicsState.getResolution();
            if(maxScalingForm<0)
                maxScalingForm=-maxScalingForm;
        }
        // A missing or invalid matrix leaves the scale unchanged.
        if(maxScalingForm>0)
            ops.graphicsState.setScale(maxScalingForm);

        //track form nesting and name
        ops.formDepth++;
        // Depth 1 uses the bare name, depths 2 to 19 append it with an underscore, as in Fm1_Fm2,
        // and deeper forms keep the name unchanged.
        if(ops.formDepth ==1)
            ops.formName = XObject;
        else if(ops.formDepth <20)
            ops.formName = ops.formName +'_'+XObject;

        // Stroke and fill colours are saved as RGB values and put back after the form.
        final int color=ops.graphicsState.strokeColor.getColor().getRGB();
        final int color2=ops.graphicsState.fillColor.getColor().getRGB();

        final float oldOpacityNS=ops.graphicsState.getOpacity(1);
        final float oldOpacity=ops.graphicsState.getOpacity(2);

        final float futureOpacity=ops.graphicsState.getAlpha(2);

        ops.graphicsState.setAlpha(1,ops.graphicsState.getAlpha(1));

        // The pending fill alpha is applied only in the first two nesting levels, and only when it
        // lowers the opacity.
        if(ops.formDepth <3 && futureOpacity<oldOpacity)
            ops.graphicsState.setAlpha(2,futureOpacity);

        //save current cache
        final FontCache prevCache=ops.resourceStore.currentCache();
        ops.resourceStore.setCache(prevCache);

        //save any new resources and decode
        ops.resourceStore.resources=xObject.getDictionary(1111442775);

        ops.fileReader.register(ops.resourceStore.resources);

        // This optional dictionary is rendered before the clip and the form content.
        final PdfObject opi=xObject.getDictionary(2004251818);
        if (opi != null)
            ops.renderObject(opi,false);

        //handle any clip
        final float[] bounds=xObject.getFloatArray(303185736);
        boolean hasClip=false;
        Area stencil = null;
        //only create an area if BBox has height
        if (bounds!=null && bounds.length >= 4 && bounds[1]<bounds[3]) {
            // A clip is made only when there are at least four bounds and bounds[1] is below
            // bounds[3]; [0,0,100,0] gives no clip.
            stencil = AreaUtils.createClip(null, bounds, ops.graphicsState, ops.renderer);
            hasClip = true;
        }

        if(hasClip){
            ops.graphicsState.setClip(stencil);
            ops.renderer.clipShape(ops.graphicsState, stencil, false);
        }

        // Empty data skips both paths, but the state is still restored below.
        if (xdata.length > 0) {

            /// check if we have a SMask
            final PdfObject SMask=AreaUtils.getSoftMask(ops.graphicsState, ops.fileReader);

            final int RS_renderBC= ops.graphicsState.getRenderFlags();

            //check we want masks and not images
            if ((ops.renderState.getFlags() & 0x400) == 1024) {

                //get details of Mask
                final float[] BBox=xObject.getFloatArray(303185736);
                // The bounds supply the offset and width for the mask; with formName Fm1 the image
                // is stored as RFm1 and RRFm1.
                if (BBox != null && BBox.length >= 4) {
                    final int XX=(int) BBox[1];
                    final int YY=(int) BBox[2];
                    final int w=(int) BBox[3];

                    final BufferedImage img= ImageMaskRenderer.renderToImage(xObject, XX, YY, w, ops.fileReader, ops.formDepth, ops.scale);

                    //record the mask image
                    final String name1="R"+ ops.formName;
                    ops.maskSink.record(name1, ops.renderState.getClipMode(), ops.graphicsState.matrix[2][0], ops.graphicsState.matrix[2][1], YY, w);
                    ops.imageStore.store("R"+name1, img, false);
                    ops.imageStore.store(name1, img, false);
                }
            }

            // Content is replayed directly only when there is no soft mask and the render flags
            // equal this value; otherwise it is drawn as an image.
            if(SMask==null && RS_renderBC ==1111314299){
                final int lastMode= ops.graphicsState.getRenderFlags();
                ops.renderBytes(xdata,false);
                // Line widths are reset after replay, using the flags read before it.
                ops.renderer.setLineWidth(1, ops.graphicsState.getAlpha(1), lastMode);
                ops.renderer.setLineWidth(2, ops.graphicsState.getAlpha(2), lastMode);

            }else{ //render as image
                final PdfObject X= xObject;

                // This branch is entered only when SMask is non-null or the flags differ, and each
                // of those makes the value true here.
                final boolean isSoftMask = SMask != null || RS_renderBC != 1111314299 || ops.graphicsState.getAlpha(2) == 1;

                ImageMaskRenderer.drawMaskedImage(X, XObject, SMask, ops.graphicsState, ops.renderer, ops.fileReader, ops.renderState, ops.formDepth, ops.scale, isSoftMask, RS_renderBC);
                // Counts forms drawn through the image path.
                ops.maskCount++;
            }

        }

        //restore old state
        ops.formDepth--;

        // Pops any state saved while the form ran, back to the depth at entry.
        ops.stateStack.restoreTo(matrixDepth, ops.renderer);

        // Puts back the copied CTM, and the line matrix chosen above.
        ops.graphicsState.matrix=savedCTM;
        ops.graphicsState.lineMatrix=saveLineTM;

        //put back value
        ops.graphicsState.setColors(color, color2);

        // restore any resources
        ops.resourceStore.restoreCache(prevCache);

        // restore values
        ops.graphicsState.setAlpha(1, oldOpacityNS);
        // The fill opacity lowered for the form is returned to its value on entry.
        ops.graphicsState.setAlpha(2, oldOpacity);

        FontOperatorBase.indent=oldInd;
    }
}
