/* Stand-in for the printer vendor's SDK (outside code that can't be had): the printer's command language. */
package com.ralvedex.sdk.barcode.enumeration;

public enum InstructionType {
    /** CPCL */
    BPLC,
    /** ZPL */
    BPLZ
}
