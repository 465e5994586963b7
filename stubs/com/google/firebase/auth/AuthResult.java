// Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth, not served by
// Maven Central). Callers only check that sign-in succeeded.
package com.google.firebase.auth;

public interface AuthResult {
}
