package net.openid.appauth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

/**
 * Browser selection that excludes the Chromium WebView shell and falls back to this app.
 */
public class BrowserSelectorForAvoidBug {
    /**
     * Returns the installed browsers minus the WebView shell, or this app's own package when the
     * list ends up empty.
     */
    public static List<BrowserDescriptor> getAllBrowsers(Context context) {
        List<BrowserDescriptor> all = BrowserSelector.getAllBrowsers(context);

        for(BrowserDescriptor descriptor : all) {
            // Exclude the Chromium WebView shell from the candidates
            if ("org.chromium.webview_shell".equals(descriptor.packageName)) {
                all.remove(descriptor);
                // Leaving the loop right after remove avoids a ConcurrentModificationException
                // from continuing to iterate the changed list.
                break;
            }
        }

        // No browser left: fall back to this app's own package
        if (all.size() == 0) {
            all = new ArrayList<BrowserDescriptor>();
            PackageManager packageManager = context.getPackageManager();
            try {
                // Any lookup failure is ignored, so the result can still be an empty list.
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                all.add(new BrowserDescriptor(packageInfo, false));
            }
            catch(Exception e) {

            }
        }

        return all;
    }

    /**
     * Selects the application for a set of possible applications based on the specified matcher.
     *
     * @param context the context to use for querying the PackageManager
     * @param matcher the matcher to use for selecting the target application
     * @return the target application, or `null` if there is no appropriate application
     */
    public static BrowserDescriptor select(Context context, BrowserMatcher matcher) {
        // A match that supports Custom Tabs wins right away; otherwise the first match is kept,
        // and null comes back when nothing matches.
        BrowserDescriptor best = null;
        for (BrowserDescriptor descriptor : getAllBrowsers(context)) {
            if (!matcher.matches(descriptor)) {
                continue;
            }

            if (descriptor.useCustomTab) {
                return descriptor;
            }

            if (best == null) {
                best = descriptor;
            }
        }

        return best;
    }
}
