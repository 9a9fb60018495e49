package com.fenrevia.image.viewer;

import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.process.ImageProcessingOperations;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Holds the state of a single tab in the viewer
 */
public class ImageTab {

    /**
     * A File object representing the currently loaded image.
     */
    private final File file;

    /**
     * The Label containing the image icon.
     */
    private final JLabel imageLabel;

    /**
     * List of pending image processing operations
     */
    private ImageProcessingOperations operations;

    /**
     * Records the zoom level the loaded image is at.
     */
    private double zoom;
    /**
     * Starts at 0, alongside a zoom of 1.
     */
    private int zoomIndex;

    /**
     * A Metadata object containing the metadata from the current file
     */
    private Metadata metadata;

    /**
     * Index of the crop operation, -1 initially.
     */
    private int cropOpIndex;


    /**
     * Index of the clip operation, -1 initially.
     */
    private int clipOpIndex;

    /**
     * Temp file currently being used
     */
    private File tmp;

    /**
     * Null until set. Each tool removes its own label from imageLabel when it finishes.
     */
    private ClippingLabel clippingLabel;
    private CroppingLabel croppingLabel;

    /**
     * A value of -1 in cropOpIndex or clipOpIndex means no crop or clip operation has been
     * recorded.
     */
    public ImageTab(final File file, final JLabel imageLabel, final ImageProcessingOperations operations) {
        this.file = file;
        this.imageLabel = imageLabel;
        this.operations = operations;
        this.zoom = 1;
        this.zoomIndex = 0;
        setup();
        this.cropOpIndex = -1;
        this.clipOpIndex = -1;
    }

    public ClippingLabel getClippingLabel() {
        return clippingLabel;
    }

    public CroppingLabel getCroppingLabel() {
        return croppingLabel;
    }

    public int getClipOpIndex() {
        return clipOpIndex;
    }

    public int getCropOpIndex() {
        return cropOpIndex;
    }

    public File getFile() {
        return file;
    }

    /**
     * Null until the first clip or crop. After that, tools read the format from this file instead
     * of the original.
     */
    public File getTmp() {
        return tmp;
    }

    public JLabel getImageLabel() {
        return imageLabel;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public ImageProcessingOperations getOperations() {
        return operations;
    }

    public double getZoom() {
        return zoom;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    public void setClippingLabel(final ClippingLabel clippingLabel) {
        this.clippingLabel = clippingLabel;
    }

    public void setCroppingLabel(final CroppingLabel croppingLabel) {
        this.croppingLabel = croppingLabel;
    }

    public void setClipOpIndex(final int clipOpIndex) {
        this.clipOpIndex = clipOpIndex;
    }

    public void setCropOpIndex(final int cropOpIndex) {
        this.cropOpIndex = cropOpIndex;
    }

    public void setOperations(final ImageProcessingOperations operations) {
        this.operations = operations;
    }

    public void setMetadata(final Metadata metadata) {
        this.metadata = metadata;
    }

    public void setTmp(final File tmp) {
        this.tmp = tmp;
    }

    public void setZoom(final double zoom) {
        this.zoom = zoom;
    }

    public void setZoomIndex(final int zoomIndex) {
        this.zoomIndex = zoomIndex;
    }

    private void setup() {
        // Fixed 500x500 area at (10,10), with the image centred in both directions.
        this.imageLabel.setBounds(10, 10, 500, 500);
        this.imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.imageLabel.setVerticalAlignment(SwingConstants.CENTER);
    }
}
