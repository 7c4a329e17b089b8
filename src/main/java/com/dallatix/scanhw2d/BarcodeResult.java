/*
 * Holds one row of the scan list: a running id, the decoded barcode text and how often it was
 * read, all kept as strings for display.
 */
package com.dallatix.scanhw2d;

class BarcodeResult {
    private String id;
    private String barcode;
    private String count;

    String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    String getBarcode() {
        return barcode;
    }

    void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    String getCount() {
        return count;
    }

    void setCount(String count) {
        this.count = count;
    }
}
