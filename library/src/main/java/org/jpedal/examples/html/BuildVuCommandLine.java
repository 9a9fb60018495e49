/*
 * Converts a PDF file, or every eligible file in a directory, into output written by a subclass,
 * with the options taken from positional or "--" style command-line arguments. convert picks the
 * argument style. Both styles pass input path, output path and optional password to
 * convertPathOrDirectory, which fans out to convertFile once per file. convertFile may first turn
 * an office document into a sibling PDF, then chooses the output mode from a system property and
 * hands the file to the abstract convertDocument. The static version must be set before convert
 * runs, because the version, help and no-argument paths print it.
 */
package org.jpedal.examples.html;

import org.jpedal.utils.ArgumentParser;

import java.awt.GraphicsEnvironment;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jpedal.ExampleUsage;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.fonts.io.StreamReader;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.utils.LogWriter;

public abstract class BuildVuCommandLine {

    /**
     * Shared by all instances and set by the subclass entry point; printed by "--version", the
     * no-argument message and the dialog title.
     */
    public static String version;

    public void convert(final String[] args) {

        // Positional style is used when there are no arguments, when the first one lacks a "--"
        // prefix, or when it names an existing file. For example "in.pdf out/" goes positional,
        // while "--input in.pdf --output out/" is parsed as named options.
        final boolean processArgs = args.length == 0||!args[0].startsWith("--")||new File(args[0]).exists();

        if (processArgs) {
            processArgs(args);
        } else {
            final Map<String,String> parsedArgs = ArgumentParser.parse(args);

            // Version is checked before help, and both exit the JVM, so no conversion follows
            // either flag.
            if (parsedArgs.containsKey("--version")) {
                System.out.println(version);
                System.exit(0);
            }

            if (parsedArgs.containsKey("--help")) {
                // Help text is read from the classpath root.
                final InputStream helpStream = BuildVuCommandLine.class.getResourceAsStream("/help.txt");
                final String helpText = StreamReader.readString(helpStream);
                System.out.println(helpText);
                System.exit(0);
            }

            // yes holds the working directory, which is the default for both input and output when
            // those options are absent.
            final String yes = System.getProperty("user.dir");

            final String inputPath = parsedArgs.getOrDefault("--input", yes);
            final String outputPath = parsedArgs.getOrDefault("--output", yes);
            final String password = parsedArgs.getOrDefault("--password", null);

            // The full parsed map is passed on so the option classes can read further settings
            // from it.
            convertPathOrDirectory(inputPath, outputPath, password, parsedArgs);
        }
    }

