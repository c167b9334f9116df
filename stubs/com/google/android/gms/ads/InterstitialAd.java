// Stand-in for Google Mobile Ads' InterstitialAd: ads are not rebuilt; it counts the requests and never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    // how many ads were requested (loadAd) in this process
    public static int requestCount;

    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        requestCount++;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
