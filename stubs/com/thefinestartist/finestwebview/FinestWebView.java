// Stand-in for the FinestWebView library, which the registries here don't serve: the Builder
// members PIDLocalWebBrowser calls, starting a FinestWebViewActivity (or the custom one) with the url.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {
    static final String EXTRA_URL = "url";

    public static class Builder {
        private final Activity activity;
        private Class<? extends FinestWebViewActivity> activityClass = FinestWebViewActivity.class;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        // The stand-in screen has no menus: the menu switches change nothing.
        public Builder showMenuShareVia(boolean show) {
            return this;
        }

        public Builder showMenuFind(boolean show) {
            return this;
        }

        public Builder showMenuCopyLink(boolean show) {
            return this;
        }

        public Builder showMenuOpenWith(boolean show) {
            return this;
        }

        public Builder customActivity(Class<? extends FinestWebViewActivity> activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public void show(String url) {
            activity.startActivity(new Intent(activity, activityClass).putExtra(EXTRA_URL, url));
        }
    }
}
