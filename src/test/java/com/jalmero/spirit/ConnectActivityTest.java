package com.jalmero.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.galleren.spirit_h5.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Choosing the printer on ConnectActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private static String text(ConnectActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The shared Printer is connected, and to this printer (not still to one an earlier test chose). */
    private static boolean connectedTo(String name) {
        return name.equals(Printer.getInstance().getName()) && Printer.getInstance().isConnected();
    }

    /** A command of the screen's is still running: it takes no other. */
    private static boolean busy(ConnectActivity screen) {
        try {
            return (Boolean) Harness.field(screen, "runCmdRunning");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void discoverListsDevicesAndATapConnectsThePrinter() throws Exception {
        Harness.giveSignature();
        if (Printer.getInstance().isConnected())  // an earlier test's printer
            Printer.getInstance().disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:70");
        shadowOf(printer).setName("HM-Z3 0070");
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:71");
        shadowOf(phone).setName("Phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity screen = controller.get();
        // a discovery that something else started finds the phone before the button is pressed
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        // on opening the screen reads the printer's state and opens it, which fails without a licence
        Harness.waitFor(() -> !busy(screen));
        assertTrue(ShadowToast.showedToast("错误"));

        screen.findViewById(R.id.btn_bluetooth_discover).performClick();
        ListView bonded = screen.findViewById(R.id.lv_bluetooth_bounded);
        ListView found = screen.findViewById(R.id.lv_bluetooth_new);
        Harness.waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals(1, bonded.getAdapter().getCount());

        tap(bonded, 0);
        Harness.waitFor(() -> connectedTo("HM-Z3 0070"));
        // the printer's answer to the status query 1D 61 0F that follows: out of paper, cover closed
        shadowOf(Harness.socket()).getInputStreamFeeder().write(new byte[]{0, 0, 0x0c, 0});
        Harness.waitFor(() -> text(screen, R.id.prn_paper).equals("缺纸"));
        assertEquals("HM-Z3 0070", text(screen, R.id.prn_name));
        assertEquals("联机", text(screen, R.id.prn_st));
        assertEquals("正常", text(screen, R.id.prn_open));
        assertTrue(Harness.printed("GB18030").endsWith("\u001da\u000f"));
        assertEquals("00:11:22:33:44:70", screen.getSharedPreferences("spirit_printer", Context.MODE_PRIVATE)
                .getString("address", null));

        // a device that is no supported printer fails to connect, and the saved choice stays
        tap(found, 0);
        Harness.waitFor(() -> ShadowToast.showedToast("连接打印机失败") && !busy(screen));
        assertFalse(Printer.getInstance().isConnected());
        assertEquals("00:11:22:33:44:70", screen.getSharedPreferences("spirit_printer", Context.MODE_PRIVATE)
                .getString("address", null));

        // back on the screen, it shows the state anew
        controller.pause().stop().restart().resume();
        Harness.waitFor(() -> text(screen, R.id.prn_st).equals("未联机"));
    }

    @Test
    public void statusRepliesOfAnyLengthAndAClosedLink() throws Exception {
        Printer printer = Printer.getInstance();
        printer.connect("HM-Z3 0072", "00:11:22:33:44:72");
        // a reply as long as the driver's buffer: out of paper
        byte[] reply = new byte[64];
        reply[2] = 0x0c;
        shadowOf(Harness.socket()).getInputStreamFeeder().write(reply);
        assertTrue(printer.getState().noPaper);

        // the printer closes the link
        shadowOf(Harness.socket()).getInputStreamFeeder().close();
        assertEquals(Printer.ConnectState.DISCONNECTED, printer.getState().connect);
    }
}