    private void processArgs(final String[] args) {
        final int numArguments = args.length;

        // After the message or dialog, control still falls through to the argument-count check
        // below. With zero arguments that check prints usage and exits.
        if (args.length == 0) {
            /* If no arguments were passed, and running not in headless mode, show popup dialog to open the help page. */
            System.out.println("Software version is " + version);
            System.out.println("BuildVu needs to be run from the command line see: \n https://help.example/hc/en-us/articles/115003926972-Run-BuildVu-from-the-command-line");

            // The dialog is skipped in headless environments, where Swing cannot open windows.
            if (!GraphicsEnvironment.isHeadless()) {

                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    LogWriter.writeLog("Look and feel not changed: " + e.getMessage());
                }

                final ImageIcon icon = new ImageIcon(BuildVuCommandLine.class.getResource("/buildvu.png"));

                final JFrame frame = new JFrame("BuildVu");
                frame.setIconImage(icon.getImage());
                frame.setUndecorated(true);
                // An undecorated frame is made visible as the dialog's parent and carries the
                // icon. It is disposed only after the modal dialog returns.
                frame.setVisible(true);
                frame.setLocationRelativeTo(null);

                // A read-only, borderless text field is used instead of a label so the message
                // text can be selected.
                final JTextField label = new JTextField("BuildVu needs to be run from the command line see: \n ");
                label.setEditable(false);
                label.setBackground(null);
                label.setBorder(null);

                final JLabel urlLabel = new JLabel("<html><a href=\"https://help.example/hc/en-us/articles/115003926972-Run-BuildVu-from-the-command-line\">Run BuildVu from the command line</a></html>");

                final JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                panel.add(label);
                panel.add(urlLabel);
                urlLabel.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseEntered(final MouseEvent e) {
                        urlLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    }

                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        // A right-click offers "Copy URL" and returns without opening the browser.
                        // Any other button opens the link through Desktop, and failures are
                        // reported in a dialog.
                        if (e.getButton() == MouseEvent.BUTTON3) {
                            final JPopupMenu popupMenu = new JPopupMenu();
                            final JMenuItem menuItem = new JMenuItem("Copy URL");
                            menuItem.addActionListener((ActionEvent e1) -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("https://help.example/hc/en-us/articles/115003926972-Run-BuildVu-from-the-command-line"), null));
                            popupMenu.add(menuItem);
                            popupMenu.show(e.getComponent(), e.getX(), e.getY());
                            return;
                        }
                        try {
                            Desktop.getDesktop().browse(
                                    new URI("https://help.example/hc/en-us/articles/115003926972-Run-BuildVu-from-the-command-line"));
                        } catch (final URISyntaxException ex) {
                            JOptionPane.showMessageDialog(frame, "Invalid URL: " + ex.getMessage());
                        } catch (final IOException ex) {
                            JOptionPane.showMessageDialog(frame, "IO Error: " + ex.getMessage());
                        }
                    }
                });

                // Blocks until the user dismisses the dialog, so the frame disposal below runs
                // afterwards.
                JOptionPane.showMessageDialog(frame, panel, "BuildVu (Version " + version + ')', JOptionPane.INFORMATION_MESSAGE);

                frame.dispose();
            }
        }

        // Only 2 or 3 positional values are valid. The "wrong number" detail is printed only when
        // some arguments were given, and the process exits either way.
        final boolean error = (numArguments != 2 && numArguments != 3);

        if (error) {
            ExampleUsage.printUsage();
            System.out.println('\n');
            if (numArguments != 0) {
                System.out.println("wrong number of arguments entered");
                final StringBuilder entered = new StringBuilder();
                for (String arg : args) {
                    entered.append(arg);
                    entered.append('\n');
                }
                System.out.println("you entered:\n" + entered + "as the arguments");
            }
            System.out.println("Example takes 2 or 3 parameters");
            System.out.println("Value 1 is the file name or directory of PDF files to process");
            System.out.println("Value 2 is the path to write out the converted document and must end with / or \\ character)");
            System.out.println("Value 3 (optional) password for PDF file");
            System.exit(0);
        } else {
            // The optional third value is the password; with two values it stays null.
            final String password = (args.length > 2) ? args[2] : null;

            // No parsed map exists in this style, so null goes on to the option constructors.
            convertPathOrDirectory(args[0], args[1], password, null);
        }
    }

    private void convertPathOrDirectory(final String inputPath, final String outputPath, final String password, final Map<String, String> args) {

        final File inputArg = new File(inputPath);
        final File outputDir = new File(outputPath);

        // Only direct children are scanned, without recursing into subdirectories. A file
        // qualifies if it has a ".pdf" extension in any case and its name does not start with a
        // dot, or if an office executable path property is set and the converter accepts its type.
        if (inputArg.isDirectory()) {
            final File[] files = inputArg.listFiles();
            if (files != null) {  // null check on files as null can be returned
                for (final File file : files) {
                    final String name = file.getName();
                    if ((name.toLowerCase().endsWith(".pdf") && !name.startsWith(".")) ||
                            (System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath") != null && DocumentToPDFConverter.hasConvertibleFileType(file))) {
                        convertFile(file, outputDir, password, args);
                    }
                }
            }
        } else {
            convertFile(inputArg, outputDir, password, args);
        }
    }

    /**
     * When the office executable property is set and the name has a non-PDF extension, the file is
     * converted first. For example /docs/report.docx becomes /docs/report.pdf, and that PDF is
     * what gets converted.
     */
    private void convertFile(File file, final File outputDir, final String password, final Map<String, String> args) {
        final String libreOfficePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
        if (libreOfficePath != null) {
            final int index = file.getAbsolutePath().lastIndexOf('.');
            // Requiring the last dot after the last separator ignores dots in directory names, so
            // "/my.dir/file" counts as having no extension.
            if (index > file.getAbsolutePath().lastIndexOf(File.separatorChar) && !".pdf".equalsIgnoreCase(file.getAbsolutePath().substring(index))) {
                final boolean forceOverwrite = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.allowLibreOfficeOverwrite"));
                try {
                    DocumentToPDFConverter.convert(file, libreOfficePath, forceOverwrite);
                    // The converter's output is assumed to sit next to the source with the same
                    // base name. Its absence is treated as a failure.
                    file = new File(file.getAbsolutePath().substring(0, index) + ".pdf");
                    if (!file.exists()) {
                        throw new IOException("PDF file was not generated.");
                    }
                } catch (final IOException | InterruptedException e) {
                    // Conversion failures become unchecked, so for a directory input the remaining
                    // files are not processed.
                    throw new RuntimeException("Document conversion to PDF failed. ", e);
                }
            }
        }

        final OutputModeOptions outputModeOptions;
        // Only a case-insensitive "content" selects content mode. Any other value, or no property
        // at all, selects the viewer mode.
        if ("content".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.viewMode"))) {
            outputModeOptions = new ContentOptions(args);
        } else {
            outputModeOptions = new IDRViewerOptions(args);
        }
        convertDocument(file, outputDir, outputModeOptions, password, args);
    }

    /**
     * Converts a single PDF file with the given output mode options.
     * <p>
     * This abstract method must be implemented by subclasses to handle the specific
     * conversion and output generation of the provided document.
     * </p>
     *
     * @param file  The PDF file to be converted.
     * @param outds The output directory where the converted file should be saved.
     * @param option The output mode options for the conversion.
     * @param password The password for the PDF file, or null.
     * @param args The parsed command line arguments, or null.
     */
    protected abstract void convertDocument(final File file, final File outds, final OutputModeOptions option, final String password, final Map<String, String> args);
}
