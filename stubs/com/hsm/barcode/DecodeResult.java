// Stand-in for the scan engine's SDK (the engine is a device): the result of one decode.
package com.hsm.barcode;

public class DecodeResult {
    public int length;
}
