// Stand-in for the scan engine's SDK (the engine is a device): the settings of one symbology.
package com.hsm.barcode;

public class SymbologyConfig {
    public int Flags;
    public int Mask;

    public SymbologyConfig(int symbology) {
    }
}
