/*
 * Metadata subclass that tags itself as PNG on construction, carries an optional Exif object, and
 * renders itself as a JSON object string.
 */
package com.fenrevia.image.png.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;

import org.jpedal.render.output.json.Json;
import org.jpedal.render.output.json.JsonObject;

public class PngMetadata extends Metadata {

    private Exif exif;

    public PngMetadata() {
        this.type = ImageFormat.PNG_IMAGE;
    }

    public void setExif(Exif exif) {
        this.exif = exif;
    }

    public Exif getExif() {
        return exif;
    }

    @Override
    public String toString() {
        JsonObject result = Json.object();

        this.addGenericParams(result);

        // Exif is added only when set, stored as its toString text rather than as nested JSON.
        if (this.exif != null) {
            result.add("Exif", this.exif.toString());
        }

        return result.toString();
    }
}
