/*
 * Carries bytes to and from a USB device through Android's UsbManager, using bulk transfers on
 * interface 0. A constructor picks the first attached device matching either a fixed pair of
 * vendor ids or a given vid and pid. connect asks for permission once per instance, registers a
 * receiver for permission broadcasts, and opens the device. write sends on endpoint 0 in transfers
 * of at most 4096 bytes, and read takes from endpoint 1 unless told otherwise. disconnect closes
 * the connection and unregisters the receiver, so the next connect registers it again.
 */
package com.ralvedex.sdk.connect.connectImpl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.ralvedex.sdk.connect.IConnect.DeviceConnect;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class USBConnect implements DeviceConnect {
    private Context mActivity = null;
    public UsbManager mUsbManager;
    public UsbAccessory mAccessory;
    private PendingIntent mPermissionIntent;
    private boolean mPermissionRequestPending;
    private String mDecode_type = null;
    /**
     * Action the permission PendingIntent broadcasts and the receiver filters on; the two must
     * match for the answer to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int WRITEBYTEMAX = 4096;
    /**
     * mTimeOut bounds each bulkTransfer in ms; mTimeAfterWrite is the pause after each string
     * write.
     */
    protected int mTimeOut = 3000, mTimeAfterRead = 100, mTimeAfterWrite = 200;
    /**
     * Candidate found by a constructor or by connect's rescan; des_dev is the one permission was
     * requested for, and the one that is opened.
     */
    private UsbDevice device = null;
    private UsbDevice des_dev = null;
    private UsbDeviceConnection connection = null;
    /**
     * True until connect has requested permission; it is never set back, so a later connect on the
     * same instance reopens des_dev without asking again.
     */
    private boolean request_flag = true;
    public static final int READTIMEOUT = 90000;
    public static final int POS_SUCCESS = 1000;
    public static final int ERR_PROCESSING = 1001;

    public USBConnect(Context context) {
        this.mActivity = context;
        // getDeviceList reflects only devices attached now; one plugged in later is found only by
        // connect's rescan, and only when no device was picked here.
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // Keeps the first device with a matching vendor id, or null when none matches.
        while (deviceIterator.hasNext()) {
            UsbDevice d = deviceIterator.next();
            if ((d.getVendorId() == 0x154f) || (d.getVendorId() == 0x03f0)) {
                device = d;
                break;
            }
        }
    }

    /**
     * A miss here still leaves connect free to fall back to the fixed vendor-id search, not to vid
     * and pid.
     */
    public USBConnect(Context context, int vid, int pid) {
        this.mActivity = context;
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // Same search by vid and pid.
        while (deviceIterator.hasNext()) {
            UsbDevice d = deviceIterator.next();
            if ((d.getVendorId() == vid) && (d.getProductId() == pid)) {
                device = d;
                break;
            }
        }
    }

    @Override
    public void connect() throws IOException {
        // Rescans only before the first permission request; once des_dev is set this block is
        // skipped.
        if (device == null && request_flag && des_dev == null) {
            mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice d = deviceIterator.next();

                if ((d.getVendorId() == 0x154f) || (d.getVendorId() == 0x03f0)) {
                    device = d;
                    break;
                }
            }
            if (device == null) {
                Log.i("Error","no usb device found");
                // With no matching device the call fails before any receiver is registered.
                throw new IOException();
            }
        }

        // The receiver is registered once, by the first connect call after construction or
        // disconnect, and disconnect unregisters it.
        if (mPermissionIntent == null) {
            mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            mActivity.registerReceiver(mUsbReceiver, filter);
        }
        // requestPermission does not wait for the user's answer, which arrives later at
        // mUsbReceiver; this call goes straight on to openDevice.
        if (device != null && request_flag) {
            des_dev = device;
            mUsbManager.requestPermission(device, mPermissionIntent);
            request_flag = false;
        }
        if (des_dev == null) {
            Log.i("Error","usbdevice is null");
            throw new IOException();
        }
        // A null result from openDevice becomes IOException, and connection stays null.
        connection = mUsbManager.openDevice(des_dev);
        if (connection == null) {
            Log.i("Error","usb connection is null");
            throw new IOException();
        }

    }
    @Override
    public void DecodeType(String decode_type) {
        this.mDecode_type = decode_type;
    }

    @Override
    public int read(byte[] data) throws IOException, SocketTimeoutException, InterruptedException {
        // Defaults to endpoint 1 of interface 0.
        return this.read(data,1);
    }
    public int read(byte[] data, int endPoint) throws IOException, SocketTimeoutException, InterruptedException {
        int num = 0;
        byte[] buffer = null;
        if (data == null || des_dev == null || (connection == null && endPoint > 0 && endPoint < 3)) {
            return 0;
        }
        UsbInterface intf = des_dev.getInterface(0);
        UsbEndpoint endpoint = intf.getEndpoint(endPoint);
        // Claiming with force set detaches a kernel driver from the interface if one holds it.
        connection.claimInterface(intf, true);

        // Transfers land in a scratch buffer of the caller's size and are copied only when
        // something arrived, so data is untouched on failure.
        buffer = new byte[data.length];
        if (endPoint == 1) {
            num = connection.bulkTransfer(endpoint, buffer, data.length, mTimeOut);
            Log.i("read",new String(buffer));
        } else {
            connection.bulkTransfer(endpoint, buffer, data.length, mTimeOut);
            num = connection.bulkTransfer(endpoint, buffer, data.length, mTimeOut);
            Log.i("read",new String(buffer));
        }
        // bulkTransfer gives a negative value on failure; that and zero both return 0.
        if (num > 0) {
            System.arraycopy(buffer, 0, data, 0, num);
        } else {
            Log.i("read","read fail");
            return 0;
        }
        return num;
    }

    /**
     * Same stop-string search as the Bluetooth link, here fed by endpoint-1 reads, each bounded by
     * mTimeOut.
     */
    @Override
    public int readDataToString(byte[] data, String stopStr) throws IOException,SocketTimeoutException, InterruptedException {
        String ref="";
        byte[] temp = new byte[1024*10];
        int len=0;
        int maxLen = data.length;

        StringBuffer buffer = new StringBuffer();
        long btimer = System.currentTimeMillis();
        while(System.currentTimeMillis()-btimer < READTIMEOUT){
            Arrays.fill(temp,(byte)0);
            if((len = read(temp)) > 0){
                String str = new String(temp, 0, len);
                buffer.append(str);
                ref = buffer.toString();
                if(ref.indexOf(stopStr) >= 0){
                    break;
                }
                // wait...
                SystemClock.sleep(200);
            }

        }
        // pos and datalength count bytes, as data does
        int datalength = stopStr.getBytes().length;
        int pos = ref.indexOf(stopStr);
        if(pos >= 0)
            pos = ref.substring(0, pos).getBytes().length;
        Arrays.fill(temp,(byte)0);
        temp = ref.getBytes();

        // For example a reply "ABCEND" with stopStr "END" gives pos 3 and datalength 3, so 6 bytes
        // are copied when data holds at least 6; anything received after the stop string is not
        // copied.
        if(pos>=0 && pos+datalength<=maxLen){
            for(int i=0;i<pos+datalength;i++){
                data[i] = temp[i];
            }
            return (pos+datalength ) ;


        }
        return 0;

    }

    @Override
    public void write(byte[] data) throws IOException, SocketTimeoutException, InterruptedException {
        // Does nothing when not connected or when data is null.
        if (des_dev == null || connection == null || data == null) {
            return;
        }
        byte[] buffer = null;
        UsbInterface intf = des_dev.getInterface(0);
        // Writes go to endpoint 0 of interface 0, while read defaults to endpoint 1.
        UsbEndpoint endpoint = intf.getEndpoint(0);
        connection.claimInterface(intf, true);
        int len = data.length;
        buffer = new byte[len];
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(data, 0, buffer, 0, data.length);

        // send in chunks of at most WRITEBYTEMAX bytes
        if (len > WRITEBYTEMAX) {
            byte[] chunk = new byte[WRITEBYTEMAX];
            Arrays.fill(chunk, (byte) 0);
            // For example, 10000 bytes give count 2 full 4096-byte transfers and rest 1808, sent
            // from the start of chunk.
            int count = len / WRITEBYTEMAX;
            int rest = len % WRITEBYTEMAX;
            for (int i = 0; i < count; i++) {
                System.arraycopy(buffer, WRITEBYTEMAX * i, chunk, 0,
                        WRITEBYTEMAX);
                // A negative transfer result aborts with IOException; chunks already sent stay
                // sent.
                if (connection.bulkTransfer(endpoint, chunk, WRITEBYTEMAX, mTimeOut) < 0)
                    throw new IOException();
                Log.i("write",new String(chunk));
            }
            // For 8192 bytes rest is 0, and exactly two full transfers are made.
            if (rest != 0) {
                for (int j = 0; j < rest; j++) {
                    chunk[j] = buffer[j + count * WRITEBYTEMAX];
                }

                // Only the first rest bytes of chunk are sent; the bytes beyond them are left over
                // from the last full chunk and are not transferred.
                if (connection.bulkTransfer(endpoint, chunk, rest, mTimeOut) < 0)
                    throw new IOException();
                Log.i("write",new String(chunk));
            }
        } else {
            if (connection.bulkTransfer(endpoint, buffer, data.length, mTimeOut) < 0)
                throw new IOException();
            Log.i("write",new String(buffer));
        }
    }

    @Override
    public void write(String data) throws IOException, SocketTimeoutException, InterruptedException {
        // An unset or empty charset becomes GBK and stays so for later writes.
        if (mDecode_type == null || mDecode_type.length() == 0) {
            mDecode_type = "GBK";
        }
        try {
            write(data.getBytes(mDecode_type));
            // The pause follows string writes only; write(byte[]) returns without one.
            Thread.sleep(mTimeAfterWrite);

            Log.i("write",data);
        } catch (Exception e) {

            Log.i("Error","USB write Io Error!");
            throw new IOException();
        }
    }

    @Override
    public void disconnect() throws IOException {
        // Both steps are guarded by null checks, so a second disconnect does nothing; request_flag
        // and des_dev stay set, so a later connect reopens the same device.
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            if (mPermissionIntent != null) {
                mPermissionIntent = null;
                mActivity.unregisterReceiver(mUsbReceiver);
            }

        } catch (Exception e) {
            Log.i("Error","usb disconnect Io Error!");

            throw new IOException();
        }

    }

    @Override
    public void setTimeout(int msec) throws IllegalArgumentException {
        // Zero is accepted, and bulkTransfer treats a zero timeout as waiting without limit.
        if (msec < 0) {
            throw new IllegalArgumentException();
        }
        mTimeOut = msec;
    }

    @Override
    public void setWaitTimeAfterRead(int msec) throws IllegalArgumentException {
        if (msec < 0) {
            throw new IllegalArgumentException();
        }
        mTimeAfterRead = msec;
    }

    @Override
    public void setWaitTimeAfterWrite(int msec) throws IllegalArgumentException {
        if (msec < 0) {
            throw new IllegalArgumentException();
        }
        mTimeAfterWrite = msec;
    }

    /**
     * Handles the permission answer and accessory detach; its synchronized block locks the
     * receiver object itself, not the USBConnect.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    device = intent
                            .getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false);
                    mPermissionRequestPending = false;
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent
                        .getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null) {
                    accessory.equals(mAccessory);
                }
            }
        }
    };
}
