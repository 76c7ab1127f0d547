/*
 * Stand-in for the printer vendor's SDK (outside code that can't be had): a label printer on a
 * DeviceConnect. Each call writes its commands to the link at once, CPCL for InstructionType.BPLC
 * and ZPL for BPLZ, so that commands the app writes to the same link in between land in the label.
 */
package com.ralvedex.sdk.barcode.BarInstructionImpl;

import com.ralvedex.sdk.barcode.IBarInstruction.ILabelEdit;
import com.ralvedex.sdk.barcode.enumeration.BarCodeType;
import com.ralvedex.sdk.barcode.enumeration.HRIPosition;
import com.ralvedex.sdk.barcode.enumeration.InstructionType;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;
import com.ralvedex.sdk.barcode.enumeration.Rotation;
import com.ralvedex.sdk.connect.IConnect.DeviceConnect;

import java.io.IOException;

public class BarPrinter implements ILabelEdit {
    private final DeviceConnect connect;
    private final boolean zpl;
    private PrinterDirection direction = PrinterDirection.Normal;

    private BarPrinter(DeviceConnect connect, InstructionType type) {
        this.connect = connect;
        zpl = type == InstructionType.BPLZ;
    }

    public static class BarPrinterBuilder {
        private DeviceConnect connect;
        private InstructionType type;

        public void buildDeviceConnenct(DeviceConnect connect) {
            this.connect = connect;
        }

        public void buildInstruction(InstructionType type) {
            this.type = type;
        }

        public BarPrinter getBarPrinter() {
            return new BarPrinter(connect, type);
        }
    }

    public BarPrinter labelConfig() {
        return this;
    }

    public ILabelEdit labelEdit() {
        return this;
    }

    public BarPrinter labelControl() {
        return this;
    }

    /** Applies from the next label on. */
    public void setPrintDirection(PrinterDirection direction) {
        this.direction = direction;
    }

    private void write(String cmd) throws IOException, InterruptedException {
        connect.write(cmd);
    }

    /** One column needs no command: these printers take no other. */
    @Override
    public void setColumn(int columns, int gap) {
    }

    @Override
    public void setLabelSize(int width, int height) throws IOException, InterruptedException {
        if (zpl)
            write("^XA^CI28^PW" + width + "^LL" + height + "^PO" + direction.zpl + "\n");
        else
            write("! 0 200 200 " + height + " 1\r\nPAGE-WIDTH " + width + "\r\n");
    }

    @Override
    public void printText(int x, int y, String text, String font, Rotation rotation, int height, int width,
                          int format) throws IOException, InterruptedException {
        if (zpl)
            write("^FO" + x + "," + y + "^A@" + rotation.zpl + "," + height + "," + width + "," + font
                    + "^FD" + text + "^FS\n");
        else
            write("TEXT" + rotation.cpcl + " " + font + " 0 " + x + " " + y + " " + text + "\r\n");
    }

    @Override
    public void printRectangle(int x, int y, int width, int height, int lineWidth)
            throws IOException, InterruptedException {
        if (zpl)
            write("^FO" + x + "," + y + "^GB" + width + "," + height + "," + lineWidth + "^FS\n");
        else
            write("BOX " + x + " " + y + " " + (x + width) + " " + (y + height) + " " + lineWidth + "\r\n");
    }

    @Override
    public void printLine(int x1, int y1, int x2, int y2, int lineWidth) throws IOException, InterruptedException {
        if (!zpl) {
            write("LINE " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + lineWidth + "\r\n");
            return;
        }
        int w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
        // ZPL draws straight lines as boxes and slanted ones with ^GD, leaning right (/) or left (\)
        String shape = w == 0 || h == 0
                ? "^GB" + Math.max(w, lineWidth) + "," + Math.max(h, lineWidth) + "," + lineWidth
                : "^GD" + w + "," + h + "," + lineWidth + ",B," + ((x2 - x1) * (y2 - y1) < 0 ? "R" : "L");
        write("^FO" + Math.min(x1, x2) + "," + Math.min(y1, y2) + shape + "^FS\n");
    }

    @Override
    public void printBarcode1D(int x, int y, BarCodeType type, Rotation rotation, byte[] content, int height,
                               HRIPosition hri, int narrow, int wide) throws IOException, InterruptedException {
        if (zpl)
            write("^FO" + x + "," + y + "^BY" + narrow + "," + wide + "," + height + "^" + type.zpl
                    + rotation.zpl + "," + height + "," + hri.zpl + "^FD");
        else
            write(hri.cpcl + "\r\n" + (rotation == Rotation.Rotation0 ? "BARCODE " : "VBARCODE ") + type.cpcl
                    + " " + narrow + " " + wide + " " + height + " " + x + " " + y + " ");
        connect.write(content);
        write(zpl ? "^FS\n" : "\r\nBARCODE-TEXT OFF\r\n");
    }

    /** Prints the label: ZPL repeats it copies times; a CPCL label's header, written for one, counts. */
    public void print(int copies, int sets) throws IOException, InterruptedException {
        write(zpl ? "^PQ" + copies + "^XZ\n" : "PRINT\r\n");
    }
}
