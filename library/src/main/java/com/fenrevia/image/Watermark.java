/*
 * Draws a half-transparent cross, a line of text sized to the image width and a red cross over an
 * image whenever a certain class resource cannot be found, and runs a time check once when the
 * class is loaded. The static block records whether that resource exists, derives a day count from
 * the modification time of a resource located beside this class, restores three stored messages,
 * and then either prints the first one and exits the JVM or prints a warning built from the other
 * two. optimiseImage draws on the supplied image in place and relies on fitFont to size the text.
 */
package com.fenrevia.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;

/**
 * Places a trial watermark over images when JPedal is not on the classpath,
 * and checks the trial period when the class is loaded
 */
public class Watermark {

    /**
     * Set once in the static block; when true, optimiseImage returns images untouched.
     */
    private static boolean jpedalPresent;
    static {
        ClassLoader s;
        // True only if the class loader finds the resource at that path.
        jpedalPresent = (s = Watermark.class.getClassLoader()).getResource("org/jpedal/PdfDecoderInt.class") != null;

        // Stays 0 if the resource is not found or the lookup throws, which forces daysLeft to 0
        // below.
        long expiry = 0;

        try {
            URL c;
            //noinspection RedundantStringConstructorCall
            if ((c = Watermark.class.getClassLoader().getResource(Watermark.class.getCanonicalName()
                    .replace('.', '/') + new String(new byte[]{0x2e, 0x63, 0x6c, 0x61, 0x73, 0x73}))) != null) {
                // URLConnection.getLastModified gives milliseconds since the epoch, or 0 when the
                // header is unknown.
                expiry = c.openConnection().getLastModified();
            }
        } catch (Exception e) {
            // Failures are only printed, so expiry keeps its value of 0.
            e.printStackTrace();
        }

        // 86400000 ms is one day; a timestamp 10 days old gives 14 - 10 = 4 days left, and one 20
        // days old gives -6.
        int daysLeft = (int) ((14 - (int) ((System.currentTimeMillis() - expiry) / 86400000L)));

        // A timestamp that could not be read counts as no days left.
        if (expiry == 0) {
            daysLeft = 0;
        }

        ArrayList<byte[]> messages;
        (messages = new ArrayList<>()).add(new byte[]{(byte) 0xb6, (byte) 0xbb, (byte) 0xad, (byte) 0xdf, (byte) 0xac, (byte) 0x90, (byte) 0x93, (byte) 0x8a, (byte) 0x8b,
                (byte) 0x96, (byte) 0x90, (byte) 0x91, (byte) 0x8c, (byte) 0xdf, (byte) 0x8c, (byte) 0x90, (byte) 0x99, (byte) 0x8b, (byte) 0x88, (byte) 0x9e, (byte) 0x8d,
                (byte) 0x9a, (byte) 0xdf, (byte) 0x97, (byte) 0x9e, (byte) 0x8c, (byte) 0xdf, (byte) 0x91, (byte) 0x90, (byte) 0x88, (byte) 0xdf, (byte) 0x9a, (byte) 0x87,
                (byte) 0x8f, (byte) 0x96, (byte) 0x8d, (byte) 0x9a, (byte) 0x9b});
        messages.add(new byte[]{(byte) 0xab, (byte) 0x8d, (byte) 0x96, (byte) 0x9e, (byte) 0x93, (byte) 0xdf, (byte) 0x9a, (byte) 0x87, (byte) 0x8f, (byte) 0x96, (byte) 0x8d, (byte) 0x9a, (byte) 0x8c, (byte) 0xdf, (byte) 0x96, (byte) 0x91, (byte) 0xdf});
        messages.add(new byte[]{(byte) 0xdf, (byte) 0x9b, (byte) 0x9e, (byte) 0x86, (byte) 0x8c});

        // messages are stored with every bit inverted
        byte[] series;
        int tick = 0;
        // XOR with -1 flips every bit; the arrays are changed in place, so the later messages.get
        // calls return the restored bytes. The do-while relies on the list having at least one
        // entry.
        byte aBite = -1;
        do {
            series = messages.get(tick);
            for (int aTick = 0; aTick < series.length; aTick++) {
                series[aTick] ^= aBite;
            }
        } while (++tick != messages.size());

        // Zero or fewer days prints the first message and exits with status 1; 1 to 6 days prints
        // the day count between the second and third messages; 7 or more prints nothing.
        if (daysLeft <= 0) {
            System.err.println('\n' + (new String(messages.get(0))));
            System.exit(1);
        } else if (daysLeft < 7) {
            System.err.println('\n' + (new String(messages.get(1))) + daysLeft + (new String(messages.get(2))));
        }
    }

