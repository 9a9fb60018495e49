/*
 * Holds the settings for TIFF encoding: compression format, X and Y resolution with their unit,
 * and an XMP metadata string. The constructor first fills compression and resolution from system
 * properties, and the setters can override them afterwards. With no properties set, compression is
 * DEFLATE_BETTER_COMPRESSION, the unit is NONE and both resolutions are -1.
 */
package com.fenrevia.image.tiff.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

import java.util.Arrays;

/**
 * Represents encoder options for Tiff
 */
public class TiffEncoderOptions implements EncoderOptions{

    /**
     * -1 means no resolution was given; it only changes through the dpi property or the setters.
     */
    private int xresolution = -1, yresolution = -1;
    private String xmpMetaData;

    private TiffResolutionUnit resolutionUnit = TiffResolutionUnit.NONE;

    private TiffCompressionFormat tiffCompression = TiffCompressionFormat.DEFLATE_BETTER_COMPRESSION;

    public TiffEncoderOptions(){
        setJVMparams();
    }

    private void setJVMparams(){
        final String compression = System.getProperty("image.tiff.compression");

        // Each property sets the message just before it is parsed, so the thrown error names the
        // property that failed.
        String errorMessage = "";
        try {
            if(compression != null) {
                errorMessage = "'" + compression + "' for 'image.tiff.compression'. The following arguments are accepted : "
                        + Arrays.toString(TiffCompressionFormat.values());
                // The value is upper-cased before it is matched against the enum names, so a
                // lower-case spelling of a constant is accepted too.
                tiffCompression = TiffCompressionFormat.valueOf(compression.toUpperCase());
            }

            final String dpi = System.getProperty("image.tiff.dpi");
            if(dpi != null) {
                errorMessage = "'" + dpi
                        + "' for 'image.tiff.dpi'. The following arguments are accepted : Any positive number.  ";
                // One dpi value sets both axes and switches the unit to INCH; text such as "72.5"
                // makes parseInt throw.
                resolutionUnit = TiffResolutionUnit.INCH;
                xresolution = Integer.parseInt(dpi);
                yresolution = Integer.parseInt(dpi);
            }
        } catch (final Exception ex){
            // Both an unknown compression name and an unparsable dpi value end up here, so the
            // constructor fails with an unchecked exception.
            throw new RuntimeException("Invalid argument passed : " + errorMessage);
        }
    }

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.TIFF;
    }

    public void setCompressionFormat(TiffCompressionFormat tiffCompression) {
        this.tiffCompression = tiffCompression;
    }

    public TiffCompressionFormat getCompressionFormat() {
        return tiffCompression;
    }

    public void setXmpMetaData(final String xmpMetaData) {
        this.xmpMetaData = xmpMetaData;
    }

    public String getXmpMetaData() {
        return xmpMetaData;
    }

    public int getYResolution() {
        return yresolution;
    }

    public int getXResolution() {
        return xresolution;
    }

    public void setResolutionUnit(TiffResolutionUnit resolutionUnit) {
        this.resolutionUnit = resolutionUnit;
    }

    public TiffResolutionUnit getResolutionUnit() {
        return this.resolutionUnit;
    }

    public void setXResolution(final int xresolution) {
        this.xresolution = xresolution;
    }

    public void setYResolution(final int yresolution) {
        this.yresolution = yresolution;
    }
}
