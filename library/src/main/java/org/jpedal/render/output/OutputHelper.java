/*
 * Static helpers for the output writers: bounding-box tests of a shape against a clip and against
 * a one-unit size, quarter-turn rotation of images, null-tolerant JSON escaping, and a recursive
 * walk that turns an outline DOM into nested JSON arrays. Callers check hasBookmarks before they
 * call appendBookmarks.
 */
package org.jpedal.render.output;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import org.jpedal.render.output.json.JsonObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Geometry checks, image rotation, JSON escaping and the bookmarks of properties.json.
 */
final class OutputHelper {

    private OutputHelper() {
    }

    /**
     * Only the shape's bounding rectangle is tested, not its outline, so a shape whose box pokes
     * out of the clip counts as outside even if its drawn area lies within.
     */
    static boolean isInsideClip(final Shape shape, final Area clip) {
        return clip.contains(shape.getBounds2D());
    }

    /**
     * Shapes under one unit in both directions are not worth tracking.
     */
    static boolean isLargeEnough(final Shape shape) {
        return shape.getBounds2D().getWidth() >= 1 || shape.getBounds2D().getHeight() >= 1;
    }

    /**
     * Each case translates after rotating so the turned image lands back in positive coordinates.
     * For 90, a point (x, y) of a w by h image goes to (h - y, x), giving an h by w result. Any
     * rotation other than 90, 180 or 270 returns the same image object.
     */
    static BufferedImage rotateImage(final BufferedImage image, final int rotation) {
        final int w = image.getWidth(), h = image.getHeight();
        final AffineTransform af = new AffineTransform();
        switch (rotation) {
            case 90:
                af.translate(h, 0);
                break;
            case 180:
                af.translate(w, h);
                break;
            case 270:
                af.translate(0, w);
                break;
            default:
                return image;
        }
        af.rotate(Math.toRadians(rotation));
        return new AffineTransformOp(af, AffineTransformOp.TYPE_BILINEAR).filter(image, null);
    }

    static String escape(final String value) {
        return value == null ? "" : JsonObject.escape(value);
    }

    static boolean hasBookmarks(final Document outline) {
        return outline != null && outline.getDocumentElement() != null && outline.getDocumentElement().hasChildNodes();
    }

    /**
     * Writes the outline (elements with attributes title and page, nested) as a JSON array of
     * {"title","page","children"}.
     */
    static void appendBookmarks(final StringBuilder json, final Document outline, final AbstractPageWriter writer) {
        // Needs a document with a root element, which hasBookmarks checks; a null root would fail
        // on getChildNodes.
        appendChildren(json, outline.getDocumentElement(), writer);
    }

    private static void appendChildren(final StringBuilder json, final Node parent, final AbstractPageWriter writer) {
        json.append('[');
        final NodeList nodes = parent.getChildNodes();
        boolean first = true;
        // Text and comment nodes are skipped, so whitespace between elements adds nothing, and
        // first puts commas only between entries actually written.
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                final Element e = (Element) nodes.item(i);
                if (!first) {
                    json.append(',');
                }
                first = false;
                json.append("{\"title\":\"").append(escape(e.getAttribute("title"))).append('"');
                final String page = e.getAttribute("page");
                // An empty or absent page attribute gives -1. Otherwise the number is parsed and
                // mapped through the writer, so page="3" writes the index findPageIndex returns
                // for 3. A non-numeric value throws NumberFormatException.
                json.append(",\"page\":").append(page.isEmpty() ? -1 : writer.findPageIndex(Integer.parseInt(page)));
                json.append(",\"children\":");
                appendChildren(json, e, writer);
                json.append('}');
            }
        }
        json.append(']');
    }
}
