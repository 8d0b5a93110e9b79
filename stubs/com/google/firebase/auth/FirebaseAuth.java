/*
 * Stand-in for Firebase auth, a sign-in service that is not served here: nobody signs in to it
 * in this app, so signing out has nothing to end.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void signOut() {
    }
}
