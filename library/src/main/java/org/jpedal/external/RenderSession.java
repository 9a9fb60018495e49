package org.jpedal.external;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import com.fenrevia.image.ImageReader;
import com.fenrevia.image.source.ImageSource;
import org.jpedal.font.FontOperatorBase;
import org.jpedal.objects.PageDecoder;
import org.jpedal.objects.acroforms.FormRenderer;
import org.jpedal.objects.acroforms.data.DefaultPdfData;
import org.jpedal.objects.acroforms.data.PdfData;
import org.jpedal.objects.acroforms.factory.FormFactory;
import org.jpedal.objects.page.PageInfo;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.render.RenderSink;
import org.jpedal.utils.LogWriter;

/**
 * Object instance to render a page or pages.
 *
 * To render re-using obejects create an instance of this object and call setParam() to set
 * the objects you want to re-use.
 *
 * Calling reset() will clear all parameters or calling setParam() with a null value will
 * just reset indiviiduals.
 */
public class RenderSession{

    /**
     * Class files are probed as resources, so optional components are detected without loading
     * them.
     */
    private final static ClassLoader loader = RenderSession.class.getClassLoader();

    /**
     * Check if component is available (as some are only provided in bundles)
     */
    private final static boolean ulcAvailable;
    static{

        // Starts false so a missing resource, or an IOException before the stream opens, leaves
        // the component marked absent.
        boolean foundClass = false;
        InputStream in = null;

        try{
            in = loader.getResourceAsStream("com/ulcjava/base/application/ULCTextComponent.class");

            // Recorded before close(), so an IOException from close still reports the class as
            // present.
            foundClass = (in != null);

            if(in != null){
                // The stream is opened only to test that the resource exists, and is closed
                // straight away.
                in.close();
            }

        }catch(final IOException e3){
            LogWriter.writeLog(e3);

        }

        ulcAvailable = foundClass;
    }

    /**
     * Check if component is available (as some are only provided in bundles)
     */
    private final static boolean xfaAvailable = loader.getResource("org/jpedal/objects/acroforms/AcroRendererXFA.class") != null;

    /**
     * Check if component is available (as some are only provided in bundles)
     */
    private final static boolean formVuAvailable = loader.getResource("org/jpedal/examples/html/FormVu.class") != null;

    /**
     * Check if component is available (as some are only provided in bundles)
     */
    private final static boolean idrViewerJsAvailable = loader.getResource("idrviewer/js/idrviewer.min.js") != null;

    public static boolean isFormVuPresent() {
        return formVuAvailable;
    }

    public static boolean isIdrViewerJsPresent() {
        return idrViewerJsAvailable;
    }

    public static boolean isUlcPresent(){
        return ulcAvailable;
    }

    /**
     * The default is replaced by setParam(5) and cleared by reset(). After reset() this stays null
     * until type 5 is set again.
     */
    private PdfData pageSource = new DefaultPdfData();
    private Object        context;
    private Object        listener;
    private PageInfo    pageInfo;
    private FormFactory           formSource;
    private Object        userData;
    private ImageSource shadingCache,fontCache,patternCache;
    private ImageReader imageSink,outputSink,imageCanvas,xObjects;
    private ImageSource imageSource;
    private Map<Integer, Object> properties;
    private RenderSink             displayList;
    private boolean useXfa,ignoreErrors;
    private PageDecoder pageDecoder;

    private ErrorTracker errorTracker;

    private FormRenderer renderer;
    
    /**
     * Defaults on only when the XFA renderer class is on the classpath. setParam(28) can still
     * override it.
     */
    public RenderSession(){
        if(xfaAvailable){
            useXfa=true;
        }
    }

    /**
     * The font and pattern caches are always passed, even when null. The error tracker is passed
     * only once one is set.
     */
    public final void writeTo(FontOperatorBase user) {

        //12 = font cache, 13 = pattern cache, 31 = error tracker
        user.setParameter(12, fontCache);

        user.setParameter(13, patternCache);

        if (errorTracker != null) {
            user.setParameter(31, errorTracker);
        }

    }

    /**
     * Set parameters for Decoder Object -
     * you can set data generated earlier to avoid regeneration
     * or pass in objects for those you wish to subclass
     */
    public final void setParam(Object value, int type){

        // Type codes match those in getParam(). The value is cast to the field's type, so a value
        // of the wrong class throws ClassCastException.
        switch(type){

            case 31:
                errorTracker=(ErrorTracker) value;
                break;

            case 21:
                imageCanvas=(ImageReader)value;
                break;

            case 9:
                properties=(Map) value;
                break;
                
            case 29:
                // Unboxed, so the value must be a non-null Boolean.
                ignoreErrors=(Boolean)value;
                break;

            case 15:
                outputSink=(ImageReader)value;
                break;

            case 18:
                xObjects=(ImageReader)value;
                break;

            case 11:
                userData=value;
                break;

            case 14:
                imageSink=(ImageReader)value;
                break;

            case 12:
                fontCache=(ImageSource)value;
                break;

            case 19:
                shadingCache=(ImageSource)value;
                break;

            case 13:
                patternCache=(ImageSource)value;
                break;

            case 28:
                useXfa=(Boolean)value;
                break;

            case 4:
                context=value;
                break;

            case -4:
                listener=value;
                break;

            case 5:
                pageSource=(PdfData)value;
                break;

            case 3:
                formSource=(FormFactory)value;
                break;

            case 6:
                pageInfo=(PageInfo)value;
                break;

            case 20:
                displayList=(RenderSink)value;
                break;

            case 39:
                imageSource=(ImageSource)value;
                break;

            default:
                // Unknown types are rejected only while no imageSource is set. Once one is set
                // they are ignored.
                if(imageSource==null) { //ignore as set
                    throw new IllegalArgumentException("Unknown type=" + type);
                }
        }
    }

