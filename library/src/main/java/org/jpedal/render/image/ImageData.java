/*
 * Holds one image's bytes with its decoding parameters and turns them into a BufferedImage.
 * Callers fill an instance through a constructor and the setters, then pass it with a
 * ColorConverter to decodeImage or renderImage. decodeImage chooses one of four routes from the
 * colour space, palette and bit depth: a four-band interleaved raster, the palette through
 * decodeIndexed, a packed one-bit raster through createPackedImage, or the converter's
 * dataToImage. renderImage first handles very thin or single-pixel images and two-row line
 * patterns by drawing straight to the RenderSink; in those cases it returns null and marks the
 * data as clipped.
 */
package org.jpedal.render.image;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.ColorConverter;
import org.jpedal.font.RenderContext;
import org.jpedal.image.mask.ImageCompositor;
import org.jpedal.model.GraphicsState;
import org.jpedal.model.PdfShape;
import org.jpedal.model.objects.PdfArray;
import org.jpedal.model.objects.PdfObject;
import org.jpedal.render.RenderSink;
import org.jpedal.utils.LogWriter;

/**
 * holder for image data
 */
public class ImageData {

    /**
     * Defaults to one bit per sample; the PdfObject constructor replaces it only when the
     * dictionary value is not -1.
     */
    private int bitDepth = 1;

    /**
     * getData returns this same array, so createPackedImage's in-place XOR and f.a both see the
     * caller's bytes.
     */
    private byte[] data;

    /**
     * readParams sets this from the last constant in the array it reads, and clearFlagged resets
     * it.
     */
    private boolean flagged = false;

    private int colourModel;

    private boolean transparent;

	/**
	 * Starts at 2; the int constructor sets it to 0, and no shown code changes it otherwise.
	 */
	private int bytesPerPixel = 2;
	
	private boolean clipped;

	private float[] decodeArray;

	private int renderHint = ImageHints.DEFAULT;

	private boolean interpolated;

	/**
	 * InlineImageParser sets this to 6420, and renderImage checks for that value in its 1x1
	 * inverted-decode case.
	 */
	private int lengthHint;
	
	private int width, height,components, decodeType;

    /**
     * place holder for inline image data
     */
    public ImageData(final byte[] data){
        // Stores only the bytes; every other field keeps its default, including a bit depth of 1.
        this.data = data;
    }

    /**
     * Width, height and bits per component are read from the image dictionary by their integer
     * keys; a bits value of -1 counts as absent.
     */
    public ImageData(final PdfObject pdf_Image, final byte[] imageData) {
        this.data = imageData;
        this.width = pdf_Image.getInt( 959726687 );
        this.height = pdf_Image.getInt( 959926393 );

        final int bits = pdf_Image.getInt( -1344207655 );
        if(bits !=-1)
            this.bitDepth = bits;
    }

	/**
	 * The type argument is not stored; callers set size, depth and data afterwards through the
	 * setters.
	 */
	public ImageData(final int type) {
		this.bytesPerPixel = 0;
	}

