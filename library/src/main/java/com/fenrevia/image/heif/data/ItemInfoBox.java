/*
 * Plain holder for an item info box's version/flags bytes, entry count and a single entry.
 */
package com.fenrevia.image.heif.data;

class ItemInfoBox {

    public byte[] versionFlags = new byte[4];
    public int entryCount;
    public ItemInfoEntry itemInfos;
}
