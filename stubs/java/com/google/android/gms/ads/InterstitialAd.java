// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a load fills at once;
// showing logs the ad unit in place of the ad's screen, then the ad is closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads fill at once, so none is ever under way. */
    public boolean isLoading() {
        return false;
    }

    public void show() {
        loaded = false;
        Log.i("ads", "shown: " + adUnitId);
        listener.onAdClosed();
    }
}
