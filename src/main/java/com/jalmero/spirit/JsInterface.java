/*
 * Bridge that WebView JavaScript calls to configure and open the shared Printer, draw label
 * elements and print. Drawing calls return "1" or "0" straight to the script. open reports a JSON
 * status through doJavascriptCallback, which escapes both strings and runs SPIRIT.callback on the
 * UI thread with loadUrl. addPrinter parses a JSON printer description into Printer.PrnOpt and
 * returns an error message, or an empty string when it succeeds.
 */
package com.jalmero.spirit;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsInterface {
    /**
     * Taken once in the constructor; all calls go to this one Printer instance.
     */
    private Printer mPrn;
    private WebView mBrowser;

    public JsInterface(WebView stage) {
        mBrowser = stage;
        mPrn = Printer.getInstance();
    }


    public void doJavascriptCallback(final String cb, final String message) {
        final String name = escapeJsString(cb);
        final String msg = escapeJsString(message);

        mBrowser.post(new Runnable() {
            public void run() {
                mBrowser.loadUrl("javascript:SPIRIT.callback('" + name + "','" + msg + "')");
            }
        });
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder();
        if (s == null) return "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '%' || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public String addPrinter(String config) {
        try {
            JSONObject obj = new JSONObject(config);
            Printer.PrnOpt opt = new Printer.PrnOpt();
            if (obj.has("name")) {
                String name = obj.optString("name");
                // Float division turns dpi into dots per millimetre, e.g. 203 / 25.4 ≈ 7.99;
                // without dpi or dpmm, the value 8 is used.
                if (obj.has("dpi")) opt.dpmm = obj.getInt("dpi") / 25.4F;
                else opt.dpmm = obj.optInt("dpmm", 8);
                // An unknown type name makes valueOf throw IllegalArgumentException, whose
                // message is returned like a parse error's.
                if (obj.has("type")) opt.ins_set = Printer.INS_SET.valueOf(obj.getString("type"));
                else opt.ins_set = Printer.INS_SET.CPCL;
                // CPCL printers use a list of fonts sorted by size; other instruction sets need a
                // single "font" string, and getString throws JSONException if it is missing.
                if (opt.ins_set == Printer.INS_SET.CPCL) {
                    if (obj.has("font")) {
                        JSONArray arr = obj.getJSONArray("font");
                        List<Pair<Integer, String>> tab = new ArrayList<Pair<Integer, String>>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            // Each entry must have an integer "size" and a string "name"; a
                            // missing one throws JSONException.
                            tab.add(new Pair(o.getInt("size"), o.getString("name")));
                        }

                        Collections.sort(tab, new Comparator<Pair<Integer, String>>() {
                            public int compare(Pair<Integer, String> o1, Pair<Integer, String> o2) {
                                return o1.first - o2.first;
                            }
                        });

                        opt.font_tab = tab;
                    } else {
                        // Without a "font" array, the shared default table in
                        // Printer.cpcl_font_tab is used.
                        opt.font_tab = Printer.cpcl_font_tab;
                    }
                } else {
                    opt.font = obj.getString("font");
                }

                Printer.addPrinter(name, opt);
            }
            // An empty string means success. Otherwise the error message is returned.
            return "";
        } catch (JSONException | IllegalArgumentException e) {
            // The exception message is returned to the script.
            return e.getMessage();
        }
    }

    @JavascriptInterface
    public void setUrl(String url) {
        Printer.setUrl(url);
    }

    @JavascriptInterface
    public void connect() {
        // Opens the Bluetooth device picker, which connects and saves the chosen printer.
        Intent i = new Intent(mBrowser.getContext(), ConnectActivity.class);
        mBrowser.getContext().startActivity(i);
    }

    @JavascriptInterface
    public void remove_license() {
        License.remove(mBrowser.getContext());
    }

    @JavascriptInterface
    public void open(String callback, String config) {
        if (!mPrn.isConfiged(mBrowser.getContext())) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("rc", "ERR");
                obj.put("code", "NO-PRN");
                obj.put("msg", "Printer Not Configured");
            } catch(JSONException e) {
                e.printStackTrace();
            }

            doJavascriptCallback(callback,obj.toString());

            return;
        }

        JSONObject obj = new JSONObject();

        try {
            // cache defaults to true; a config that is not valid JSON keeps the default.
            boolean cache = true;
            try {
                JSONObject c = new JSONObject(config);
                if(c.has("cache") )cache = c.optBoolean("cache");
            } catch (JSONException e) {}

            if (!mPrn.open(mBrowser.getContext(),cache)) {
                try {
                    obj.put("rc", "ERR");
                    obj.put("code", "CONN-PRN");
                    obj.put("msg", "Can't Connect Printer");
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                doJavascriptCallback(callback,obj.toString());

                return;
            }
        }catch(SpiritException |IOException e) {
            try {
                obj.put("rc", "ERR");
                obj.put("code", "NO-LICENSE");
                obj.put("msg", "NO-LICENSE");
            } catch(JSONException e2) {
                e2.printStackTrace();
            }

            doJavascriptCallback(callback,obj.toString());

            return;
        }

        try {
            obj.put("rc", "OK");
            obj.put("name", mPrn.getName());
        } catch(JSONException e) {
            e.printStackTrace();
        }

        doJavascriptCallback(callback,obj.toString());
    }
    @JavascriptInterface
    public boolean initLabel(int width, int length) {
        return mPrn.initLabel(width, length);
    }

    @JavascriptInterface
    public String printText(int x, int y, String text, String font_name,
                            int dir, int font_hor, int font_ver, int align) {
        // dir is used as an index into Printer.DIR.values(), so it must be a valid ordinal; any
        // other value throws ArrayIndexOutOfBoundsException.
        Printer.DIR d = Printer.DIR.values()[dir];
        // Printer.printText takes the font name before the text, the reverse of this method's
        // parameters.
        return mPrn.printText(x, y, font_name, text, d, font_hor, font_ver, align) ? "1" : "0";
    }

    @JavascriptInterface
    public String printRectangle(int x, int y, int width, int height, int thickness) {
        return mPrn.printRectangle(x, y, width, height, thickness) ? "1" : "0";
    }

    @JavascriptInterface
    public String printLine(int x1, int y1, int x2, int y2, int thickness) {
        return mPrn.printLine(x1, y1, x2, y2, thickness) ? "1" : "0";
    }

    @JavascriptInterface
    public String printBarcode1D(int x, int y, String text, int dir,
                                 String barcodeType, int barWidth, String readable, int height, int align) {
        // Arguments are reordered for Printer: barcodeType comes before text, height before
        // readable, and barWidth and align come last. dir is passed on as a plain int, not mapped
        // to an enum.
        return mPrn.printBarcode1D(x, y, barcodeType, dir, text, height, readable, barWidth, align) ? "1" : "0";

    }

    @JavascriptInterface
    public String formFeed() {
        // Prints the laid-out label and reports "1" or "0".
        if (mPrn.print()) return "1";
        else return "0";
    }

    @JavascriptInterface
    public String printLabel(String name, String o) {
        // If o is not valid JSON, the error is only printed and obj stays null, so printLabel
        // receives null.
        JSONObject obj = null;
        try {
            obj = new JSONObject(o);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mPrn.printLabel(name, obj);
        } catch (SpiritException e) {
            e.printStackTrace();
            return "0";
        }

        // Returns "1" unless printing threw, "0" then.
        return "1";
    }
}
