// Stand-in for the scan engine's SDK (the engine is a device): what every engine call throws on failure.
package com.hsm.barcode;

public class DecoderException extends Exception {
    public DecoderException(String message) {
        super(message);
    }
}
