/*
 * Loads a CID font whose glyphs come from a TrueTypeFont delegate. loadFont reads the base font
 * name, widths and font stream from the nested dictionaries. On the first rendering call with an
 * ID set, it builds the delegate and has it load glyphs under this font's ID. From then on,
 * getFontData returns the delegate's glyph data instead of the font's own DefaultGlyphs.
 */
package org.jpedal.fonts;

import org.jpedal.parser.PdfFileReader;
import org.jpedal.objects.pdf.PdfObject;

/**
 * font whose glyphs are loaded through a TrueType delegate
 */
public final class DelegatingFont extends CompositeFontBase {

	private TrueTypeFont trueTypeDelegate;

	public DelegatingFont(final PdfFileReader objectReader, final String id) {

        this.glyphs =new org.jpedal.fonts.glyph.DefaultGlyphs(true);
		
		this.isCIDFont=true;
		this.usesTrueTypeGlyphs=true;
		this.useEmbeddedFonts=true;

		init(objectReader);

		// ID is assigned after init, and loadFont builds the delegate only when ID is non-null.
		currentPdfFile=objectReader;
		ID=id;

	}

	@Override
	public final void loadFont(final PdfObject pdfFontObj,
			final String substituteFontFile,
			final boolean renderPage) {

		fontType=-1684566726;

		substituteFont=substituteFontFile;

        final PdfObject DescendentFont =pdfFontObj.getDictionary(-1547306032);
		final PdfObject FontDescriptor =DescendentFont.getDictionary(-1044665361);

		setBaseFontName(pdfFontObj, DescendentFont);

		
		if(FontDescriptor!=null){
			final float[] W=FontDescriptor.getFloatArray(676429196);
			if(W!=null){
                // The widths are replaced only when this array is present; otherwise earlier
                // widths stay.
                this.widths=W;
			}
			
			setFontStream(FontDescriptor);

		}

		/**
		 * load glyphs through the TrueType delegate
		 */
		if(renderPage && (!glyphsLoaded) && ID!=null) {

			isFontEmbedded=true;
			trueTypeDelegate = new TrueTypeFont(currentPdfFile, useEmbeddedFonts);
			trueTypeDelegate.loadGlyphs(ID);
			glyphsLoaded=true;
            glyphs.setFontEmbedded(true);
		}

		if(renderPage) {
            setDefaultDisplayValues(glyphs.displayValues, 1);
        }
	}

    @Override
	public final org.jpedal.fonts.glyph.FontGlyphs getFontData() {

		if (trueTypeDelegate != null) {
			return trueTypeDelegate.getFontData();
		} else {
			
			return glyphs;
		}
	}
}
