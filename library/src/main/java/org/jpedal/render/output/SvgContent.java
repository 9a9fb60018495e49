package org.jpedal.render.output;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.graphics.GraphicsState;

/**
 * The SVG body of one page: paths, images, glyph references and SVG text in drawing order, each
 * group of elements under the clip that was current when they were drawn. Clips become
 * clipPath definitions (getDefinitions).
 */
public final class SvgContent {

    private final int page;
    private final StringBuilder body = new StringBuilder(10000);
    private final StringBuilder definitions = new StringBuilder();
    private final Map<String, String> clipIds = new HashMap<>();

    /** id of the current clip, null when unclipped */
    private String clip;
    /** clip of the open group, null when no group is open */
    private String groupClip;

    public SvgContent(final int page, final boolean isLastPage) {
        this.page = page;
    }

    public String getClipPath() {
        return clip;
    }

    /**
     * @param path the clip path's attributes as PathRenderer writes them (d="..."/>), or null for none
     */
    public void setClip(final String path) {
        if (path == null) {
            clip = null;
        } else {
            clip = clipIds.computeIfAbsent(path, p -> {
                final String id = "c" + page + '_' + Integer.toString(clipIds.size(), 36);
                definitions.append("<clipPath id=\"").append(id).append("\"><path ").append(p).append("</clipPath>\n");
                return id;
            });
        }
    }

    private void startElement(final String clipId) {
        if (clipId == null ? groupClip != null : !clipId.equals(groupClip)) {
            if (groupClip != null) {
                body.append("</g>\n");
            }
            if (clipId != null) {
                body.append("<g clip-path=\"url(#").append(clipId).append(")\">\n");
            }
            groupClip = clipId;
        }
    }

    /**
     * @param attributes the attributes and the end of the image element
     */
    public void addImage(final String attributes, final String clipId, final String blendMode) {
        startElement(clipId);
        body.append("<image ").append(attributes).append('\n');
    }

    public void addElement(final String attributes, final String clipId, final String blendMode) {
        addImage(attributes, clipId, blendMode);
    }

    /**
     * A reference to the glyph definition ref, placed by the matrix tm (from computeTransform).
     */
    public void addGlyph(final String ref, final float[][] tm, final GraphicsState gs, final float scale) {
        startElement(clip);
        body.append("<use xlink:href=\"#").append(ref).append("\" transform=\"matrix(")
                .append(SvgValues.formatNumber(tm[0][0])).append(',').append(SvgValues.formatNumber(tm[0][1])).append(',')
                .append(SvgValues.formatNumber(tm[1][0])).append(',').append(SvgValues.formatNumber(tm[1][1])).append(',')
                .append(SvgValues.formatNumber(tm[2][0])).append(',').append(SvgValues.formatNumber(tm[2][1])).append(")\" ")
                .append(PathRenderer.styleAttributes(gs, scale)).append("/>\n");
    }

    public void addPath(final int drawType, final float scale, final Shape shape, final GraphicsState gs, final Rectangle2D pageBounds,
                        final int rotation, final int pageNumber, final SvgClassRegistry classes) {
        final PathRenderer pr = new PathRenderer(drawType, scale, shape, gs, pageBounds, rotation, pageNumber, classes, 1);
        if (!pr.isNotFillable()) {
            startElement(clip);
            body.append("<path ").append(pr.toSvgElement()).append('\n');
        }
    }

    /**
     * @param text the attributes, content and end of an SVG text element
     */
    public void addText(final String text, final String clipId, final boolean useX) {
        startElement(clipId);
        body.append("<text ").append(text).append('\n');
    }

    /**
     * Closes the open clip group at the end of the page.
     */
    public void flush() {
        startElement(null);
    }

    public String getDefinitions() {
        return definitions.toString();
    }

    @Override
    public String toString() {
        return body.toString();
    }
}
