/*
 * Holds the activity and the remaining check count through a Handler delay, then runs one
 * AdMobCheckTask step on the UI thread.
 */
package com.free.vpn.vpnfree;

public class DelayedAdMobCheck implements Runnable {

    public final MainActivity activity;
    public final int checksLeft;

    public DelayedAdMobCheck(MainActivity activity, int checksLeft) {
        this.activity = activity;
        this.checksLeft = checksLeft;
    }

    public void run() {
        activity.runOnUiThread(new AdMobCheckTask(this));
    }

}
