package com.fenrevia.image;

/**
 * Base of the image classes: the trial check and watermark of {@link Watermark} apply to them all
 */
public class JDeliImage extends Watermark {
}
