/*
 * Keeps a process-wide registry of which image formats are enabled for reading and writing, held
 * in two static sets that every caller shares and can change at any time. The register and
 * unregister methods add to or remove from these sets, and the isregistered checks read them.
 * Whether a format can actually be decoded or encoded is a separate question, answered by
 * SupportedFormats.
 */
package com.fenrevia.imageio;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.utility.SupportedFormats;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public final class ImageIOSupport {

    private ImageIOSupport() {
    }

    public enum InputFormat{
        AVIF,
        BMP,
        DCM,
        HEIC,
        EMF,
        GIF,
        JPEG2000,
        JPEGXL,
        JPEG,
        PNG,
        PSD,
        SGI,
        TIF,
        WEBP,
        WMF
    }

    /**
     * Mutable EnumSet that starts with HEIC and AVIF, so those two count as registered until
     * someone unregisters them.
     */
    private static final Set<InputFormat> currentSupportedReaders = EnumSet.of(InputFormat.HEIC, InputFormat.AVIF);

    /**
     * Starts with only HEIC enabled for writing.
     */
    private static final Set<OutputFormat> currentSupportedWriters = EnumSet.of(OutputFormat.HEIC);

    /**
     * Does not look at the registered sets; it only passes the name to SupportedFormats.
     */
    public static boolean jdeliSupportedformatsForDecoding(final String formatName){
        return SupportedFormats.hasDecoderSupportForImageFormat(formatName);
    }

    public static boolean jdeliSupportedformatsForEncoding(final String formatName){
        return SupportedFormats.hasEncoderSupportForImageFormat(formatName);
    }

    public static boolean isregisteredReader(final InputFormat e){
        return currentSupportedReaders.contains(e);
    }

    public static boolean isregisteredWriter(final OutputFormat e){
        return currentSupportedWriters.contains(e);
    }

    /**
     * Adding a format that is already present changes nothing; a null is not contained, so it
     * reaches EnumSet.add and throws NullPointerException.
     */
    public static void registerReader(final InputFormat formatUnderTest) {
        if(!isregisteredReader(formatUnderTest)){
            currentSupportedReaders.add(formatUnderTest);
        }
    }

    /**
     * Elements are added in array order, so a null partway through throws after the earlier
     * entries were already added.
     */
    public static void registerReaders(final ImageIOSupport.InputFormat[] supportedformats) {
        Arrays.stream(supportedformats).iterator().forEachRemaining((e) -> {
            if(!isregisteredReader(e)){
                currentSupportedReaders.add(e);
            }
        });    }

    /**
     * A null or unregistered format fails the contains check and leaves the set unchanged.
     */
    public static void unregisterReader(final InputFormat formatUnderTest) {
        if(isregisteredReader(formatUnderTest)){
            currentSupportedReaders.remove(formatUnderTest);
        }
    }

    /**
     * Follows the same rules as registerReaders, but for the writer set.
     */
    public static void registerWriters(final OutputFormat[] supportedformats) {
        Arrays.stream(supportedformats).iterator().forEachRemaining((e) -> {
            if(!isregisteredWriter(e)){
                currentSupportedWriters.add(e);
            }
        });    }

    public static void registerWriter(final OutputFormat formatUnderTest) {
        if(!isregisteredWriter(formatUnderTest)){
            currentSupportedWriters.add(formatUnderTest);
        }
    }

    public static void unregisterWriter(final OutputFormat formatUnderTest) {
        if(isregisteredWriter(formatUnderTest)){
            currentSupportedWriters.remove(formatUnderTest);
        }
    }

}
