/*
 * Exercises USBConnect against Robolectric's USB shadows. connectedPrinter registers a permitted
 * printer-class device and connects to it. wire reaches the connection USBConnect holds, so a test
 * can read what its transfers send. permissionReceivers counts the receivers listening for the
 * permission action. One test checks that a long label arrives byte for byte, that a second
 * connect adds no receiver and that disconnect removes it; the other checks that a write the
 * device stops taking ends in IOException.
 */
package com.jalmero.spirit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The SDK's USB link to a printer. */
@RunWith(RobolectricTestRunner.class)
public class USBConnectTest {

    /** A label printer plugged in, with the app's permission, and the link to it connected. */
    private static USBConnect connectedPrinter() throws Exception {
        // One printer-class interface with a bulk OUT endpoint (0x01, direction bit clear) and a
        // bulk IN endpoint (0x81, bit 7 set), each with 512-byte packets, giving the link one
        // endpoint per direction.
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
        // The true marks the device as already permitted for the app.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        USBConnect usb = new USBConnect(Harness.context());
        usb.connect();
        return usb;
    }

    /** The wire of the link's open connection. */
    private static ShadowUsbDeviceConnection wire(USBConnect usb) throws Exception {
        // Reads the private field by name, so renaming that field in USBConnect breaks both tests.
        Field connection = USBConnect.class.getDeclaredField("connection");
        connection.setAccessible(true);
        return shadowOf((UsbDeviceConnection) connection.get(usb));
    }

    /**
     * The action string must match the one USBConnect registers for, or the count stays zero.
     */
    private static int permissionReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.android.example.USB_PERMISSION")).size();
    }

    @Test
    public void writesALongLabelInChunksAndReads() throws Exception {
        StringBuilder label = new StringBuilder("! 0 200 200 400 1\r\n");
        while (label.length() < 9000)
            label.append("TEXT 7 0 10 10 0123456789\r\n");
        label.append("PRINT\r\n");
        // The label is all ASCII, so its GBK bytes equal its characters; these are the bytes the
        // wire must carry.
        byte[] cpcl = label.toString().getBytes("GBK");

        USBConnect usb = connectedPrinter();
        // connect again, as after the user grants permission: the permission receiver stays one
        usb.connect();
        assertEquals(1, permissionReceivers());
        ShadowUsbDeviceConnection wire = wire(usb);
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
        // Drains the wire until the whole label has arrived or 10 seconds pass, so a short send
        // fails the final comparison instead of hanging the test.
        for (long end = System.currentTimeMillis() + 10000; sent.size() < cpcl.length && System.currentTimeMillis() < end; ) {
            try {
                int n = wire.getOutgoingDataStream().read(buf);
                // read returns -1 at end of stream; clamping to 0 keeps the length passed to write
                // from going negative.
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
        assertEquals(0, permissionReceivers());

        // copyOf trims extra bytes and pads a short send with zeros, so only an exact prefix match
        // passes.
        assertArrayEquals(cpcl, Arrays.copyOf(sent.toByteArray(), cpcl.length));
    }

    @Test
    public void aTransferThatFailsFailsTheWrite() throws Exception {
        USBConnect usb = connectedPrinter();
        ShadowUsbDeviceConnection wire = wire(usb);
        // the printer takes the first bytes and is then unplugged
        Thread printer = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                try {
                    // One read of at most 512 bytes, then the thread ends and nothing takes the
                    // rest of the 9000-byte write.
                    wire.getOutgoingDataStream().read(new byte[512]);
                    return;
                } catch (NullPointerException | IOException notClaimedYet) {
                    Thread.yield();
                }
            }
        });
        printer.start();
        try {
            // fail is reached only if write returns normally; the IOException is the pass.
            usb.write(new byte[9000]);
            fail();
        } catch (IOException expected) {
        }
    }
}
