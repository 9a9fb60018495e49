/*
 * Groups incoming text runs into blocks and hands out finished blocks in arrival order. Runs are
 * merged into the open block until one is refused; the open block is then processed and queued,
 * with any children it split into queued in its place, depth first. Callers add all runs, call
 * flush so the last open block is queued, then drain with hasBlocks and nextBlock.
 */
package org.jpedal.render.output;

import java.util.LinkedList;
import java.util.Queue;

final class TextBlockQueue {

    private final Queue<TextBlock> queue = new LinkedList<>();
    private org.jpedal.render.output.TextBlock current;
    private final boolean nonBreakingSpaces;
    private final boolean strictMode;
    private final boolean bypassMerge;

    TextBlockQueue(final boolean nonBreakingSpaces, final boolean strictMode, final boolean bypassMerge) {
        this.nonBreakingSpaces = nonBreakingSpaces;
        this.strictMode = strictMode;
        this.bypassMerge = bypassMerge;
    }

    /**
     * Returns true when the run was not merged, meaning it started a new block or, if its first
     * character is whitespace, was dropped with no block left open; returns false when it joined
     * the current block.
     */
    public final boolean addRun(final TextRun run) {

        /// try to add this text run to the current block
        boolean added = false;

        if (!this.bypassMerge) {
            if (this.current != null) {
                added = this.current.tryAddRun(run);
            }
        }
        // if we couldn't add this run, create a new text block
        if (!added) {
            // flush the current block if it can't be added
            if (this.current != null) {
                this.emit(this.current);
                this.current = null;
            }
            // whitespace runs do not start a new block
            if (!Character.isWhitespace(run.getText().charAt(0))) {
                this.current = new org.jpedal.render.output.TextBlock(run, this.strictMode, this.nonBreakingSpaces);
            }
        }

        if (!added) {
            return true;
        } else {
            return false;
        }
    }

    public final void flush() {
        if (this.current != null) {
            this.emit(this.current);
            this.current = null;
        }
    }

    private void emit(final TextBlock block) {
        // process must run before hasChildren, because hasChildren throws on an unprocessed block;
        // each child is a new block, so its own process call in the recursion is its first.
        block.process();
        if (block.hasChildren()) {
            for (final TextBlock child : block.getChildren()) {
                this.emit(child);
            }
        } else {
            this.queue.add(block);
        }
    }

    public final boolean hasBlocks() {
        return !this.queue.isEmpty();
    }

    public final TextBlock nextBlock() {
        if (!this.queue.isEmpty()) {
            // retrieve and remove first
            final TextBlock tb = this.queue.remove();
            // Only emit adds to the queue and it always processes first, so this holds for every
            // block queued here.
            if (!tb.getChildrenProcessed()) {
                throw new RuntimeException("TextBlock has been incorrectly added to the queue directly. Call TextHandler::addTextBlockToQueue instead.");
            }
            return tb;
        } else {
            return null;
        }
    }
}
