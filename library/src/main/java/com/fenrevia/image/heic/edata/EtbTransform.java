/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.fenrevia.image.heic.edata;

public class EtbTransform {
}
