package com.free.vpn.vpnfree;

/**
 * Runs on a Handler delay and then hops to the activity's UI thread to check the AdMob
 * interstitial.
 */
public class DelayedAdMobCheck implements Runnable {

    public final MainActivity activity;
    public final int delay;

    public DelayedAdMobCheck(MainActivity activity, int delay) {
        this.activity = activity;
        this.delay = delay;
    }

    public void run() {
        activity.runOnUiThread(new AdMobCheckTask(this));
    }

}
