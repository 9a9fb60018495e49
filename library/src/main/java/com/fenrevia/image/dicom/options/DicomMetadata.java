package com.fenrevia.image.dicom.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a DICOM image. The image type is fixed to DICOM when the object is built.
 */
public class DicomMetadata extends Metadata {

    public DicomMetadata() {
        this.type = ImageFormat.DICOM_IMAGE;
    }
}
