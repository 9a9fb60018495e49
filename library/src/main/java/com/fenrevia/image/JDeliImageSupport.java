package com.fenrevia.image;

/**
 * Gives the decoders the trial check and watermark of {@link Watermark}
 */
public class JDeliImageSupport extends Watermark {
}