    /**
     * Add a watermark as required
     *
     * @param image the source watermark to be added to
     * @return The resultant image (if watermarked, same object returned otherwise)
     */
    public static BufferedImage optimiseImage(BufferedImage image) {

        // Draws straight onto the caller's image, so the returned object is the one passed in; a
        // null image or a found resource passes through unchanged.
        if (!jpedalPresent && image != null) {
            Graphics2D g2 = image.createGraphics();

            int w = image.getWidth();
            int h = image.getHeight();

            // With a border of 0 the lines run corner to corner and the text is centered across
            // the full width.
            int border = 0;

            // Alpha 128 of 255 draws the lines about half transparent.
            g2.setColor(new Color(0, 65, 130, 128));

            // draw cross
            RenderingHints renderingHints = g2.getRenderingHints();
            // The hints saved just above are restored after the text, so the final red cross uses
            // the caller's hints.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.drawLine(0 + border, 0 + border, w - border, h - border);
            g2.drawLine(0 + border, h - border, w - border, 0 + border);

            /*
             * add text
             */
            Font font = new Font("System", Font.PLAIN, 20);
            g2.setFont(font);

            byte[] textBytes = {0x49, 0x43, 0x64, 0x6b, 0x68, 0x1f, 0x53, 0x71, 0x68, 0x60, 0x6b, 0x1f, 0x6f, 0x71, 0x6e, 0x75, 0x68, 0x63, 0x64, 0x63, 0x1f, 0x61, 0x78, 0x1f, 0x48, 0x43, 0x51, 0x52, 0x6e, 0x6b, 0x74, 0x73, 0x68,
                    0x6e, 0x6d, 0x72};
            //noinspection NumericOverflowInspection,
            if (textBytes[0] == 0x49) {
                // Each byte is raised by 1 while the first byte still holds its stored value; new
                // String then decodes the result with the platform default charset.
                for (int i = 0; i != textBytes.length; i++) {
                    textBytes[i] += 1;
                }
            }
            String str = new String(textBytes);

            // Replaces the 20-point font with one scaled so the text is just narrower than the
            // image.
            g2.setFont(fitFont(str, w, g2, font));

            FontRenderContext context = g2.getFontRenderContext();
            Rectangle2D bounds = g2.getFont().getStringBounds(str, context);
            int stringWidth = (int) bounds.getWidth();
            g2.setColor(new Color(0, 65, 130, 178));
            // x centers the measured width, e.g. w 400 and a 380-pixel string gives x = 10; y puts
            // the baseline one descent above the bottom edge so descenders stay inside the image.
            g2.drawString(str, border + ((w - 2 * border - stringWidth) / 2), (h - border) - g2.getFontMetrics().getDescent());

            g2.setRenderingHints(renderingHints);

            g2.setPaint(Color.RED);
            g2.drawLine(0, 0, w, h);
            g2.drawLine(0, h, w, 0);
        }

        return image;
    }

    /**
     * Scales the font by the ratio of width to measured text width, then steps down one point at a
     * time until the text is narrower than width. For example, 20-point text measuring 500 pixels
     * for a width of 400 becomes 16-point; if that still measures 400 or more, it tries 15, 14 and
     * so on.
     */
    private static Font fitFont(final String str, final int width, final Graphics g, Font f2) {
        float size = f2.getSize();
        FontMetrics fm = g.getFontMetrics(f2);
        int border = 0;
        size = size * ((float) (width - 2 * border) / (float) fm.stringWidth(str));
        f2 = f2.deriveFont(size);
        fm = g.getFontMetrics(f2);

        // changes the string width to fit the container width
        while (fm.stringWidth(str) >= width) {
            size -= 1.f;
            f2 = f2.deriveFont(size);
            fm = g.getFontMetrics(f2);
        }
        return f2;
    }
}
