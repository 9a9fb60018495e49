package com.fenrevia.image.viewer;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.process.ImageProcessingOperations;
import com.fenrevia.image.process.MirrorOperations;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jpedal.utils.LogWriter;

/**
 * The image viewer: opens images (File menu or drop) in tabs, zooms, crops and clips them, applies the
 * image processing operations with undo and redo, shows their metadata and saves or converts them.
 * Crop and clip work on the image as shown and write it to the tab's temp file, which then holds the
 * operations and zoom that were applied.
 */
public class JDeliImageViewer extends JFrame {

    /**
     * Zoom factor per step of a tab's zoom index, and the largest number of steps either way.
     */
    private static final double ZOOM_STEP = 1.25;
    private static final int ZOOM_STEPS = 10;

    /**
     * The open tabs, in the order of the tabbed pane.
     */
    final List<ImageTab> tabs = new ArrayList<>();

    private final JTabbedPane tabbedPane = new JTabbedPane();

    public JDeliImageViewer() {
        super("Image Viewer");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        tabbedPane.setTransferHandler(new JDeliTransferHandler(this));
        add(tabbedPane);

        final JMenuBar bar = new JMenuBar();
        final JMenu file = new JMenu("File");
        item(file, "Open...", this::open);
        item(file, "Save as / convert...", () -> withTab(this::save));
        item(file, "Image information", () -> withTab(this::showMetadata));
        final JMenu view = new JMenu("View");
        item(view, "Zoom in", () -> withTab(tab -> zoom(tab, 1)));
        item(view, "Zoom out", () -> withTab(tab -> zoom(tab, -1)));
        final JMenu tools = new JMenu("Tools");
        item(tools, "Crop", () -> withTab(tab -> {
            tab.setCroppingLabel(new CroppingLabel(this, tab, getShownImage(tab)));
            addTool(tab, tab.getCroppingLabel());
        }));
        for (final ClippingLabel.shape shape : ClippingLabel.shape.values()) {
            item(tools, "Clip " + shape.name().toLowerCase(), () -> withTab(tab -> {
                tab.setClippingLabel(new ClippingLabel(this, shape, tab, getShownImage(tab)));
                addTool(tab, tab.getClippingLabel());
            }));
        }
        final JMenu process = new JMenu("Process");
        process(process, "Undo", ImageProcessingOperations::undo);
        process(process, "Redo", ImageProcessingOperations::redo);
        process.addSeparator();
        process(process, "Blur", ImageProcessingOperations::blur);
        process(process, "Gaussian blur", ImageProcessingOperations::gaussianBlur);
        process(process, "Sharpen", ImageProcessingOperations::sharpen);
        process(process, "Edge detection", ImageProcessingOperations::edgeDetection);
        process(process, "Emboss", ImageProcessingOperations::emboss);
        process(process, "Brighten", ops -> ops.brighten(0.1f));
        process(process, "Darken", ops -> ops.brighten(-0.1f));
        process(process, "Invert colours", ImageProcessingOperations::invertColors);
        process(process, "Greyscale", ImageProcessingOperations::toGrayscale);
        process(process, "Black and white", ImageProcessingOperations::toBinary);
        process(process, "Mirror", ops -> ops.mirror(MirrorOperations.HORIZONTAL));
        process(process, "Flip", ops -> ops.mirror(MirrorOperations.VERTICAL));
        process(process, "Rotate right", ops -> ops.rotate(90));
        process(process, "Rotate left", ops -> ops.rotate(-90));
        process(process, "Double size", ImageProcessingOperations::superScale2x);
        bar.add(file);
        bar.add(view);
        bar.add(tools);
        bar.add(process);
        setJMenuBar(bar);
        setSize(800, 650);
        setLocationRelativeTo(null);
    }

