// Stand-in for Firebase Auth's FirebaseUser: sign-in is not rebuilt; a user is just its id, name and picture.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String mUid;
    private final String mDisplayName;
    private final Uri mPhotoUrl;

    public FirebaseUser(String uid, String displayName, Uri photoUrl) {
        mUid = uid;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
