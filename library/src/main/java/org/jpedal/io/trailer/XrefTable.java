package org.jpedal.io.trailer;

import java.io.IOException;

import com.fenrevia.image.heic.cabac.IndexSorter;
import org.jpedal.parser.SeekableInput;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.NumberUtils;
import org.jpedal.utils.vectors.BooleanVector;
import org.jpedal.utils.vectors.IntVector;

/**
 * XRef Table object
 */
public final class XrefTable extends IntVector{

    private int startXref=-1;

    /**marks which entries are compressed*/
    private BooleanVector flags =new BooleanVector(2000);

    private IntVector generations =new IntVector(2000);

    private boolean failed;

    private IntVector objectNumbers =new IntVector(100);

    /**
     * stores xref data
     */
    public XrefTable(final int startSize){

        super(2000);

    }

    /**
     * flag object has been read but not necessarily used - used to calculate gaps
     * @param currentOffset -
     */
    public final void addObject(final int currentOffset) {
        objectNumbers.addElement(currentOffset);
    }

    /**
     * work out gaps between objects
     */
    public final int[] computeGapSizes(final int eofMarkerPos) {

        if(failed)
            return null;
        else{
            objectNumbers.addElement(eofMarkerPos);

            final int[] intList = objectNumbers.get();
            int objCount = intList.length;
            final int i[] = new int[objCount];
            for(int ii=0;ii<objCount;ii++)
                i[ii]=ii;

            IndexSorter.sort(intList, i);

            int xrefCount=size();
            final int intList2[]=new int[xrefCount];
            int offsets[]=new int[xrefCount];
            final int jj[]=get();

            final boolean isCompressed[] = flags.get();
            for(int ii=0;ii<xrefCount;ii++){
                if(!isCompressed[ii]){
                    offsets[ii]=jj[ii];
                    intList2[ii]=ii;
                }
            }
            IndexSorter.sort(offsets, intList2);

            int offset;

            int previousOffset;

            int pointer=0;
            //skip up to first object &/or next free object which each have 0 entry
            while(pointer<xrefCount-1 && offsets[intList2[pointer]]==0){
                pointer++;
            }

            previousOffset=offsets[intList2[pointer]];

            //skip through known objects
            int count=0;
            while(count<objCount-1 && intList[i[count]]<previousOffset+1){
                count++;
            }

            final int[] gaps=new int[xrefCount];
            while(pointer<xrefCount-1){

                final int nextOffset=offsets[intList2[pointer+1]];

                //stop at eof marker
                if(nextOffset>eofMarkerPos)
                    break;

                offset=(nextOffset-previousOffset-1);

                //a known object starts before the next offset
                if(intList[i[count]]<nextOffset){

                    offset=(intList[i[count]]-previousOffset-1);

                    while(count<objCount-1 && intList[i[count]]<nextOffset+1)
                        count++;
                }

                gaps[intList2[pointer]]=offset;

                previousOffset=nextOffset;

                //skip through known objects
                while(count<objCount-1 && intList[i[count]]<previousOffset+1){
                    count++;
                }
                pointer++;

            }
            //all offsets Past calculation point are available for use
            gaps[intList2[pointer]]=intList[i[count]]-previousOffset-1;

            return gaps;
        }
    }

    public final void release() {

        objectNumbers=null;
        generations=null;
        flags=null;

    }

