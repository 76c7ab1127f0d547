/*
 * Drives a label printer over Bluetooth through the SDK's label builder, as one implementation of
 * IPrinterDrv. connect opens the link and builds printerInst, which every later call goes through,
 * so it must run first. initLabel then starts a label edit; the rectangle, line, text and 1D
 * barcode calls need it and return false without it. print sends the label. Setup, drawing and
 * print failures are caught and reported as false, while connect and disconnect pass IOException
 * to the caller.
 */
package com.jalmero.spirit;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.ralvedex.sdk.barcode.BarInstructionImpl.BarPrinter;
import com.ralvedex.sdk.barcode.IBarInstruction.ILabelEdit;
import com.ralvedex.sdk.barcode.enumeration.BarCodeType;
import com.ralvedex.sdk.barcode.enumeration.HRIPosition;
import com.ralvedex.sdk.barcode.enumeration.InstructionType;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;
import com.ralvedex.sdk.barcode.enumeration.Rotation;
import com.ralvedex.sdk.connect.connectImpl.BluetoothConnect;

import java.io.IOException;

public class ZPLDrv implements IPrinterDrv {
    private  Printer prn;
    private  Printer.PrnOpt mPrnOpt;
    final String TAG = "spirit.ZPLdrv";
    /**
     * Charset name handed to the Bluetooth link in connect; BluetoothConnect.write(String) encodes
     * text with it.
     */
    public final String decodeType = "UTF-8";
    private String drv_name;
    /**
     * Holds the id given to connect, which BluetoothConnect takes as the remote device address.
     */
    private String bluetooth_ip;

    private BluetoothConnect bluetoothConnect;
    private BarPrinter printerInst;
    /**
     * Set by initLabel; while it is null every drawing method returns false without touching the
     * printer.
     */
    private ILabelEdit labelEdit = null;

    /**
     * Nothing is opened here; connect must run before initPrinter, initLabel or print.
     */
    public ZPLDrv(Printer prn, Printer.PrnOpt opt) {
        this.prn = prn;
        mPrnOpt = opt;
    }

    @Override
    public void connect(String drv, String id) throws IOException {
        bluetooth_ip = id;
        drv_name = drv;
        // Closes the link from an earlier connect before opening a new one for the new id.
        if (bluetoothConnect != null)
        {
            bluetoothConnect.disconnect();
        }
        bluetoothConnect = new BluetoothConnect(BluetoothAdapter.getDefaultAdapter(),
                bluetooth_ip);
        // Set before the link is opened so that every string written through it is encoded with
        // decodeType.
        bluetoothConnect.DecodeType(decodeType);
        bluetoothConnect.connect();

        BarPrinter.BarPrinterBuilder builder = new BarPrinter.BarPrinterBuilder();
        builder.buildDeviceConnenct(bluetoothConnect);
        // The instruction set is looked up by name, and the printer object built from it and the
        // open link is what every other method sends through.
        InstructionType instructionType = InstructionType.valueOf("BPLZ");
        builder.buildInstruction(instructionType);
        printerInst = builder.getBarPrinter();
    }

    @Override
    public void disconnect() throws IOException {
        // Clearing the field keeps a following connect from trying to close this link a second
        // time.
        bluetoothConnect.disconnect();
        bluetoothConnect = null;
    }

    @Override
    public Printer.State getState() {
        // Returns a fresh default State on each call; nothing is queried from the printer.
        Printer.State state = new Printer.State();
        return  state;
    }

    @Override
    public boolean initPrinter() {
        boolean state = false;
        try{
            // Only the print direction is configured; any exception here, including one from
            // printerInst still being null, is logged and yields false.
            printerInst.labelConfig().setPrintDirection(PrinterDirection.Normal);
            state = true;
        }
        catch (Exception err) {
            Log.w(TAG, err.toString());
        }
        return state;
    }

    @Override
    public boolean initLabel(int width, int height) {
        try {
            labelEdit = printerInst.labelEdit();
            labelEdit.setColumn(1, 0);
            labelEdit.setLabelSize(width, height);
        }
        catch (IOException err) {
            // These failures return false without logging; if only the sizing calls failed,
            // labelEdit already holds the new editor.
            return false;
        }catch (InterruptedException err1) {
            return false;
        }
        return true;
    }

    @Override
    public boolean printRectangle(int x, int y, int w, int h, int r) {
        if (labelEdit == null)
            return false;
        boolean state = false;
        try {
            labelEdit.printRectangle(x, y, w, h, r);
            state = true;
        }
        catch (Exception err){
            Log.w(TAG, err.toString());
        }
        return state;
    }

    @Override
    public boolean printLine(int x1, int y1, int x2, int y2, int s) {
        if (labelEdit == null)
            return false;
        boolean state = false;
        try {
            labelEdit.printLine(x1, y1, x2, y2, s);
            state = true;
        }
        catch (Exception err){
            Log.w(TAG, err.toString());
        }
        return state;
    }

    @Override
    public boolean printText(int x, int y, String text, String font,
                             Printer.DIR dir, int width, int height, int format) {
        if (labelEdit == null)
            return false;
        Rotation rot;
        boolean state = false;
        // For example Printer.DIR.Mirror draws the text turned 180 degrees; Normal and any
        // direction not listed fall through to Rotation0.
        switch (dir) {
            case Virtical:
                rot = Rotation.Rotation90;
                break;
            case Mirror:
                rot = Rotation.Rotation180;
                break;
            case VirMirror:
                rot = Rotation.Rotation270;
                break;
            case Normal:
            default :
                rot = Rotation.Rotation0;
                break;
        }
        try {
            // Height is passed before width here, the reverse of this method's own parameter
            // order.
            labelEdit.printText(x, y, text, font, rot, height, width, format);
            state = true;
        }
        catch (Exception err){
            Log.w(TAG, err.toString());
        }
        return state;
    }

    @Override
    public boolean printBarcode1D(int x, int y, String type,
                                  Printer.BAR_DIR dir, String code, int h, String format, int narrow, int wide) {
        if (labelEdit == null)
            return false;
        // HT keeps the bar code at Rotation0; every other BAR_DIR value turns it to Rotation90.
        Rotation rot = (dir == Printer.BAR_DIR.HT) ? Rotation.Rotation0 : Rotation.Rotation90;
        // An unknown type or format name throws IllegalArgumentException in the try, so the
        // call returns false.
        boolean state = false;
        try {
            BarCodeType barType = BarCodeType.valueOf(type);
            HRIPosition pos = HRIPosition.valueOf(format);
            // code is encoded with the platform default charset here, not with decodeType.
            labelEdit.printBarcode1D(x, y, barType, rot,
                    code.getBytes(), h, pos, narrow, wide);
            state = true;
        }
        catch (Exception err){
            Log.w(TAG, err.toString());
        }
        return state;
    }

    @Override
    public boolean printBarcodeQR() {
        return true;
    }

    @Override
    public boolean print() {
        return print(false);
    }

    @Override
    public boolean print(boolean waitFlag) {
        boolean state = false;
        try {
            // Sends the label built since initLabel; a failure prints its stack trace and returns
            // false.
            printerInst.labelControl().print(1, 1);
            state = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }
}
