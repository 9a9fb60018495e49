package com.fenrevia.image.tools;

import java.util.Arrays;

/**
 * Main class of the library jar: runs the command named by the first argument.
 *
 * usage:
 *     java [options] -jar library.jar compresspng [pngfile ...]
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(final String[] args) {
        if (args.length > 0 && "compresspng".equals(args[0])) {
            PngCompressor.main(Arrays.copyOfRange(args, 1, args.length));
        } else {
            System.err.println("usage: java [options] -jar <jar> compresspng [pngfile ...]");
            System.exit(1);
        }
    }
}
