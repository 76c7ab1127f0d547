/*
 * Checks that open, with a printer connected, answers the page's callback with NO-LICENSE both
 * when the licence server refuses and when it cannot be reached. In both cases no licence file is
 * written and nothing is sent to the printer.
 */
package com.jalmero.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open registers the app with the licence server, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * The javascript: URL the WebView loads for the callback named cb. The later check swaps in
     * the second callback's name.
     */
    private static final String NO_LICENSE = "javascript:SPIRIT.callback('cb','{\\\"rc\\\":\\\"ERR\\\","
            + "\\\"code\\\":\\\"NO-LICENSE\\\",\\\"msg\\\":\\\"NO-LICENSE\\\"}')";
    @Test
    public void openWithoutLicenceAnswersNoLicense() throws Exception {
        WebView browser = Harness.startMain();
        Printer.getInstance().connect("QR-386Y 1", "00:11:22:33:44:61");

        Harness.spirit(browser).open("cb", "{}");
        assertEquals(NO_LICENSE, Harness.callback(browser));
        assertFalse(Harness.licenseFile().exists());

        // a licence server that can't be reached refuses the same way
        String server = System.getProperty("spirit.license.url");
        // Nothing listens on port 1, so the connection fails.
        System.setProperty("spirit.license.url", "http://127.0.0.1:1/api");
        try {
            Harness.spirit(browser).open("cb2", "{}");
        } finally {
            System.setProperty("spirit.license.url", server);
        }
        assertEquals(NO_LICENSE.replace("'cb'", "'cb2'"), Harness.callback(browser));
        assertFalse(Harness.licenseFile().exists());
        // printed reads everything the socket has received, so an empty string means neither open
        // wrote anything.
        assertEquals("", Harness.printed("GB18030"));
    }
}
