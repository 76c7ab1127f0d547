/*
 * Starts a template server on a free port over stubs/templates and points Printer at it, then
 * launches MainActivity the way Android does. It prints where the app ended up: either the page
 * the WebView loaded, or the activity MainActivity started, built from the recorded intent, with
 * its view tree printed line by line.
 */
package cn.galleren.spirit_h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalmero.spirit.Harness;
import com.jalmero.spirit.Printer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TemplateServer;

/**
 * The start (see README): with the stand-ins of stubs/ running, launches MainActivity in
 * Robolectric as Android does and prints the screen or page that it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and url builds the address from the port
        // actually bound.
        Printer.setUrl(TemplateServer.url(TemplateServer.start(new File("stubs/templates"), 0)));
        WebView browser = Harness.startMain();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // No started activity means MainActivity stayed and loaded its page.
        if (next == null) {
            System.out.println("MainActivity shows the page " + shadowOf(browser).getLastLoadedUrl());
            return;
        }
        // The class is taken from the intent's component and the same intent is passed in, so the
        // screen gets the extras MainActivity put in it.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("MainActivity opened " + screen.getClass().getSimpleName() + ":");
        print(screen.findViewById(android.R.id.content), "  ");
    }

    /**
     * Walks the tree depth first, one line per view, indenting two more spaces per level.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        // Views without an id return -1, so only views with an id get a resource name.
        if (view.getId() > 0)
            line += " " + view.getResources().getResourceEntryName(view.getId());
        // Buttons and edit fields are TextView subclasses, so they also show their text and hint.
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\" (" + ((TextView) view).getHint() + ")";
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
