/*
 * Holds the primary item ID that BoxReader.readPrimaryItemBox reads as 16 or 32 bits, depending on
 * the version.
 */
package com.fenrevia.image.heif.data;

class PrimaryItemBox {

    public byte[] versionFlags = new byte[4];
    public int itemID;
}
