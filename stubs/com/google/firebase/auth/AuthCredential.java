// Stand-in for Firebase Auth (com.google.firebase.auth), which Maven Central does not serve.
package com.google.firebase.auth;

/** Proof of identity from a sign-in provider, handed to FirebaseAuth.signInWithCredential. */
public class AuthCredential {
    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
