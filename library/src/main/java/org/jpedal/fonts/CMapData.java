/*
 * Builds lookup data for one named CJK CMap from a static table plus resources bundled on the
 * class path. The constructor scans the table for the name and parses that row's code bounds and
 * allowed byte lengths. It then fills cidMap from the collection's text mapping file and
 * unicodeMap from one or two flate-compressed resources, and sets loaded at the end. After
 * construction, isValidCode answers from the parsed bounds and lengths, while callers read cidMap
 * and unicodeMap directly.
 */
package org.jpedal.fonts;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.Inflater;

import org.jpedal.utils.LogWriter;

/**
 * Utility class that contains a number of CMaps encoded into a static table.
 */
public final class CMapData
{
    /**
     * Flat array read in groups of four: the name, then comma-separated inclusive low/high code
     * bounds taken two at a time, then the comma-separated byte lengths that index
     * validByteLengths, then the collection key passed to loadCidMap. The constructor steps
     * through it by four, so every row must keep exactly four entries or every later row is
     * misread. Bounds above the int range, such as 4156538815, are why codeSpaceRanges holds
     * longs.
     */
    private static final String[] cmapTable =
    {
            //"cmap name", "code space ranges" and "valid code byte lengths", "CID map name"
            "Adobe-CNS1-0", "0,14335", "2", "CNS",
            "Adobe-CNS1-1", "0,17407", "2", "CNS",
            "Adobe-CNS1-2", "0,17663", "2", "CNS",
            "Adobe-CNS1-3", "0,18943", "2", "CNS",
            "Adobe-CNS1-4", "0,19199", "2", "CNS",
            "Adobe-CNS1-5", "0,19199", "2", "CNS",
            "Adobe-CNS1-6", "0,19199", "2", "CNS",
            "Adobe-CNS1-UCS2", "0,65535", "2", "CNS",
            "B5-H", "0,128,41280,65278", "1,2", "CNS",
            "B5-V", "0,128,41280,65278", "1,2", "CNS",
            "B5pc-H", "0,128,41280,64766,253,255", "1,2", "CNS",
            "B5pc-V", "0,128,41280,64766,253,255", "1,2", "CNS",
            "CNS-EUC-H", "0,128,2392957345,2392981246,2393022881,2393046782,2393088417,2393112318,41377,65278", "1,2,4", "CNS",
            "CNS-EUC-V", "0,128,2392957345,2392981246,2393022881,2393046782,2393088417,2393112318,41377,65278", "1,2,4", "CNS",
            "CNS1-H", "8481,32382", "2", "CNS",
            "CNS1-V", "8481,32382", "2", "CNS",
            "CNS2-H", "8481,32382", "2", "CNS",
            "CNS2-V", "8481,32382", "2", "CNS",
            "ETen-B5-H", "0,128,41280,65278", "1,2", "CNS",
            "ETen-B5-V", "0,128,41280,65278", "1,2", "CNS",
            "ETenms-B5-H", "0,65535", "2", "CNS",
            "ETenms-B5-V", "0,65535", "2", "CNS",
            "ETHK-B5-H", "0,128,34624,65278", "1,2", "CNS",
            "ETHK-B5-V", "0,128,34624,65278", "1,2", "CNS",
            "HKdla-B5-H", "0,128,41280,65278", "1,2", "CNS",
            "HKdla-B5-V", "0,128,41280,65278", "1,2", "CNS",
            "HKdlb-B5-H", "0,128,36416,65278", "1,2", "CNS",
            "HKdlb-B5-V", "0,128,36416,65278", "1,2", "CNS",
            "HKgccs-B5-H", "0,128,35392,65278", "1,2", "CNS",
            "HKgccs-B5-V", "0,128,35392,65278", "1,2", "CNS",
            "HKm314-B5-H", "0,128,41280,65278", "1,2", "CNS",
            "HKm314-B5-V", "0,128,41280,65278", "1,2", "CNS",
            "HKm471-B5-H", "0,128,41280,65278", "1,2", "CNS",
            "HKm471-B5-V", "0,128,41280,65278", "1,2", "CNS",
            "HKscs-B5-H", "0,128,34624,65278", "1,2", "CNS",
            "HKscs-B5-V", "0,128,34624,65278", "1,2", "CNS",
            "UniCNS-UCS2-H", "0,55295,57344,65535", "2", "CNS",
            "UniCNS-UCS2-V", "0,55295,57344,65535", "2", "CNS",
            "UniCNS-UTF16-H", "0,55295,3623934976,3690979327,57344,65535", "2,4", "CNS",
            "UniCNS-UTF16-V", "0,55295,3623934976,3690979327,57344,65535", "2,4", "CNS",
            "UniCNS-UTF32-H", "0,1114111", "4", "CNS",
            "UniCNS-UTF32-V", "0,1114111", "4", "CNS",
            "UniCNS-UTF8-H", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "CNS",
            "UniCNS-UTF8-V", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "CNS",

            "Adobe-GB1-0", "0,7935", "2", "GB",
            "Adobe-GB1-1", "0,9983", "2", "GB",
            "Adobe-GB1-2", "0,22271", "2", "GB",
            "Adobe-GB1-3", "0,22527", "2", "GB",
            "Adobe-GB1-4", "0,29183", "2", "GB",
            "Adobe-GB1-5", "0,30463", "2", "GB",
            "Adobe-GB1-UCS2", "0,65535", "2", "GB",
            "GB-EUC-H", "0,128,41377,65278", "1,2", "GB",
            "GB-EUC-V", "0,65535", "2", "GB",
            "GB-H", "8481,32382", "2", "GB",
            "GB-V", "8481,32382", "2", "GB",
            "GBK-EUC-H", "0,128,33088,65278", "1,2", "GB",
            "GBK-EUC-V", "0,128,33088,65278", "1,2", "GB",
            "GBK2K-H", "0,127,2167439664,4265213497,33088,65278", "1,2,4", "GB",
            "GBK2K-V", "0,127,2167439664,4265213497,33088,65278", "1,2,4", "GB",
            "GBKp-EUC-H", "0,128,33088,65278", "1,2", "GB",
            "GBKp-EUC-V", "0,128,33088,65278", "1,2", "GB",
            "GBpc-EUC-H", "0,128,41377,64766,253,255", "1,2", "GB",
            "GBpc-EUC-V", "0,128,41377,64766,253,255", "1,2", "GB",
            "GBT-EUC-H", "0,128,41377,65278", "1,2", "GB",
            "GBT-EUC-V", "0,128,41377,65278", "1,2", "GB",
            "GBT-H", "8481,32382", "2", "GB",
            "GBT-V", "8481,32382", "2", "GB",
            "GBTpc-EUC-H", "0,128,41377,64766,253,255", "1,2", "GB",
            "GBTpc-EUC-V", "0,128,41377,64766,253,255", "1,2", "GB",
            "UniGB-UCS2-H", "0,55295,57344,65535", "2", "GB",
            "UniGB-UCS2-V", "0,55295,57344,65535", "2", "GB",
            "UniGB-UTF16-H", "0,55295,3623934976,3690979327,57344,65535", "2,4", "GB",
            "UniGB-UTF16-V", "0,55295,3623934976,3690979327,57344,65535", "2,4", "GB",
            "UniGB-UTF32-H", "0,1114111", "4", "GB",
            "UniGB-UTF32-V", "0,1114111", "4", "GB",
            "UniGB-UTF8-H", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "GB",
            "UniGB-UTF8-V", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "GB",

            "78-EUC-H", "0,128,36512,36575,41377,65278", "1,2", "JAPAN",
            "78-EUC-V", "0,128,36512,36575,41377,65278", "1,2", "JAPAN",
            "78-H", "8481,32382", "2", "JAPAN",
            "78-RKSJ-H", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "78-RKSJ-V", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "78-V", "8481,32382", "2", "JAPAN",
            "78ms-RKSJ-H", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "78ms-RKSJ-V", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "83pv-RKSJ-H", "0,128,33088,40956,160,223,57408,64764,253,255", "1,2", "JAPAN",
            "90ms-RKSJ-H", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "90ms-RKSJ-V", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "90msp-RKSJ-H", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "90msp-RKSJ-V", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "90pv-RKSJ-H", "0,128,33088,40956,160,223,57408,64764,253,255", "1,2", "JAPAN",
            "90pv-RKSJ-V", "0,128,33088,40956,160,223,57408,64764,253,255", "1,2", "JAPAN",
            "Add-H", "8481,32382", "2", "JAPAN",
            "Add-RKSJ-H", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "Add-RKSJ-V", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "Add-V", "8481,32382", "2", "JAPAN",
            "Adobe-Japan1-0", "0,8447", "2", "JAPAN",
            "Adobe-Japan1-1", "0,8447", "2", "JAPAN",
            "Adobe-Japan1-2", "0,8959", "2", "JAPAN",
            "Adobe-Japan1-3", "0,9471", "2", "JAPAN",
            "Adobe-Japan1-4", "0,15615", "2", "JAPAN",
            "Adobe-Japan1-5", "0,20479", "2", "JAPAN",
            "Adobe-Japan1-6", "0,23295", "2", "JAPAN",
            "Adobe-Japan1-UCS2", "0,65535", "2", "JAPAN",
            "EUC-H", "0,128,36512,36575,41377,65278", "1,2", "JAPAN",
            "EUC-V", "0,128,36512,36575,41377,65278", "1,2", "JAPAN",
            "Ext-H", "8481,32382", "2", "JAPAN",
            "Ext-RKSJ-H", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "Ext-RKSJ-V", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "Ext-V", "8481,32382", "2", "JAPAN",
            "H", "8481,32382", "2", "JAPAN",
            "Hankaku", "0,255", "1", "JAPAN",
            "Hiragana", "0,255", "1", "JAPAN",
            "Katakana", "0,255", "1", "JAPAN",
            "NWP-H", "8481,32382", "2", "JAPAN",
            "NWP-V", "8481,32382", "2", "JAPAN",
            "RKSJ-H", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "RKSJ-V", "0,128,33088,40956,160,223,57408,64764", "1,2", "JAPAN",
            "Roman", "0,255", "1", "JAPAN",
            "UniJIS-UCS2-H", "0,55295,57344,65535", "2", "JAPAN",
            "UniJIS-UCS2-HW-H", "0,65535", "2", "JAPAN",
            "UniJIS-UCS2-HW-V", "0,65535", "2", "JAPAN",
            "UniJIS-UCS2-V", "0,55295,57344,65535", "2", "JAPAN",
            "UniJIS-UTF16-H", "0,55295,3623934976,3690979327,57344,65535", "2,4", "JAPAN",
            "UniJIS-UTF16-V", "0,55295,3623934976,3690979327,57344,65535", "2,4", "JAPAN",
            "UniJIS-UTF32-H", "0,1114111", "4", "JAPAN",
            "UniJIS-UTF32-V", "0,1114111", "4", "JAPAN",
            "UniJIS-UTF8-H", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "JAPAN",
            "UniJIS-UTF8-V", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "JAPAN",
            "UniJIS2004-UTF16-H", "0,55295,3623934976,3690979327,57344,65535", "2,4", "JAPAN",
            "UniJIS2004-UTF16-V", "0,55295,3623934976,3690979327,57344,65535", "2,4", "JAPAN",
            "UniJIS2004-UTF32-H", "0,1114111", "4", "JAPAN",
            "UniJIS2004-UTF32-V", "0,1114111", "4", "JAPAN",
            "UniJIS2004-UTF8-H", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "JAPAN",
            "UniJIS2004-UTF8-V", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "JAPAN",
            "UniJISPro-UCS2-HW-V", "0,65535", "2", "JAPAN",
            "UniJISPro-UCS2-V", "0,65535", "2", "JAPAN",
            "UniJISPro-UTF8-V", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "JAPAN",
            "UniJISX0213-UTF32-H", "0,1114111", "4", "JAPAN",
            "UniJISX0213-UTF32-V", "0,1114111", "4", "JAPAN",
            "UniJISX02132004-UTF32-H", "0,1114111", "4", "JAPAN",
            "UniJISX02132004-UTF32-V", "0,1114111", "4", "JAPAN",
            "V", "8481,32382", "2", "JAPAN",
            "WP-Symbol", "0,255", "1", "JAPAN",

            "Adobe-Korea1-0", "0,9471", "2", "KOREA",
            "Adobe-Korea1-1", "0,18175", "2", "KOREA",
            "Adobe-Korea1-2", "0,18431", "2", "KOREA",
            "Adobe-Korea1-UCS2", "0,65535", "2", "KOREA",
            "KSC-EUC-H", "0,128,41377,65278", "1,2", "KOREA",
            "KSC-EUC-V", "0,128,41377,65278", "1,2", "KOREA",
            "KSC-H", "8481,32382", "2", "KOREA",
            "KSC-Johab-H", "0,128,33857,54270,55345,57086,57393,63998", "1,2", "KOREA",
            "KSC-Johab-V", "0,128,33857,54270,55345,57086,57393,63998", "1,2", "KOREA",
            "KSC-V", "8481,32382", "2", "KOREA",
            "KSCms-UHC-H", "0,128,33089,65278", "1,2", "KOREA",
            "KSCms-UHC-HW-H", "0,128,33089,65278", "1,2", "KOREA",
            "KSCms-UHC-HW-V", "0,128,33089,65278", "1,2", "KOREA",
            "KSCms-UHC-V", "0,128,33089,65278", "1,2", "KOREA",
            "KSCpc-EUC-H", "0,132,41281,65022,254,255", "1,2", "KOREA",
            "KSCpc-EUC-V", "0,132,41281,65022,254,255", "1,2", "KOREA",
            "UniKS-UCS2-H", "0,55295,57344,65535", "2", "KOREA",
            "UniKS-UCS2-V", "0,55295,57344,65535", "2", "KOREA",
            "UniKS-UTF16-H", "0,55295,3623934976,3690979327,57344,65535", "2,4", "KOREA",
            "UniKS-UTF16-V", "0,55295,3623934976,3690979327,57344,65535", "2,4", "KOREA",
            "UniKS-UTF32-H", "0,1114111", "4", "KOREA",
            "UniKS-UTF32-V", "0,1114111", "4", "KOREA",
            "UniKS-UTF8-H", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "KOREA",
            "UniKS-UTF8-V", "0,127,49280,57279,14712960,15712191,4034953344,4156538815", "1,2,3,4", "KOREA",
    };

