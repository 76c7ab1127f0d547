/* Stand-in for the printer vendor's SDK (outside code that can't be had): the bar code types the app names. */
package com.ralvedex.sdk.barcode.enumeration;

public enum BarCodeType {
    Code128("128", "BC");

    /** Type word of CPCL's BARCODE and the ZPL bar code command. */
    public final String cpcl, zpl;

    BarCodeType(String cpcl, String zpl) {
        this.cpcl = cpcl;
        this.zpl = zpl;
    }
}
