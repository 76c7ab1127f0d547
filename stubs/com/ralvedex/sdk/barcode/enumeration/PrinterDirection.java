/* Stand-in for the printer vendor's SDK (outside code that can't be had): the direction a label prints in. */
package com.ralvedex.sdk.barcode.enumeration;

public enum PrinterDirection {
    Normal("N");

    /** ZPL's print orientation. */
    public final String zpl;

    PrinterDirection(String zpl) {
        this.zpl = zpl;
    }
}