    /**
     * return the parameter setting
     *
     * @param type
     */
    public final Object getParam(int type){

        switch(type){
            case 31:
                return errorTracker;

            case 21:
                return imageCanvas;

            // Types 24 and 9 both return a read-only view of the stored map. The view still
            // reflects later changes made through the original map.
            case 24:
            case 9:
                if(properties==null) {
                    return null;
                }

                return Collections.unmodifiableMap(properties);

            case 15:
                return outputSink;

            case 18:
                return xObjects;

            case 11:
                return userData;

            case 14:
                return imageSink;

            case 12:
                return fontCache;

            case 19:
                return shadingCache;

            case 13:
                return patternCache;

            case 4:
                return context;

            case -4:
                return listener;

            case 3:
                // Reads from the renderer rather than formSource, so initRenderer() must have run
                // first.
                return renderer.getFormFactory();

            case 6:
                return pageInfo;

            case 20:
                return displayList;

            // Any type not listed above, including 5, 28, 29 and 39, comes from
            // imageSource.getData() when an imageSource is set. Otherwise it throws.
            default:

                if(imageSource!=null) {
                    return imageSource.getData();
                }
        }
        throw new IllegalArgumentException("Unknown type "+type);
    }

    /**
     * Creates the form renderer from the saved settings and then the page decoder
     * from the supplied page parameters and that renderer
     */
    public final void initRenderer(PageInfo parameters){

        /**
         * handle form renderer separately
         */
        if(xfaAvailable){    //load class if present on classpath
            // Created by reflection so the XFA class is only needed when present. Any failure
            // falls back to a plain FormRenderer.
            try{
                //renderer implements XFA
                final Class cls = Class.forName("org.jpedal.objects.acroforms.AcroRendererXFA");
                renderer=(FormRenderer) cls.getDeclaredConstructor().newInstance();

            }catch(final Exception e){
                LogWriter.writeLog("[PDF] Unable to instance XFA " + e);

                renderer=new FormRenderer();
            }
        }else{
            renderer =new FormRenderer();
        }

        // Kept ahead of init(). ignoreErrors and any form factory are applied after it.
        renderer.setUseXfa(useXfa);

        renderer.init();

        renderer.setIgnoreErrors(ignoreErrors);

        /**
         * add any form factory if required
         */
        if(formSource!=null){
            renderer.setFormFactory(formSource);
        }

        // Built last so the decoder receives the fully configured renderer. It replaces any
        // earlier decoder.
        this.pageDecoder=new PageDecoder(parameters,renderer);
    }

    public final PageDecoder getPageDecoder() {
        return pageDecoder;

    }

    /**
     * useXfa and ignoreErrors keep their values. pageSource becomes null, not a fresh
     * DefaultPdfData.
     */
    public final void reset() {

        imageSource=null;
        listener=null;
        context=null;
        errorTracker=null;
        pageInfo=null;
        formSource=null;
        userData=null;

        //objects
        shadingCache=null;
        fontCache=null;
        patternCache=null;
        imageSink=null;
        properties=null;
        outputSink=null;
        imageCanvas=null;
        xObjects=null;

        //rendered
        displayList=null;

        pageDecoder=null;

        // The old renderer is disposed before the reference is dropped.
        if(renderer!=null) {
            renderer.dispose();
        }
        renderer=null;

        pageSource=null;
    }

    public final FormRenderer getRenderer() {
        return renderer;
    }

    /**
     * @return Pdf data
     */
    public final PdfData getPageSource() {
        return pageSource;
    }

    /**
     * special call to render xfa - not general purpose
     */
    public static BufferedImage renderXfa(PdfObject formObj, PdfFileReader currentPdfFile, PdfObject acroRendererData, int x, int y, int width, int height, float scaling) {

        /**
         * handle form renderer separately
         */
        if(xfaAvailable){    //load class if present on classpath
            // Returns null when the XFA class is absent or cannot be instantiated. The image comes
            // from the static FormRenderer.renderXfaImage.
            try{
                //renderer implements XFA
                final Class cls = Class.forName("org.jpedal.objects.acroforms.AcroRendererXFA");
                Object renderer=cls.getDeclaredConstructor().newInstance();

                return FormRenderer.renderXfaImage(formObj, currentPdfFile, acroRendererData,x,y,width,height,scaling);

            }catch(final Exception e){
                LogWriter.writeLog("[PDF] Unable to instance XFA " + e);
                return null;
            }
        } else{
            return null;
        }
    }

}
