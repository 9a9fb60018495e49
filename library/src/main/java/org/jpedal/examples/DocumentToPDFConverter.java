package org.jpedal.examples;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * 
 * This class is used to convert Microsoft and Open Office document formats to PDF format. This is done using a <code>ProcessBuilder</code>
 * to invoke the Open Office system binary.
 * 
 *
 */
public final class DocumentToPDFConverter {

	/**
	 * Always ends with a file separator, so the profile path built in convert can be appended
	 * directly.
	 */
	private static final String tempDir;
	
	static {
		
		String prop = System.getProperty("java.io.tmpdir");
		
		//Append file separator if required.
		if (!prop.endsWith("/") && !prop.endsWith("\\")) {
			prop+= System.getProperty("file.separator");
		}
		
		tempDir = prop;
		
	}
	
	/**
	 * A non-exhaustive set of convertible file extensions.
	 */
	private static final String[] convertibleExtensions= {"ODT","FODT","ODS","FODS","ODP","FODP","ODB","ODG","FODG","ODF",
															"SXW","STW","SXC","STC","SXI","STI","SXD","STD","SXM",
															"DOCX","XLSX","PPTX",
															"DOC","DOT","PPT","PPS","POT","XLS","XLW","XLT"};
	/**
	 * Holds upper-case names only; hasConvertibleFileType upper-cases before lookup, so
	 * "report.docx" matches "DOCX".
	 */
	private static final Set<String> convertibleExtensionSet= new HashSet<String>(Arrays.asList(convertibleExtensions));

	/**
	 * Private Constructor
	 */
	private DocumentToPDFConverter() {
		
	}
	/**
	 * Invoke Open Office binary to convert this file to PDF. The PDF file with the same name minus extension and ending
	 * in ".pdf" should be present in the same directory as the input file when this method completes successfully. 
	 * @param inputFile This is the file which we wish to convert.
	 * @param libreOfficeBinary Path to the libreoffice/ooffice binary
	 * @param overwrite Whether to overwrite existing pdf file with same name in same location
	 * @return a status code indicating the result of the process. A value of 0 indicates success.
	 * @throws FileNotFoundException Thrown if the input file specified does not exist.
	 * @throws InterruptedException Thrown if the thread is interrupted
	 * @throws IOException Thrown if the input file has no valid extension, the output file already exists and may not be overwritten, or there was a problem starting the process.
	 */
	public static int convert(final File inputFile, final String libreOfficeBinary, final boolean overwrite) throws IOException, InterruptedException {
		if (!inputFile.exists()) {
			throw new FileNotFoundException(inputFile.getAbsolutePath());
		}
		// Only a dot in the file name itself counts; a dot in a directory name is ignored.
		final int exti = inputFile.getAbsolutePath().lastIndexOf('.');
		
		if (exti > 0 && exti > inputFile.getAbsolutePath().lastIndexOf(File.separatorChar)) {
			
			final String outputPath = (inputFile.getAbsolutePath().substring(0, exti) + ".pdf"); 
			final File outputFile = new File(outputPath);
			if (outputFile.exists()) {
				if (!overwrite) {
					throw new IOException("Output file already exists: "+outputPath);
				} else {
					outputFile.delete();
				}
			}
			final String profileDir = (tempDir+"LO-"+UUID.randomUUID()).replace("\\","/");
			final ProcessBuilder pb = new ProcessBuilder(
					libreOfficeBinary,
					"-env:UserInstallation=file:///"+profileDir,
					"--headless",
					"--convert-to",
					"pdf",
					inputFile.getName());
			
			// Only the file name is passed to the binary, so the working directory must be the
			// input's folder; the PDF is written there.
			pb.directory(inputFile.getParentFile());
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			Process p = null;
			// The finally block removes the profile even when start fails or waitFor is
			// interrupted.
			try {
				p = pb.start();
				p.getOutputStream().close();
				// Returns the process exit code; 0 means success.
				return p.waitFor();
			} finally {
				//Clean up once we are done
				if (p != null) {
					p.destroy();
				}
				deleteRecursively(new File(profileDir));
			}

		} else {
			throw new IOException("Document does not have a valid file extension: "+inputFile.getAbsolutePath());
		}
				
	}
	
	/**
	 * Invoke Open Office binary to convert this file to PDF. The PDF file with the same name minus extension and ending
	 * in ".pdf" should be present in the same directory as the input file when this method completes successfully. 
	 * This methods will not overwrite an existing file.
	 * @param inputFile This is the file which we wish to convert.
	 * @param libreOfficeBinary Path to the libreoffice/ooffice binary
	 * @return a status code indicating the result of the process. A value of 0 indicates success.
	 * @throws FileNotFoundException Thrown if the input file specified does not exist.
	 * @throws InterruptedException Thrown if the thread is interrupted
	 * @throws IOException Thrown if the input file has no valid extension, the output file already exists, or there was a problem starting the process.
	 */
	public static int convert(final File inputFile, final String libreOfficeBinary) throws IOException, InterruptedException {
		return convert(inputFile,libreOfficeBinary,false);
	}
	
	/**
	 * 
	 * @param f - File to check
	 * @return true if this is a supported file type that can be converted to pdf
	 */
	public static boolean hasConvertibleFileType(final File f) {
        final int exti = f.getAbsolutePath().lastIndexOf('.');
        
        if (exti > 0 && 
        		convertibleExtensionSet.contains(f.getAbsolutePath().substring(exti+1).toUpperCase())) {
        	return true;
        } else {
        	return false;
        }
	}
	
	private static void deleteRecursively(final File dir) {
		final File[] children = dir.listFiles();
		// listFiles returns null for a missing path or a plain file, and then only dir.delete()
		// runs.
		if (children != null) {
			for (File file : children) {
				if (file.isDirectory()) {
					deleteRecursively(file);
				}
				// Runs after the recursive call, because a directory must be emptied before it can
				// be deleted.
				file.delete();
			}
		}
		dir.delete();
	}

}
