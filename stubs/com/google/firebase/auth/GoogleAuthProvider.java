/* Stand-in for Firebase Authentication (a sign-in service that no registry here serves). It signs in
 * the one account it is set to by the system properties firebase.email and firebase.uid; with none set,
 * sign-in fails. Only the members the app calls. */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) { return new AuthCredential(idToken); }
}
