/*
 * Builds an AppAuth AuthorizationService from the configuration, picking its browser through
 * BrowserSelectorForAvoidBug.select with the configuration's browser matcher and giving it a new
 * CustomTabManager for the context.
 */
package net.openid.appauth;

import android.content.Context;

import net.openid.appauth.browser.CustomTabManager;

/**
 * Creates an AuthorizationService whose browser is picked by BrowserSelectorForAvoidBug.
 */

public class AuthorizationServiceCreator {

    public static AuthorizationService newAuthorizationService(Context context , AppAuthConfiguration configuration) {
        return new AuthorizationService(
                context,
                configuration,
                BrowserSelectorForAvoidBug.select(context, configuration.getBrowserMatcher()),
                new CustomTabManager(context));
    }
}
