package org.jpedal.render.output;

import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence of stylistically similar, geometrically adjacent, {@link TextRun}s, intended to be rendered as a single
 * character sequence.
 */
public final class TextBlock {

    /**
     * Passed on unchanged to the child blocks made by split(). When true, tryAddRun refuses to
     * join after a lone whitespace run, and process() splits at any gap that rounds to one stroke
     * width or more.
     */
    private final boolean strictMode;
    private final boolean nonBreakingSpaces;
    /** runs in this block */
    private final List<TextRun> runs = new ArrayList<>();
    /**
     * Filled only by split() during process(). A block with children is a container, and only its
     * children are emitted.
     */
    private final List<org.jpedal.render.output.TextBlock> children = new ArrayList<>();
    /** initial run */
    private TextRun firstRun;
    /** transform metrics for initial run */
    private org.jpedal.render.output.GlyphMetrics firstTransform;
    private float aspectRatio;
    private float baseWidth;
    private float baseHeight;
    private boolean rotated;
    /**
     * Set once at the start of process(); the child accessors throw until then.
     */
    private boolean processed;

    /**
     * A block always holds at least one run, so runs.get(0) and the last-run lookups never meet an
     * empty list.
     */
    public TextBlock(final org.jpedal.render.output.TextRun run, final boolean strictMode, final boolean nonBreakingSpaces) {
        this.runs.add(run);
        this.initFrom(run);
        this.strictMode = strictMode;
        this.nonBreakingSpaces = nonBreakingSpaces;
    }

    /**
     * Used by split(). The sublist is copied into this block's own list, so later changes to
     * either list do not reach the other, though the TextRun objects are shared. Throws if runs is
     * empty.
     */
    private TextBlock(final List<org.jpedal.render.output.TextRun> runs, final boolean strictMode, final boolean nonBreakingSpaces) {
        this.runs.addAll(runs);
        this.initFrom(runs.get(0));
        this.strictMode = strictMode;
        this.nonBreakingSpaces = nonBreakingSpaces;
    }

    /**
     * Block-wide geometry comes from the first run only. replaceLastRun calls this again when it
     * swaps out a lone run, so width, height and aspect ratio can change then.
     */
    private void initFrom(final org.jpedal.render.output.TextRun run) {
        this.firstRun = run;

        this.firstTransform = this.firstRun.getMetrics();

        this.baseWidth = this.firstTransform.width();
        this.baseHeight = this.firstTransform.height();
        // Height over width, e.g. 12 / 6 gives 2. A zero width gives Infinity or NaN under float
        // division, and that carries into every width, offset and spacing scaled by it.
        this.aspectRatio = this.baseHeight / this.baseWidth;
        this.rotated = this.firstTransform.isRotated();
    }

    public final boolean hasChildren() {
        if (!this.processed) {
            throw new RuntimeException("TextBlock::hasChildren() called on unprocessed TextBlock. Call TextBlock::process() first.");
        }
        return !this.children.isEmpty();
    }

    public final List<org.jpedal.render.output.TextBlock> getChildren() {
        if (!this.processed) {
            throw new RuntimeException("TextBlock::getChildren() called on unprocessed TextBlock. Call TextBlock::process() first.");
        }
        return Collections.unmodifiableList(this.children);
    }

