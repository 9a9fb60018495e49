/*
 * Lets the user drag a rectangle over a displayed image and crops the image to it. crop installs a
 * press/release listener and a motion listener that share state through one-element arrays and the
 * rec field. Pressing records the start point and a fresh rectangle, dragging resizes rec and
 * repaints it dashed, and releasing queues crop and scale operations in imops. applyCrop then
 * writes the result to a temp file that is stored in the tab before the viewer redraws it. After
 * the first release both listeners are removed and the label is taken off the image label, so each
 * instance handles one drag.
 */
package com.fenrevia.image.viewer;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.process.ImageProcessingOperations;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A Class that will handle the usual crop clippingTool for images.
 */
public class CroppingLabel extends JLabel {

    /**
     * Rectangle shown while dragging; null before the first press and set back to null once a crop
     * is applied, which stops paintComponent drawing it.
     */
    private Rectangle rec;
    /**
     * Built on release and read by applyCrop, so it must be set before applyCrop runs.
     */
    protected ImageProcessingOperations imops;

    /**
     * Creates a crop JLabel that restricts the cursor within the bounds of the image.
     */
    public CroppingLabel(final JDeliImageViewer jDeliImageViewer, final ImageTab imageTab, final BufferedImage bufferedImage) {
        this.crop(jDeliImageViewer, imageTab, bufferedImage);
    }

    /**
     * Actual method that handles the listeners for cropping.
     */
    protected void crop(final JDeliImageViewer jDeliImageViewer, final ImageTab imageTab, final BufferedImage bufferedImage) {
        this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

        // One-element arrays let the anonymous listeners change shared values: start stays null
        // until a valid press, dimension is set once per crop, and cropSelected turns false after
        // cropping.
        final Point[] start = {null};
        final Dimension[] dimension = {null};
        final boolean[] cropSelected = {true};

        final MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mouseDragged(final MouseEvent e) {
                if (cropSelected[0] && start[0] != null) {
                    // Width and height go negative when dragging up or left, e.g. start (100,100)
                    // dragged to (40,60) gives -60 by -40; the normalized box is only worked out
                    // on release.
                    rec.setBounds(start[0].x, start[0].y, e.getX() - start[0].x, e.getY() - start[0].y);
                    repaint();
                }
            }

            @Override
            public void mouseMoved(final MouseEvent e) {
                if (cropSelected[0]) {
                    if (e.getX() >= 0 && e.getY() >= 0 && e.getX() <= e.getComponent().getWidth() && e.getY() <= e.getComponent().getHeight()) {
                        setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                    } else {
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            }
        };
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // Only the first press counts. A press at x or y of 0 or less shows a message and
                // leaves start null, though rec is still created.
                if (cropSelected[0] && start[0] == null) {
                    if (e.getX() > 0 && e.getY() > 0) {
                        start[0] = new Point(e.getX(), e.getY());
                    } else {
                        JOptionPane.showMessageDialog(e.getComponent(), "Please select on the image");
                    }
                    rec = new Rectangle();
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                // A release with no size in either direction, such as a plain click, skips the
                // crop, but the cleanup below still runs.
                if (CroppingLabel.this.rec.width != 0 || CroppingLabel.this.rec.height != 0) {
                    final Rectangle viewerDim = jDeliImageViewer.getImageDimension(imageTab);
                    final int imageh = bufferedImage.getHeight();
                    final int imagew = bufferedImage.getWidth();
                    if (cropSelected[0] && dimension[0] == null && start[0] != null) {
                        if (e.getX() >= 0 && e.getY() >= 0 && e.getX() <= e.getComponent().getWidth() && e.getY() <= e.getComponent().getHeight()) {
                            // The top-left corner is the smaller coordinate on each axis. Example:
                            // start (200,150) and release (80,90) give origin (80,90) and size
                            // 120x60.
                            final int x = Math.min(start[0].x, e.getX());
                            final int y = Math.min(start[0].y, e.getY());
                            dimension[0] = new Dimension(Math.abs(e.getX() - start[0].x), Math.abs(e.getY() - start[0].y));
                            rec = null;
                            cropSelected[0] = false;
                            imops = new ImageProcessingOperations();
                            // crop returns the operations object to keep, so the result is
                            // reassigned; the scale is queued after it.
                            imops = imops.crop(new Rectangle(new Point(x, y), dimension[0]));
                            try {
                                // Each factor is viewer size over image size.
                                // Example: viewer 500x400 and image 1000x1000
                                // give imh 0.4 and imw 0.5, and the crop is scaled by the larger,
                                // 0.5.
                                final double imh = (double) viewerDim.height / imageh;
                                final double imw = (double) viewerDim.width / imagew;
                                imops = imops.scale(Math.max(imh, imw));
                                // The first crop names the tab's original file and later ones the
                                // previous temp file. Only its extension is used; the pixels
                                // always come from bufferedImage.
                                if (imageTab.getTmp() == null) {
                                    imageTab.setTmp(applyCrop(imageTab.getFile(), bufferedImage));
                                } else {
                                    imageTab.setTmp(applyCrop(imageTab.getTmp(), bufferedImage));
                                }
                            } catch (final Exception ex) {
                                throw new RuntimeException(ex);
                            }
                            jDeliImageViewer.draw(imageTab);
                        } else {
                            JOptionPane.showMessageDialog(e.getComponent(), "Please select on the image");
                            getGraphics().clearRect(rec.x, rec.y, rec.width, rec.height);
                        }
                    }
                }
                // Runs on every release, whether or not a crop happened, so this label never
                // answers a second drag.
                CroppingLabel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                removeMouseListener(this);
                removeMouseListener(ma);
                if (imageTab.getCroppingLabel() != null) {
                    imageTab.getImageLabel().remove(imageTab.getCroppingLabel());
                }
            }
        });
        this.addMouseMotionListener(ma);
    }

    /**
     * The format is the text after the last dot in prevFile's name, or the whole name if there is
     * no dot. A new temp file with that extension receives the image after imops is applied.
     */
    protected File applyCrop(final File prevFile, BufferedImage bufferedImage) throws Exception {
        final String format = prevFile.getName().substring(prevFile.getName().lastIndexOf('.') + 1);
        final File newFile = File.createTempFile("tmp", '.' + format);
        bufferedImage = imops.apply(bufferedImage);
        JDeli.write(bufferedImage, format, newFile);
        return newFile;
    }

    /**
     * Overrides the JLabels existing paintComponent method to also draw the rectangle for clippingLabel.
     */
    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        if (rec != null) {
            final Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(Color.BLACK);
            // Dashes are 6 pixels on and 6 off, 2.5 wide; the stroke outline is filled so only the
            // border is drawn.
            final Stroke dashedStroke = new BasicStroke(2.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.5f, new float[]{6, 6}, 0);
            g2d.fill(dashedStroke.createStrokedShape(rec));
        }
    }
}
