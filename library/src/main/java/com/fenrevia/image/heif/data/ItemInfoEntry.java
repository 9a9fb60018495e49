/*
 * Plain holder for one item info entry's version/flags, ID, type codes, protection index and name
 * and content strings.
 */
package com.fenrevia.image.heif.data;

class ItemInfoEntry {

    public byte[] versionFlags = new byte[4];
    public int itemID;
    public int itemType;
    public int itemProtectionIndex;
    public int extensionType;
    public int itemUriType;
    public String itemName;
    public String contentType;
    public String contentEncoding;
}
