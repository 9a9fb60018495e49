/*
 * Holds the raw version/flags bytes, pre-defined word and handler type read by
 * BoxReader.readHandler.
 */
package com.fenrevia.image.heif.data;

class HandlerBox {

    public final byte[] versionFlags = new byte[4];
    public int preDefined;
    public int handlerType;

}
