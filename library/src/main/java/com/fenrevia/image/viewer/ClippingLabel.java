package com.fenrevia.image.viewer;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.process.ImageProcessingOperations;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * A label that lets the user draw a clip shape over an image and apply the clip.
 */
public class ClippingLabel extends JLabel {

    /**
     * Defines the possible shapes that can be clipped with. This does not include clipping with the crop clippingTool.
     */
    public enum shape {
        /**
         * Shapes the user can draw for a clip; polygon points are collected one click at a time.
         */
        RECTANGLE(), CIRCLE(), POLYGON();
    }

    /**
     * Shape drawn as the dashed preview. It is null until the first left click.
     */
    private Shape clipShape;

    /**
     * Segment i joins points[i] and points[i + 1], so segments are always one fewer than stored
     * points.
     */
    private final Shape[] polyLines = new Shape[18];
    private final Point[] points = new Point[20];
    /**
     * Counts stored points, including the start point that updateShape puts at index 0.
     */
    private int pointsNum = 0;

    /**
     * ImageProcessingOperations object used for clipping.
     */
    protected ImageProcessingOperations imops;

    /**
     * Creates a clipping cursor and adds a popup menu with options to Clip shape, Clip to Shape and Cancel.
     *
     * @param defaultShape the inital shape of the clip cursor can be either rectangle, circle or polygon.
     */
    public ClippingLabel(final JDeliImageViewer jDeliImageViewer, final shape defaultShape, final ImageTab imageTab, final BufferedImage bufferedImage) {
        this.clip(jDeliImageViewer, defaultShape, imageTab, bufferedImage);
    }

