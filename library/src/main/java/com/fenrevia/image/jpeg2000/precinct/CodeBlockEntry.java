package com.fenrevia.image.jpeg2000.precinct;

/**
 * Holds a code-block together with its state and data length.
 */
final class CodeBlockEntry {
    public byte state;
    /**
     * Plain mutable holder; nothing here checks dataLength against the code-block.
     */
    public int dataLength;
    public CodeBlock codeBlock;
}
