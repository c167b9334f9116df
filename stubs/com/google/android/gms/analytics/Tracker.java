// Stand-in for Google Analytics' Tracker: analytics are not rebuilt; a hit goes nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}
