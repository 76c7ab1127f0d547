package cn.galleren.spirit_h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalmero.spirit.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start without a licence, and the SetIndex screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutLicenceMainActivityOpensSetIndex() {
        WebView browser = Harness.startMain();
        MainActivity main = (MainActivity) browser.getContext();
        assertNotNull(Harness.spirit(browser));

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetIndex.class.getName(), next.getComponent().getClassName());

        // back from SetIndex still without a licence: the app stays open and loads no page
        shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(browser).getLastLoadedUrl());

        // a link in the page opens in the WebView itself
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://shop.example/a"));
        assertEquals("https://shop.example/a", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void setIndexShowsTheRefusalAndStays() throws Exception {
        Harness.giveSignature();
        SetIndex screen = Robolectric.buildActivity(SetIndex.class).setup().get();

        registerIsRefused(screen, "shop.example", "K-1234", 1);
        registerIsRefused(screen, "", "", 2);
        assertFalse(Harness.licenseFile().exists());
    }

    /** Registers site and key on the screen: the refusal shows as toast number toast, and the screen stays. */
    private static void registerIsRefused(SetIndex screen, String site, String key, int toast) throws Exception {
        ((EditText) screen.findViewById(R.id.site_name)).setText(site);
        ((EditText) screen.findViewById(R.id.site_key)).setText(key);
        screen.findViewById(R.id.btn_register).performClick();
        Harness.waitFor(() -> ShadowToast.shownToastCount() == toast);
        assertEquals("licence refused", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
