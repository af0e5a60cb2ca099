/*
 * Holds the settings PinkfongID is initialized with: AppAuth's authorization and token endpoints,
 * the client id, the redirect URI and the browser matcher. It also holds four further endpoint
 * URIs, for logout, user info, the profile page and the geo-IP check. Every field is final and set
 * once in the constructor, and each getter returns its field as it was passed.
 */
package kr.co.sysavan.pinkfongid;

import android.net.Uri;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.browser.BrowserMatcher;

/**
 * PinkfongID 설정. 앱이 자신의 식별 서버 endpoint 들과 client 정보로 만든다.
 */
public class PinkfongIDConfig {
    /**
     * Authorization and token endpoints as AppAuth's configuration object.
     */
    private final AuthorizationServiceConfiguration mAuthConfig;
    private final String mClientId;
    private final Uri mRedirectUri;
    /**
     * Decides which installed browsers AppAuth may use; AndroidHost passes one that accepts any
     * browser.
     */
    private final BrowserMatcher mBrowserMatcher;
    private final Uri mLogoutEndpointUri;
    private final Uri mUserInfoEndpointUri;
    private final Uri mProfilePageEndpointUri;
    private final Uri mCheckGeoIPEndpointUri;

    /**
     * @param authConfig authorization and token endpoints
     * @param redirectUri redirect uri whose scheme the app's RedirectUriReceiverActivity handles
     */
    public PinkfongIDConfig(AuthorizationServiceConfiguration authConfig, String clientId, Uri redirectUri,
                            BrowserMatcher browserMatcher, Uri logoutEndpointUri, Uri userInfoEndpointUri,
                            Uri profilePageEndpointUri, Uri checkGeoIPEndpointUri) {
        // No argument is checked, so a null passes through to its getter.
        mAuthConfig = authConfig;
        mClientId = clientId;
        mRedirectUri = redirectUri;
        mBrowserMatcher = browserMatcher;
        mLogoutEndpointUri = logoutEndpointUri;
        mUserInfoEndpointUri = userInfoEndpointUri;
        mProfilePageEndpointUri = profilePageEndpointUri;
        mCheckGeoIPEndpointUri = checkGeoIPEndpointUri;
    }

    public AuthorizationServiceConfiguration getAuthConfig() {
        return mAuthConfig;
    }

    public String getClientId() {
        return mClientId;
    }

    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    public BrowserMatcher getBrowserMatcher() {
        return mBrowserMatcher;
    }

    public Uri getLogoutEndpointUri() {
        return mLogoutEndpointUri;
    }

    public Uri getUserInfoEndpointUri() {
        return mUserInfoEndpointUri;
    }

    public Uri getProfilePageEndpointUri() {
        return mProfilePageEndpointUri;
    }

    public Uri getCheckGeoIPEndpointUri() {
        return mCheckGeoIPEndpointUri;
    }
}
