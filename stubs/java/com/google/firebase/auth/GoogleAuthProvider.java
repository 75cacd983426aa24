// Stand-in for firebase-auth (not served here): reads the email from the Google ID token (a JWT) when present.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String email = null;
        try {
            String payload = new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), "UTF-8");
            email = new JSONObject(payload).optString("email", null);
        } catch (Exception notJwt) {
            // no email in the token
        }
        return new AuthCredential("google", idToken, email);
    }
}
