/*
 * Reads one inline image from a content stream buffer and returns the position just past its end
 * marker, so the caller can resume parsing there. It parses the image dictionary, then finds where
 * the sample bytes end, either from a length entry or by scanning for EI. When the render context
 * is decoding images, it copies those bytes, applies filters and the colour space, builds the
 * image through processImage, and draws it on the current display. The font cache, graphics state,
 * display and render context come from the ImageRenderer parent.
 */
package org.jpedal.render.image;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.jpedal.color.ColorConverter;
import org.jpedal.color.ColorSpaceFactory;
import org.jpedal.color.RgbConverter;
import org.jpedal.external.ErrorTracker;
import org.jpedal.font.FontCache;
import org.jpedal.io.FilterDecoder;
import org.jpedal.parser.FullPageDecoder;
import org.jpedal.io.ObjectReader;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.io.ResourceStore;
import org.jpedal.io.StreamFilters;
import org.jpedal.model.DecoderOptions;
import org.jpedal.model.FormResources;
import org.jpedal.model.objects.DictionaryObject;
import org.jpedal.model.objects.PdfArray;
import org.jpedal.model.objects.PdfObject;

/**
 * parses inline images
 */
public final class InlineImageParser extends ImageRenderer {

	public InlineImageParser(final int start_i_string, final PdfFileReader current_pdf_file,
                             final ErrorTracker errorTracker,
                             final ResourceStore filePool, final FormResources currentFormRes,
                             final DecoderOptions cc, final String imageCount) {

		super(start_i_string, current_pdf_file, errorTracker, filePool, currentFormRes, cc, imageCount);

	}

