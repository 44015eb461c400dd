/* Stand-in for Firebase Authentication (a sign-in service that no registry here serves). It signs in
 * the one account it is set to by the system properties firebase.email and firebase.uid; with none set,
 * sign-in fails. Only the members the app calls. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;
    private final String uid;

    FirebaseUser(String email, String uid) {
        this.email = email;
        this.uid = uid;
    }

    public String getEmail() { return email; }

    public String getUid() { return uid; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("token-" + uid));
    }
}
