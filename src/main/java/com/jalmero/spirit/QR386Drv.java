/*
 * Abstract driver base that declares IPrinterDrv and adds nothing.
 */
package com.jalmero.spirit;

public abstract class QR386Drv implements IPrinterDrv{
}
