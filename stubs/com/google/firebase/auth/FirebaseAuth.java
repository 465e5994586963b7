// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by Maven Central).
// The sign-in service is not rebuilt: anonymous sign-in always succeeds, and the in-process database
// stand-in asks for no credentials.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return new FirebaseAuth();
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
