/*
 * Drives MainActivity with Start's launch, tap and idle helpers against an in-process ApiServer,
 * then reads back the screen, the preferences file, saved profiles, notifications, logged ads and
 * started intents. setUp clears the profile manager and stores an apiUrlList whose first address
 * refuses connections. launch must run before tap or text, since both use the activity it sets,
 * and tearDown winds the controller down before closing the server.
 */
package com.free.vpn.vpnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import app.build.d_2;
import app.vpn.api.ApiServer;

import com.google.android.gms.ads.InterstitialAd;

import d.a.a.b.h;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.c_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.Random;

/** The jobs of MainActivity, driven as the start drives them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The market link that New Version and Rate it are expected to open; the share test checks the
     * web page used when no app handles it.
     */
    private static final String STORE_PAGE = "market://details?id=com.free.vpn.vpnfree";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file MainActivity.PREFS_NAME names for the activity, so values written here before
     * launch are what it reads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    private ApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test has fresh app storage.
        restartProfileManager();
        server = new ApiServer(0);
        // The first address has no server, so the client has to try the next; the launch roll always passes.
        prefs.edit().putString("apiUrlList", deadUrl() + ";" + server.url()).putInt("launchAdProb", 101).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            if (Start.service.k() != null) {
                Start.service.k().c();
            }
        }
        server.close();
    }

    /** Drops the profile manager, as a new process does, so that it loads the saved profiles afresh. */
    private static void restartProfileManager() throws Exception {
        // A static field is set with a null receiver, so set(null, null) clears the shared value
        // for every later caller.
        Field instance = h.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String deadUrl() throws Exception {
        return "http://127.0.0.1:" + deadPort() + "/";
    }

    /**
     * The socket takes a free port and closes on leaving the try block, so the returned port has
     * no listener and connections to it are refused.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void launch() throws Exception {
        controller = Start.launch();
        activity = controller.get();
    }

    /**
     * Idling after every tap lets delayed posts, background threads and started activities finish
     * before the caller asserts anything.
     */
    private void tap(String name) throws Exception {
        Start.tap(activity, name);
        Start.idle(activity);
    }

    private void loadAndConnect() throws Exception {
        launch();
        tap("loadVpnButton");
        tap("connectVpnButton");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
    }

    private long adsShown(String unit) {
        // Counts exact messages, so each showing of the same unit adds one and other units are
        // ignored.
        return ShadowLog.getLogsForTag("ads").stream().filter(log -> log.msg.equals("shown: " + unit)).count();
    }

    private void assertDialog(String title, String message) {
        // Only the latest dialog is checked, so a dialog dismissed earlier can't satisfy it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launchClearsStaleFlagsAndGoesStraightToTheLoadButton() throws Exception {
        // The reads below default to true, so they pass only if false was written, not if the keys
        // were removed. A connectCount of 3 shows no launch ad, while 4 in the next test does.
        prefs.edit().putBoolean("connected", true).putBoolean("connecting", true).putInt("connectCount", 3).commit();
        launch();
        assertFalse(prefs.getBoolean("connected", true));
        assertFalse(prefs.getBoolean("connecting", true));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        assertTrue(activity.findViewById(R.id.loadVpnButton).hasOnClickListeners());
        assertTrue(ShadowLog.getLogsForTag("ads").isEmpty());
        // A failed launch roll goes to the load button as well.
        controller.pause().stop().destroy();
        prefs.edit().putInt("launchAdProb", 0).commit();
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        assertTrue(activity.findViewById(R.id.loadVpnButton).hasOnClickListeners());
    }

    @Test
    public void afterThreeConnectsLaunchShowsTheAdMobAdWithTheFacebookAdAsFallback() throws Exception {
        prefs.edit().putInt("connectCount", 4).commit();
        launch();
        assertEquals(1, adsShown("YOUR_ADMOB_INTERSTITIAL_UNIT_ID"));
        assertTrue(activity.findViewById(R.id.loadVpnButton).hasOnClickListeners());
        // An AdMob ad that is neither loaded nor loading hands on to the Facebook launch ad.
        activity.adMobInterstitial = new InterstitialAd(activity);
        activity.scheduleAdMobCheck(15);
        // idle advances the main looper a second per round until five quiet rounds pass, so
        // whatever the check posted runs within this call.
        Start.idle(activity);
        assertEquals(1, adsShown("YOUR_FACEBOOK_LAUNCH_PLACEMENT_ID"));
    }

    @Test
    public void loadSignsUpLogsInAndShowsTheConnectScreen() throws Exception {
        launch();
        tap("loadVpnButton");
        // With no stored username the load signs up first and stores a 32-character name.
        assertEquals(32, prefs.getString("username", "").length());
        assertEquals("127.0.0.1", prefs.getString("serverIp0", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectVPNLayout).getVisibility());
        assertEquals("Tap button above to connect", text(R.id.infoText));
    }

    @Test
    public void loadFailsOnARefusedLoginAndAfterTwoRetriesWithNoServer() throws Exception {
        // A stored username is used as it is; the test server refuses this one at login.
        prefs.edit().putString("username", "nobody").commit();
        launch();
        tap("loadVpnButton");
        assertDialog("VPN Free", "VPN Server load failed! Try again later..");
        tap("OK");
        // With only the refused address left, every request fails, which drives the load through
        // its retries.
        prefs.edit().putString("apiUrlList", deadUrl()).commit();
        long began = System.currentTimeMillis();
        tap("loadVpnButton");
        // The retries wait 2 and then 4 seconds.
        assertTrue(System.currentTimeMillis() - began >= 6000);
        assertDialog("VPN Free", "VPN Server load failed! Try again later..");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadVpnButton).getVisibility());
    }

    @Test
    public void firstLoadImportsTheBundledProfileToStay() throws Exception {
        launch();
        assertNull(h.e(app).i("vpn"));
        tap("loadVpnButton");
        // Reloading the profile manager before reading shows the profile was saved, not just held
        // in memory.
        restartProfileManager();
        d_2 profile = h.e(app).i("vpn");
        assertEquals("127.0.0.1", profile.z);
        assertEquals("1194", profile.t);
        // v stays false when the config's proto doesn't start with udp or is absent.
        assertFalse(profile.v);
    }

    @Test
    public void anUnreadableConfigIsCancelledAndStoresNothing() {
        // The path /android_asset/missing.ovpn sends the converter to the asset missing.ovpn,
        // which is absent, so opening it throws and the result stays cancelled.
        Intent intent = new Intent(app, VPNConfigConverter.class).setData(Uri.parse("file:///android_asset/missing.ovpn"));
        Activity converter = Robolectric.buildActivity(VPNConfigConverter.class, intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        // The profile would have been named missing, after the file, so its absence shows nothing
        // was stored.
        assertNull(h.e(app).i("missing"));
    }

    @Test
    public void connectStartsTheVpnWithTheLoadedServer() throws Exception {
        launch();
        tap("loadVpnButton");
        // An attempt that fails before it connects, here with no port retry, frees the button.
        String port = activity.storage.getPref("serverPort");
        activity.storage.putPref("serverPort", String.valueOf(deadPort()));
        // With port retry off, the refused port ends the attempt instead of moving on to another
        // port.
        activity.portRetryEnabled = false;
        tap("connectVpnButton");
        assertEquals("Connect", text(R.id.connectVpnButton));
        activity.storage.putPref("serverPort", port);
        tap("connectVpnButton");
        assertEquals("Disconnect", text(R.id.connectVpnButton));
        assertEquals("VPN connection established.", text(R.id.infoText));
        assertEquals("Tap to disconnect.", notificationText());
        d_2 profile = h.e(app).i("vpn");
        // The profile's login name is the stored username plus " free", and its port is the one
        // stored under serverPort.
        assertEquals(prefs.getString("username", "") + " free", profile.N);
        assertEquals(prefs.getString("serverPort", ""), profile.t);
        assertNotNull(Start.service.k());
    }

    @Test
    public void eachProtocolSetsModeUdpAndPort() throws Exception {
        launch();
        tap("loadVpnButton");
        // Each row maps a stored protocol to the expected mode X, UDP flag v and port t; an
        // unknown protocol gets the same 1 false 443 as antidpi.
        String[][] cases = {
            {"antidpi", "1 false 443"}, {"antidpi-ssl", "2 false 443"}, {"antidpi-ssh", "3 false 22"},
            {"udp500", "0 true 500"}, {"unknown", "1 false 443"}};
        for (String[] protocol : cases) {
            activity.storage.putPref("protocol", protocol[0]);
            // Calling onActivityResult directly applies each stored protocol without another tap,
            // and the profile read next must show it.
            activity.onActivityResult(70, Activity.RESULT_OK, null);
            d_2 profile = h.e(app).i("vpn");
            assertEquals(protocol[0], protocol[1], profile.X + " " + profile.v + " " + profile.t);
        }
    }

    @Test
    public void aProfileWithNoServerShowsTheConfigErrorAndCloses() throws Exception {
        launch();
        tap("loadVpnButton");
        // An empty server address makes the profile's b check return no_server_defined, which the
        // dialog below expects.
        h.e(app).i("vpn").z = "";
        tap("connectVpnButton");
        assertDialog(app.getString(R.string.config_error_found), app.getString(R.string.no_server_defined));
        tap("OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondTapDisconnects() throws Exception {
        loadAndConnect();
        tap("connectVpnButton");
        assertEquals("Connect", text(R.id.connectVpnButton));
        assertEquals("Tap button above to connect", text(R.id.infoText));
        assertEquals("Tap to connect.", notificationText());
        assertFalse(prefs.getBoolean("connected", true));
        assertNull(app.getSharedPreferences("openvpn", Context.MODE_PRIVATE).getString("lastConnectedProfile", null));
        assertNull(Start.service.k());
        assertTrue(shadowOf(Start.service).isStoppedBySelf());
    }

    @Test
    public void aDroppedConnectionMovesToTheNextPortAndConnectsAgain() throws Exception {
        loadAndConnect();
        // Dropping the server ends the live connection; idle then lets the reconnect on the next
        // port run.
        server.drop();
        Start.idle(activity);
        // With nothing stored before, portIndex moves from 0 to 1 and connectCount ends at 2
        // across the first connection and the reconnect.
        assertEquals(1, prefs.getInt("portIndex", 0));
        assertEquals(2, prefs.getInt("connectCount", 0));
        assertEquals("Disconnect", text(R.id.connectVpnButton));
        VpnStatus.C("NOPROCESS", "Cannot open TUN", 0, c_2.LEVEL_NOTCONNECTED);
        assertFalse(prefs.getBoolean("connected", true));
        assertTrue(text(R.id.infoText).startsWith("Error: Cannot Open TUN."));
    }

    @Test
    public void successiveFatalStatesRunThePortIndexToElevenAndWrap() throws Exception {
        launch();
        // Twelve fatal states give indexes 1 through 11 and then 0, since i % 12 wraps at 12, so
        // the index takes twelve values, 0 to 11.
        for (int i = 1; i <= 12; i++) {
            VpnStatus.C("FATAL", "", 0, c_2.LEVEL_NOTCONNECTED);
            assertEquals(i % 12, prefs.getInt("portIndex", -1));
        }
    }

    @Test
    public void afterFiveConnectsEachTapShowsTheReloadedConnectAd() throws Exception {
        // Three connect taps happen in all, and the expected count of 2 gives the connect ad to
        // only two of them.
        prefs.edit().putInt("connectCount", 5).commit();
        loadAndConnect();
        tap("connectVpnButton");
        tap("connectVpnButton");
        assertEquals(2, adsShown("YOUR_FACEBOOK_CONNECT_PLACEMENT_ID"));
    }

    @Test
    public void shareAndRatePromptsOpenTheStoreAndTheShareChooser() throws Exception {
        // openCount goes in the default shared preferences, a different file from the one the
        // prefs field writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("openCount", 4).commit();
        server.promptProb = "5";
        launch();
        assertDialog("Love using VPN Free", "If you enjoy using VPN Free, please take a moment to rate us with a 5-stars. Thank you!");
        tap("Rate it");
        assertEquals(STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        tap("loadVpnButton");
        // A Random whose nextInt always returns 0 fixes every roll made through it at its lowest
        // value, which brings up the share prompt after connecting.
        activity.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };
        tap("connectVpnButton");
        tap("Share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // With no app for market:// links, the store's web page opens.
        String webPage = "https://play.google.com/store/apps/details?id=com.free.vpn.vpnfree";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page resolves, and checkActivities(true) makes starting an unresolved
        // intent throw, so the market link fails and the web page must open instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        shadowOf(app).checkActivities(true);
        tap("shareLayout");
        assertEquals(webPage, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void layoutButtonsOpenTheStoreShowTabOneAndExitOnlyFromIt() throws Exception {
        launch();
        tap("New Version");
        assertEquals(STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        // The manager turns exit into an exception, so a Back that ends the process can be caught
        // instead of stopping the test run, and its empty checkPermission lets the finally block
        // set the old manager back.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tap("Back");
            Fragment fragment = new ListFragment();
            // A hidden fragment tagged 1 stands for tab one; commitNow applies it at once, before
            // Upgrade is tapped.
            activity.getFragmentManager().beginTransaction().add(R.id.container, fragment, "1").hide(fragment).commitNow();
            tap("Upgrade");
            assertFalse(fragment.isHidden());
            assertSame(fragment, activity.currentFragment);
            try {
                tap("Back");
                fail("Back on tab 1 must end the process");
            } catch (IllegalStateException e) {
                // The click handler's failure arrives wrapped twice, so the SecurityException and
                // its exit status 1 are two causes down.
                assertEquals("exit 1", e.getCause().getCause().getMessage());
            }
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void resumeBindsTheServiceAndPauseLetsItGo() throws Exception {
        launch();
        // launch bound the activity to Start.service, the same instance answering onBind.
        assertSame(Start.service, activity.mService);
        VpnStatus.C("CONNECTED", "", 0, c_2.LEVEL_CONNECTED);
        assertTrue(prefs.getBoolean("connected", false));
        // After pause the activity drops its service and unbinds once, and the NOPROCESS state
        // that follows leaves connected true.
        controller.pause();
        assertNull(activity.mService);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        VpnStatus.C("NOPROCESS", "", 0, c_2.LEVEL_NOTCONNECTED);
        assertTrue(prefs.getBoolean("connected", false));
    }
}
