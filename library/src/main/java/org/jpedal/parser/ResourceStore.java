package org.jpedal.parser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Store of the objects of the open document; reads a stored file back.
 */
public class ResourceStore {

    /**
     * @param path file to read
     * @param key unused here, kept for stores that hold encrypted files
     */
    public static byte[] readBytes(final String path, final Object key) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}
