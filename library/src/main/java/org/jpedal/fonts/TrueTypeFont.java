/*
 * Loads a simple TrueType font. loadFont looks for an embedded font stream in the descriptor and
 * parses it. On rendering calls it loads glyphs once by ID and sets the default display values.
 * The id constructor assigns ID so that loadFont can load glyphs; the other constructor does not,
 * and a caller such as DelegatingFont calls loadGlyphs itself.
 */
package org.jpedal.fonts;

import org.jpedal.fonts.tt.TrueTypeGlyphs;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.objects.pdf.PdfObject;

public final class TrueTypeFont extends SimpleFontBase {

	public TrueTypeFont(final PdfFileReader objectReader, final String id){
		this.usesTrueTypeGlyphs=true;
		this.useEmbeddedFonts=true;
		this.glyphs=new TrueTypeGlyphs();
		init(objectReader);
		this.ID=id;

	}
	
	public TrueTypeFont(final PdfFileReader objectReader, final boolean useEmbeddedFonts){
		this.usesTrueTypeGlyphs=true;
		this.useEmbeddedFonts=useEmbeddedFonts;
		this.glyphs=new TrueTypeGlyphs();
		init(objectReader);

	}
	
	@Override
	public final void loadFont(final PdfObject pdfFontObj,final String substituteFontFile, final boolean renderPage) {

		fontType=-1684566724;
		substituteFont =substituteFontFile;
		final PdfObject DescendentFont =pdfFontObj.getDictionary(-1547306032);
		final PdfObject FontDescriptor =DescendentFont.getDictionary(-1044665361);
		
		/**
		 * set base font name
		 */
		this.setBaseFontName(pdfFontObj, DescendentFont);
		
		if(FontDescriptor!=null){
			
			/**
			 * handle embedded fonts
			 */
            PdfObject FontFile2 =FontDescriptor.getDictionary(2021292334);
			// Three keys are tried in order, and the first dictionary found is used.
			if(FontFile2==null)
                FontFile2 =FontDescriptor.getDictionary(2021292335);
					
			if(FontFile2==null)
                FontFile2 =FontDescriptor.getDictionary(746093177);
			
			if(FontFile2!=null){
				
				byte[] stream                               =currentPdfFile.readStream(FontFile2,true,true,false,false,false,FontFile2.getCacheName(currentPdfFile.getObjectReader()));
				
				// A null stream skips embedded-font parsing without stopping the rest of the load.
				if(stream!=null) {
                    readEmbeddedFont(stream, null, fontOptions);
				}
			}
		}
		

		/**
		 * load glyphs
		 */
		if(renderPage) {
			// glyphsLoaded keeps glyph loading to a single run even when loadFont is called again
			// for rendering.
			if(!glyphsLoaded && ID!=null){
				
				this.loadGlyphs(ID);
				
				isFontEmbedded=true;
				glyphsLoaded=true;
                glyphs.setFontEmbedded(true);
			}

            setDefaultDisplayValues(getDisplayValues(), 1);
		}
		
	}

	
}
