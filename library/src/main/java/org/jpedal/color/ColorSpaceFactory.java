/*
 * Builds a ColorConverter from a PDF colour space array, taking values from params in sequence and
 * resolving referenced objects through the PdfFileReader. createFromStream is the entry point. It
 * handles the stream-loaded kind itself and passes every other type id to createByType, which
 * picks a converter class and parses any parameter dictionary it needs. createFromData and
 * createWrapped recurse to build base spaces, so nested spaces come out as converters wrapping
 * converters. The Cal and Lab builders start from default parameters and replace each one with the
 * dictionary's array when present.
 */
package org.jpedal.color;

import org.jpedal.parser.ObjectDecoder;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.parser.PdfObjectSource;
import org.jpedal.io.trailer.ArrayDecoder;
import org.jpedal.io.trailer.ArrayReader;
import org.jpedal.io.trailer.ObjectUtils;
import org.jpedal.objects.pdf.ArrayObject;
import org.jpedal.objects.pdf.DictionaryObject;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.objects.pdf.PdfInputStream;
import org.jpedal.objects.pdf.PdfObject;

/**
 * create ColorSpace from PDF file
 */
public class ColorSpaceFactory {

    public static ColorConverter createFromStream(final PdfFileReader pdf_ColorSpaces, final PdfArray params) {

        int id = params.getTypeId();
        // This id is remapped to the id that createByType turns into a CmykConverter.
        if (id == 320678171) //handled as CMYK
        {
            id = 1498837125;
        }

        ColorConverter newCS;
        switch (id) {
            case 895578984, 25 ->
                {
                    //work out type of embedded space
                    newCS = createFromData(params, pdf_ColorSpaces);

                    final int depth = params.readInt(true);
                    byte[] data = params.getNextValue(true);

                    //resolve referenced stream
                    if (ObjectUtils.isReference(data, 0)) {

                        // A reference is read into a dictionary and replaced by that object's
                        // stream bytes.
                        final DictionaryObject ICCdict = new DictionaryObject(new String(data));
                        pdf_ColorSpaces.readStream(ICCdict);
                        data = ICCdict.getStreamData();
                    }

                    // createFromDict gives this tag to everything it builds. Such a converter with
                    // fewer than three bytes of data is swapped for a plain GrayConverter before
                    // loading.
                    if (newCS.getTag() == 1247168582 && data.length < 3) {
                        newCS = new GrayConverter();
                    }

                    newCS.load(data, depth);
                }
            default -> newCS = createByType(id, params, pdf_ColorSpaces);
        }

        return newCS;
    }

    private static ColorConverter createFromData(final PdfArray params, final PdfFileReader pdf_ColorSpaces) {

        final byte[] data = params.getNextValue(false);
        // A reference or inline object as the next value means a nested space: its array is loaded
        // and built through createFromStream, which can recurse again. Otherwise the type id of
        // params itself decides the converter.
        if (ObjectUtils.isReference(data, 0) || ObjectUtils.isInlineObject(data, 0)) {
            final PdfArray values = loadStreamParams(pdf_ColorSpaces, params.getNextValue(true));

            return createFromStream(pdf_ColorSpaces, values);
        } else {
            return createByType(params.getTypeId(), params, pdf_ColorSpaces);
        }
    }

    /**
     * decode text data in params into object s, then decode
     */
    public static PdfInputStream parseTextual(final PdfFileReader pdf_ColorSpaces, final byte[] data) {

        final PdfInputStream s = new PdfInputStream(new String(data));

        // Status 2 is set when the text starts with '<', as a PDF dictionary does, and 1
        // otherwise; the decoder then fills s from the data.
        if (data[0] == '<') {
            s.setStatus(2);
        } else {
            s.setStatus(1);
        }

        s.setData(data, 1518239089);
        final ObjectDecoder objectDecoder = new ObjectDecoder(pdf_ColorSpaces.getObjectReader());
        objectDecoder.decode(s);
        return s;
    }

    /**
     * decode text data in params into object v, then decode
     */
    private static DictionaryObject parseDictionary(final PdfFileReader pdf_ColorSpaces, final byte[] bits) {

        // Same steps as parseTextual, but the data goes into a DictionaryObject under a different
        // key.
        final DictionaryObject dict = new DictionaryObject(new String(bits));

        if (bits[0] == '<') {
            dict.setStatus(2);
        } else {
            dict.setStatus(1);
        }

        dict.setData(bits, 2087749783);
        final ObjectDecoder objectDecoder = new ObjectDecoder(pdf_ColorSpaces.getObjectReader());
        objectDecoder.decode(dict);

        return dict;
    }

