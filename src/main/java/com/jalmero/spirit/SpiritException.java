/*
 * Checked exception for printer and template failures, carrying an Errors code for the cause and
 * an optional localized message.
 */
package com.jalmero.spirit;

@SuppressWarnings("WeakerAccess")
public class SpiritException extends Exception {
    Errors errcode;
    String message;

    /**
     * Leaves message null.
     */
    public SpiritException(Errors errcode) {
        super();
        this.errcode = errcode;
    }

    public SpiritException(Errors errcode, String message) {
        super(message);
        this.message=message;
        this.errcode = errcode;
    }

    public enum Errors{
        NO_LICENSE,
        TPL_CONT_ERROR,
        TPL_LOAD_ERROR,
        TPL_WIDTH_ERROR
    };
}