    /**
     * Computes the total width of the TextBlock, including the offset of the last TextRun.
     */
    public final float getWidth() {

        final org.jpedal.render.output.TextRun lastRun = this.runs.get(this.runs.size() - 1);
        final org.jpedal.render.output.GlyphMetrics lastMetrics = lastRun.getMetrics();

        final float lastAscent = lastMetrics.ascent();

        // get the metrics for the first and last TextRuns
        final float[][] firstMatrix = this.firstTransform.matrix();
        final float[][] lastMatrix = lastMetrics.matrix();

        float result;
        if (this.rotated) {
            // calculate the width of this block
            // this only works if the text block is either horizontal or vertical
            float endWidth = 0;
            float endHeight = 0;
            // A last run that starts with a space adds no end extent; only the translation
            // difference counts.
            if (!lastRun.isStartingWithSpace()) {

                // this takes the first char transform and removes translate values, applies skew and scale,
                // then translates to the start of the next char.
                final float[][] translate = {{1, 0, 0}, {0, 1, 0}, {lastAscent, 0, 1}};
                // The ascent sits in the third row, the translation row read as [2][0] and [2][1]
                // below. skew1 leaves out the first run's translation, so only its direction and
                // scale shape the end offset.
                final float[][] skew1 = {{firstMatrix[0][0], firstMatrix[0][1], 0}, {firstMatrix[1][0], firstMatrix[1][1], 0}, {0, 0, 1}};
                final float[][] total = Matrix.multiply(translate, skew1);

                endWidth = total[2][0];
                endHeight = total[2][1];
            }
            // work out the difference between transforms and add offset
            final float width = Math.abs(lastMatrix[2][0] - firstMatrix[2][0]) + Math.abs(endWidth);
            final float height = Math.abs(lastMatrix[2][1] - firstMatrix[2][1]) + Math.abs(endHeight);

            // Straight-line distance, e.g. 3 across and 4 up gives 5. It holds only for horizontal
            // or vertical text.
            result = (float) Math.sqrt((width) * width + height * height);
        } else {
            // if not rotated, we can just compare the x translation
            float f = lastMatrix[2][0] - firstMatrix[2][0];

            // add the end offset
            if (!lastRun.isStartingWithSpace()) {
                // Example: x translations 100 and 160, ascent 0.5 and base width 10 give 60 + 5 =
                // 65 before the aspect ratio.
                f += (lastAscent * this.baseWidth);
            }
            // apply ratio: if the matrix is not square, we end up with the length equal to the height instead;
            // the ratio to get the width from the height is equal to the ratio of the height to the width
            result = f;
        }
        // Both branches are scaled here. With equal width and height the ratio is 1 and the length
        // is unchanged.
        return result * this.aspectRatio;
    }
    /**
     * Returns the base height for this TextBlock, including text height and in the same units as the matrix translation.
     */
    public final float getBaseHeight() {
        return this.firstTransform.height();
    }
    /**
     * The applied transform to place and scale the text.
     */
    public final float[][] getMatrix() {
        return this.firstTransform.matrix();
    }

    /**
     * Read from the first run only. After process(), every run not starting with a space shares
     * the first run's start and end values, since a differing one causes a split.
     */
    public final int getStyleIndex() {
        return this.firstRun.getStart();
    }

    public final int getStyleFlags() {
        return this.firstRun.getEnd();
    }

    public final Stroke getStroke() {
        return this.firstRun.getStroke();
    }