    private static ColorConverter createByType(final int id, final PdfArray params, final PdfFileReader pdf_ColorSpaces) {

        final ColorConverter newCS;

        // Device CMYK and gray ids are built without parameters. The calibrated, Lab and ICC ids
        // parse the next value as a dictionary. The two lookup ids go to createWithLookup, one id
        // wraps a base space, and any unknown id falls back to RgbConverter.
        switch (id) {

            case 1498837125:
                newCS = new CmykConverter();
                newCS.setTag(1498837125);
                break;
            case 1568372915:
                newCS = new GrayConverter();
                break;
            case -2073385820:
            case 960981604:
                newCS = createWithLookup(pdf_ColorSpaces, params, id);
                break;
            case 391471749:
            {
                final PdfObject paramDict = parseDictionary(pdf_ColorSpaces, params.getNextValue(true));
                newCS = createCalGray(paramDict);
                break;
            }
            case 1008872003:
            {
                final PdfObject paramDict = parseDictionary(pdf_ColorSpaces, params.getNextValue(true));
                newCS = createCalRgb(paramDict);
                break;
            }
            case 1847602: //L*a*b
            {
                final PdfObject paramDict = parseDictionary(pdf_ColorSpaces, params.getNextValue(true));
                newCS = createLab(paramDict);
                break;
            }
            // createFromDict may return a device converter here, but it always tags the result
            // with this id.
            case 1247168582:
            {
                final PdfObject paramDict = parseDictionary(pdf_ColorSpaces, params.getNextValue(true));
                newCS = createFromDict(paramDict, pdf_ColorSpaces);
                break;
            }
            case 1146450818:
            {
                newCS = createWrapped(params, pdf_ColorSpaces);
                break;
            }
            default:
                newCS = new RgbConverter();
                break;
        }
        return newCS;
    }

    /**
     * wrap the base colorSpace if one is given, else RGB
     */
    private static ColorConverter createWrapped(final PdfArray params, final PdfFileReader pdf_ColorSpaces) {

        final ColorConverter newCS;

        // With no further values, the wrapper gets an RgbConverter as its base.
        if (params.hasMoreValues()) {
            final ColorConverter baseCS = createFromData(params, pdf_ColorSpaces);
            newCS = new WrappingConverter(pdf_ColorSpaces, baseCS);
        } else {
            newCS = new WrappingConverter(pdf_ColorSpaces, new RgbConverter());
        }
        return newCS;
    }

    private static byte[][] readByteArrays(final PdfFileReader pdf_ColorSpaces,
                                           final byte[] data) {

        int start = 0;

        // A leading '[' is skipped so the reader starts at the first entry.
        if (data[start] == '[') {
            start++;
        }

        final ArrayReader values = new ArrayReader(pdf_ColorSpaces.getObjectReader(), start, data);

        final ArrayObject objValues = new ArrayObject(new String(data));
        values.readArray(objValues, 910980737);

        // Each array entry comes back as its own byte array; createWithLookup uses only their
        // count.
        return objValues.getByteArrays(910980737);
    }

    /**
     * convert String to array and return it
     */
    public static PdfArray loadStreamParams(final PdfFileReader pdf_ColorSpaces, byte[] data) {

        int start = 0;

        DictionaryObject paramDict = new DictionaryObject(new String(data));

        final PdfObjectSource objectReader = pdf_ColorSpaces.getObjectReader();

        // A reference is read from its file offset, and parsing then starts at the first '[' or
        // '/' to pass over the object header.
        if (ObjectUtils.isReference(data, 0)) {
            final int[] ref = ObjectUtils.readReference(data, 0);

            final int ref_obj = ref[0];
            final int generation = ref[1];
            data = objectReader.readObjectData(paramDict, objectReader.getOffset(ref_obj), ref_obj, generation);

            paramDict = new DictionaryObject(new String(data));

            while (data[start] != '[' && data[start] != '/') {
                start++;
            }
        }

        ArrayDecoder values;
        values = new ArrayDecoder(objectReader, start, 18, data);

        // The decoded array is stored in paramDict under this key and read back from there.
        values.readArray(paramDict, 2087749783);

        return paramDict.getArray(2087749783);
    }

