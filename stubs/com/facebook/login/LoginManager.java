// Stand-in for Facebook Login's LoginManager: Facebook sign-in is not rebuilt; it counts the log-outs.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager sInstance = new LoginManager();

    private int mLogOutCount;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void logOut() {
        mLogOutCount++;
    }

    public int getLogOutCount() {
        return mLogOutCount;
    }
}
