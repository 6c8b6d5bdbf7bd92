// Stand-in for Firebase Auth (com.google.firebase.auth), which Maven Central does not serve.
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public interface AuthResult {
}
