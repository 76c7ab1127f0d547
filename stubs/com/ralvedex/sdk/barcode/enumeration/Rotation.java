/* Stand-in for the printer vendor's SDK (outside code that can't be had): rotation of a text or bar code. */
package com.ralvedex.sdk.barcode.enumeration;

public enum Rotation {
    Rotation0("", "N"), Rotation90("90", "R"), Rotation180("180", "I"), Rotation270("270", "B");

    /** Suffix of CPCL's TEXT command; ZPL's field orientation. */
    public final String cpcl, zpl;

    Rotation(String cpcl, String zpl) {
        this.cpcl = cpcl;
        this.zpl = zpl;
    }
}
