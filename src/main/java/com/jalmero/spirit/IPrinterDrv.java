/*
 * Contract for a printer driver: open and close a connection, report printer state, lay out a
 * label from text, barcode, line and rectangle elements, and print it. Drawing and print calls
 * report success as a boolean, while connect and disconnect fail by throwing IOException.
 */
package com.jalmero.spirit;

import java.io.IOException;

public interface IPrinterDrv {

	void connect(String type, String info) throws IOException;

	void disconnect() throws IOException;

	Printer.State getState();

	boolean initPrinter();

	boolean initLabel(int width, int height);

	boolean printText(int x, int y, String text, String font_name,
                      Printer.DIR dir, int font_hor, int font_ver, int align);

	boolean printBarcode1D(int x, int y, String barcodeType, Printer.BAR_DIR dir,
                           String text, int height, String readable, int narrow, int wide);

	boolean printBarcodeQR();

	boolean printLine(int x_start, int y_start, int x_end, int y_end,
                      int width);

	boolean printRectangle(int x, int y, int width, int height,
                           int line_width);

	boolean print();

	boolean print(boolean pageMode);
}
