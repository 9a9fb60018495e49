/*
 * Loads one bundled hex range mapping file into a 65536-entry int table chosen by the font
 * reference, then answers lookups through getCid. The four Adobe UCS2 names select their
 * collection's file, and any other value falls back to the GBK file. Lines are parsed the same way
 * as in CMapData's cfg loader.
 */
package org.jpedal.fonts;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.jpedal.utils.LogWriter;

/**
 * Utility class that loads one of the bundled code mapping tables (the GBK table by default).
 */
public final class UcsToCidMap
{
    private final int[] cidMap = new int[65536];

    public UcsToCidMap(String fontRef)
    {
        ClassLoader loader = this.getClass().getClassLoader();
        // This default is used for every fontRef outside the four cases. A null fontRef makes the
        // string switch throw NullPointerException, which leaves the constructor because the
        // switch is outside the try.
        String mappingFile = "org/jpedal/res/pdf/GBKtoUNI.cfg";

        switch (fontRef)
        {
            case "Adobe-Japan1-UCS2":
                mappingFile = "org/jpedal/res/pdf/ADOBE_JAPAN_UCS2.cfg";
                break;
            case "Adobe-GB1-UCS2":
                mappingFile = "org/jpedal/res/pdf/ADOBE_GB_UCS2.cfg";
                break;
            case "Adobe-Korea1-UCS2":
                mappingFile = "org/jpedal/res/pdf/ADOBE_KOREA_UCS2.cfg";
                break;
            case "Adobe-CNS1-UCS2":
                mappingFile = "org/jpedal/res/pdf/ADOBE_CNS_UCS2.cfg";
                break;
        }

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
                        if (!nextLine.startsWith("#"))
                        {
                            tokens = new StringTokenizer(nextLine);

                            start = tokens.nextToken();
                            end = tokens.nextToken();
                            dest = tokens.nextToken();

                            int i0 = Integer.parseInt(start, 16);
                            int i1 = Integer.parseInt(end, 16);
                            int j = Integer.parseInt(dest, 16);

                            int count = 0;
                            long unicode;

                            // Map the codepoint range
                            for (int i = i0; i <= i1; i++)
                            {
                                unicode = j + count;
                                // Destinations outside 0–65535 are skipped, but count still
                                // advances. An index outside the array, or a line with fewer than
                                // three tokens, throws and ends parsing at the catch below.
                                if (unicode >= 0 && unicode < 65536)
                                    cidMap[i] = (int) unicode;
                                count++;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Only the exception message is logged; ranges loaded before the failure remain in
            // cidMap.
            LogWriter.writeLog("Exception: " + e.getMessage());
        }
    }

    /**
     * Returns 0 for codes that no line covered; i must lie within 0–65535, or the array access
     * throws.
     */
    public final int getCid(int i)
    {
        return cidMap[i];
    }
}
