package org.jpedal.io.trailer;

import java.io.IOException;

import org.jpedal.parser.SeekableInput;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.array.ByteArrayBuilder;

/**
 * reads data from the start position up to the end of file marker or the second trailer keyword
 */
final class TrailerExtractor {
	private static final byte[] EOF_MARKER={'%','%','E','O','F'};
	private static final byte[] TRAILER_MARKER={'t','r','a','i','l','e','r'};

	/**
	 * Scans forward from start until "%%EO" is seen or the second "trailer" keyword has been read,
	 * and returns everything read up to that point. If end of file comes first, it returns
	 * everything from start to end of file.
	 */
	public static byte[] readTrailer(int requiredBytes,final int start,final int fileSize,final SeekableInput in) {

		int adjustedRequiredBytes = requiredBytes;

		int ptr=start;

		byte[] buffer;
		boolean finished=false;
		int matched=0;
		int trailerTermCount=0,trailerCount=0;
		final ByteArrayBuilder tmp=new ByteArrayBuilder();


		while(true){

			//do not read past end of file
			if(ptr+adjustedRequiredBytes>fileSize)
				adjustedRequiredBytes=fileSize-ptr;

			//handle at end of file
			if(adjustedRequiredBytes==0)
				break;

			//read next block of data
			buffer=new byte[adjustedRequiredBytes];
			try {
				in.seek(ptr);
				in.readFully(buffer);
			} catch (final IOException e) {
				LogWriter.writeLog("Exception: "+e.getMessage());
				break;
			}

			//scan for end markers
			for(int aa=0;aa<adjustedRequiredBytes;aa++){

				final byte next=buffer[aa];

				// Both match counters carry over between blocks, so a marker split across two
				// reads is still found.
				if((next)==EOF_MARKER[matched]){
					matched++;
				}else
					matched=0;

				if ((next)== TRAILER_MARKER[trailerCount]) {
					trailerCount++;
				} else {
					trailerCount = 0;
				}

				if(trailerCount==7){ //whole trailer keyword matched
					trailerTermCount++;
					trailerCount=0;
				}

				if(matched==4 || trailerTermCount==2){
					finished=true;
					// Copies up to and including the byte that completed the match.
					for(int bb=0;bb<aa+1;bb++)
						tmp.append(buffer[bb]);
					// Ends the scan of this block.
					aa=adjustedRequiredBytes;
				}

			}

			if(!finished)
				tmp.append(buffer);

			ptr+=adjustedRequiredBytes;

			if(matched==4 || trailerTermCount==2)
				break;

		}

		return tmp.toByteArray();
	}
}
