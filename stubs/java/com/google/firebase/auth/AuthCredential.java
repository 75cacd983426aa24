// Stand-in for firebase-auth (not served here): a provider token, with the email when the token carries one.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider, token, email;

    AuthCredential(String provider, String token, String email) {
        this.provider = provider;
        this.token = token;
        this.email = email;
    }
}
