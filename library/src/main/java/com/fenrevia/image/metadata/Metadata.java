package com.fenrevia.image.metadata;

import com.fenrevia.image.ImageFormat;

import org.jpedal.render.output.json.Json;
import org.jpedal.render.output.json.JsonObject;

/**
 * What is known of an image without its pixels: its format, size and whether the library can read and write it.
 * Each format's metadata class extends it and sets the type.
 */
public class Metadata {

    protected ImageFormat type = ImageFormat.UNSUPPORTED_IMAGE;

    private int width;
    private int height;
    private boolean readable;
    private boolean writable;

    public ImageFormat getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(final boolean readable) {
        this.readable = readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(final boolean writable) {
        this.writable = writable;
    }

    /**
     * Adds the values every format has to the JSON form of the metadata
     */
    protected void addGenericParams(final JsonObject json) {
        json.put("type", type.toString());
        json.put("width", width);
        json.put("height", height);
        json.put("readable", readable);
        json.put("writable", writable);
    }

    @Override
    public String toString() {
        final JsonObject result = Json.object();
        addGenericParams(result);
        return result.toString();
    }
}
