/*
 * Runs one step of the Facebook launch-ad poll on the UI thread. It shows the ad once it has
 * loaded, or polls again a second later with one check fewer, or sets up the load-VPN button when
 * no checks are left or there is no ad.
 */
package com.free.vpn.vpnfree;

public class FbAdCheckTask implements Runnable {

    public final DelayedFbAdCheck check;

    public FbAdCheckTask(DelayedFbAdCheck delayedFbAdCheck) {
        this.check = delayedFbAdCheck;
    }

    @Override
    public void run() {
        if (check.activity.fbLaunchAd != null && check.activity.fbLaunchAd.isAdLoaded()) {
            check.activity.fbLaunchAd.show();
        } else if (check.checksLeft != 0 &&
                check.activity.fbLaunchAd != null && !check.activity.fbLaunchAd.isAdLoaded()) {
            check.activity.scheduleFbAdCheck(check.checksLeft - 1);
        } else {
            check.activity.setupLoadVpnButton();
        }
    }
}
