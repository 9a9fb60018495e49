/*
 * Holds the version byte and 24-bit flags read by BoxReader.readFullBox.
 */
package com.fenrevia.image.heif.data;

class FullBox {

    public int version;
    public int flags;
}