    public final int parseXref(int offsetPosition, final byte[] fileData, final int endPos, final int startX, final long lastOffset, final SeekableInput currentStream) {

        //toggled by each line holding a single value
        boolean isSub=false;
        int pos;

        final int[] end=new int[5];
        final int[] start=new int[5];

        //read table and object locations
        for (int i=startX; i<endPos; ){

            pos=i;
            int endLiteral=-1;
            //move to eol
            while(i<fileData.length && fileData[i]!=10 &&fileData[i]!=13){
                if((endLiteral==-1)&& (fileData[i]== '%')) {
                    endLiteral=i-1;
                }
                i++;
            }

            if(endLiteral==-1){
                endLiteral=i-1;
            }


            //skip spaces at start
            while(pos<i && fileData[pos]==32) {
                pos++;
            }
            //skip spaces near the end of the line
            while(endLiteral>=pos && fileData[endLiteral]==32) {
                endLiteral--;
            }

            i++;

            final int number=endLiteral-pos + 1;

            if(number>0){ //if something on line

                //how many items on line
                int count=0;

                boolean inSpace=false;
                byte ch;

                //work out if sub or not by count items on line
                int j1 = 1;
                while(j1<number && count<start.length-1){
                    if(((ch=fileData[pos+j1])==32)&&(!inSpace)){
                        start[count]= j1;
                        count++;

                    } else if((ch!=32)&&(inSpace)){
                        end[count]= j1;
                    }

                    inSpace=ch==32;

                    j1++;
                }

                start[count]=number; //extra marker to make scanning easier

                count++;

                switch(count){

                    case 1:

                        if(isSub){
                            isSub=false;
                        }else{
                            offsetPosition=(NumberUtils.parseInt(pos,pos+start[0],fileData));

                            isSub=true;
                        }
                        break;

                    case 2:  //means its a line start/length

                        final int startObject = pos;
                        final int endObject =  pos+start[0];

                        final int startCount = pos+start[0]+1;
                        final int endCount =  pos+number;

                        final int nsize=NumberUtils.parseInt(startObject,endObject,fileData);
                        final int xsize=NumberUtils.parseInt(startCount,endCount,fileData);

                        offsetPosition=nsize;
                        startXref=nsize+xsize;

                        break;

                    default:

                        final int startowa=pos;
                        final int endowa=pos+start[0];
                        final int owa=NumberUtils.parseInt(startowa,endowa,fileData);

                        //store generation
                        final int gen=NumberUtils.parseInt(pos+end[1],pos+start[1],fileData);

                        //check which type it is
                        final char flag1=(pos+end[2]<fileData.length) ? (char) fileData[pos+end[2]] : 0;

                        if(flag1=='n'){

                            //check its a genuine reference - if pointer out of range, its a bum_reference
                            boolean isARef=false;
                            //check "obj" follows the offset
                            final int readAheadLength=(owa+20>lastOffset) ? ((int) (lastOffset-owa)) : 20;

                            if(owa>=0 && readAheadLength>0){

                                final byte[] buffer=readBytes(owa, readAheadLength, currentStream);

                                for(int ii2=4;ii2<readAheadLength;ii2++){
                                    if((buffer[ii2-3]==32 || buffer[ii2-3]==10) && buffer[ii2-2]==111 && buffer[ii2-1]==98 && buffer[ii2]==106){
                                        isARef=true;
                                        ii2 =readAheadLength;
                                    }
                                }

                                if(isARef){
                                    //read object number at start of data
                                    final int startID=TokenScanner.findTokenStart(buffer,0);
                                    final int objectRef=NumberUtils.parseInt(startID,TokenScanner.findTokenEnd(buffer,startID),buffer);

                                    setEntry(objectRef,owa,gen, false, false);
                                    objectNumbers.addElement(owa);

                                    offsetPosition=objectRef;

                                }else if(LogWriter.isLogging){
                                    LogWriter.writeLog(offsetPosition +" "+ owa +" is bum reference");
                                }
                            }
                        }

                        break;

                }
            }

        }

        return offsetPosition;
    }

    /**
     * read data in as bytes (for reference check on unknown structure object only)
     *
     * @param startPos - read from here
     * @param length - number of bytes to read
     * @return byte array
     */
    private static byte[] readBytes(final long startPos, final int length, final SeekableInput currentStream){

        final byte[] buffer =new byte[length];

        try {
            currentStream.seek(startPos);
            int total=0;
            while(total<length){
                final byte[] chunk=new byte[length-total];
                final int n=currentStream.read(chunk);
                if(n<=0){
                    break;
                }
                System.arraycopy(chunk,0,buffer,total,n);
                total+=n;
            }
        } catch (final IOException e1) {
            LogWriter.writeLog("Exception: "+e1.getMessage());
        }

        return buffer;

    }

    /**
     * add an entry to xref
     * @param objectRef -
     * @param offset -
     * @param generationValue -
     * @param type - compressed xref
     * @param isUpdate -
     */
    final void setEntry(final int objectRef, final int offset, final int generationValue, final boolean type, final boolean isUpdate){

        if(objectRef<0){
            return;
        }

        int currentGen=0;
        int currentOffset =0;

        if(objectRef<generations.size()){ //rule out new value beyond existing array
            currentGen=generations.elementAt(objectRef);
            currentOffset =elementAt(objectRef);
        }

        if (currentGen<generationValue || currentOffset ==0 || (isUpdate && offset>elementAt(objectRef))){
            setElementAt(offset,objectRef);
            generations.setElementAt(generationValue,objectRef);
            flags.setElementAt(type,objectRef);
        }

    }

    public final boolean isCompressed(final int objectRef){
        return flags.elementAt(objectRef);
    }

    public final boolean isFailed() {
        return failed;
    }

    public final void setFailed(final boolean failed) {
        this.failed = failed;
    }

    public final int getStartXref() {
        return startXref;
    }
}
