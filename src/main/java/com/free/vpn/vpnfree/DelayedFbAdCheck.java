/*
 * Holds the activity and the remaining check count through a Handler delay, then runs one
 * FbAdCheckTask step on the UI thread.
 */
package com.free.vpn.vpnfree;

public class DelayedFbAdCheck implements Runnable {

    public final MainActivity activity;
    public final int checksLeft;

    public DelayedFbAdCheck(MainActivity activity, int checksLeft) {
        this.activity = activity;
        this.checksLeft = checksLeft;
    }

    public void run() {
        activity.runOnUiThread(new FbAdCheckTask(this));
    }

}