    /**
     * Indexed directly by byte length, so the lengths in the table must stay below 8; every entry
     * stays false when the constructor finds no matching name.
     */
    private final boolean[] validByteLengths = new boolean[8];
    /**
     * Holds pairs of inclusive bounds: element 2k is a low bound and element 2k+1 its high bound.
     * It is left null when no table row matches.
     */
    private long[] codeSpaceRanges;
    /**
     * Indexed by the start-to-end codes of each .cfg line; entries that no line covers stay 0.
     */
    public final int[] cidMap = new int[65536];
    /**
     * Written only by loadFlateCMap, either as an identity map for the four UCS2 collections or
     * from the flate ranges; codes never covered read 0.
     */
    public final int[] unicodeMap = new int[65536];
    /**
     * True only after a table row matched and both loaders returned; because the loaders log
     * rather than throw, loaded can be true while the maps are only partly filled.
     */
    public boolean loaded;

    public CMapData(String name)
    {
        // The scan does not stop at a match, so it always visits the whole table; an unknown name
        // leaves every field at its default and loaded false.
        for (int i = 0; i < cmapTable.length; i += 4)
        {
            if (cmapTable[i].equals(name))
            {
                // Load the encoding's codespace ranges
                String[] ranges = cmapTable[i + 1].split(",");
                // Kept flat in table order; isValidCode reads it in pairs through i + 1, so each
                // row needs an even number of values.
                codeSpaceRanges = new long[ranges.length];
                for (int j = 0; j < ranges.length; j++)
                    codeSpaceRanges[j] = Long.parseLong(ranges[j]);

                // Load the encoding's valid byte lengths
                for (String s : cmapTable[i + 2].split(","))
                    validByteLengths[Integer.parseInt(s)] = true;

                // Load the character collection's mapping table
                loadCidMap(cmapTable[i + 3]);

                // Load the encoding's flate mapping
                // Vertical encodings first load their horizontal counterparts
                if (name.endsWith("V"))
                    loadFlateCMap(name.substring(0, name.length() - 1) + 'H');
                // Example: for "V" the first call loads the resource for "H", and this call then
                // loads "V" over it. For "UniJISPro-UCS2-V" the first call asks for
                // "UniJISPro-UCS2-H", which has no table row; if no such resource exists, that
                // call only logs.
                loadFlateCMap(name); // Parsed after the H variant so its entries take precedence

                loaded = true;
            }
        }
    }

