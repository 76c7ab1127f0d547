/*
 * Prints the template server's sample template filled with DATA on a CPCL printer, after the
 * page's open with caching on. It checks the exact output, the "0" answer for an unknown template,
 * and printing from the cache once the server has stopped. It also checks that a fetch fails after
 * the cache is cleared, and that a template wider than the paper is refused before anything is
 * sent.
 */
package com.jalmero.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TemplateServer;

/** Labels from the template server's templates, filled with the page's data. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    private static final String DATA = "{\"name\":\"苹果\",\"price\":\"5.00\",\"code\":\"6901234567892\"}";
    // the sample's tenths of a mm in dots at 203 dpi (7.99 dots a mm)
    private static final String SAMPLE = "! 0 200 200 320 1\r\nPAGE-WIDTH 480\r\n"
            + "BOX 8 8 472 312 2\r\n"
            + "LINE 8 96 472 96 2\r\n"
            + "TEXT 55 0 24 32 苹果\r\nSETMAG 0 0 \r\n"
            + "TEXT 4 0 24 112 价格 5.00\r\nSETMAG 0 0 \r\n"
            + "BARCODE-TEXT 7 0 5\r\nBARCODE 128 2 3 96 24 176 6901234567892\r\nBARCODE-TEXT OFF\r\n"
            + "PRINT\r\n";

    /** A CPCL printer chosen and the page's open done, as the page does before printing. */
    private static JsInterface openCpcl(WebView browser) throws Exception {
        JsInterface spirit = Harness.spirit(browser);
        Printer.getInstance().connect("HM-T3 9", "00:11:22:33:44:60");
        // cache true is the option that lets a fetched template be reused after the server stops.
        spirit.open("cb", "{\"cache\":true}");
        return spirit;
    }

    @Test
    public void printLabelFillsTheTemplateAndKeepsItInTheCache() throws Exception {
        HttpServer server = TemplateServer.start(new File("stubs/templates"), 0);
        JsInterface spirit = openCpcl(Harness.startMain());
        spirit.setUrl(TemplateServer.url(server));

        // "1" is the success answer the page gets.
        assertEquals("1", spirit.printLabel("sample", DATA));
        assertEquals(SAMPLE, Harness.printed("GB18030"));

        assertEquals("0", spirit.printLabel("no-such-template", DATA));
        // printed consumes what it reads, so each check sees only what the last call wrote.
        assertEquals("", Harness.printed("GB18030"));

        server.stop(0);
        // The server is stopped, so this output can only come from the cached template.
        spirit.printLabel("sample", DATA);
        assertEquals(SAMPLE, Harness.printed("GB18030"));

        // with the cache cleared the template is fetched again, and the server is gone
        Printer.clearCache();
        spirit.printLabel("sample", DATA);
        // After the cache is cleared the fetch fails and nothing reaches the printer.
        assertEquals("", Harness.printed("GB18030"));
    }

    @Test
    public void aTemplateWiderThanThePaperIsRefused() throws Exception {
        openCpcl(Harness.startMain());
        try {
            Printer.getInstance().printLabel(new JSONObject(
                    "{\"tpinfo\":{\"width\":730,\"height\":100},\"data\":[]}"), new JSONObject());
            fail();
        } catch (SpiritException e) {
            // The refusal carries its error code and a message that is not empty.
            assertEquals(SpiritException.Errors.TPL_WIDTH_ERROR, e.errcode);
            assertTrue(e.getMessage().length() > 0);
        }
        assertEquals("", Harness.printed("GB18030"));
    }
}
