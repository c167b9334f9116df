/*
 * Process-wide static settings and state that other code reads and writes directly: the server
 * addresses, which setServer derives from one base URL, plus the chosen language, the purchase
 * flag, and the username and profile image URL that DBFunctions sends with comments.
 */
package com.valtevik.quotes.Functions;

import android.content.Context;
import android.provider.Settings;
import android.support.v7.app.ActionBar;

public class Constants {

    // the quotes server: a setting (system property "quotes.server"), on this machine unless set otherwise
    public static String SERVER_URL, AUTHOR_IMAGE_URL, BACK_IMAGE_FOLDER;

    static {
        setServer(System.getProperty("quotes.server", "http://localhost:8080/"));
    }

    public static final String APP_HASHTAG = "#PoemsAndQuotes";

    public static ActionBar actionBar;
    public static String LANGUAGE = "en";
    public static String DEV_ID = "";

    public static boolean isPurchased = false;

    public static String username = "";
    public static String profileImageURL = "";

    public static void setServer(String url) {
        SERVER_URL = url;
        AUTHOR_IMAGE_URL = url + "images/authors/";
        BACK_IMAGE_FOLDER = url + "images/backgrounds/";
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
