// Stand-in for Google Mobile Ads' AdListener: the stand-in InterstitialAd never loads an ad, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
