package com.free.vpn.vpnfree;

/**
 * Runs on a Handler delay and then hops to the activity's UI thread to check the Facebook launch
 * ad.
 */
public class DelayedFbAdCheck implements Runnable {

    public final MainActivity activity;
    public final int delay;

    public DelayedFbAdCheck(MainActivity activity, int delay) {
        this.activity = activity;
        this.delay = delay;
    }

    public void run() {
        activity.runOnUiThread(new FbAdCheckTask(this));
    }

}
