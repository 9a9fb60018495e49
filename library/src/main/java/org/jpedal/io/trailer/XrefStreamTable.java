/*
 * Gathers the byte entries held by the base table into one array and writes it onto the given xref
 * dictionary under the base table's key.
 */
package org.jpedal.io.trailer;

import org.jpedal.parser.PdfObjectSource;
import org.jpedal.objects.dictionary.PdfObject;

/**
 * Xref Table object
 */
public final class XrefStreamTable extends BaseTable {

    public XrefStreamTable(final PdfObjectSource pdf,final int objectRef, final byte[] fileData){
        super(pdf,objectRef,20,fileData);
    }

    @Override
    final void writeAll(final int generation, final PdfObject XRef){

        // copy entries into a single array
        final byte[][] xrefArray =new byte[generation][];
        // The generation argument serves as the entry count, so entries must hold at least that
        // many.
        for(int aa=0;aa<generation;aa++) {
            xrefArray[aa] = entries.get(aa);
        }

        XRef.setStringArray(key, xrefArray);

    }
}
