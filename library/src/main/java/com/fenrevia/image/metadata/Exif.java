package com.fenrevia.image.metadata;

import java.util.Map;
import java.util.TreeMap;

import org.jpedal.render.output.json.Json;
import org.jpedal.render.output.json.JsonObject;

/**
 * The Exif tags of an image: the entries of the first IFD of a TIFF-structured block and of the Exif IFD (tag 34665)
 * it points to. Text values are kept as text, numbers as decimal text, rationals as "n/d"; other types are left out.
 */
public class Exif {

    private static final int EXIF_IFD = 34665;

    private final Map<Integer, String> tags = new TreeMap<>();
    private final byte[] data;
    private final boolean little;

    /**
     * @param tiff the block from its byte-order mark ("II" or "MM") on, as a TIFF file or a JPEG APP1 segment holds it
     */
    public Exif(final byte[] tiff) {
        data = tiff;
        little = tiff.length > 1 && tiff[0] == 'I';
        readIFD(get(4, 4), true);
    }

    private void readIFD(final int ifd, final boolean first) {
        final int count = get(ifd, 2);
        for (int i = 0, p = ifd + 2; i < count && p + 12 <= data.length; i++, p += 12) {
            final int tag = get(p, 2), type = get(p + 2, 2), n = get(p + 4, 4);
            final int size = type == 3 ? 2 : type == 4 ? 4 : type == 5 ? 8 : 1;
            final int at = (long) size * n > 4 ? get(p + 8, 4) : p + 8;
            if (tag == EXIF_IFD && first) {
                readIFD(get(p + 8, 4), false);
            } else if (type == 2 && at >= 0 && at + n <= data.length) {
                tags.put(tag, new String(data, at, Math.max(0, n - 1)).trim());
            } else if (type == 3 || type == 4) {
                tags.put(tag, Integer.toString(get(at, size)));
            } else if (type == 5) {
                tags.put(tag, get(at, 4) + "/" + get(at + 4, 4));
            }
        }
    }

    private int get(final int p, final int len) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            final int b = p + i >= 0 && p + i < data.length ? data[p + i] & 0xff : 0;
            v = little ? v | b << (8 * i) : v << 8 | b;
        }
        return v;
    }

    /**
     * @return the value of the tag, or null if the image has no such tag
     */
    public String getTag(final int tag) {
        return tags.get(tag);
    }

    @Override
    public String toString() {
        final JsonObject result = Json.object();
        tags.forEach((tag, value) -> result.add(Integer.toString(tag), value));
        return result.toString();
    }
}
