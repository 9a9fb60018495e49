/*
 * Checks ArgumentParser and the options built from its map: a flag with no value is kept with a
 * null value, recognised values set the options, and unreadable or missing values are gathered as
 * lines of getErrors().
 */
package org.jpedal.render.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.utils.ArgumentParser;
import org.junit.jupiter.api.Test;

class OptionsTest {

    @Test
    void flagsWithoutValueAreSwitches() {
        final Map<String, String> args = ArgumentParser.parse(new String[]{"--input", "a.pdf", "--compress-svg", "--scaling", "fitwidth800"});
        assertEquals("a.pdf", args.get("--input"));
        assertTrue(args.containsKey("--compress-svg") && args.get("--compress-svg") == null);

        final HTMLConversionOptions options = new HTMLConversionOptions(args);
        assertTrue(options.getCompressSVG());
        assertEquals(ConversionOptions.ScalingMode.FITWIDTH, options.getScalingMode());
        // fitwidth800 sets both the mode FITWIDTH and the width 800.
        assertEquals(800, options.getScalingFitWidth());
        assertEquals("", options.getErrors());
    }

    @Test
    void unreadableValuesAreCollectedAsErrors() {
        final HTMLConversionOptions options = new HTMLConversionOptions(ArgumentParser.parse("--text-mode fancy --overlay maybe"));
        // fancy is no text mode, so SVG_REALTEXT remains and one error line is added; maybe for
        // the overlay adds the second.
        assertEquals(ConversionOptions.TextMode.SVG_REALTEXT, options.getTextMode());
        assertEquals(2, options.getErrors().split("\n").length, options.getErrors());
    }

    @Test
    void flagsThatNeedAValueRecordAnErrorWithoutOne() {
        // --text-mode is followed by a flag and gets no value, and 800x is no scaling value: one
        // error line each.
        final HTMLConversionOptions options = new HTMLConversionOptions(ArgumentParser.parse("--text-mode --scaling 800x"));
        assertEquals(2, options.getErrors().split("\n").length, options.getErrors());
        assertTrue(new IDRViewerOptions(ArgumentParser.parse("--viewer-ui")).getErrors().startsWith("Setting viewerUI failed"));
    }
}
