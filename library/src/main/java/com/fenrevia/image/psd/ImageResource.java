/*
 * Records one image resource block found while scanning the resources section: its id, its name,
 * where its data starts (offset) and how many bytes the data spans (len, rounded up to even); the
 * data bytes themselves are not kept.
 */
package com.fenrevia.image.psd;

public class ImageResource {

    public int id;
    public String name;
    public int offset;
    public int len;

    public ImageResource() {}

    @Override
    public String toString() {
        return "ImageResource{" +
                "id=" + id +
                ", name=" + name +
                ", offset=" + offset +
                ", len=" + len +
                '}';
    }
}
