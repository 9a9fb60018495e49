package org.jpedal.render.state;

import org.jpedal.color.ColorConverter;
import org.jpedal.font.RenderContext;
import org.jpedal.model.GraphicsState;
import org.jpedal.model.StateFlags;
import org.jpedal.render.RenderSink;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.collection.IntStack;
import org.jpedal.utils.collection.ObjectStack;

/**
 * stack to save and restore the graphics state
 */
public final class GraphicsStateStack {

    private boolean initialised;

    private ObjectStack stateStack, strokeStack, fillStack;

	private int depth;

	private final RenderContext renderer;

	private IntStack strokeColorStack, fillColorStack;
	
	private ObjectStack flagStack;
    
    public GraphicsStateStack(final RenderContext renderer) {
        this.renderer = renderer;
    }

    /**
     * take a copy of the graphicsState and its colours
     */
    public final void save(final GraphicsState gs,final RenderSink renderSink) {

        if(!initialised){
            initialised=true;
            stateStack=new ObjectStack(10);
            flagStack=new ObjectStack(10);
            strokeStack=new ObjectStack(20);
            fillStack=new ObjectStack(20);
            strokeColorStack=new IntStack(20);
            fillColorStack=new IntStack(20);
        }

        depth++;
        
        // add the graphics state
        stateStack.push(gs.deepCopy());
        
        //store flags for later recovery
       flagStack.push(gs.getFlags().copy());

        // and add the fill, stroke to allow restore later                
        fillStack.push(gs.fillColorSpace);
        strokeStack.push(gs.strokeColorSpace);

        /*
         * and push a copy of the fill and strokes colours onto the stack
         */
        final int fillCol = gs.fillColorSpace.getColor().getRGB();
        final int strokeCol = gs.strokeColorSpace.getColor().getRGB();

        //and push colour onto stack
        fillColorStack.push(fillCol);
        strokeColorStack.push(strokeCol);

        renderSink.setParameter(18,null);
    }

    /**
     * retrieve stored colour values from the stack
     */
    public final GraphicsState restore(final RenderSink renderSink) {

        GraphicsState gs=new GraphicsState();
        final StateFlags flags=new StateFlags();

        gs.setFlags(flags);

        if(!initialised)
            LogWriter.writeLog("No GraphicsState saved to retrieve");
        else if (depth > 0) {
            depth--;

            //restore the types and get colour values
            gs=(GraphicsState)stateStack.pop();
            final StateFlags flag=(StateFlags)flagStack.pop();
            gs.setFlags(flag);

            //restore the types and get colour values
            gs.strokeColorSpace=(ColorConverter)strokeStack.pop();
            gs.fillColorSpace=(ColorConverter)fillStack.pop();

            gs.restoreColors(strokeColorStack.pop(),fillColorStack.pop());
        }

        if (renderer.isRenderingEnabled()) {
            //reset the clip
            renderSink.clipShape(gs, null, false);
            renderSink.setParameter(18, null);

            //ensure colours reset properly
            renderSink.setColor(2,gs.getColorForType(2),gs.getOpacity());
            renderSink.setColor(1,gs.getColorForType(1),gs.getOpacity());
        }
        
        return gs;
    }

    /**
     * @return The depth of the stack
     */
    public final int getDepth(){
        return depth;
    }

	public final void restoreTo(final int level,final RenderSink renderSink) {

        while (depth > level) {
            restore(renderSink);
        }

	}
}