	public void setTransparent(final boolean b) {
		this.transparent=b;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void readParams(final PdfObject pdfObject) {
		
        // With a null or empty array, flagged keeps its previous value. The decode array is read
        // in every case.
        final PdfArray flagArray = pdfObject.getArray(1011108731);

        if (flagArray != null && flagArray.hasMoreTokens()) {

            // Each pass overwrites flagged, so only the final constant counts. If the last one
            // equals 1399277700 the result is true, even if earlier ones did not.
            while (flagArray.hasMoreTokens()) {
                flagged = flagArray.nextConstant( true )==1399277700;
            }
        }

        decodeArray=pdfObject.getFloatArray(859785322);
	}

	public int getBytesPerPixel() {
		return bytesPerPixel;
 	}

    public void setClipped(final boolean b) {
        this.clipped=b;
    }

    public void setWidth(final int width) {
        this.width=width;
    }

    public int getWidth() {
        return width;
    }

    /**
     * flagged becomes false whatever value is passed.
     */
    public void clearFlagged(final boolean value) {
        this.flagged=false;
    }

    public void setHeight(final int height) {
        this.height=height;
    }

    public int getHeight() {
        return height;
    }

    public void setInterpolated(final boolean b) {
        this.interpolated=b;
    }

    public void setDecodeType(final int decodeType) {
        this.decodeType=decodeType;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public void setComponents(final int components) {
        this.components=components;
    }

    public void setBitDepth(final int bitDepth) {
        this.bitDepth=bitDepth;
    }

    public byte[] getData() {
        return data;
    }

    public void setColourModel(final int colourModel) {
        this.colourModel=colourModel;
    }

    /**
     * Expands one-bit samples to one byte each, 255 for a set bit and 0 for a clear one, reading
     * each byte from its most significant bit down. Any other depth returns a plain copy of data.
     */
    public byte[] unpack() {
        /**allocate for value*/
        if(bitDepth == 1){
            // Sized at eight output bytes per input byte. When row padding is skipped, the tail of
            // the array stays zero.
            final byte[] dest = new byte[data.length << 3];
            int pixelCount = 0;
            for(final byte packedValue : data){

                for(int bit = 7; bit >= 0; bit--){
                    final int unpackedValue = (packedValue >> bit) & 1;
                    if(unpackedValue==1){
                        dest[pixelCount] = (byte) 255;
                    }   /**0 is already set*/
                    pixelCount++;

                    // When a row of width pixels is complete, the rest of the current byte is
                    // dropped, so each row starts on a fresh byte. For example, width 10 takes 8
                    // bits from the first byte, 2 from the second, then starts the next row at the
                    // third. width must be non-zero, or the modulo throws ArithmeticException.
                    if((pixelCount % width)==0){
                        //ignore any padding
                        break;
                    }
                }
            }

            return dest;
        }else{
            final byte[] dest = new byte[data.length];
            System.arraycopy( data, 0, dest, 0, data.length );
            return dest;
        }


    }

    public void setRenderHint(final int imageSpecificRenderingHint) {
        renderHint=imageSpecificRenderingHint;
    }

    public void setData(final byte[] data) {
        this.data=data;
    }

    public int getDecodeType() {
        return decodeType;
    }

    public void setLengthHint(final int previousCount) {
        this.lengthHint=previousCount;
    }

    public int getComponents() {
        return components;
    }

    public boolean isFlagged() {
	    return flagged;
    }

    public int getColourModel() {
        return colourModel;
    }

    public boolean isClipped() {
		return clipped;
	}

	public float[] getDecodeArray() {
		return decodeArray;
	}

	public int getRenderHint() {
        return renderHint;
    }

    public boolean isInterpolated() {
        return interpolated;
    }

    public int getLengthHint() {
        return lengthHint;
    }

	public boolean isDecodeInverted() {

		// Compares only the first and last entries: [1 0] gives true, [0 1] gives false, and a
		// null array gives false.
		if(this.decodeArray!=null && decodeArray[0] > decodeArray[decodeArray.length - 1])
			return true;

		return false;
	}

    /**
     * create 1 bit packed image
     */
    public static BufferedImage createPackedImage(final int image_width, final int image_height, final byte[] index_data, final ColorConverter colorSpace, final int bitDepth) {

        // TYPE_BYTE_BINARY with a packed raster of one bit per pixel expects each row to start on
        // a byte boundary. The bitDepth argument is not read.
        final BufferedImage bufferedImage = new BufferedImage(image_width, image_height, BufferedImage.TYPE_BYTE_BINARY);

        final DataBuffer image_data_buffer = new DataBufferByte(index_data, index_data.length);

        // For the colour space with this ID, every byte is flipped with XOR 255. This also changes
        // the caller's array, because the loop writes into index_data itself.
        if (colorSpace.getID() == -2073385820) {
            for (int i = 0, stop = index_data.length; i < stop; i++) {
                index_data[i]^=255;
            }
        }

        final WritableRaster wraster = Raster.createPackedRaster(image_data_buffer, image_width, image_height, 1, null);

        bufferedImage.setData(wraster);
        return bufferedImage;
    }

    public static BufferedImage decodeImage(final ColorConverter colorSpace, final ImageData imageData) {
        final int components = imageData.getComponents();
        final int width = imageData.getWidth();
        final int height = imageData.getHeight();
        final int bitDepth = imageData.getBitDepth();
        byte[] data = imageData.getData();
        final int colorSpaceType = colorSpace.getID();

        // The four-band route is chosen when the interpolated flag is set, or when the colour
        // space ID matches and there are four components. It is tested before the palette route,
        // so it wins even when an indexed map exists.
        final boolean isCMYK = imageData.isInterpolated() || ((colorSpaceType==1785221209) && components==4);

        final byte[] index = colorSpace.getIndexedMap();

        final BufferedImage image;

        if(isCMYK){
            //4 bytes per pixel used directly as ARGB
            final DataBuffer buffer = new DataBufferByte(data, data.length);
            final int[] bands = {0, 1, 2, 3};
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // Row stride is width shifted left by 2, i.e. four bytes per pixel with bands 0 to 3
            // interleaved. Width 3 gives a stride of 12, so data needs at least width*height*4
            // bytes.
            image.setData(Raster.createInterleavedRaster(buffer, width, height, width << 2, 4, bands, null));

        }else if(index != null){
            image = decodeIndexed(colorSpace, imageData);

        }else if(bitDepth == 1){
            image = createPackedImage(width, height, data, colorSpace, 1);

        }else{
            // For depths other than 8, the bytes go through f.a with the component count, depth
            // and size, and dataToImage receives the result instead of the original data.
            if(bitDepth!=8)
                data=com.fenrevia.image.heic.a.f.a(components, bitDepth, width, height, data);

            image = colorSpace.dataToImage(data, width, height);
        }

		return image;
    }

    /**
     * read an image object from the PDF file and save to screen
     */
    public static BufferedImage renderImage(final RenderContext context, final GraphicsState gs, final RenderSink renderSink,
												   final ImageData imageData, final ColorConverter colorSpace,
												   final byte[] imagePixels ) {

        final int imageWidth = imageData.getWidth();
        final int imageHeight = imageData.getHeight();
        final int bitDepth = imageData.getBitDepth();
        final byte[] data = imageData.getData();

        BufferedImage image = null;

		// Float division of height by width. For example 2 / 5000 gives 0.0004; a zero width
		// yields Infinity or NaN rather than an exception.
		final float ar = (float) imageHeight / imageWidth;

		// 1x1 image with inverted decode array
		if(imageWidth ==1 && imageHeight ==1 && imageData.isDecodeInverted() && imageData.getLengthHint()==6420){
			// Tested first, so this 1x1 case reaches ImageCompositor instead of the single-pixel
			// rectangle branch below. It needs the 6420 length hint that InlineImageParser sets.
			image = ImageCompositor.createImage(context.isImageRendering() && !ImageRenderer.simpleMode, data, 1, 1, imageData, bitDepth, colorSpace, imagePixels);
	    }
		/* very thin wide images and single pixels are drawn as a filled rectangle */
		else if(((context.isImageRendering() && ar<0.1 && imageWidth >4000 && imageHeight>1)) ||
				( ar<0.001 && imageWidth >4000 && imageHeight>1) ||	(imageWidth==1&&imageHeight==1 && data[0]!=(byte)128) ){

		    // The origin comes from the CTM translation and the two extents from the diagonal,
		    // with the off-diagonal entries used when a diagonal entry is zero. wF is measured
		    // along y and hF along x. For example, ctm[1][1] = -20 with y = 100 gives y = 80 and
		    // wF = 20, so a negative extent keeps the same area.
		    float x=gs.ctm[2][0],y=gs.ctm[2][1],wF=gs.ctm[1][1],hF=gs.ctm[0][0];

		    if(wF==0)
		        wF=gs.ctm[1][0];
		    if(wF<0){
		        y+=wF;
		        wF=-wF;
		    }

		    if(hF==0)
		        hF=gs.ctm[0][1];
		    if(hF<0){
		        x+=hF;
		        hF=-hF;
		    }

		    // When the CTM is a quarter turn (zero diagonal, positive ctm[0][1], non-zero
		    // ctm[1][0]), the extents are swapped so each runs along the rotated axis.
		    if((gs.ctm[0][0])==0 && (gs.ctm[0][1])>0 && (gs.ctm[1][0])!=0 && (gs.ctm[1][1])==0){
		        final float temp=wF;
		        wF=hF;
		        hF=temp;
		    }
		    // Each extent is raised to at least one unit, so a tiny image still leaves a visible
		    // mark.
		    if(hF<1)
		        hF=1;
		    if(wF<1)
		        wF=1;

            // A side under 3 units is drawn one unit wide, and its truncated size becomes the line
            // width. For example, wF 2.7 gives a line width of 2 and wF 1; -1 means the line width
            // is left unchanged.
            float lineWidth=-1;
            if(wF<3){
                lineWidth=(int) wF;
                wF=1;
            }else if(hF<3){
                lineWidth=(int) hF;
                hF=1;
            }


			final GeneralPath rect=new GeneralPath(GeneralPath.WIND_NON_ZERO);
			rect.moveTo(x, y);
			rect.lineTo(x, y + wF);
			rect.lineTo(x + hF, y + wF);
			rect.lineTo(x + hF, y);
			rect.closePath();

            if(context.isRenderingEnabled()) {

                // The gs object is the caller's, so the old line width is put back after drawing,
                // and the override does not carry into later shapes.
                final float strokeWidth = gs.getLineWidth();

                if(lineWidth > 0) {
                    gs.setLineWidth(lineWidth);
                }

                gs.setFillType(2);

                renderSink.drawShape(new PdfShape(rect), gs, 70);

                if(lineWidth > 0) {
                    gs.setLineWidth(strokeWidth);
                }
            }

			// Set even when rendering is disabled; in that case image stays null and nothing is
			// drawn.
			imageData.setClipped(true);

		}else if(imageHeight ==2 && bitDepth ==1 && Debug.isLinePattern(data, imageHeight)){

            // Two-row one-bit data that Debug.isLinePattern accepts goes to f.a with the graphics
            // state, sink and context, and no image is returned.
            com.fenrevia.image.heic.a.f.a(data, 2, gs, renderSink, context);
			imageData.setClipped(true);

		} else {
			// All other images go through ImageCompositor; the first flag is true only when image
			// rendering is on and simpleMode is off.
			image = ImageCompositor.createImage(context.isImageRendering() && !ImageRenderer.simpleMode, data, imageWidth, imageHeight, imageData, bitDepth, colorSpace, imagePixels);
		}

        return image;

    }

	/**
	 * decode image data to create and return image
	 */
	public static BufferedImage decodeIndexed(final ColorConverter colorSpace, final ImageData imageData) {

		final int width = imageData.getWidth();
		final int height = imageData.getHeight();
		final int bitDepth = imageData.getBitDepth();
		final byte[] data = imageData.getData();
		BufferedImage imageIcon = null;

		byte[] index = colorSpace.getIndexedMap();

		LogWriter.writeLog("Indexed " + width + ' ' + height);

		// If the colour space reports its palette as not yet converted, the local map is replaced
		// by the converted copy; the checks below read that copy.
		if (!colorSpace.isIndexConverted()){
			index= colorSpace.convertIndex(index);
		}

		//empty palette and empty data gives a blank image
		if ((bitDepth == 8) && (colorSpace.getIndexCount() == 0) && (colorSpace.getID() == 1785221209) && (colorSpace.getRawID() != 1247168582)) {

			// Applies only to 8-bit data with a zero index count on the colour space with these
			// IDs. If every palette byte and every data byte is zero, a 1x1 ARGB image is
			// returned, and its pixels start fully transparent.
			boolean hasContent = false;
			for(final byte i : index) {

				if(i!=0) {
					hasContent = true;
					break;
				}
			}

			if(!hasContent){
				for(final byte b : data) {

					if(b!=0){
						hasContent = true;
						break;
					}
				}
			}

			if(!hasContent){
				//return blank image
				return new BufferedImage( 1,
										  1, BufferedImage.TYPE_INT_ARGB );
			}
		}

    try {

		// Assumes a palette of exactly two three-byte entries. When both entries hold the same
		// triple, the image is only marked clipped and null is returned.
		if(bitDepth ==1 && index.length==6 && index[0]==index[3] && index[1]==index[4] && index[2]==index[5]){
			//if 1 bit and colours match - an image mask
			imageData.setClipped(true);

		}else if (bitDepth == 8 && width==1 && height==1 && index[0]==( byte ) 255 && index[1]==( byte ) 255 && index[2]==( byte ) 255 && isAllZero(data)) {
			// A 1x1 image with a zero sample and a first palette entry of all 255 is built from a
			// fixed three-byte raster obtained from f.a.
			imageIcon = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			imageIcon.createGraphics().setPaint(Color.CYAN);

			final byte[] dataCMYK = {(byte) 255, (byte) 255, (byte) 255};

			final Raster raster = com.fenrevia.image.heic.a.f.a(dataCMYK, 1, 1);
			imageIcon.setData(raster);
		} else {
            // All other indexed images are built by f.a from the depth, size, data and palette.
            imageIcon =com.fenrevia.image.heic.a.f.a(bitDepth , width, height, data, index, false, false);
        }

	}catch (Exception e) {
		// The exception is logged rather than rethrown, so the result is null unless imageIcon was
		// assigned before the failure.
		LogWriter.writeLog("Exception: " + e.getMessage());
	}

		return imageIcon;
	}

	/**
	 * An empty array also gives true, because the loop finds no non-zero byte.
	 */
	private static boolean isAllZero(final byte[] array)
	{
		for(final byte b : array) {
			if(b!=0) {
				return false;
			}

		}
		return true;
	}

}
