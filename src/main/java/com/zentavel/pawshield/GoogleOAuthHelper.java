/*
 * Signs in with Google by opening the authorization page in a browser and asking for an ID token
 * directly. startSignIn stores a fresh random state in the preferences it is given and opens that
 * page. isGoogleRedirect recognizes the return URI, and handleRedirectUri checks for an error, a
 * token and a state that matches the stored one. It then reads the email, name and sub claims from
 * the token's payload and asks AgsApiClient to log in. Because of the state check, startSignIn
 * must have run on the same preferences before the redirect arrives. When the server login fails,
 * the caller still receives success, carrying an offline session built from those claims.
 */
package com.zentavel.pawshield;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Google sign-in through the browser: the authorization page answers with an ID token on the
 * app's redirect URI, which MainActivity hands to PawShieldView.handleOAuthRedirect.
 */
public final class GoogleOAuthHelper {
    // Placeholder client id, to be replaced by the real one with the AdMob ids.
    static final String CLIENT_ID = "000000000000-00000000000000000000000000000000.apps.googleusercontent.com";
    static final String REDIRECT_URI = "com.zentavel.pawshield:/oauth2redirect";
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    /**
     * This preferences key is shared by startSignIn, which writes it, and handleRedirectUri, which
     * reads it.
     */
    private static final String PREF_STATE = "google_oauth_state";

    private GoogleOAuthHelper() {}

    /**
     * The button only forwards clicks to onClick; the caller decides what a click starts.
     */
    static View buildGoogleButton(Context ctx, final Runnable onClick) {
        Button b = new Button(ctx);
        b.setText("SIGN IN WITH GOOGLE");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.run();
            }
        });
        return b;
    }

    static void startSignIn(Context ctx, SharedPreferences prefs) {
        // Each attempt writes a new state over the old one, so only the redirect from the latest
        // attempt passes the check.
        String state = UUID.randomUUID().toString();
        prefs.edit().putString(PREF_STATE, state).apply();
        Uri uri = Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "id_token")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("state", state)
                .appendQueryParameter("nonce", UUID.randomUUID().toString())
                .build();
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets ctx be any Context, not only an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    static boolean isGoogleRedirect(Uri uri) {
        // Compares the URI with its query and fragment removed, so the bare redirect with any
        // parameters attached matches. A null URI gives false.
        return uri != null && REDIRECT_URI.equals(uri.buildUpon().query(null).fragment(null).build().toString());
    }

    static void handleRedirectUri(Uri uri, SharedPreferences prefs, final AgsApiClient api, final AgsApiClient.ApiCallback cb) {
        // The token comes in the fragment for response_type=id_token; a query is read the same way.
        String params = uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery();
        // Adding a dummy scheme and "/?" turns the raw "a=b&c=d" string into a URI whose query
        // getQueryParameter can split and decode, for example "x:/?id_token=T&state=S".
        Uri p = Uri.parse("x:/?" + (params == null ? "" : params));
        String idToken = p.getQueryParameter("id_token");
        String state = p.getQueryParameter("state");
        // The error check comes first, so a refusal from the provider reaches the callback even
        // though it carries no token.
        if (p.getQueryParameter("error") != null) {
            cb.onError(p.getQueryParameter("error"));
            return;
        }
        if (idToken == null || idToken.isEmpty()) {
            cb.onError("No ID token");
            return;
        }
        // A missing stored state also fails here, because equals(null) is false.
        if (state == null || !state.equals(prefs.getString(PREF_STATE, null))) {
            cb.onError("State mismatch");
            return;
        }
        JSONObject claims;
        try {
            // The token splits on dots into header, payload and signature, and only the payload at
            // index 1 is decoded. A token with no dot throws an index error, which the catch below
            // reports.
            String[] parts = idToken.split("\\.");
            claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        } catch (Exception e) {
            cb.onError("Unreadable ID token");
            return;
        }
        // Any missing claim becomes an empty string instead of null.
        final String email = claims.optString("email", "");
        final String name = claims.optString("name", "");
        final String sub = claims.optString("sub", "");
        api.loginWithGoogleIdToken(idToken, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Server data is passed to the caller unchanged.
                cb.onSuccess(data);
            }

            @Override
            public void onError(String message) {
                // The server refused or could not be reached: sign in offline with Google.
                cb.onSuccess(api.saveOfflineGoogleSession(email, name, sub));
            }
        });
    }
}
