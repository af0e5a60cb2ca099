/*
 * Opens the Uri from the launching intent in a FinestWebView screen with the share, find,
 * copy-link and open-with menu items hidden. PIDLocalWebBrowserImpl, the activity that screen runs
 * in, hands any URL starting with "oauth2-" back to this app as an ACTION_VIEW intent instead of
 * loading it.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

/**
 * 전달받은 Uri 를 FinestWebView 기반의 WebView 화면으로 보여주는 클래스.
 */
public class PIDLocalWebBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        new FinestWebView.Builder(this).showMenuShareVia(false)
                .showMenuFind(false)
                .showMenuCopyLink(false)
                .showMenuOpenWith(false)
                .customActivity(PIDLocalWebBrowserImpl.class)
                .show(uri.toString());

        // Finishes straight after launching, so this activity leaves no blank screen behind the
        // web view.
        finish();
    }

    public static class PIDLocalWebBrowserImpl extends FinestWebViewActivity {
        @Override
        protected boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ( url.startsWith("oauth2-") ) {
                // oauth2- 로 시작하는 Url 은 WebView 대신 앱 자신의 액티비티로 넘긴다.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Limits resolution to this app's own activities, so no other app receives the
                    // redirect. If launching fails, the URL falls through to the default handling.
                    i.setPackage(getPackageName());
                    startActivity(i);
                    return true;
                } catch ( Exception ignored ) {
                }
            }
            return super.shouldOverrideUrlLoading(view,url);
        }
    }
}
