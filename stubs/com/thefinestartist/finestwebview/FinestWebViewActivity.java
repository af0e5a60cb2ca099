// Stand-in for FinestWebView's screen: an activity holding a WebView that loads the given url and
// whose WebViewClient hands each url to load to shouldOverrideUrlLoading below.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FinestWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(FinestWebView.EXTRA_URL);
        setTitle(url);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return FinestWebViewActivity.this.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }

    /**
     * @return true when the url was handled here, false to let the WebView load it
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
