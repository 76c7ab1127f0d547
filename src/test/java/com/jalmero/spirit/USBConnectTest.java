package com.jalmero.spirit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.ralvedex.sdk.connect.connectImpl.USBConnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Job 10: the SDK's USB link to a printer. */
@RunWith(RobolectricTestRunner.class)
public class USBConnectTest {

    @Test
    public void writesALongLabelInChunksAndReads() throws Exception {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 0);
        config.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x154f, 0x0001, 0, 0, 0, "maker",
                "label printer", "1.0", new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager manager = Harness.context().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);

        StringBuilder label = new StringBuilder("! 0 200 200 400 1\r\n");
        while (label.length() < 9000)
            label.append("TEXT 7 0 10 10 0123456789\r\n");
        label.append("PRINT\r\n");
        byte[] cpcl = label.toString().getBytes("GBK");

        USBConnect usb = new USBConnect(Harness.context());
        usb.connect();
        Field connection = USBConnect.class.getDeclaredField("connection");
        connection.setAccessible(true);
        ShadowUsbDeviceConnection wire = shadowOf((UsbDeviceConnection) connection.get(usb));
        // the app writes while the device takes what it sends, once the app has claimed the interface
        Thread app = new Thread(() -> {
            try {
                usb.write(label.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        app.start();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (long end = System.currentTimeMillis() + 10000; sent.size() < cpcl.length && System.currentTimeMillis() < end; ) {
            try {
                int n = wire.getOutgoingDataStream().read(buf);
                sent.write(buf, 0, Math.max(n, 0));
            } catch (NullPointerException | IOException notClaimedYet) {
                Thread.sleep(1);
            }
        }
        app.join(5000);
        // Robolectric's USB connection carries no data in: a read's transfer counts the buffer it filled
        byte[] reply = new byte[64];
        assertEquals(reply.length, usb.read(reply));
        usb.disconnect();

        assertArrayEquals(cpcl, Arrays.copyOf(sent.toByteArray(), cpcl.length));
    }
}