    /**
     * Loads the Flate encoded CMap file corresponding with the requested encoding.
     */
    private void loadFlateCMap(String s)
    {
        // Only these four names take the identity branch. The constructor reaches it when the
        // requested name is itself one of them, and since they do not end in V, no H variant is
        // loaded first.
        if ("Adobe-CNS1-UCS2".equals(s) || "Adobe-Japan1-UCS2".equals(s) || "Adobe-GB1-UCS2".equals(s) || "Adobe-Korea1-UCS2".equals(s))
        {
            // UCS2 collections use an identity mapping
            for (int i = 0; i < 65536; i++)
                unicodeMap[i] = i;
        }
        else
        {
            // Resources are looked up through this class's loader, so the .flate files must sit on
            // its class path under org/jpedal/res/pdf with the exact encoding name.
            ClassLoader loader = this.getClass().getClassLoader();

            // Load flate file
            try (InputStream in = loader.getResourceAsStream("org/jpedal/res/pdf/" + s + ".flate"))
            {
                // A missing resource is only logged. unicodeMap is then left as it was: zeros, or
                // the entries already written by the H variant.
                if (in != null)
                {
                    byte[] inflated;
                    try (ByteArrayOutputStream out = new ByteArrayOutputStream())
                    {
                        // The whole compressed stream is collected in memory first, because
                        // inflate works on one complete byte array.
                        byte[] buffer = new byte[4096];
                        int r;
                        while ((r = in.read(buffer, 0, buffer.length)) != -1)
                            out.write(buffer, 0, r);
                        inflated = inflate(out.toByteArray());
                    }

                    // Read mapping ranges from data
                    CMapRanges ranges = new CMapRanges(inflated);
                    // Ranges are applied in the key set's iteration order; where two ranges
                    // overlap, whichever is visited later overwrites the earlier entries.
                    for (long range : ranges.mappings.keySet())
                    {
                        // Upper 32 bits = start code, lower 32 bits = end code
                        int start = (int) (range >>> 32);
                        // The casts turn both 32-bit halves into signed ints, so a half above
                        // Integer.MAX_VALUE becomes negative and its codes are then dropped by the
                        // bounds check below.
                        int end = (int) (range & 0xFFFFFFFFL);

                        // Map the codepoint range
                        int dest = ranges.mappings.get(range);
                        // Example: start 65, end 67 and dest 100 write unicodeMap[65]=100,
                        // unicodeMap[66]=101 and unicodeMap[67]=102.
                        for (int i = start; i <= end; i++)
                        {
                            if (i >= 0 && i < 65536)
                                unicodeMap[i] = dest;
                            // Incremented even for skipped codes, so the codes that do land in the
                            // array keep their offset from the range start.
                            dest++;
                        }
                    }
                }
                else
                {
                    LogWriter.writeLog("input stream not found " + s);
                }
            }
            catch (Exception e)
            {
                // Any exception from reading, inflating or range parsing is logged and swallowed;
                // ranges applied before the failure stay in place.
                LogWriter.writeLog(e);
            }
        }
    }

