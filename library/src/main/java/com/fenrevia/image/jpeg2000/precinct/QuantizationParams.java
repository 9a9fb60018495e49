/*
 * Holds a quantization style, the guard bit count, exponent and mantissa arrays and a
 * scalar-derived flag, and formats some of them as text.
 */
package com.fenrevia.image.jpeg2000.precinct;

/**
 * This class is used to hold information about the quantization parameters
 */
public final class QuantizationParams {

    public int quantizationStyle;
    public int guardBits;

    public int[] exponentValues;
    public int[] mantissaValues;

    public boolean scalarDerived;

    /**
     * @return the String representation of the class
     */
    @Override
    public String toString() {
        // The guard bits line always appears. Exponent values are added only when their array is
        // non-null, and the mantissa section, heading included, only when its array is non-null.
        StringBuilder builder = new StringBuilder("Guard Bit: " + guardBits + " ExponentValues\n");

        if (exponentValues != null) {
            for (int exponentVal : exponentValues) {
                builder.append('\t').append(exponentVal);
            }
            builder.append('\n');
        }
        if (mantissaValues != null) {
            builder.append("MantissaValues\n");

            for (int mantissaValue : mantissaValues) {
                builder.append('\t').append(mantissaValue);
            }
            builder.append('\n');
        }

        return builder.toString();
    }
}
