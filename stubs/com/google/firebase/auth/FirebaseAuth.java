/* Stand-in for Firebase Authentication (a sign-in service that no registry here serves). It signs in
 * the one account it is set to by the system properties firebase.email and firebase.uid; with none set,
 * sign-in fails. Only the members the app calls. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = System.getProperty("firebase.email", "");
        if (email.isEmpty()) {
            return Tasks.forException(new Exception("no account"));
        }
        currentUser = new FirebaseUser(email, System.getProperty("firebase.uid", ""));
        return Tasks.forResult(new AuthResult());
    }
}
