/*
 * Gives each distinct SvgStyle a short class name and later writes those names out as CSS rules.
 * Names are created lazily by classFor as paths ask for them. buildCss then walks the map in
 * insertion order, so the rules come out in the same order as their first use.
 */
package org.jpedal.render.output;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*
assigns class names to styles and writes them out as CSS rules.
 */
public final class SvgClassRegistry {

    /**
     * LinkedHashMap keeps first-use order for buildCss. Lookup depends on SvgStyle's equals and
     * hashCode.
     */
    private final HashMap<SvgStyle, String> classNames = new LinkedHashMap<>();
    private final boolean compact;

    public SvgClassRegistry(final boolean compact) {
        this.compact = compact;
    }

    final String classFor(final SvgStyle style, final int pageType) {
        // append the pageType unless compact
        final String suffix =  compact ? "" : ('_' + String.valueOf(pageType));
        // The name comes from the map size before insertion, in base 36: the first style gets g0
        // and the 37th gets g10. A name is fixed at first use, so a later call with another
        // pageType returns the old suffix.
        return classNames.computeIfAbsent(style, k -> 'g' + Integer.toString(classNames.size(), 36) + suffix);
    }

    public static StringBuilder buildCss(final SvgClassRegistry svgClassRegistry) {
        final StringBuilder css = new StringBuilder();

        for (final Map.Entry<SvgStyle, String> entry : svgClassRegistry.classNames.entrySet()) {
            final SvgStyle s = entry.getKey();
            final String fill = s.getFill(), fillOpacity = s.getFillOpacity();
            final String stroke = s.getStroke(), dashArray = s.getDashArray(), linejoin = s.getLineJoin();
            final String linecap = s.getLineCap(), strokeWidth = s.getStrokeWidth(), miterLimit = s.getMiterLimit();
            final String strokeOpacity = s.getStrokeOpacity();
            final String blend = s.getBlendMode();
            final String className = entry.getValue();

            // A style with a black fill and no fill opacity, stroke or blend produces no rule at
            // all, since black is SVG's default fill.
            if ("#000000".equals(fill) && fillOpacity == null && stroke == null && blend == null) {
                continue;
            }
            css.append('\n').append('.').append(className).append('{');

            if (!"#000000".equals(fill)) {
                css.append("\nfill: ").append(fill).append(';');
            }
            // formatFloat turns full opacity into "1", so it is left out here.
            if (fillOpacity != null && !"1".equals(fillOpacity)) {
                css.append("\nfill-opacity: ").append(fillOpacity).append(';');
            }
            // The stroke width, cap and join are written whenever a stroke exists. buildStyle
            // fills them together.
            if (stroke != null) {
                css.append("\nstroke: ").append(stroke).append(';');
                css.append("\nstroke-width: ").append(strokeWidth).append(';');
                css.append("\nstroke-linecap: ").append(linecap).append(';');
                css.append("\nstroke-linejoin: ").append(linejoin).append(';');
                //default is 10
                if (!"10".equals(miterLimit)) {
                    css.append("\nstroke-miterlimit: ").append(miterLimit).append(';');
                }

                if (!"1".equals(strokeOpacity)) {  // opacity of stroke
                    css.append("\nstroke-opacity: ").append(strokeOpacity).append(';');
                }

                if (dashArray != null) {
                    css.append("\nstroke-dasharray: ").append(dashArray).append(';');
                }
            }

            if (blend != null) {
                css.append("\nmix-blend-mode: ").append(blend).append(';');
            }

            css.append("\n}");
        }
        return css;
    }
}
