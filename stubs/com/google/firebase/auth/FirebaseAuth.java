// Stand-in for Firebase Auth: sign-in is not rebuilt; signed out until signIn(user) is called (by a test or the start).
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signIn(FirebaseUser user) {
        mCurrentUser = user;
    }

    public void signOut() {
        mCurrentUser = null;
    }
}
