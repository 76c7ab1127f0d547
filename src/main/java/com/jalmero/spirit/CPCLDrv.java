/*
 * Drives a label printer over a Bluetooth link. connect opens the link with GB18030 text encoding
 * and builds the library's BarPrinter on it, so it must come before every other call. initLabel
 * then starts a label editor, and the drawing calls add to that label until print sends it.
 * Rectangles, lines and 1D barcodes go through the editor, while text is written as raw command
 * lines straight to the same link, with the font and magnification picked from the options' font
 * table. getState writes a query on that link and reads the reply back from it.
 */
package com.jalmero.spirit;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import androidx.core.util.Pair;

import com.ralvedex.sdk.barcode.BarInstructionImpl.BarPrinter;
import com.ralvedex.sdk.barcode.IBarInstruction.ILabelEdit;
import com.ralvedex.sdk.barcode.enumeration.BarCodeType;
import com.ralvedex.sdk.barcode.enumeration.HRIPosition;
import com.ralvedex.sdk.barcode.enumeration.InstructionType;
import com.ralvedex.sdk.barcode.enumeration.Rotation;
import com.ralvedex.sdk.connect.connectImpl.BluetoothConnect;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

public class CPCLDrv implements IPrinterDrv {
    final String TAG = "spirit.CPCLdrv";
    /**
     * Charset the connection uses to encode strings; the tests decode the captured output with the
     * same charset.
     */
    public final String decodeType="GB18030";
    /**
     * Replaced on each connect and set to null by disconnect.
     */
    private BluetoothConnect bluetoothConnect;
    /**
     * Null until initLabel has run; each drawing method returns false while it is null.
     */
    private ILabelEdit labelEdit;
    private Printer prn;
    /**
     * Built in connect on top of bluetoothConnect; initPrinter, initLabel and print all go through
     * it.
     */
    private BarPrinter printerInst;


    public CPCLDrv(Printer prn, Printer.PrnOpt opt){
        labelEdit=null;
        this.prn = prn;
        mPrnOpt = opt;
    }


    @Override
    public void connect(String drv_name, String address) throws IOException {

        bluetooth_ip = address;
        this.drv_name = drv_name;

        //可被重复调用连接，就先关闭
        if(bluetoothConnect != null)
            bluetoothConnect.disconnect();
        // The address is the remote device's Bluetooth address, looked up on the default adapter.
        bluetoothConnect = new BluetoothConnect(BluetoothAdapter.getDefaultAdapter(), bluetooth_ip);
        bluetoothConnect.DecodeType(decodeType);
        bluetoothConnect.connect();

        //builder方式插入打印机对象
        BarPrinter.BarPrinterBuilder builder = new BarPrinter.BarPrinterBuilder();
        builder.buildDeviceConnenct(bluetoothConnect);
        // Enum.valueOf throws IllegalArgumentException for a name the enum lacks, and this method
        // does not catch it.
        InstructionType type = InstructionType.valueOf("BPLC");
        builder.buildInstruction(type);
        printerInst = builder.getBarPrinter();
    }

    @Override
    public void disconnect() throws IOException {
        // After this, every call that writes or reads needs a new connect.
        bluetoothConnect.disconnect();
        bluetoothConnect = null;
    }

    private String drv_name;
    private String bluetooth_ip;
    private Printer.PrnOpt mPrnOpt;


    @Override
    public Printer.State getState() {
        Printer.State state = new Printer.State();
        int len;

        // The reply is read into a fresh zeroed buffer of 64 bytes, so a reply shorter than three
        // bytes leaves the tested bytes at zero and both flags false.
        byte[] buffer = new byte[64];
        try {
            bluetoothConnect.write(new byte[]{0x1d, 0x61, (byte) 0x0f});
            len = bluetoothConnect.read(buffer);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            len=0;
        } catch (IOException e) {
            e.printStackTrace();
            len=0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            len=0;
        }

        // A failed read and an empty reply are both reported as disconnected, with no paper or
        // cover flag set.
        if(len<=0){
            state.connect = Printer.ConnectState.DISCONNECTED;
            return state;
        }

        state.connect = Printer.ConnectState.CONNECTED;

        //缺纸状态
        if((buffer[2] & 0x0c) == 0x0c){
            state.noPaper = true;
        }

        //如果有盖开
        if((buffer[0] & 0x20) == 0x20){
            state.headerOpen = true;
        }

        return state;
    }

