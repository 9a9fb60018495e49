package org.jpedal.utils;

/**
 * Hook called on each escaped text block before it is written; it has nothing to check in this build.
 */
public final class TextChecker {

    private TextChecker() {
    }

    public static void check(final String text) {
    }
}
