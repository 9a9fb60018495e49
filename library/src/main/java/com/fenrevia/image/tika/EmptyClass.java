/*
 * Declares a public class with no fields or methods.
 */
package com.fenrevia.image.tika;

public class EmptyClass {
}