    /**
     * Actual method that handles the listeners for clippingTool.
     *
     * @param defaultShape default shape of the clip JLabel, can be rectangle, circle or polygon
     */
    protected void clip(final JDeliImageViewer jDeliImageViewer, final shape defaultShape, final ImageTab imageTab, final BufferedImage bufferedImage) {
        this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

        // One-element arrays so the anonymous listeners can change these flags, since captured
        // locals must be effectively final.
        final boolean[] drawing = {false};
        final boolean[] clipSelected = {true};

        // The motion listener only redraws the preview. It is removed when the popup opens, which
        // freezes the outline in place.
        final MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mouseMoved(final MouseEvent e) {
                if (clipSelected[0]) {
                    // Bounds are inclusive of the component's width and height. Outside them the
                    // cursor reverts to the default.
                    if (e.getX() >= 0 && e.getY() >= 0 && e.getX() <= e.getComponent().getWidth() && e.getY() <= e.getComponent().getHeight()) {
                        if (drawing[0]) {
                            setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                            // The preview runs from the start point (or, for a polygon, the last
                            // stored point) to the cursor.
                            clipShape = updateShape(defaultShape, new Point(e.getX(), e.getY()), false, false);
                            repaint();
                        } else {
                            setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                        }
                    } else {
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            }
        };
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (clipSelected[0]) {
                    // Clicks at x or y of 0 or less are rejected with a message.
                    if (e.getX() > 0 && e.getY() > 0) {
                        if (e.getButton() == MouseEvent.BUTTON1 && !e.isControlDown()) {
                            // The first left click (drawing still false) stores the start point
                            // and yields null. Later clicks return a preview shape.
                            clipShape = updateShape(defaultShape, new Point(e.getX(), e.getY()), !drawing[0], false);
                            if (defaultShape == shape.POLYGON) {
                                // On the first click the start point is already stored by
                                // updateShape, so only later clicks append here, up to 18 points.
                                if (drawing[0] && pointsNum < 18) {
                                    points[pointsNum] = new Point(e.getX(), e.getY());
                                    pointsNum++;
                                }

                                // Once two points exist, the segment between the two newest points
                                // is kept for painting.
                                if (pointsNum > 1) {
                                    polyLines[pointsNum - 2] = new Line2D.Double(points[pointsNum - 2], points[pointsNum - 1]);
                                    // The message appears when the 18th point is added and on each
                                    // click after it.
                                    if (pointsNum == 18) {
                                        JOptionPane.showMessageDialog(e.getComponent(), "Polygon sides limit reached");
                                    }
                                    repaint();
                                }
                            }
                            // From here on, mouse movement updates the preview.
                            drawing[0] = true;
                        } else if (e.getButton() == MouseEvent.BUTTON3 || (e.isControlDown() && e.getButton() == MouseEvent.BUTTON1)) {
                            drawing[0] = false;
                            removeMouseListener(ma);

                            // With this cleared, further clicks and moves on this label are
                            // ignored.
                            clipSelected[0] = false;
                            /*
                                Handles the actions of the popup menu
                             */
                            final JPopupMenu popup = new JPopupMenu();
                            final JButton clipShapeButton = new JButton("Clip shape");
                            clipShapeButton.addActionListener(ev -> {
                                // A lambda does not rebind this, so it is the enclosing click
                                // listener, which clipShape then removes. The finishing click e
                                // supplies the far corner for a rectangle or circle.
                                clipShape(jDeliImageViewer, imageTab, e, defaultShape, bufferedImage, this, false);
                                popup.setVisible(false);
                            });
                            popup.add(clipShapeButton);

                            popup.addSeparator();
                            final JButton clipToShapeButton = new JButton("Clip to shape");
                            clipToShapeButton.addActionListener(ev -> {
                                clipShape(jDeliImageViewer, imageTab, e, defaultShape, bufferedImage, this, true);
                                popup.setVisible(false);
                            });
                            popup.add(clipToShapeButton);

                            popup.addSeparator();
                            final JButton cancel = new JButton("Cancel");
                            cancel.addActionListener(ev -> {
                                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                popup.setVisible(false);
                                // Cancel removes the click listener, redraws the tab and detaches
                                // this label without clipping.
                                removeMouseListener(this);
                                jDeliImageViewer.draw(imageTab);
                                imageTab.getImageLabel().remove(imageTab.getClippingLabel());
                            });
                            popup.add(cancel);

                            popup.addSeparator();
                            imageTab.getClippingLabel().setComponentPopupMenu(popup);
                            popup.show((Component) e.getSource(), e.getX(), e.getY());
                        } else {
                            // Clicks with any other button remove the image label's first child.
                            imageTab.getImageLabel().remove(0);
                        }
                    } else {
                        JOptionPane.showMessageDialog(e.getComponent(), "Please select on the image");
                    }
                }
            }
        });
        this.addMouseMotionListener(ma);
    }

    /**
     * Clip the image using the Clipping tool.
     */
    private void clipShape(final JDeliImageViewer jDeliImageViewer, final ImageTab imageTab, final MouseEvent e, final shape defaultShape, final BufferedImage bufferedImage, final MouseListener mouseListener, final boolean clipTo) {
        final File file = imageTab.getFile();
        // The first clip starts from the original file. Later clips chain from the previous temp
        // file, which replaces it in the tab.
        if (imageTab.getTmp() == null) {
            imageTab.setTmp(clipImage(file, defaultShape, new Point(e.getX(), e.getY()), clipTo, bufferedImage));
        } else {
            imageTab.setTmp(clipImage(imageTab.getTmp(), defaultShape, new Point(e.getX(), e.getY()), clipTo, bufferedImage));
        }
        jDeliImageViewer.draw(imageTab);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        removeMouseListener(mouseListener);
        if (imageTab.getClippingLabel() != null) {
            imageTab.getImageLabel().remove(imageTab.getClippingLabel());
        }
    }

    /**
     * Overrides the JLabels existing paintComponent method to also draw the clipShape
     */
    @Override
    protected void paintComponent(final Graphics g) {
        // The dashed line is 2.5 wide, with 6-pixel dashes and 6-pixel gaps. Its stroked outline
        // is filled rather than drawn.
        super.paintComponent(g);
        if (this.clipShape != null) {
            final Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(Color.BLACK);
            final Stroke dashedStroke = new BasicStroke(2.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.5f, new float[]{6, 6}, 0);
            g2d.fill(dashedStroke.createStrokedShape(clipShape));
        }

        if (this.polyLines != null && this.pointsNum > 1) {
            // Paints the pointsNum - 1 committed polygon segments in addition to the preview line.
            for (int i = 0; i < this.pointsNum - 1; i++) {
                final Graphics2D g2d = (Graphics2D) g;
                g2d.setColor(Color.BLACK);
                final Stroke dashedStroke = new BasicStroke(2.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.5f, new float[]{6, 6}, 0);
                g2d.fill(dashedStroke.createStrokedShape(polyLines[i]));
            }
        }
    }

    /**
     * Calculates the shape of the clip from the default shape selected or the shape that is currently being highlighted by the mouse.
     *
     * @param shape the predefined default shape can be rectangle, circle or polygon.
     * @param point the point that needs to be added to the mouse.
     * @return the shape that the clip should take.
     */
    private Shape updateShape(final shape shape, final Point point, final boolean first, final boolean last) {
        // With first set, this only records the start point and returns null.
        if (first) {
            this.points[0] = point;
            this.pointsNum++;
        } else if (this.pointsNum >= 1) {
            final Point start = points[0];
            // Example: start (10,20) and point (60,50) give Rectangle(10, 20, 50, 30). The circle
            // is the full pie-closed ellipse inscribed in that same rectangle.
            return switch (shape) {
                case RECTANGLE ->
                        new Rectangle(Math.min(start.x, point.x), Math.min(start.y, point.y), Math.abs(point.x - start.x), Math.abs(point.y - start.y));
                case CIRCLE ->
                        new Arc2D.Double(new Rectangle(Math.min(start.x, point.x), Math.min(start.y, point.y), Math.abs(point.x - start.x), Math.abs(point.y - start.y)), 0, 360, Arc2D.PIE);
                case POLYGON -> {
                    // last closes the polygon over every stored point. Otherwise the result is
                    // just the line from the newest point to the cursor.
                    if (last) {
                        final int[] x = new int[this.pointsNum];
                        final int[] y = new int[this.pointsNum];
                        for (int f = 0; f < this.pointsNum; f++) {
                            x[f] = (int) this.points[f].getX();
                            y[f] = (int) this.points[f].getY();
                        }
                        yield new Polygon(x, y, this.pointsNum);
                    } else {
                        yield new Line2D.Double(this.points[this.pointsNum - 1].x, this.points[this.pointsNum - 1].y, point.x, point.y);
                    }
                }
            };
        }
        // Null when no start point has been stored yet.
        return null;
    }

    /**
     * Method that calls on the ImageProcessingOperations to clipping part of image
     *
     * @return temp file written to
     */
    private File clipImage(final File file, final shape shape, final Point point, final boolean clipTo, final BufferedImage bufferedImage) {
        // A fresh operations object each time, so only this clip is applied.
        imops = new ImageProcessingOperations();
        this.imops.clip(updateShape(shape, point, false, true), clipTo);
        return applyClip(file, bufferedImage);
    }

    /**
     * Applies the clip and saves the image
     *
     * @return temp file written to
     */
    protected File applyClip(final File file, BufferedImage bufferedImage) {
        // The file supplies only the format, which is the text after the last dot: "photo.png"
        // gives "png". A name with no dot yields the whole name. The pixels come from
        // bufferedImage.
        String format = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        File tmp = null;
        try {
            tmp = File.createTempFile("tmp", '.' + format);
            bufferedImage = this.imops.apply(bufferedImage);
            JDeli.write(bufferedImage, format, tmp);
        } catch (final Exception ex) {
            // Temp-file, processing and write failures are rethrown unchecked.
            throw new RuntimeException(ex);
        }
        return tmp;
    }
}
