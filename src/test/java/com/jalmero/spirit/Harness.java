package com.jalmero.spirit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import cn.galleren.spirit_h5.MainActivity;
import cn.galleren.spirit_h5.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.LicenseServer;

/** The app as its user starts it, with the licence stand-in running, and the printer's socket. */
public class Harness {
    static {
        try {
            System.setProperty("spirit.license.url", LicenseServer.url(LicenseServer.start(0)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android gives every installed app its signature; Robolectric gives none. */
    public static void giveSignature() {
        Context context = context();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
    }

    /** Starts MainActivity and returns its WebView. */
    public static WebView startMain() {
        giveSignature();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.findViewById(R.id.browser);
    }

    /** The _SPIRIT object that MainActivity handed the page. */
    public static JsInterface spirit(WebView browser) {
        return (JsInterface) shadowOf(browser).getJavascriptInterface("_SPIRIT");
    }

    /** The last javascript: callback the page got. */
    public static String callback(WebView browser) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(browser).getLastLoadedUrl();
    }

    public static File licenseFile() {
        return new File(context().getFilesDir(), License.LICENSE_KEY_FILE);
    }

    /** Runs the main looper until cond holds, for the app's background tasks. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!cond.getAsBoolean())
            throw new AssertionError("timed out");
    }

    static Object field(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    /** The Bluetooth socket of the shared Printer's driver. */
    public static BluetoothSocket socket() throws Exception {
        Object drv = field(Printer.getInstance(), "drv");
        return (BluetoothSocket) field(field(drv, "bluetoothConnect"), "mSocket");
    }

    /** What the app has written to the printer so far, decoded as the driver encodes. */
    public static String printed(String charset) throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return new String(data, Charset.forName(charset));
    }
}
