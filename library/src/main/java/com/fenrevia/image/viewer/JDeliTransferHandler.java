/*
 * Handles files dropped onto the viewer. canImport accepts any data; importData asks getImport for
 * a Java file list and, when exactly one file was dropped, opens it in a new ImageTab that is
 * added to the viewer's tabs and displayed. Exceptions are logged and reported as a failed import.
 */
package com.fenrevia.image.viewer;

import com.fenrevia.image.process.ImageProcessingOperations;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

import org.jpedal.utils.LogWriter;

public class JDeliTransferHandler extends TransferHandler {

    private final JDeliImageViewer viewer;

    JDeliTransferHandler(final JDeliImageViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean canImport(final JComponent dest, final DataFlavor[] flavors) {
        return true;
    }

    /**
     * used for drag and drop to get dropped files
     */
    @Override
    public boolean importData(final JComponent src, final Transferable transferable) {

        try {
            final Object dragImport = getImport(transferable);

            if (dragImport instanceof List<?>) {

                final List<File> files = (List<File>) dragImport;
                // A list with zero files also fails this test, so it gets the same message as
                // several files.
                if (files.size() == 1) {
                    openFile(files.get(0).getAbsolutePath());
                } else {
                    JOptionPane.showMessageDialog(viewer, "You may only import 1 file at a time");
                }
            }
        } catch (final Exception e) {
            LogWriter.writeLog("Exception e " + e.getMessage());
            return false;
        }

        return true;
    }

    static Object getImport(final Transferable transferable) {

        final DataFlavor[] flavors = transferable.getTransferDataFlavors();
        DataFlavor listFlavor = null;

        final int lastFlavor = flavors.length - 1;
        for (int f = 0; f <= lastFlavor; f++) {
            // If several flavors are file lists, the last one found is used.
            if (flavors[f].isFlavorJavaFileListType()) {
                listFlavor = flavors[f];
            }

        }

        try {
            if (listFlavor == null) {
                // Without a file-list flavor nothing is imported, yet importData still returns
                // true.
                return null;
            }

            return transferable.getTransferData(listFlavor);
        } catch (UnsupportedFlavorException | IOException e) {
            LogWriter.writeLog("Caught exception decoding transfer:" + e.getMessage());
        }

        return null;
    }

    private void openFile(final String file) {
        // Each dropped file gets its own new label and an empty operations list.
        final ImageTab tab = new ImageTab(new File(file), new JLabel(), new ImageProcessingOperations());
        viewer.tabs.add(tab);
        viewer.displayImage(tab);
    }
}
