/*
 * Holds two package-visible int fields, start and curr, with no methods.
 */
package com.fenrevia.image.heif.data;

class CabacDecoder {

    int start;
    int curr;
}