    /**
     * Loads the Adobe UCS2 mapping table for the given character collection into cidMap.
     */
    private void loadCidMap(String name)
    {
        ClassLoader loader = this.getClass().getClassLoader();
        String mappingFile = null;

        try
        {
            // Only the four collection keys used in the table's last column choose a file; any
            // other key leaves mappingFile null and returns with cidMap untouched.
            switch (name)
            {
                case "JAPAN":
                    mappingFile = "org/jpedal/res/pdf/ADOBE_JAPAN_UCS2.cfg";
                    break;
                case "GB":
                    mappingFile = "org/jpedal/res/pdf/ADOBE_GB_UCS2.cfg";
                    break;
                case "KOREA":
                    mappingFile = "org/jpedal/res/pdf/ADOBE_KOREA_UCS2.cfg";
                    break;
                case "CNS":
                    mappingFile = "org/jpedal/res/pdf/ADOBE_CNS_UCS2.cfg";
                    break;
            }

            if (mappingFile == null) return;

            try (InputStream in = loader.getResourceAsStream(mappingFile))
            {
                if (in != null)
                {
                    // Read mapping file
                    try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(in)))
                    {
                        String nextLine;

                        StringTokenizer tokens;
                        String start, end, dest;

                        // Parse mapping table, skipping comment lines
                        while ((nextLine = streamReader.readLine()) != null)
                        {
                            // Every other line must hold at least three whitespace-separated hex
                            // tokens: start, end and first destination. A blank or shorter line
                            // makes nextToken throw, and the outer catch then ends parsing,
                            // keeping the earlier lines.
                            if (!nextLine.startsWith("#"))
                            {
                                tokens = new StringTokenizer(nextLine);

                                start = tokens.nextToken();
                                end = tokens.nextToken();
                                dest = tokens.nextToken();

                                // Tokens are parsed as base-16 ints. For example, start 20, end 22
                                // and dest 4E00 give i0=32, i1=34 and j=19968, so cidMap[32..34]
                                // receive 19968, 19969 and 19970.
                                int i0 = Integer.parseInt(start, 16);
                                int i1 = Integer.parseInt(end, 16);
                                int j = Integer.parseInt(dest, 16);

                                // Map the codepoint range
                                int count = 0;
                                long unicode;
                                for (int i = i0; i <= i1; i++)
                                {
                                    // The sum is formed in int arithmetic and then widened.
                                    // Destinations outside 0–65535 are left unwritten, whereas an
                                    // index i outside 0–65535 throws
                                    // ArrayIndexOutOfBoundsException, which the outer catch logs,
                                    // ending the parse.
                                    unicode = j + count;
                                    if (unicode >= 0 && unicode < 65536)
                                        cidMap[i] = (int) unicode;
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.writeLog(e);
        }
    }

    /**
     * Indicates whether the given code with byte length is a valid character in the encoding.
     */
    public final boolean isValidCode(int c, int byteLength)
    {
        // A negative byteLength, or one of 8 or more, throws ArrayIndexOutOfBoundsException.
        // Masking c with 0xFFFFFFFFL reads it as unsigned, so a negative int can match bounds
        // above Integer.MAX_VALUE. An allowed length passes if the code falls in any pair,
        // whatever that pair's width: for B5-H, c=200 with length 2 fails, since it lies outside
        // 0–128 and 41280–65278, while c=100 passes.
        if (validByteLengths[byteLength])
        {
            // Check if code is in one of the encoding's codespace ranges
            for (int i = 0; i < codeSpaceRanges.length; i += 2)
                if ((c & 0xFFFFFFFFL) >= codeSpaceRanges[i] && (c & 0xFFFFFFFFL) <= codeSpaceRanges[i + 1])
                    return true;
        }

        // Also returned for any name the constructor did not find, because all lengths are false
        // and the null codeSpaceRanges is never read.
        return false;
    }

    /**
     * Inflates a byte stream with Flate.
     */
    private static byte[] inflate(byte[] in) throws Exception
    {
        // Uses the default Inflater, which expects zlib-wrapped data. end() in the finally block
        // releases its native memory even when inflation throws, for example DataFormatException
        // on corrupt input.
        Inflater inflater = new Inflater();
        inflater.setInput(in);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(in.length))
        {
            // Loops until the compressed stream's end is reached; the output starts sized to the
            // input and grows as needed.
            byte[] buf = new byte[1024];
            while (!inflater.finished())
            {
                int count = inflater.inflate(buf);
                baos.write(buf, 0, count);
            }
            baos.close();
            return baos.toByteArray();
        }
        finally
        {
            inflater.end();
        }
    }
}
