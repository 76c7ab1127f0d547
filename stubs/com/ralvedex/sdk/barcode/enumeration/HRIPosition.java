/* Stand-in for the printer vendor's SDK (outside code that can't be had): where a bar code's readable line goes. */
package com.ralvedex.sdk.barcode.enumeration;

public enum HRIPosition {
    /** Below the bars, centred. */
    AlignCenter("BARCODE-TEXT 7 0 5", "Y,N");

    /** CPCL command that turns the readable line on; ZPL's interpretation-line flags. */
    public final String cpcl, zpl;

    HRIPosition(String cpcl, String zpl) {
        this.cpcl = cpcl;
        this.zpl = zpl;
    }
}