    @Override
    public boolean initPrinter(){
        try {
            printerInst.labelConfig();
            return true;
        }catch (Exception e){
            Log.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * Each call starts a new label editor and replaces the old one. Only IOException and
     * InterruptedException become false; any other exception reaches the caller.
     */
    @Override
    public boolean initLabel(int width, int height){
        try {
            labelEdit = printerInst.labelEdit();
            labelEdit.setColumn(1, 0);
            labelEdit.setLabelSize(width, height);
        }catch (IOException | InterruptedException e){
            return false;
        }
        return true;
    }

    @Override
    public boolean printRectangle(int x, int y, int width, int height, int ln_width){
        if(labelEdit == null) return false;

        try {
            labelEdit.printRectangle(x, y, width, height, ln_width);
        }catch (Exception e){
            Log.w(TAG, e.toString());
            return false;
        }
        return true;
    }

    @Override
    public boolean printLine(int x1, int y1, int x2, int y2, int ln_width){
        if(labelEdit == null) return false;

        try {
            labelEdit.printLine(x1, y1, x2, y2, ln_width);
        }catch (Exception e){
            Log.w(TAG, e.toString());
            return false;
        }
        return true;
    }

    @Override
    public boolean printText(int x, int y, String text, String fontFile,
                             Printer.DIR dir, int maxWidth, int maxHeight, int underline) {
        if(labelEdit == null) return false;

        List<Pair<Integer, String>> font_tab = mPrnOpt.font_tab;
        String fontType = font_tab.get(0).second;
        int fontSize = font_tab.get(0).first;
        int magX = 0;
        int magY = 0;

        // The start value is above any real leftover, so the first font that fits always wins the
        // first comparison.
        float left_err = 1000000.0f;

        //选取剩余误差最小的字体及放大倍数
        for (Pair<Integer, String> font : font_tab) {
            Integer size = font.first;

            // Only fonts no larger than the box in both directions are considered. If none fits,
            // the first table entry is used with both magnifications left at 0.
            if(maxWidth >= size && maxHeight >= size){
                int newMagX = maxWidth / size;
                int newMagY = maxHeight / size;

                // The leftover is the space lost to whole-number scaling, measured in font sizes,
                // and ties go to the later table entry. For example, a 48 by 40 box gives size 24
                // magnification 2 and 1 with leftover (0 + 16) / 24 ≈ 0.67, and size 16
                // magnification 3 and 2 with leftover (0 + 8) / 16 = 0.5, so size 16 is chosen.
                float new_left_err = (maxWidth - newMagX * size) + (maxHeight - newMagY * size);
                new_left_err = new_left_err / size;

                if(new_left_err <= left_err) {
                    fontType = font.second;
                    fontSize = font.first;
                    magX = newMagX;
                    magY = newMagY;
                    left_err = new_left_err;
                }


            }
        }

        try {
            //cpcl指令打印需要设置放大位数
            if(magX > 1 || magY > 1){
                if(magX > mPrnOpt.max_mag) magX = mPrnOpt.max_mag;
                if(magY > mPrnOpt.max_mag) magY = mPrnOpt.max_mag;
                bluetoothConnect.write("SETMAG " + magX + " " + magY + "\r\n");
            }

            // The text's extent in dots, used to shift the start point of rotated text and to size
            // the underline. For example, font size 24, two characters and magX 1 give 48.
            int strsize = fontSize * text.length() * magX;
            int charheight = fontSize * magY;

            // Every direction other than Normal, Virtical and Mirror takes the last branch.
            if(dir == Printer.DIR.Normal)
                bluetoothConnect.write(String.format("TEXT %s %d %d %d ", fontType, 0, x, y));
            else if(dir == Printer.DIR.Virtical)
                bluetoothConnect.write(String.format("TEXT270 %s %d %d %d ", fontType, 0, x + charheight, y));
            else if(dir == Printer.DIR.Mirror)
                bluetoothConnect.write(String.format("TEXT180 %s %d %d %d ", fontType, 0, x + strsize, y + charheight));
            else
                bluetoothConnect.write(String.format("TEXT90 %s %d %d %d ", fontType, 0, x, y + strsize));

            bluetoothConnect.write(text);
            bluetoothConnect.write("\r\n");

            // Always sent after the text, so a magnification never carries over to later commands.
            bluetoothConnect.write("SETMAG 0 0 " + "\r\n");

            // Only the value 1 draws the underline. For rotated text, width and height swap.
            if(underline == 1){
                //自动产生下划线
                if(dir == Printer.DIR.Normal || dir == Printer.DIR.Mirror)
                    bluetoothConnect.write(String.format("IL %d %d %d %d 1\r\n", x, y, x + strsize, y + charheight));
                else
                    bluetoothConnect.write(String.format("IL %d %d %d %d 1\r\n", x, y, x + charheight, y + strsize));

            }

        }catch (Exception e){
            Log.w(TAG, e.toString());
            return false;
        }

        return true;

    }

    @Override
    public boolean printBarcode1D(int x, int y, String type, Printer.BAR_DIR dir, String text,
                                  int height, String hri_position, int narrow, int wide){
        if(labelEdit == null) return false;

        // Any direction other than HT is drawn turned 90 degrees.
        Rotation rotation = dir == Printer.BAR_DIR.HT ? Rotation.Rotation0 : Rotation.Rotation90;

        try {
            // The type and the text position are enum constant names. An unknown name throws here
            // and the method returns false.
            BarCodeType barType = BarCodeType.valueOf(type);
            HRIPosition hriposition = HRIPosition.valueOf(hri_position);

            // The barcode text is encoded with the platform's default charset.
            labelEdit.printBarcode1D(x, y,
                    barType, rotation, text.getBytes(), height,
                    hriposition, narrow, wide);
        }catch (Exception e){
            Log.w(TAG, e.toString());
            return false;
        }
        return true;
    }

    @Override
    public boolean printBarcodeQR(){
        return  true;
    }


    @Override
    public boolean print() {
        return print(false);
    }

    @Override
    public boolean print(boolean gate) {
        try {

            // When gate is set, these two command lines go out on the link before the library's
            // print command.
            if(gate){
                bluetoothConnect.write("GAP-SENSE" + "\r\n" + "FORM" + "\r\n");
            }

            printerInst.labelControl().print(1, 1);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