    private static ColorConverter createFromDict(final PdfObject paramDict, final PdfFileReader pdf_ColorSpaces) {

        ColorConverter newCS;

        //device alternates are created directly, else read the stream
        final int id = paramDict.getConstant(2054519176);
        // Only an alternate outside the CMYK, RGB and gray device ids reads the ICC stream.
        if (id != 1498837125 && id != 1785221209 && id != 1568372915) {
            newCS = new IccConverter(paramDict.getStreamData());
            final IccConverter lookup = (IccConverter) newCS;

            final int type = lookup.colorSpaceType;
            // Types 9, 5 and 6 replace the ICC converter with the CMYK, RGB or gray device
            // converter; any other type keeps the IccConverter.
            if (type == 9) {
                newCS = new CmykConverter();
            } else if (type == 5) {
                newCS = new RgbConverter();
            } else if (type == 6) {
                newCS = new GrayConverter();
            }
        } else {
            // Null params is passed here because createByType reads no params for these three ids.
            newCS = createByType(id, null, pdf_ColorSpaces);
        }

        // Every converter from this method carries the same tag whatever its class, and
        // createFromStream tests for it.
        newCS.setTag(1247168582);

        return newCS;
    }

    private static ColorConverter createLab(final PdfObject paramDict) {

        //Set the defaults
        float[] range = new float[]{-100, 100, -100, 100}, whitePoint = {0, 1, 0};

        final float[] whitePoint1 = paramDict.getFloats(826096968);
        final float[] range1 = paramDict.getFloats(826160983);

        //process dict when present and below override default
        if (whitePoint1 != null) {
            whitePoint = whitePoint1;
        }

        if (range1 != null) {
            range = range1;
        }

        return new LabConverter(whitePoint, range);
    }

    private static ColorConverter createCalRgb(final PdfObject paramDict) {

        //Set the defaults
        float[] gamma = {1, 1, 1}, whitePoint = {1, 1, 1};
        // An identity matrix, so with default gamma each component passes straight into the XYZ
        // mix.
        float[] matrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};

        final float[] whitePoint1 = paramDict.getFloats(826096968);
        final float[] gamma1 = paramDict.getFloats(2021497500);
        final float[] matrix1 = paramDict.getFloats(1145198201);

        //process dict when present and below override default
        if (gamma1 != null) {
            gamma = gamma1;
        }

        if (whitePoint1 != null) {
            whitePoint = whitePoint1;
        }

        if (matrix1 != null) {
            matrix = matrix1;
        }

        return new CalRgbConverter(gamma, matrix, whitePoint);
    }

    private static ColorConverter createCalGray(final PdfObject dict) {
        //Set the defaults
        float[] gamma = {1}, whitePoint = {1};

        final float[] whitePoint1 = dict.getFloats(826096968);

        final float[] gamma1 = dict.getFloats(2021497500);

        //process dict when present and below override default
        if (whitePoint1 != null) {
            whitePoint = whitePoint1;
        }

        if (gamma1 != null) {
            gamma = gamma1;
        }

        return new GammaGrayConverter(gamma, whitePoint);
    }

    private static ColorConverter createWithLookup(final PdfFileReader pdf_ColorSpaces, final PdfArray params, final int id) {
        int count = 1;

        // The names array, then the base space, then the function are read, matching their order
        // in params.
        byte[] data = params.getNextValue(true);

        final ColorConverter newCS = createFromData(params, pdf_ColorSpaces);
        final PdfObject function = parseTextual(pdf_ColorSpaces, params.getNextValue(true));

        //parse [/Name1 /Name2] and set count to number
        if (id != -2073385820) {
            count = readByteArrays(pdf_ColorSpaces, data).length;
        }

        final TransformHolder transform = new TransformHolder(pdf_ColorSpaces, function);

        // The range comes from the function dictionary and is null when the dictionary has none.
        final float[] range = function.getFloats(1026641277);
        if (id == -2073385820) {
            return new LookupConverter(transform, range, newCS);
        } else {
            return new IndexedConverter(count, transform, range, newCS);
        }
    }

    public int format = 1;
    public int depth = 7;
}