    /**
     * Returns the text within the TextBlock.
     */
    public final String getText(final boolean preferText, final boolean escapeXml) {
        final StringBuilder sb = new StringBuilder();
        for (final org.jpedal.render.output.TextRun tr : this.runs) {
            // shifted runs are preceded by a space
            if (tr.isShifted()) {
                sb.append(' ');
            }
            sb.append(preferText ? tr.getText() : tr.getFontName());
        }
        // clean up the text
        String text = sb.toString();
        if (escapeXml) {
            final String orig = text;
            // The ampersand must be replaced first, or the entities added for < and > would be
            // escaped again. None of these patterns has a special meaning as a regular expression.
            text = text.replaceAll("&", "&amp;");
            text = text.replaceAll("<", "&lt;");
            text = text.replaceAll(">", "&gt;");
            org.jpedal.utils.TextChecker.check(text);
            // Done after the ampersand pass, so the ampersand of each &nbsp; stays unescaped.
            if (this.nonBreakingSpaces) {
                // replace spaces with non-breaking spaces
                text = text.replaceAll(" ", "&nbsp;");
            }
        }
        return text;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this block.
     */
    List<org.jpedal.render.output.TextRun> getRuns() {
        return this.runs;
    }

    /**
     * Get individual character offsets so they can be placed in an ordered array. Each run after the first character
     * gets a zero entry per remaining character.
     */
    public final List<Float> getCharOffsets() {
        // Gives one entry per character of getText(true, false) for runs with non-empty text. A
        // shifted run's extra space gets a zero, its first character gets the real offset, and its
        // other characters get zeros.
        final List<Float> list = new ArrayList<>();
        float prevEnd = 0;
        for (final org.jpedal.render.output.TextRun run : this.runs) {
            if (run.isShifted()) {
                list.add(0.0F);
            }
            float offset = run.getTop(true) - prevEnd;
            // apply centering adjustment, carried over to the next run
            final org.jpedal.render.output.GlyphMetrics fallback = run.getFallbackMetrics();
            if (fallback == null) {
                prevEnd = 0;
            } else {
                final org.jpedal.render.output.GlyphMetrics fm = run.getMetrics();
                // Half the difference in advance between the run and its fallback, e.g. (0.5 × 12
                // − 0.5 × 8) / 2 = 1. It is added to this run's offset and, through prevEnd, taken
                // off the next run's.
                prevEnd = (fm.ascent() * fm.width() - fallback.ascent() * fallback.width()) / 2;
            }
            offset += prevEnd;
            list.add(offset * this.aspectRatio);

            // add zero offsets for the remaining characters of the run
            for (int i = 1; i < run.getText().length(); i++) {
                list.add(0.0F);
            }
        }
        return list;
    }

    /**
     * Computes the average spacing between glyphs, or between words if the text is split.
     *
     * @param list A list of text runs to compute spacing for.
     * @param aspectRatio The aspect ratio to adjust the spacing by (see {@link TextBlock#getWidth()}).
     */
    private static float averageSpacing(final List<org.jpedal.render.output.TextRun> list, final float aspectRatio, final boolean useTopValue) {
        // sum the top positions of glyphs that do not follow a space and are not shifted
        float previousTop = 0;
        // Starts at 1 so that zeroElements − 1 is the number of pairs counted. Example: tops 2 and
        // 4 give 3 × aspectRatio. With no qualifying pair, as in a single-run block, the result is
        // 0 / 0, which is NaN.
        int zeroElements = 1;
        for (int i = 1; i < list.size(); i++) {
            final org.jpedal.render.output.TextRun run1 = list.get(i);
            final org.jpedal.render.output.TextRun run0 = list.get(i - 1);
            if (!run0.isStartingWithSpace() && !run1.isShifted()) {
                // get the current top value
                final float tp = run1.getTop(useTopValue);
                previousTop += tp;
                zeroElements++;
            }
        }
        return (previousTop / (zeroElements - 1)) * aspectRatio;
    }

    /**
     * Averages over pairs that follow a space or end in a shifted run; a shifted run has
     * initialOffset taken off twice. With no such pair the result is 0 / 0, which is NaN.
     */
    private static float averageIndent(final List<org.jpedal.render.output.TextRun> list, final float initialOffset, final float aspectRatio) {
        float previousTop = 0;
        int spaces = 0;
        for (int i = 1; i < list.size(); i++) {
            final org.jpedal.render.output.TextRun run1 = list.get(i);
            final org.jpedal.render.output.TextRun run0 = list.get(i - 1);
            if (run0.isStartingWithSpace() || run1.isShifted()) {
                spaces++;
                previousTop += run1.getTop(true) - initialOffset;
                if (run1.isShifted()) {
                    previousTop -= initialOffset;
                }
            }
        }
        return (previousTop / spaces) * aspectRatio;
    }

    /**
     * Get the indent for this text block.
     */
    public final float getIndent() {
        final float initialOffset = averageSpacing(this.runs, this.aspectRatio, true);
        return this.computeIndent(initialOffset);
    }

    /**
     * Package-private, so a caller can supply its own spacing instead of this block's average.
     */
    final float computeIndent(final float initialOffset) {
        return averageIndent(this.runs, initialOffset, this.aspectRatio);
    }

    /**
     * Compute the average spacing between glyphs.
     */
    public final float getAverageSpacing() {
        return averageSpacing(this.runs, this.aspectRatio, true);
    }

    /**
     * Gets the language for this TextBlock, since they're broken when the language changes.
     */
    public final String getFontName() {
        // first and last should be the same for a block without children
        return this.firstRun.getLang();
    }

    /**
     * With several runs, the last is dropped and tr is tried against the new last run; if that try
     * fails, the dropped run is not put back. With one run, tr becomes the first run and the block
     * geometry is rederived from it.
     */
    private boolean replaceLastRun(final org.jpedal.render.output.TextRun tr) {
        if (this.runs.size() > 1) {
            this.runs.remove(this.runs.size() - 1);
            return this.tryAddRun(tr);
        } else {
            this.runs.clear();
            this.runs.add(tr);
            this.initFrom(tr);
            return true;
        }
    }

    /**
     * True when the top 8 bits are zero, e.g. 0x00FF0000 counts as transparent and 0xFF000000 does
     * not.
     */
    private static boolean isTransparent(final int mode) {
        return mode >>> 24 == 0;
    }

    /**
     * Tries to add a new TextRun to the TextBlock.
     *
     * @param tr TextRun to be added to the TextBlock
     * @return true if TextRun was added, false if the TextRun could not be added to the TextBlock
     */
    public final boolean tryAddRun(final org.jpedal.render.output.TextRun tr) {

        // Checks every run already in the block, not only the last: the same text at a different
        // level rejects tr.
        for (final org.jpedal.render.output.TextRun textRun : this.runs) {
            // don't mix runs of the same text at different levels
            if (tr.getText().equals(textRun.getText())
                    && tr.getLevel() != textRun.getLevel()) {
                return false;
            }
        }

        final org.jpedal.render.output.GlyphMetrics metrics = tr.getMetrics();
        final float[][] matrix = metrics.matrix();

        final String s = tr.getText();
        final TextStyle style = tr.getStyle();

        // get the last TextRun
        final org.jpedal.render.output.TextRun lastRun = this.runs.get(this.runs.size() - 1);
        // Only a block whose sole run is combining refuses followers; a combining run later in the
        // block does not.
        if (this.runs.size() == 1 && lastRun.isCombining()) {
            // don't combine if the last TextRun was combining
            return false;
        }

        // don't allow combining of text from different languages
        final String lang2 = tr.getLang();
        final String lang1 = lastRun.getLang();
        // Passes when both languages are null, or both are non-null and equal.
        if ((lang1 == null) == (lang2 == null) && (lang2 == null || lang2.equals(lang1))) {

            final org.jpedal.render.output.GlyphMetrics lastMetrics = lastRun.getMetrics();
            final float[][] lastMatrix = lastMetrics.matrix();
            final String lastText = lastRun.getText();


            // get the first transform
            final float[][] firstMatrix = this.firstTransform.matrix();

            // check height is the same
            final int base14FontStrictness = 12;
            final boolean isBase14Font = tr.getIndex() == 4;
            // Height may differ only when tr's index is 4 and the block's base height is at most
            // 12. Widths must match exactly.
            if (this.baseHeight != metrics.height() && (!isBase14Font || this.baseHeight > base14FontStrictness)) {
                return false;
            }
            // check width is the same
            if (this.baseWidth != metrics.width()) {
                return false;
            }
            final float diffX = lastMatrix[2][0] - matrix[2][0];
            final float diffY = lastMatrix[2][1] - matrix[2][1];

            // check for repeated spaces
            if (lastRun.isStartingWithSpace() && diffX == 0 && diffY == 0) {
                // A space followed by a run at exactly the same position is overwritten rather
                // than appended.
                return this.replaceLastRun(tr);
            }

            // check for duplicate (overlapping) text
            if (firstMatrix[0][0] == matrix[0][0] && firstMatrix[0][1] == matrix[0][1] && firstMatrix[1][0] == matrix[1][0] && firstMatrix[1][1] == matrix[1][1]
                    && s.equals(lastText)
                    && Math.abs(diffX) < Math.min(1, 0.1f * this.baseWidth)
                    && Math.abs(diffY) < Math.min(1, 0.1f * this.baseHeight)) {

                // Reached for a near-duplicate: the same linear part as the first run, the same
                // text as the last run, and a shift under min(1, 10% of the base size), e.g. 0.6
                // for base width 6. If the last run's end value is transparent, the new run takes
                // the last run's start when its own start is transparent, and its end and stroke
                // when its own end is transparent, then replaces it.
                final boolean transparentLast = isTransparent(lastRun.getEnd());
                if (transparentLast) {
                    final boolean transparentNew = isTransparent(tr.getStart());
                    if (transparentNew) {
                        tr.setStart(lastRun.getStart());
                    }
                    final boolean strokeNew = isTransparent(tr.getEnd());
                    if (strokeNew) {
                        tr.setEnd(lastRun.getEnd());
                        tr.setStroke(lastRun.getStroke());
                    }
                    return this.replaceLastRun(tr);
                }
            }

            // Two space runs in a row at the same font size never join. With a size change, the
            // compatibility check below decides.
            final boolean scaleChange = lastRun.getFontSize() != tr.getFontSize();
            // detect repeated spaces across transforms
            if (!scaleChange && tr.isStartingWithSpace() && lastRun.isStartingWithSpace()) {

                return false;
            }

            // check style ID
            if (!this.firstRun.getStyle().matches(style)) {
                return false;
            }

            // don't use text blocks for rotated TextBlocks unless rotated
            if (this.rotated != metrics.isRotated()) {
                return false;
            }

            // check that the character is not an em space
            if (s.charAt(0) == '\u2003') {
                // An em space never joins. Run text must be non-empty, since charAt(0) throws
                // otherwise.
                return false;
            }

            if ((scaleChange || this.rotated) && !lastMetrics.isCompatibleWith(metrics)) {
                return false;
            }

            // Add the text if the offset is correct
            final float offset = metrics.gapTo(lastMetrics);

            final org.jpedal.render.output.GlyphMetrics fallback0 = tr.getFallbackMetrics();
            final org.jpedal.render.output.GlyphMetrics fallback1 = lastRun.getFallbackMetrics();
            if (fallback0 != null && fallback1 != null) {
                fallback0.gapTo(fallback1);
            }
            if (lastRun.isStartingWithSpace()) {
                final float spaceWidth = lastMetrics.ascent() * this.baseWidth;
                // The space width is ascent times base width. A gap within 15% of it, e.g. 0.6 for
                // a width of 4, means evenly spaced spaces, and the space is replaced rather than
                // appended.
                if (Math.abs(offset + lastMetrics.offset() + spaceWidth) < spaceWidth * 0.15f) {
                    // case that we're just spitting out spaces at a constant interval
                    return this.replaceLastRun(tr);
                }
            }

            if (this.strictMode) {
                // don't combine after a single whitespace character
                final String lastString = lastText;
                // In strict mode nothing joins after a run that is a single whitespace character.
                if (lastString.length() == 1 && Character.isWhitespace(lastString.charAt(0))) {
                    return false;
                }
            }

            this.runs.add(tr);
            return true;

        } else {
            return false;
        }
    }

    public final boolean getChildrenProcessed() {
        return this.processed;
    }

    /**
     * Direction of the first non-neutral run. A block of only neutral runs counts as not RTL.
     */
    private boolean startsWithFlag() {
        for (final org.jpedal.render.output.TextRun textRun : this.runs) {
            if (!textRun.isNeutral()) {
                return textRun.isStrongRtl();
            }
        }
        return false;
    }

    /**
     * Performs post-processing on the TextBlock to check for duplicate characters at a slight offset, and other
     * similar cleanup tasks.
     */
    public final void process() {
        // The flag is set before any work, so a block that splits and returns early still counts
        // as processed and cannot be processed again.
        if (this.processed) {
            throw new RuntimeException("TextBlock::process() incorrectly called multiple times.");
        } else {
            this.processed = true;
        }

        org.jpedal.render.output.TextRun run0;
        org.jpedal.render.output.TextRun run1;
        org.jpedal.render.output.GlyphMetrics metrics0;
        org.jpedal.render.output.GlyphMetrics metrics1;

        // remove sequences of repeated spaces from the end of the run
        while (this.runs.size() > 1
                && this.runs.get(this.runs.size() - 1).isStartingWithSpace()
                && this.runs.get(this.runs.size() - 2).isStartingWithSpace()) {
            // Trailing spaces are cut down to one, and the loop never empties the block.
            this.runs.remove(this.runs.size() - 1);
        }

        // compute baseline space offset for this text block: used to chunk text with unusually large spaces between
        // otherwise strongly related words
        float sum = 0;
        int count = 0;
        for (int i = 1; i < this.runs.size(); i++) {
            run1 = this.runs.get(i);
            run0 = this.runs.get(i - 1);
            if (run0.isStartingWithSpace()) {
                sum += run1.getMetrics().offset();
                count++;
            }
        }
        // sum becomes the mean offset of runs that follow a space. With none, sum stays 0, and
        // count 0 turns off the first spacing rule below.
        if (count > 0) {
            sum /= count;
        }

        int dotCount = 0;
        if (this.runs.get(0).getText().charAt(0) == '.') {
            dotCount = 1;
        }

        // check for characters merged from glyphs with different RTL values. If they're on the same line, we break them
        // into separate blocks
        final boolean initialRtl = this.startsWithFlag();
        // Every split returns at once. The children are processed when emitted and may split
        // again, so one split per pass is enough.
        for (int i = 1; i < this.runs.size(); i++) {
            run1 = this.runs.get(i);
            run0 = this.runs.get(i - 1);

            metrics0 = run1.getMetrics();
            metrics1 = run0.getMetrics();


            // handle case that we've got an LTR / RTL overlap
            if (!run1.isNeutral() && initialRtl != run1.isStrongRtl()) {
                // Splits at the first run whose strong direction differs from the block's, or at a
                // run not starting with a space whose start or end value differs from the first
                // run's.
                this.split(i);
                return;

            } else if (!run1.isStartingWithSpace() && (this.firstRun.getStart() != run1.getStart() || this.firstRun.getEnd() != run1.getEnd())) {
                this.split(i);
                return;
            }

            // split off long sequences of dots
            if (run1.getText().charAt(0) == '.') {
                // dotCount counts consecutive runs starting with a dot. For a, b, four dots, c:
                // the fourth dot splits before the dots, giving "ab" and "....c". That child then
                // splits at c, giving "...." and "c".
                dotCount++;
                if (dotCount > 3) {
                    if (i - 3 > 0 && this.runs.get(i - 3 - 1).getText().charAt(0) != '.') {
                        this.split(i - 3);
                        return;
                    }
                }
            } else {
                if (dotCount > 3) {
                    this.split(i);
                    return;
                }
                dotCount = 0;
            }

            // Handle cases where the backwards overlap a lot
            final float ascent0 = metrics0.ascent() * this.baseWidth;
            final float ascent1 = metrics1.ascent() * this.baseWidth;
            // Splits when the offset is at or below minus the smaller ascent, e.g. ascents 5 and 3
            // split at −3 or less. A zero ascent defers to the other, and when both are zero any
            // offset of 0 or below splits.
            final float offset = metrics0.offset();
            // We can also split if the offset is negative, it should only be interpreted as large if it's negative
            // And larger than the ascent values
            if (offset <= (ascent0 == 0 ? -ascent1 : (ascent1 == 0 ? -ascent0 : Math.max(-ascent0, -ascent1)))) {
                this.split(i);
                return;
            }
        }

        // The unit for gap sizes here, in markSplits and in findBestScale.
        final float baseStrokeSize = this.firstRun.getStrokeWidth() * this.baseWidth;
        // detect doubled chars and funny spacing due to overlays
        for (int i = 1; i < this.runs.size(); i++) {

            run1 = this.runs.get(i);

            final float offs1 = run1.getMetrics().offset();
            final float rep = offs1 / baseStrokeSize;

            // round up when the fractional part exceeds 0.595
            int numRepeats = (int) rep;
            // Rounds up only past 0.595: 1.6 gives 2 and 1.5 gives 1. Negative ratios truncate
            // toward zero.
            if ((rep - numRepeats) > 0.595f) {
                numRepeats++;
            }
            //Splits:
            // if spacing is large and does not contain initial space
            if (numRepeats > 0 && count > 0 && offs1 > (baseStrokeSize + sum) * 1.3f) {
                this.split(i);
                return;
            } else if (numRepeats > 2) {
                this.split(i);
                return;
            } else if (this.strictMode && numRepeats > 0) {
                this.split(i);
                return;
            }
        }

        // find the scale with the lowest split cost and mark the resulting splits
        final float scaleFactor = findBestScale(this.runs, this.aspectRatio, baseStrokeSize);
        markSplits(this.runs, scaleFactor, baseStrokeSize);
    }

    private static float findBestScale(final List<org.jpedal.render.output.TextRun> runs, final float aspectRatio, final float baseStrokeSize) {
        // Float.MAX_VALUE marks almost nothing, so its cost is the no-split baseline. If no trial
        // scale beats it strictly, it is returned and the final markSplits leaves the runs
        // unshifted.
        float bestScale = Float.MAX_VALUE;
        markSplits(runs, Float.MAX_VALUE, baseStrokeSize);

        float bestValue = computeSplitCost(runs, aspectRatio, baseStrokeSize);

        clearSplitFlags(runs);

        // About 19 trials, from 1.2 down to 0.3. Flags are cleared after each trial so trials do
        // not build on each other, and on a tie the larger scale, tried first, wins.
        for (float scale = 1.2f; scale >= 0.3f; scale -= 0.05f) {

            markSplits(runs, scale, baseStrokeSize);

            // A NaN cost, from having no unshifted pairs, never compares below bestValue, so that
            // scale is never chosen.
            final float splitCost = computeSplitCost(runs, aspectRatio, baseStrokeSize);
            if (splitCost < bestValue) {
                bestValue = splitCost;
                bestScale = scale;
            }
            clearSplitFlags(runs);
        }
        return bestScale;
    }

    private static void clearSplitFlags(final List<org.jpedal.render.output.TextRun> runs) {
        runs.forEach(r -> r.setShifted(false));
    }

    private static void markSplits(final List<org.jpedal.render.output.TextRun> runs, final float scaleFactor, final float baseStrokeSize) {
        for (int i = 1; i < runs.size(); i++) {
            final org.jpedal.render.output.TextRun run1 = runs.get(i);
            final float baseOffset = run1.getMetrics().offset();
            // whitespace runs and runs following them are never marked
            final boolean split = baseOffset / baseStrokeSize > scaleFactor && !run1.isStartingWithSpace() && !runs.get(i - 1).isStartingWithSpace();
            if (split) {
                run1.setShifted(true);
            }
        }
    }

    private static float computeSplitCost(final List<org.jpedal.render.output.TextRun> runs, final float aspectRatioBlock, final float baseStrokeSize) {
        // Shifted runs are left out of this average, so marking also moves the baseline the
        // deviations are measured from.
        final float averageSpacing = averageSpacing(runs, aspectRatioBlock, false);
        float cost = 0;
        for (int i = 1; i < runs.size(); i++) {
            float deviation = runs.get(i).getMetrics().offset() - averageSpacing;
            if (runs.get(i).isShifted()) {
                // if we're shifted, we want to minimise the deviation from the shift: this is the expected value plus
                // the scale factor
                deviation -= (baseStrokeSize + averageSpacing);
            }
            cost += Math.abs(deviation);
        }
        return cost;
    }

    private void split(final int index) {

        // Shift marks are cleared because each child is processed afresh and sets its own.
        this.runs.forEach(r -> r.setShifted(false));

        final List<org.jpedal.render.output.TextRun> subList1 = this.runs.subList(0, index);
        final org.jpedal.render.output.TextBlock child1 = new org.jpedal.render.output.TextBlock(subList1, this.strictMode, this.nonBreakingSpaces);
        this.children.add(child1);

        // skip past whitespace
        int i = index;
        // Whitespace runs at the split point are dropped. If only whitespace remains, there is no
        // second child.
        while (i < this.runs.size() && Character.isWhitespace(this.runs.get(i).getText().charAt(0))) {
            i++;
        }

        if (i < this.runs.size()) {
            final List<org.jpedal.render.output.TextRun> subList2 = this.runs.subList(i, this.runs.size());
            final org.jpedal.render.output.TextBlock child2 = new org.jpedal.render.output.TextBlock(subList2, this.strictMode, this.nonBreakingSpaces);
            this.children.add(child2);
        }
    }

    /**
     * Get the bounding rect of the complete TextBock as an array [x, y, width, height].
     */
    public final float[] getBounds() {
        // bounds() is read as [x0, y0, x1, y1], and the union is returned as x, y, width, height,
        // e.g. [0,0,5,10] and [4,0,9,12] give [0,0,9,12].
        final float[] r = this.firstRun.getMetrics().bounds();
        float x0 = r[0];
        float x1 = r[2];
        float y0 = r[1];
        float y1 = r[3];
        // expand coordinates
        for (int j = 1; j < this.runs.size(); j++) {
            final org.jpedal.render.output.TextRun run = this.runs.get(j);
            final float[] der = run.getMetrics().bounds();
            if (x0 > der[0]) {
                x0 = der[0];
            }
            if (y0 > der[1]) {
                y0 = der[1];
            }
            if (x1 < der[2]) {
                x1 = der[2];
            }
            if (y1 < der[3]) {
                y1 = der[3];
            }
        }
        return new float[]{x0, y0, x1 - x0, y1 - y0};
    }

    /**
     * Gets the underlying StyleID for this TextRun.
     */
    public final TextStyle getFontMetrics() {
        return this.firstRun.getStyle();
    }

    public final boolean hasNewLine() {
        for (final org.jpedal.render.output.TextRun tr : this.runs) {
            if (tr.isStrongRtl()) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasWhitespace() {
        for (final org.jpedal.render.output.TextRun tr : this.runs) {
            if (tr.isCombining()) {
                return true;
            }
        }
        return false;
    }
}