	/**
	 * parse an inline image
	 * @param i			current position in stream
	 * @param endPoint	end point passed to the dictionary reader
	 * @param data		buffer of data
	 * @param xObjectObjectLevel used in the name of the image
	 * @return new position
	 * @throws Exception
	 */
	@Override
	public final int parseInlineImage(int i, final int endPoint, final byte[] data, final int xObjectObjectLevel) throws Exception {

		BufferedImage image = null;

		final ObjectReader objectReader = pdfFile.getObjectReader();
		
		// 6420 is also the length hint set on ImageData below, which renderImage checks for in its
		// 1x1 case.
		final PdfObject inlineObj = new DictionaryObject( 6420 );
		final FullPageDecoder decoder = new FullPageDecoder(objectReader );
		decoder.setStartPosition(i - 2);

		//read the inline image dictionary
		decoder.readDictionary(inlineObj, endPoint, data);

		final PdfObject pdfObject = inlineObj;

		final boolean isIndexed = pdfObject.getBoolean( 1516403337 );

		//get raw dimensions and other params
		int i_start = i + 1, width, height, bpc;

		width = pdfObject.getInt( 959726687);

		height = pdfObject.getInt( 959926393);

		bpc = pdfObject.getInt( -1344207655);
		final int minusOne = pdfObject.getInt( 1043816557 );


		// A non-negative length entry that fits in the rest of the buffer places the end directly
		// at i_start plus that length; otherwise the bytes are scanned.
		if (minusOne >= 0 && minusOne <= data.length - i_start) {
			i = i_start + minusOne;
		} else {

			final byte[] streamBytes = data;
			//skip spaces to start of stream
			i = i_start;
			final int length = streamBytes.length;

			while (true) {

				//Check stream ends at correct place
				if ((length - i > 3) && (streamBytes[i + 1] == 'E')
						&& (streamBytes[i + 2] == 'I') && ((streamBytes[i + 3] == '\n' &&
                        (length == i + 4 || streamBytes[i + 4] == 'Q')
						) || (streamBytes[i + 3] == ' ' &&
                        (length == i + 4 || streamBytes[i + 4] == '\n')
						))) {
					break;
				} else if ((length - i > 3) && (streamBytes[i + 1] == 'E')
						&& (streamBytes[i + 2] == 'I') && (streamBytes[i + 3] == ' ')
						&& (streamBytes[i + 4] == ' ')) {
					break;
				} else if ((length - i > 3)
						&& ((streamBytes[i] == ' ')
								|| (streamBytes[i] == '\n')
								|| (streamBytes[i] == '\r')
								|| (streamBytes[i + 3] == ' ' && length - i > 4 && streamBytes[i + 4] == 'Q'))
						&& (streamBytes[i + 1] == 'E') && (streamBytes[i + 2] == 'I')
						&& ((streamBytes[i + 3] == ' ')
								|| (streamBytes[i + 3] == '\n')
								|| (streamBytes[i + 3] == '\r'))) {
					break;
				}

				i++;

				if (i == length) {
					break;
				}
			}
		}

		if (renderContext.isDecodingImages()) {
			final String fileToStore =renderContext.getFileName()+"-IN-"+xObjectObjectLevel;

			// A non-whitespace byte at i belongs to the image data, so the end moves one past it.
			// For example, data ending "AB EI" with i on B keeps B in the copy.
			int streamEnd = i;
			if (i < data.length && data[streamEnd] != (byte) ' ' && data[streamEnd] != (byte) '\n' &&
					data[streamEnd] != (byte) '\r') {
				streamEnd++;
			}

			// skip CR before LF at start of data
			if (i_start < streamEnd && i_start < data.length && data[i_start - 1] == '\r' && data[i_start] == '\n') {
				// A CR LF after the dictionary counts as one separator, so the LF is not copied as
				// image data.
				i_start++;
			}

			// Keeps streamEnd between i_start and the buffer length, so the copy length is never
			// negative; an unresolved end gives an empty array.
			if (streamEnd > data.length) {
				streamEnd = data.length;
			}
			if (streamEnd < i_start) {
				streamEnd = i_start;
			}

			//store the raw stream data on the object
			final byte[] b=new byte[streamEnd-i_start];

			System.arraycopy(data, i_start, b, 0, streamEnd-i_start);
			pdfObject.setStream(b);

			byte[] buf = b;

			final PdfArray flagArray = pdfObject.getArray( 1011108731 );

			boolean convertedToImage = false;

			// Decoding runs only when the array has a first constant that differs from 1399277700.
			// Otherwise buf stays the raw copy.
			if(flagArray!=null && flagArray.hasMoreTokens()){
				convertedToImage=flagArray.nextConstant(false)!=1399277700;
			}

			/** apply any filters */
			if(convertedToImage){
				final FilterDecoder f = new FilterDecoder();
				buf=f.decode(StreamFilters.getFilters(pdfObject, pdfFile.getObjectReader()), buf, flagArray, width, height, null);
			}

			final FontCache currentFontCache = fontCache;

			// set the pdfData object
			final PdfFileReader currentPdfFile = pdfFile;

			//get the colour space
			ColorConverter currentPDFCS = new RgbConverter();
			// Without a colour space array, the image is treated as RGB. A named space is looked
			// up in the font cache under type 2 with its first character removed, and any cached
			// bytes replace the array before the converter is built.
			PdfArray cs = pdfObject.getArray( 2087749783 );

			if (cs != null && cs.getTokenCount() > 0) {
				final Object cachedValue = currentFontCache.lookup(2, cs.nextValueAsString( false ).substring(1));
				if (cachedValue != null) {
					cs = ColorSpaceFactory.readColorSpaceArray(currentPdfFile, (byte[]) cachedValue);
				}

				currentPDFCS = ColorSpaceFactory.createColorSpace(currentPdfFile,cs);
			}

			fontCache.record(1, currentPDFCS.getID(), "x");

			// A null result from the filter decoder skips image creation and drawing, but the
			// returned position is still advanced.
			if (buf != null) {

				final ImageData imageData = new ImageData(0);
				imageData.setWidth(width);
				imageData.setHeight(height);
				imageData.setBitDepth(bpc);
				imageData.setData(buf);
				imageData.setComponents(currentPDFCS.getColorSpace().getNumComponents());
				// The 6420 hint lets renderImage recognise inline data in its 1x1 inverted-decode
				// case.
				imageData.setLengthHint(6420);

				image = processImage(currentPDFCS, imageData, isIndexed, (DictionaryObject) pdfObject);

				//put 1 bit image on a white background if the fill is fully clear
				if(isIndexed && !simpleMode && renderContext.isImageRendering() && image!=null && imageData.getBitDepth()==1){

					// When the fill colour bytes from Debug.getColorBytes are all zero, the
					// one-bit image is drawn into a new grey image of the same size, and that
					// image replaces it.
					final byte[] pix= Debug.getColorBytes(gs);

					if(pix[0]==0 && pix[1]==0 && pix[2]==0 && pix[3]==0){
						final int width2=image.getWidth();
						final int height2=image.getHeight();
						final BufferedImage image2=new BufferedImage(width2, height2, BufferedImage.TYPE_BYTE_GRAY);
						//fill with white
						image2.getGraphics().setColor(Color.WHITE);
						image2.getGraphics().fillRect(0, 0, width2, height2);
						image2.getGraphics().drawImage(image,0,0,null);
						image=image2;
					}
				}

				//set name for ID
				imageLocation = fileToStore;

				if (image != null) {

					// Displays that draw directly receive -2 as the last argument. Otherwise gs.x
					// and gs.y are first set from the CTM translation and -1 is passed.
					if(currentDisplay.drawsDirectly()){
						currentDisplay.drawImage(renderContext.getPageNumber(),image, gs,false,fileToStore,-2);

					}else{
						gs.x = gs.ctm[2][0];
						gs.y = gs.ctm[2][1];
						currentDisplay.drawImage(renderContext.getPageNumber(),image, gs,false,fileToStore,-1);
					}

					// flush releases the image's cached resources once the display has been given
					// it.
					image.flush();
				}
			}
		}

		// Adding 3 steps from the byte before E over E and I. In the scanned case the result
		// points to the byte just after EI.
		i = i + 3;

		return i;

	}
}
