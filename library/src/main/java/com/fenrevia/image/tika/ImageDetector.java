/*
 * Lets Tika identify images by using ImageTypeFinder. detect copies the whole input stream into
 * memory, passes those bytes to ImageTypeFinder, and turns the ImageFormat it returns into a
 * MediaType. When the stream supports mark, it is marked before reading and reset afterwards, so
 * the next detector reads it from the start. Any format without a case in the switch maps to
 * MediaType.OCTET_STREAM.
 */
package com.fenrevia.image.tika;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.ImageTypeFinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

/**
 * Adds support for all file formats supported by the ImageTypeFinder to Tika.
 */
public class ImageDetector implements Detector {

    @Override
    public MediaType detect(InputStream inputStream, Metadata metadata) throws IOException {
        if (inputStream == null) {
            throw new IOException("Stream must not be null");
        }

        // Tika hands detectors a stream that supports mark; it goes back unread to the next detector
        final boolean markSupported = inputStream.markSupported();
        if (markSupported) {
            // The mark limit is Integer.MAX_VALUE because the whole stream is read below; a
            // smaller limit could make the reset fail.
            inputStream.mark(Integer.MAX_VALUE);
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Bytes are read in 4-byte chunks until read returns -1. A 10-byte stream, for example, is
        // read as 4, 4 and 2 bytes.
        final byte[] data = new byte[4];
        int nRead;

        // wrap once so buffered bytes are not lost between reads
        final InputStream stream = TikaInputStream.get(inputStream);
        while ((nRead = stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();
        // Without mark support no reset is possible, so the caller gets back a fully consumed
        // stream.
        if (markSupported) {
            inputStream.reset();
        }

        return imageFormatToMediaType(ImageTypeFinder.getImageType(buffer.toByteArray()));
    }

    private static MediaType imageFormatToMediaType(ImageFormat imageFormat) {
        final MediaType type;
        // GIF and animated GIF share image/gif, and both HEIC kinds share image/heic; DICOM is the
        // only format mapped to an application type.
        switch (imageFormat) {
            case JPEG_IMAGE:
                type = MediaType.image("jpeg");
                break;
            case GIF_IMAGE:
            case ANIMATED_GIF:
                type = MediaType.image("gif");
                break;
            case JPEG2000_IMAGE:
                type = MediaType.image("jpx");
                break;
            case PSD_IMAGE:
                type = MediaType.image("vnd.adobe.photoshop");
                break;
            case PNG_IMAGE:
                type = MediaType.image("png");
                break;
            case SGI_IMAGE:
                type = MediaType.image("sgi");
                break;
            case TIFF_IMAGE:
                type = MediaType.image("tiff");
                break;
            case BMP_IMAGE:
                type = MediaType.image("bmp");
                break;
            case WEBP_IMAGE:
                type = MediaType.image("webp");
                break;
            case WMF_IMAGE:
                type = MediaType.image("wmf");
                break;
            case EMF_IMAGE:
                type = MediaType.image("emf");
                break;
            case HEIC_IMAGE:
            case HEIC_MULTI_FRAME_IMAGE:
                type = MediaType.image("heic");
                break;
            case DICOM_IMAGE:
                type = MediaType.application("dicom");
                break;
            default:
                type = MediaType.OCTET_STREAM;
                break;
        }

        return type;
    }
}
