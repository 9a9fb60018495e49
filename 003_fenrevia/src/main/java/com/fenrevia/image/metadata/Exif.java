package com.fenrevia.image.metadata;

/**
 * PLACEHOLDER until the metadata readers are written: declared so that the library compiles
 */
public class Exif {
}
