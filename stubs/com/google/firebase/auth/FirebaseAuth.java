// Stand-in for Firebase Auth (com.google.firebase.auth), which Maven Central does not serve.
// Sign-in is checked by the Firebase servers, an outside service this build does not reach.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApiNotAvailableException;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** No user is ever signed in here, so there is nothing to sign out of. */
    public void signOut() {
    }

    /** Always fails: there is no sign-in service to check the credential. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseApiNotAvailableException(
                "Firebase Auth is not available in this build; " + credential.getProvider() + " sign-in cannot be verified"));
    }
}
