/*
 * Runs one step, on the UI thread, of the launch-ad poll. It shows the AdMob interstitial once it
 * has loaded, polls again a second later with one check fewer while it is still loading, or falls
 * back to the Facebook launch ad if loading has stopped.
 */
package com.free.vpn.vpnfree;

public class AdMobCheckTask implements Runnable {

    public final DelayedAdMobCheck check;

    public AdMobCheckTask(DelayedAdMobCheck delayedAdMobCheck) {
        this.check = delayedAdMobCheck;
    }

    @Override
    public void run() {
        if (check.activity.adMobInterstitial != null &&
            check.activity.adMobInterstitial.isLoaded()) {
            check.activity.adMobInterstitial.show();
        } else if (check.checksLeft != 0 &&
            check.activity.adMobInterstitial != null &&
            check.activity.adMobInterstitial.isLoading()) {
            // Started at 15 by maybeShowAd, the counts run 15, 14 and so on down to 0, and the
            // check carrying 0 falls through to the last branch.
            check.activity.scheduleAdMobCheck(check.checksLeft - 1);
        } else if (check.checksLeft != 0 &&
            check.activity.adMobInterstitial != null &&
            !check.activity.adMobInterstitial.isLoaded() &&
            !check.activity.adMobInterstitial.isLoading()) {
            // AdMob failed; fall back to the Facebook launch interstitial
            check.activity.loadFbLaunchAd();
            check.activity.scheduleFbAdCheck(15);
        } else {
            check.activity.setupLoadVpnButton();
        }
    }
}