    /**
     * Starts the viewer and opens the image files given as arguments.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(() -> {
            final JDeliImageViewer viewer = new JDeliImageViewer();
            viewer.setVisible(true);
            for (final String arg : args) {
                viewer.open(new File(arg));
            }
        });
    }

    private static void item(final JMenu menu, final String name, final Runnable action) {
        final JMenuItem item = new JMenuItem(name);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    private void process(final JMenu menu, final String name, final UnaryOperator<ImageProcessingOperations> operation) {
        item(menu, name, () -> withTab(tab -> {
            operation.apply(tab.getOperations());
            draw(tab);
        }));
    }

    private void withTab(final Consumer<ImageTab> action) {
        final int index = tabbedPane.getSelectedIndex();
        if (index >= 0) {
            action.accept(tabs.get(index));
        }
    }

    private void open() {
        final JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            open(chooser.getSelectedFile());
        }
    }

    private void open(final File file) {
        final ImageTab tab = new ImageTab(file, new JLabel(), new ImageProcessingOperations());
        tabs.add(tab);
        displayImage(tab);
    }

    /**
     * Adds a tab that is in {@link #tabs} to the window, reads its metadata and draws it. A file that
     * cannot be read gets no tab and leaves {@link #tabs}.
     */
    void displayImage(final ImageTab tab) {
        try {
            tab.setMetadata(JDeli.getImageInfo(tab.getFile()));
        } catch (final Exception ex) {
            // not every readable format has metadata
            LogWriter.writeLog("Viewer: no metadata for " + tab.getFile() + ": " + ex);
        }
        draw(tab);
        if (tab.getImageLabel().getIcon() == null) {
            tabs.remove(tab);
            return;
        }
        tabbedPane.addTab(tab.getFile().getName(), new JScrollPane(tab.getImageLabel()));
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
    }

    /**
     * Shows the tab's image (its temp file if a crop or clip wrote one) with its operations applied
     * at its zoom.
     */
    void draw(final ImageTab tab) {
        final JLabel label = tab.getImageLabel();
        if (tab.getTmp() != label.getClientProperty(File.class)) {
            // a crop or clip has just written the image as it was shown
            label.putClientProperty(File.class, tab.getTmp());
            tab.setOperations(new ImageProcessingOperations());
            tab.setZoomIndex(0);
            tab.setZoom(1);
        }
        try {
            final BufferedImage image = getImage(tab);
            label.setIcon(new ImageIcon(tab.getZoom() == 1 ? image : new ImageProcessingOperations().scale(tab.getZoom()).apply(image)));
        } catch (final Exception ex) {
            showError(ex);
        }
        label.revalidate();
        label.repaint();
    }

    /**
     * Where the image is drawn in the tab's label.
     */
    Rectangle getImageDimension(final ImageTab tab) {
        final JLabel label = tab.getImageLabel();
        final Icon icon = label.getIcon();
        if (icon == null) {
            return new Rectangle();
        }
        return new Rectangle((label.getWidth() - icon.getIconWidth()) / 2, (label.getHeight() - icon.getIconHeight()) / 2,
                icon.getIconWidth(), icon.getIconHeight());
    }

    private static BufferedImage getImage(final ImageTab tab) throws Exception {
        final File file = tab.getTmp() != null ? tab.getTmp() : tab.getFile();
        final BufferedImage image = JDeli.read(file);
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
        return tab.getOperations().apply(image);
    }

    private static BufferedImage getShownImage(final ImageTab tab) {
        return (BufferedImage) ((ImageIcon) tab.getImageLabel().getIcon()).getImage();
    }

    /**
     * Lays a crop or clip tool over the image.
     */
    private void addTool(final ImageTab tab, final JLabel tool) {
        tool.setBounds(getImageDimension(tab));
        tab.getImageLabel().add(tool);
        tab.getImageLabel().repaint();
    }

    private void zoom(final ImageTab tab, final int step) {
        tab.setZoomIndex(Math.max(-ZOOM_STEPS, Math.min(ZOOM_STEPS, tab.getZoomIndex() + step)));
        tab.setZoom(Math.pow(ZOOM_STEP, tab.getZoomIndex()));
        draw(tab);
    }

    private void save(final ImageTab tab) {
        final JFileChooser chooser = new JFileChooser(tab.getFile().getAbsoluteFile().getParentFile());
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            final File file = chooser.getSelectedFile();
            try {
                // the extension names the format
                JDeli.write(getImage(tab), file.getName().substring(file.getName().lastIndexOf('.') + 1), file);
            } catch (final Exception ex) {
                showError(ex);
            }
        }
    }

    private void showMetadata(final ImageTab tab) {
        final JTextArea text = new JTextArea(tab.getMetadata() == null ? "No metadata" : tab.getMetadata().toString(), 12, 40);
        text.setLineWrap(true);
        text.setEditable(false);
        JOptionPane.showMessageDialog(this, new JScrollPane(text), tab.getFile().getName(), JOptionPane.INFORMATION_MESSAGE);
    }

    private void showError(final Exception ex) {
        LogWriter.writeLog("Viewer: " + ex);
        JOptionPane.showMessageDialog(this, String.valueOf(ex.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
    }
}
