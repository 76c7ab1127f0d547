/*
 * Hosts a WebView that loads a home URL from License and exposes a JsInterface bridge to page
 * scripts under the name "_SPIRIT". It keeps License's current URL in step with each navigation.
 * If no home URL can be read, it opens SetIndex for a result and retries the load when that screen
 * returns.
 */
package cn.galleren.spirit_h5;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.jalmero.spirit.JsInterface;
import com.jalmero.spirit.License;
import com.jalmero.spirit.SpiritException;

public class MainActivity extends AppCompatActivity {

    private WebView mBrowser;
    private Handler mHandler = new Handler();

    private final String H5_PREF = "spirit_h5_pref";
    private final int REQ_SET_INDEX = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBrowser = findViewById(R.id.browser);

        mBrowser.setWebViewClient(new MyWebViewClient());
        mBrowser.setWebChromeClient(new MyWebChromeClient());
        mBrowser.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before load_home runs, so the first page already sees it.
        mBrowser.addJavascriptInterface(new JsInterface(mBrowser), "_SPIRIT");

        load_home();
    }

    public void load_home(){
        try {
            String url = License.getAppHomeUrl(this);

            License.setUrl(url);
            mBrowser.loadUrl(url);
        }
        catch (Exception e){
            Intent intent = new Intent(this, SetIndex.class);
            startActivityForResult(intent, REQ_SET_INDEX);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The retry ignores resultCode. If reading the URL fails again, only a stack trace is
        // printed and the WebView stays empty, with no second prompt.
        if(requestCode==REQ_SET_INDEX){
            String homeUrl = null;
            try {
                homeUrl = License.getAppHomeUrl(this);
                License.setUrl(homeUrl);
                mBrowser.loadUrl(homeUrl);
            } catch (SpiritException e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both overrides only defer to the default behavior for alerts and console messages.
     */
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true marks the URL as handled here. Each link then opens in this WebView
            // rather than another app, and License records it as the current URL.
            mBrowser.loadUrl(url);
            License.setUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
