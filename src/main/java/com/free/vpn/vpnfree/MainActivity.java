/*
 * Drives the app's single screen. onCreate resets the connection flags, rolls for a launch
 * interstitial and counts app opens. The load button then signs up or logs in through ApiClient
 * before the connect button appears. Login replies fill the "MyPrefs" preferences and ApiClient's
 * prefs with server addresses, protocol, ad odds and intervals. The "connected" and "connecting"
 * flags in prefs are the shared state: button taps set them through startConnect and
 * updateConnectionFor, the status callback b sets them from VPN state, and updateConnectButtonUi
 * paints the button from them. A connect runs startConnect, setProfileAndConnect,
 * requestVpnPermission, onActivityResult, then applyServerProfile, which fills in the profile
 * before ProfileLoaderThread starts.
 */
package com.free.vpn.vpnfree;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.build.d_2;
import app.vpn.api.ApiClient;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import d.a.a.b.h;
import d.a.a.b.j;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNService.a_2;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.c_2;
import de.blinkt.openvpn.core.VpnStatus.f_2;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements f_2
{

    /**
     * Default shared preferences. They hold openCount and the useCM9Fix and loadTunModule switches
     * that requestVpnPermission reads.
     */
    public SharedPreferences defaultPrefs;
    /**
     * Profile whose b(this) result requestVpnPermission compares with no_error_found, and which
     * ProfileLoaderThread passes to j.f. It is set by setProfileAndConnect and by
     * applyServerProfile.
     */
    private d_2 currentProfile;
    public static final String PREFS_NAME = "MyPrefs";
    /**
     * True between onResume and onPause. When it is false, shouldShowInterstitial hides the
     * loading overlay again right after showing it.
     */
    private boolean resumed;
    /**
     * Binding to OpenVPNService. It is created in onResume and released and nulled in onPause and
     * onDestroy.
     */
    private ServiceConnection mConnection;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or unbind, so it is null
     * while the activity is paused.
     */
    public OpenVPNService mService;

    private TextView infoText;
    private TextView secondaryText;
    private TextView statusText;
    private TextView ipText;
    private TextView timeText;
    private TextView loadingText;
    private Button connectButton;

    /**
     * Request code for the profile import activity started by importProfile. onActivityResult only
     * forwards it to currentFragment.
     */
    private static final int IMPORT_REQUEST_CODE = 231;
    /**
     * Request code for the system VPN consent screen. requestVpnPermission also passes it directly
     * to onActivityResult when consent is already held.
     */
    private static final int VPN_PERMISSION_REQUEST_CODE = 70;
    /**
     * Its result carries a profile UUID extra that onActivityResult reads.
     */
    private static final int PROFILE_REQUEST_CODE = 92;
    /**
     * Tag number of the fragment on show. backButtonClick ends the process only when this is 1.
     */
    public int currentTabIndex;
    public Fragment currentFragment;

    /**
     * Created fresh by each loadAdMobAd call and polled by AdMobCheckTask. It is null until the
     * first load.
     */
    public InterstitialAd adMobInterstitial;
    /**
     * Package-visible so FbAdCheckTask can poll it. loadFbLaunchAd replaces it.
     */
    com.facebook.ads.InterstitialAd fbLaunchAd;
    /**
     * Loaded in onCreate and loaded again after each dismissal, so the next connect tap can show
     * it.
     */
    private com.facebook.ads.InterstitialAd fbConnectAd;
    /**
     * Advanced on every fatal VPN state in b and saved as "portIndex".
     */
    public int portIndex;
    private d_2 vpnProfile;

    public static final String SHORTCUT_PROFILE_UUID = "vpn.openvpn.shortcutProfileUUID";
    public static final String SHORTCUT_PROFILE_NAME = "vpn.openvpn.shortcutProfileName";
    public static final String SHOW_NO_LOG_WINDOW = "vpn.openvpn.showNoLogWindow";
    /**
     * Read from ApiClient in onCreate and replaced by a successful signup. The load button signs
     * up when it is empty.
     */
    private String username;
    public ApiClient storage;
    public SharedPreferences prefs;
    private boolean started = false;
    private boolean rootGranted = false;
    /**
     * Counts empty login replies across this activity. The third one stops retrying.
     */
    private int retryCount = 0;
    /**
     * Taken from the login reply's "endD" or from saved prefs. Any non-zero value makes
     * shouldShowInterstitial return false.
     */
    public int endDate = 0;
    public boolean serversReady = false;
    /**
     * setupLoadVpnButton sets this false. A successful login then hides the loading overlay only
     * when it is false.
     */
    public boolean loadScreenDone = true;
    /**
     * Once a TUN open error sets this, updateConnectButtonUi stops repainting, so the error text
     * stays.
     */
    public boolean tunFailed = false;
    /**
     * When true, finishLoading repeats the connect toggle. updateConnectionFor and
     * shouldShowInterstitial clear it.
     */
    private boolean pendingReconnect = false;
    public boolean connectInProgress = false;
    /**
     * Keeps the load button from starting a second signup or login until showServerLoadFailed
     * clears it.
     */
    public boolean serverLoading = false;
    public Random random = new Random();
    /**
     * Percent odds used with randomChance. Defaults are set here, then replaced by loadAdSettings
     * from prefs and by login replies.
     */
    private int shareProb = 5;
    private int rateProb = 5;
    /**
     * The first share or rate dialog a tap triggers sets this false, so every later tap goes
     * straight to connecting.
     */
    private boolean clickEnabled = true;
    /**
     * Picks which roll a connect tap makes: 0 rolls shareProb for the share dialog, 1 rolls
     * rateProb for the rate dialog.
     */
    public int adPlacement = 0;
    private int launchAdProb = 100;
    private int resumeAdProb = 100;
    private int connectAdProb = 100;
    private int bannerProb = 100;
    /**
     * Replaced by "launchIntId" from a login reply. loadAdMobAd reads it each time it builds an
     * interstitial.
     */
    private String adUnitId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    /**
     * Six entries. The portIndex wrap in b uses twice this length, so the index runs from 0 to 11.
     */
    public String[] ports = {"443","80","45000", "4500", "5555", "8000"};
    /**
     * When false, a fatal VPN state no longer advances portIndex or retries the connect.
     */
    public boolean portRetryEnabled = true;
    public boolean ready = true;
    public boolean exitRequested = false;
    /**
     * Port that applyServerProfile assigns for every protocol except serverPort, antidpi-ssh and
     * udp500.
     */
    public String defaultPort = "443";

    /**
     * Compares dotted numeric versions part by part, counting missing parts as 0. "1.2" against
     * "1.2.1" is older, "1.10" against "1.9" is not, equal versions are not, and any non-numeric
     * part returns false.
     */
    private boolean isVersionOlder(String a, String b) {
        try {
            String[] ap = a.split("\\.");
            String[] bp = b.split("\\.");
            int n = Math.max(ap.length, bp.length);
            for (int i = 0; i < n; i++) {
                int ai = (i < ap.length) ? Integer.parseInt(ap[i]) : 0;
                int bi = (i < bp.length) ? Integer.parseInt(bp[i]) : 0;
                if (ai < bi) return true;
                if (ai > bi) return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Toggles the connection from the shared flags. If connected, it clears both flags and tears
     * down through h.p and the service. If idle, it counts a connect and calls startConnect. If
     * only connecting, it just repaints.
     */
    private void updateConnectionFor(boolean b) {
        int c = prefs.getInt("connectCount", 0);
        // connectCount grows only when a connect starts, so the connect ad can appear only after
        // six or more counted starts.
        if (fbConnectAd.isAdLoaded() && c > 5) {
            fbConnectAd.show();
        }
        if (prefs.getBoolean("connected", false)) {
            Editor e = prefs.edit();
            e.putBoolean("connected", false);
            e.putBoolean("connecting", false);
            e.commit();
            h.p(this);
            if (mService != null)
            {
                if (mService.k() != null)
                {
                    mService.k().c();
                }
            }
        } else if (!prefs.getBoolean("connected", false) && !prefs.getBoolean("connecting", false)) {
            prefs.edit().putInt("connectCount", prefs.getInt("connectCount",0) + 1).apply();
            startConnect();
        }
        updateConnectButtonUi();
        // Cleared so that a later finishLoading does not repeat this toggle.
        pendingReconnect = false;
    }

    /**
     * Converts dp to pixels with the display density and truncates. At density 2.0, 10.5 dp gives
     * 21 and 10.3 dp gives 20.
     */
    public static int dpToPx(float f, Context context)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, context.getResources().getDisplayMetrics());
    }

    /**
     * Runs the command through su -c and blocks the calling thread until it exits. Only exit code
     * 0 sets rootGranted; a failed start or an interrupt leaves it unchanged.
     */
    private void runRootCommand(String s)
    {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", s);
        try
        {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
            {
                rootGranted = true;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On API 21 and later it first removes the task from recents, then finishes and ends the
     * process. Any exception is ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                finishAndRemoveTask();
            }
            finish();
            System.exit(0);
        } catch (Exception e) {
        }
    }

    private boolean randomChance(int chance) {
        // Returns true when a draw from 1 to 100 is at most chance, so chance 100 always fires,
        // chance 5 gives 5 in 100, and chance 0 or less never fires.
        return random.nextInt(100) + 1 <= chance;
    }

    /**
     * Adds each view's top edge up the parent chain until the parent is the root view, giving the
     * offset from the root. Every parent on the way must be a View.
     */
    private int getTopOffset(View view)
    {
        if (view.getParent() == view.getRootView()) return view.getTop();
        return view.getTop()+getTopOffset(((View)view.getParent()));
    }

    /**
     * Formats seconds as HH:MM:SS, padding each part to two digits. 3725 gives 01:02:05 (1 h, 125
     * s left, 2 min, 5 s), 45 gives 00:00:45, and hours above 99 take more digits.
     */
    private String formatDuration(long l)
    {
        if (l >= 60)
        {
            int h = (int)(l / (60 * 60));
            int m = (int) ((l % (60 * 60)) / 60);
            int s = (int) ((l % (60 * 60)) % 60);
            String hs;
            String ms;
            String ss;
            if (h > 9) { hs = ""; } else {hs = "0";}
            if (m > 9) { ms = ""; } else {ms = "0";}
            if (s > 9) { ss = ""; } else {ss = "0";}
            return (hs + h + ":" + ms + m + ":" + ss + s);
        } else
        {
            String ss;
            if (l > 9) { ss = ""; } else {ss = "0";}
            return "00:00:" + ss + l;
        }
    }

    private boolean isSystemApp(ApplicationInfo info)
    {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Starts a login, makes sure a "vpn" profile exists, and wires the share and connect buttons.
     * SignupTask calls it after a successful signup, and the load button calls it when a username
     * is already stored.
     */
    private void initMainViews()
    {
        // check login
        new LoginTask().execute();

        h.e(getApplicationContext());
        vpnProfile = h.e(getApplicationContext())
                .i("vpn");
        // When the lookup for "vpn" returns null, the bundled asset vpn.ovpn is sent to the import
        // activity.
        if (vpnProfile == null) {
            importProfile(Uri.parse("file:///android_asset/vpn.ovpn"));
        }
        connectButton = findViewById(R.id.connectVpnButton);
        infoText = findViewById(R.id.infoText);
        findViewById(R.id.shareLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarketPage();
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap first rolls for the share or rate dialog; a hit shows that dialog instead
                // of connecting. With shareProb 5, about one tap in twenty shows it, and only
                // once.
                if (clickEnabled && adPlacement == 0 && randomChance(shareProb)) {
                    clickEnabled = false;
                    showShareDialog();
                } else if (clickEnabled && adPlacement == 1 && randomChance(rateProb)) {
                    clickEnabled = false;
                    showRateDialog();
                } else {
                    // Guards against a re-entrant toggle. The flag is reset right after, whichever
                    // branch ran.
                    if (!connectInProgress) {
                        connectInProgress = true;
                        updateConnectionFor(true);
                    }
                }
                connectInProgress = false;
            }
        });
    }

    private void showLoadingAndSignup() {
        showLoadingScreen();
        new SignupTask().execute();
    }

    /**
     * Returns false instead of throwing when no activity handles the intent, so callers can try
     * another URI.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads saved ad odds and endDate, keeping the current field values as defaults. An exception,
     * such as a key stored with another type, skips the reads that follow it.
     */
    private void loadAdSettings() {
        try {
            connectAdProb = prefs.getInt("connectAdProb", connectAdProb);
            resumeAdProb = prefs.getInt("resumeAdProb", resumeAdProb);
            launchAdProb = prefs.getInt("launchAdProb", launchAdProb);
            bannerProb = prefs.getInt("bannerProb", bannerProb);
            endDate = prefs.getInt("endDate", endDate);
            shareProb = prefs.getInt("shareProb", shareProb);
            rateProb = prefs.getInt("rateProb", rateProb);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on its own thread and waits longer after each empty reply before starting LoginTask
     * again: 2 s after the first, 4 s after the second.
     */
    public class LoginRetryTask implements Runnable {
        public void run() {
            try {
                Thread.sleep(retryCount * 2000);
            } catch (Exception e) {
            }
            new LoginTask().execute();
        }
    }

    /**
     * Always posts with id 1, so each call replaces the previous notification. Tapping it opens
     * this activity. Failures are ignored.
     */
    private void showNotification(String title, String desc) {
        try {
            int notificationId = 1;
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(desc);

            Intent resultIntent = new Intent(this, MainActivity.class);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception w) {}
    }

    /**
     * Tries the market: scheme first and falls back to the web store page when no app handles it.
     */
    private void openMarketPage() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=" + "com.free.vpn.vpnfree"));
        if (!tryStartActivity(marketIntent)) {

            // The device is not able to handle market:// intents:
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.free.vpn.vpnfree"));
            startActivity(marketIntent);
        }
    }

    private void openPrivacyPolicy() {
        String url = "https://privacy.example/policy/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    private void saveStringPref(String source, String setting) {
        Editor p = prefs.edit();
        p.putString(source, setting);
        p.commit();
    }

    private void saveBoolPref(String source, boolean setting) {
        Editor p = prefs.edit();
        p.putBoolean(source, setting);
        p.commit();
    }

    /**
     * Posts a "signup" request off the main thread. Any exception becomes an empty string, which
     * onPostExecute treats as failure.
     */
    public class SignupTask extends AsyncTask<String, String, String> {
        public String doInBackground(String... data) {
            try {
                return storage.postRequest("signup");
            } catch (Exception e) {
                return "";
            }
        }
        public void onPostExecute(final String response) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs the body at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            try {
                if (!response.isEmpty()) {
                    try {
                        JSONObject reply = (JSONObject) new JSONParser().parse(response);
                        String status = (String)reply.get("status");
                        if (status.equals("OK")) {
                            JSONObject info = (JSONObject) reply.get("info");
                            username = (String) info.get("username");
                            // Only a 32-character username is accepted and stored. initMainViews
                            // then starts the login with it.
                            if (username.length() == 32) {
                                storage.putPref("username", username);
                                initMainViews();
                            } else {
                                showServerLoadFailed();
                            }
                        } else {
                            showServerLoadFailed();
                        }
                    } catch (Exception e) {
                        showServerLoadFailed();
                    }
                } else {
                    showServerLoadFailed();
                }
            } catch (Exception e) {

            }
                }
            });
        }
    }

    /**
     * Logs in with the stored username. On success it saves the server, protocol and ad settings
     * and swaps the load layout for the connect layout.
     */
    public class LoginTask extends AsyncTask<String, String, String> {

        public String doInBackground(String... data) {
            try {
                return storage.postRequest("login", storage.getPref("username"));
            } catch (Exception e) {
                return "";
            }
        }

        public void onPostExecute(final String response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            try {
                if (response.isEmpty()) {
                    // First and second empty replies each start a retry thread. The third shows
                    // the failure and clears "connecting".
                    retryCount++;
                    if (retryCount < 3) {
                        new Thread(new LoginRetryTask()).start();
                    } else {
                        showServerLoadFailed();
                        Editor e = prefs.edit();
                        e.putBoolean("connecting", false);
                        e.commit();
                    }
                } else {
                    try {
                        JSONObject reply = (JSONObject) new JSONParser().parse(response);
                        String status = (String)reply.get("status");
                        if (status.equals("OK")) {
                            JSONObject info = (JSONObject) reply.get("info");
                            String protocol = (String) info.get("protocol");
                            String sslHeader = (String) info.get("sslHeader");
                            String serverPort = (String) info.get("serverPort");
                            String serverIp0 = (String) info.get("ip0");
                            String serverIp1 = (String) info.get("ip1");
                            String serverIp2 = (String) info.get("ip2");
                            String autoPort = (String) info.get("sap");
                            String antiDpi = (String) info.get("sdpi");
                            String udp = (String) info.get("sudp");
                            String cpPort = (String) info.get("sport");
                            String adi = (String) info.get("adi");
                            String adil = (String) info.get("adil");
                            String adir = (String) info.get("adir");
                            String adb = (String) info.get("adb");
                            String adInterval = (String) info.get("mi");
                            String timeout = (String) info.get("timeout");
                            String vpnGroup = (String) info.get("group");
                            String rate = (String) info.get("rate");
                            String endD = (String) info.get("endD");
                            // A missing or non-numeric "endD" throws here, and the outer catch
                            // treats the whole reply as failed.
                            endDate = Integer.parseInt(endD);
                            // Optional block. Odds parsed before a missing or non-numeric entry
                            // keep their new values for this run, but none of them are saved
                            // unless every entry parses.
                            try {
                                JSONObject data = (JSONObject) info.get("data");
                                connectAdProb = Integer.parseInt((String) data.get("connectAdProb"));
                                resumeAdProb = Integer.parseInt((String) data.get("resumeAdProb"));
                                launchAdProb = Integer.parseInt((String) data.get("launchAdProb"));
                                bannerProb = Integer.parseInt((String) data.get("bannerProb"));
                                adUnitId = (String) data.get("launchIntId");
                                shareProb = Integer.parseInt((String) data.get("shareProb"));
                                rateProb = Integer.parseInt((String) data.get("rateProb"));

                                Editor pp = prefs.edit();
                                pp.putInt("connectAdProb", connectAdProb);
                                pp.putInt("resumeAdProb", resumeAdProb);
                                pp.putInt("launchAdProb", launchAdProb);
                                pp.putInt("bannerProb", bannerProb);
                                pp.putInt("endDate", endDate);
                                pp.putInt("shareProb", shareProb);
                                pp.putInt("rateProb", rateProb);
                                pp.commit();
                            } catch (Exception e3) {
                            }

                            // Optional. A missing or non-numeric "ads" skips saving firstAdNetwork
                            // without failing the login.
                            try {
                                String ads = (String) info.get("ads");
                                int firstAdNetwork = Integer.valueOf(ads);
                                prefs.edit().putInt("firstAdNetwork", firstAdNetwork).commit();

                            } catch (Exception e2) {
                            }

                            // Collects url0 to url9 and stops at the first missing key. With url0
                            // and url1 present and url2 absent, two entries are saved, joined by
                            // ";".
                            try {
                                ArrayList<String> urls = new ArrayList<>();
                                int index = 0;
                                while (index < 10 && info.containsKey("url" + index)) {
                                    try {
                                        urls.add((String) info.get("url" + index));
                                    } catch (Exception e) {
                                    }
                                    index++;
                                }
                                prefs.edit().putString("apiUrlList" , TextUtils.join(";", urls)).apply();
                            } catch (Exception e2) {
                            }

                            // Only ip0 is checked as an address. ip1 and ip2 are stored as they
                            // come, even when null.
                            if (!ApiClient.isIpAddress(serverIp0)) {
                                showServerLoadFailed();
                                Editor e = prefs.edit();
                                e.putBoolean("connecting", false);
                                e.commit();
                            } else {
                                Editor p = prefs.edit();
                                p.putString("adInterval",adInterval);
                                p.putString("timeout",timeout);
                                // autoPort, antiDpi and udp must be present, because calling equals
                                // on a missing value throws and goes to the failure branch.
                                p.putBoolean("autoPort",autoPort.equals("1"));
                                // antiDpi and udp are read the same way as autoPort, so a missing
                                // value throws and falls to the failure branch.
                                p.putBoolean("cpAntiDPI",antiDpi.equals("1"));
                                p.putBoolean("cpUDP",udp.equals("1"));
                                p.putString("cpPort", cpPort);
                                p.commit();

                                // Server details go to ApiClient's storage, where
                                // applyServerProfile reads them back for each connect.
                                storage.putPref("serverIp0", serverIp0);
                                storage.putPref("serverIp1", serverIp1);
                                storage.putPref("serverIp2", serverIp2);
                                storage.putPref("protocol", protocol);
                                storage.putPref("sslHeader", sslHeader);
                                storage.putPref("serverPort", serverPort);
                                storage.putPref("vpnGroup", vpnGroup);
                                serversReady = true;

                                findViewById(R.id.loadVPNLayout).setVisibility(View.GONE);
                                findViewById(R.id.connectVPNLayout).setVisibility(View.VISIBLE);
                                updateConnectButtonUi();
                                // When the load button path set loadScreenDone false, the loading
                                // overlay is hidden here as well.
                                if (!loadScreenDone) {
                                    findViewById(R.id.loadingScreen).setVisibility(View.GONE);
                                    updateConnectButtonUi();
                                }
                            }
                        } else {
                            showServerLoadFailed();
                            Editor e = prefs.edit();
                            e.putBoolean("connecting", false);
                            e.commit();
                        }
                    } catch (Exception e) {
                        showServerLoadFailed();
                        Editor ee = prefs.edit();
                        ee.putBoolean("connecting", false);
                        ee.commit();
                    }
                }
            } catch (Exception e) {
                showServerLoadFailed();
            }
                }
            });
        }
    }

    /**
     * openCount cycles through 0 to 4. The rate dialog appears when the stored value was 4, which
     * is the fifth open and every fifth open after it.
     */
    private void trackAppOpen() {
        try {
            int openCount = defaultPrefs.getInt("openCount", 0);
            Editor pi = defaultPrefs.edit();
            pi.putInt("openCount", (openCount + 1) % 5);
            pi.commit();
            if (openCount == 4) {
                showRateDialog();
            }
        } catch (Exception w) {}
    }

    /**
     * Hands the URI to VPNConfigConverter with the import action, started for a result from an
     * AsyncTask. Failures to start are ignored.
     */
    private void importProfile(final Uri u) {
        class ImportAsync extends AsyncTask<Uri,Void,Void>
        {
            @Override
            public Void doInBackground(Uri... uris) {
                try {
                    Uri u = uris[0];
                    Intent startImport = new Intent(getApplicationContext(), VPNConfigConverter.class);
                    startImport.setAction("vpn.openvpn.IMPORT_PROFILE");
                    startImport.setData(u);
                    startActivityForResult(startImport, IMPORT_REQUEST_CODE);
                } catch (Exception e) {

                }
                return null;
            }
        }
        new ImportAsync().execute(u);

    }

    /**
     * Calls j.f with currentProfile on a separate thread rather than the main thread.
     */
    public class ProfileLoaderThread extends Thread {
        public void run() {
            j.f(currentProfile, getApplicationContext());
        }
    }

    /**
     * reconnectVpn only requests VPN permission, so this profile is used for the configuration
     * check in requestVpnPermission.
     */
    private void setProfileAndConnect(d_2 profile) {
        currentProfile = profile;
        reconnectVpn();
    }

    /**
     * Same store lookup and web fallback as openMarketPage.
     */
    public void NewVersionClick(View v)
    {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=" + "com.free.vpn.vpnfree"));
        if (!tryStartActivity(marketIntent)) {

            // The device is not able to handle market:// intents:
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.free.vpn.vpnfree"));
            startActivity(marketIntent);
        }
    }

    /**
     * Fragments are found by a tag equal to their position. It hides the current one, shows the
     * new one and records it. A missing tag only logs, leaving the tab state unchanged.
     */
    public void showFragment(int pos) {
        Fragment nf = getFragmentManager().findFragmentByTag(String.valueOf(pos));
        if (nf != null) {
            FragmentTransaction fts = getFragmentManager().beginTransaction();
            Fragment hf = getFragmentManager().findFragmentByTag(String.valueOf(currentTabIndex));

            if (hf != null) {
                fts.hide(hf);
            }
            fts.show(nf);

            fts.commit();
            currentTabIndex = pos;
            currentFragment = nf;
        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    public void hideLoadingScreen() {
        RelativeLayout rl = findViewById(R.id.loadingScreen);
        rl.setVisibility(View.GONE);
    }

    /**
     * Polls every 500 ms, each time on a fresh thread, until "PROXYPORT" is no longer -1. It then
     * calls requestVpnPermission from that thread.
     */
    public class ProxyPortWaiter implements Runnable {
        public void run() {
            try { Thread.sleep(500);
            } catch (Exception ex) {}
            if (prefs.getInt("PROXYPORT", -1) == -1) {
                new Thread(new ProxyPortWaiter()).start();
            } else {
                requestVpnPermission();
            }
        }
    }

    /**
     * Acts only when idle. It commits "connecting" before the profile lookup, so a repeated tap
     * sees the flag and does nothing.
     */
    public void startConnect() {
        if (!prefs.getBoolean("connecting", false) && !prefs.getBoolean("connected", false)) {

            Editor e = prefs.edit();
            e.putBoolean("connecting", true);
            e.commit();
            vpnProfile = h.e(getApplicationContext()).i("vpn");
            setProfileAndConnect(vpnProfile);

        }
    }

    /**
     * Status callback: maps VPN levels onto the shared flags, retries on a fatal state, and shows
     * the TUN error. Any exception in it is ignored.
     */
    @Override
    public void b(final String state, final String message, final int resId, c_2 level) {
        try {
            // A drop or a failed connect attempt clears both flags.
            if (level == c_2.LEVEL_NOTCONNECTED || level == c_2.UNKNOWN_LEVEL || level == c_2.LEVEL_AUTH_FAILED) {
                if (prefs.getBoolean("connected", false) || prefs.getBoolean("connecting", false)) {
                    Editor e = prefs.edit();
                    e.putBoolean("connected", false);
                    e.putBoolean("connecting", false);
                    e.commit();
                }
            } else if (level == c_2.LEVEL_CONNECTED) {
                // Also sets "firstconnected", which stays true since no code here clears it.
                Editor e = prefs.edit();
                e.putBoolean("connected", true);
                e.putBoolean("firstconnected", true);
                e.putBoolean("connecting", false);
                e.commit();
            }
            // Each fatal state advances portIndex modulo 12, so 11 wraps to 0. When the level
            // branch above has cleared both flags, updateConnectionFor starts a fresh connect and
            // counts it.
            if (state.contains("FATAL")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (portRetryEnabled) {
                                Editor e = prefs.edit();
                                e.putInt("portIndex", portIndex = (portIndex + 1) % (ports.length * 2));
                                e.commit();
                                updateConnectionFor(false);
                            }
                        } catch (Exception e) {}
                    }
                });
            }
            updateConnectButtonUi();
            // Sets tunFailed before painting, so later updateConnectButtonUi calls leave this
            // error text in place.
            if (message.contains("Cannot open TUN")) {
                tunFailed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectButton.setText("Connect");
                        connectButton.setBackgroundResource(R.drawable.button_default);
                        connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
                        infoText.setTextColor(Color.RED);
                        infoText.setText("Error: Cannot Open TUN. Possible solutions:\n1. You device maybe not supported tun interface.\n2. Android bug, re-start device and try again. Re-install the application if its not working continuously.");
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    public void reconnectVpn() {
        requestVpnPermission();
    }

    /**
     * Ends the whole process, but only on tab 1. Other tabs ignore the click.
     */
    public void backButtonClick(View v) {
        if (currentTabIndex == 1) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * Checks the profile first and stops with a dialog on any error. It then runs optional root
     * commands and asks for VPN consent.
     */
    public void requestVpnPermission() {
        int e = currentProfile.b(this);
        if (e != R.string.no_error_found) {
            showConfigError(e);
            return;
        }
        Intent intent = VpnService.prepare(this);
        boolean useCm9Fix = defaultPrefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = defaultPrefs.getBoolean("loadTunModule", false);
        // Both switches come from default prefs. The chown is skipped once any su command,
        // including the insmod, has exited with 0.
        if (loadTunModule) {
            runRootCommand("insmod /system/lib/modules/tun.ko");
        }
        if (useCm9Fix && !rootGranted) {
            runRootCommand("chown system /dev/tun");
        }
        // VpnService.prepare returns an intent only when the user must still consent. Null means
        // consent is held, so the OK result is delivered directly.
        if (intent != null) {
            VpnStatus.C("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, c_2.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.i(R.string.no_vpn_support_image);
                onPrepareExit();
                finish();
                System.exit(0);
            }
        } else {
            onActivityResult(VPN_PERMISSION_REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }

    /* Facebook interstitial */
    public void loadFbConnectAd() {
        try {
            fbConnectAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_CONNECT_PLACEMENT_ID");
            fbConnectAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {}

                // Loading again after dismissal keeps an ad ready for the next connect tap.
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    fbConnectAd.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e("facebook", "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {}

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            fbConnectAd.loadAd();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the overlay and repeats a pending connect toggle. Exceptions are ignored.
     */
    public void finishLoading() {
        try {
            hideLoadingScreen();
            if (pendingReconnect) { updateConnectionFor(true); }
        } catch (Exception e) {}
    }

    /**
     * Builds a new interstitial each call, replacing the field that AdMobCheckTask polls. Closing
     * the ad sets up the load button.
     */
    public void loadAdMobAd() {
        try {
        adMobInterstitial = new InterstitialAd(this);
        adMobInterstitial.setAdUnitId(adUnitId);
        adMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {}
            @Override
            public void onAdClosed() {
                setupLoadVpnButton();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobInterstitial.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true and shows the overlay only when endDate is 0 and more seconds than "adInterval"
     * (default 180) have passed since "interstitialLastShow". For example, 200 s against 180
     * returns true. The chance argument is not read.
     */
    public boolean shouldShowInterstitial(int chance) {
        try {
            int previousInterval = 180;
            Time time = new Time();
            time.setToNow();
            try {
                previousInterval = Integer.parseInt(prefs.getString("adInterval","180"));
            } catch (Exception w) {}
            if (endDate != 0) { return false; }
            long lastShow = prefs.getLong("interstitialLastShow", 0);
            long currentTime = time.toMillis(true);
            long thisInterval = TimeUnit.MILLISECONDS.toSeconds(currentTime - lastShow);
            if (thisInterval > previousInterval) {
                showLoadingScreen();
                try {
                    // When the activity is not in the foreground, the overlay is hidden again and
                    // the pending connect dropped, but true is still returned.
                    if (!resumed) {
                        pendingReconnect = false;
                        hideLoadingScreen();
                    }
                } catch (Exception e) {
                    pendingReconnect = false;
                    finishLoading();
                }
                return true;
            }
        } catch (Exception ex) {
            pendingReconnect = false;
            finishLoading();
        }
        return false;
    }

    /**
     * Both dismissal and a load error set up the load button, which also hides the loading
     * overlay.
     */
    public void loadFbLaunchAd() {
        try {
            fbLaunchAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_LAUNCH_PLACEMENT_ID");
            fbLaunchAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {}

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    setupLoadVpnButton();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e("facebook", "Interstitial ad failed to load: " + adError.getErrorMessage());
                    setupLoadVpnButton();
                }

                @Override
                public void onAdLoaded(Ad ad) {}

                @Override
                public void onAdClicked(Ad ad) { }

                @Override
                public void onLoggingImpression(Ad ad) { }
            });
            fbLaunchAd.loadAd();
        } catch (Exception e) {
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a Looper
     * thread such as the main thread.
     */
    public void scheduleFbAdCheck(int checksLeft) {
        new Handler().postDelayed(new DelayedFbAdCheck(this, checksLeft), 1000);
    }

    public void scheduleAdMobCheck(int checksLeft) {
        new Handler().postDelayed(new DelayedAdMobCheck(this, checksLeft), 1000);
    }

    /**
     * Launch ad flow. After more than three connects it tries AdMob with 15 one-second checks;
     * otherwise it goes straight to the load button. If the launch ad roll fails, the overlay is
     * hidden and the load button set up.
     */
    public void maybeShowAd() {
        int c = prefs.getInt("connectCount", 0);
        if (randomChance(launchAdProb)) {
            showLoadingScreen();
            if (c > 3) {
                loadAdMobAd();
                scheduleAdMobCheck(15);
            } else {
                setupLoadVpnButton();
            }
        } else {
            hideLoadingScreen();
            setupLoadVpnButton();
        }
    }

    public void showLoadingScreen() {
        try {
            RelativeLayout rl = findViewById(R.id.loadingScreen);
            rl.setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    /**
     * Returns the screen to the load layout with the button visible. Clearing serverLoading lets
     * the button be tapped again.
     */
    public void showServerLoadFailed() {
        serverLoading = false;
        findViewById(R.id.loadVpnServerSpinner).setVisibility(View.GONE);
        findViewById(R.id.loadVpnButton).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.loadVPNInfoText)).setText("Try again later..");
        findViewById(R.id.loadingScreen).setVisibility(View.GONE);
        findViewById(R.id.loadVPNLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.connectVPNLayout).setVisibility(View.GONE);
        showErrorDialog("VPN Server load failed! Try again later..");
    }

    public void showRateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle("Love using " + getString(R.string.app_name));
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage("If you enjoy using " + getString(R.string.app_name) + ", please take a moment to rate us with a 5-stars. Thank you!");
        // The positive button only closes the dialog. The negative one opens the store page.
        alertDialog.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.setNegativeButton("Rate it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                openMarketPage();
            }
        });
        alertDialog.show();
    }

    public void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "vpn free");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "vpn free unblocks websites and apps, secures your internet connection when using public wifi hotspots.\nGet it for free on Android!\n\nhttps://play.google.com/store/apps/details?id=com.free.vpn.vpnfree");
        startActivity(Intent.createChooser(shareIntent, "Share vpn free"));
    }

    public void showShareDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle("Sharing is caring");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage("Share " + getString(R.string.app_name) + " with your friends. Thank you!");
        alertDialog.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.setNegativeButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                shareApp();
            }
        });
        alertDialog.show();
    }

    /**
     * The message is the string resource that the profile check returned. OK finishes the
     * activity.
     */
    public void showConfigError(int e) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(R.string.config_error_found);
        alertDialog.setMessage(e);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Hides the overlay, marks loadScreenDone false for the login success path, and wires the load
     * button. serverLoading stops repeated taps until a failure clears it.
     */
    public void setupLoadVpnButton() {
        try {
            loadScreenDone = false;
            findViewById(R.id.loadingScreen).setVisibility(View.GONE);
            Button b = findViewById(R.id.loadVpnButton);
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!serverLoading) {
                        serverLoading = true;
                        findViewById(R.id.loadVpnServerSpinner).setVisibility(View.VISIBLE);
                        findViewById(R.id.loadVpnButton).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.loadVPNInfoText)).setText("Servers Loading..");
                        // With no stored username the app signs up first. Otherwise it logs in
                        // directly through initMainViews.
                        if (username.isEmpty()) {
                            showLoadingAndSignup();
                        } else {
                            initMainViews();
                        }
                    }
                }
            });
            updateConnectButtonUi();
        } catch (Exception e) {}
    }

    public void upgradeAccountButtonClicked(View v) {
        showFragment(1);
    }

    public void showErrorDialog(String msg) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle("VPN Free");
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {

                }
            });
            alertDialog.show();
        } catch (Exception e) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the current fragment first, whatever the request code.
        if (currentFragment != null){
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == VPN_PERMISSION_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                applyServerProfile();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // User does not want us to start, so we just vanish
                VpnStatus.C("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, c_2.LEVEL_NOTCONNECTED);
                // Refusing VPN consent ends the whole app.
                finish();
                System.exit(0);
                return;
            }

        } else if (requestCode == PROFILE_REQUEST_CODE)
        {
            // data must be non-null here, since the extra is read from it without a check.
            String profileUUID = data.getStringExtra("vpn.openvpn.profileUUID");
            h.c(this, profileUUID);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills currentProfile from stored server data before loading it. On any exception, such as a
     * null protocol making equals throw, it shows the message and still starts ProfileLoaderThread
     * with whatever was already set.
     */
    private void applyServerProfile() {
        d_2 profile = h.e(this).i("vpn");
        currentProfile = profile;
        try {
            String vpnUsername = storage.getPref("username") + " " + storage.getPref("vpnGroup");
            currentProfile.N = vpnUsername;
            currentProfile.M = "";
            // nextInt(100) gives 0 to 99. 67 to 99 (33 values) pick ip0, 34 to 66 (33) pick ip1,
            // and 0 to 33 (34) pick ip2.
            int roll = new Random().nextInt(100);
            if (roll > 66) {
                currentProfile.z = storage.getPref("serverIp0");
            } else if (roll > 33) {
                currentProfile.z = storage.getPref("serverIp1");
            } else {
                currentProfile.z = storage.getPref("serverIp2");
            }
            String protocol = storage.getPref("protocol");
            currentProfile.u = storage.getPref("sslHeader");
            if (protocol.equals("serverPort")) {
                currentProfile.X = 1;
                currentProfile.v = false;
                currentProfile.t = storage.getPref("serverPort");
            } else if (protocol.equals("antidpi")) {
                currentProfile.X = 1;
                currentProfile.v = false;
                currentProfile.t = defaultPort;
            } else if (protocol.equals("antidpi-ssl")) {
                currentProfile.X = 2;
                currentProfile.v = false;
                currentProfile.t = defaultPort;
            } else if (protocol.equals("antidpi-ssh")) {
                currentProfile.X = 3;
                currentProfile.v = false;
                currentProfile.t = "22";
            } else if (protocol.equals("udp500")) {
                currentProfile.X = 0;
                currentProfile.v = true;
                currentProfile.t = "500";
            } else {
                currentProfile.X = 1;
                currentProfile.v = false;
                currentProfile.t = defaultPort;
            }
        } catch (Exception e) {
            showErrorDialog(e.getMessage());
        }
        onPrepareExit();
        new ProfileLoaderThread().start();
    }

    public void onPrepareExit() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Turns off HTTP keep-alive for the whole process, so each HttpURLConnection request opens
        // a new connection.
        System.setProperty("http.keepAlive", "false");
        AudienceNetworkAds.initialize(this);
        loadFbConnectAd();
        // Replaces the field's Random. The field initializer has already created one.
        try {
            random = new Random();
        } catch (Exception e) {}
        storage = new ApiClient(this);
        prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Must run after prefs is assigned just above, since it reads from it.
        loadAdSettings();
        try {
            username = storage.getPref("username");
        } catch (Exception e) {
            showErrorDialog(e.getMessage());
        }
        // Both flags are cleared on every create, so the button starts as Connect even if an
        // earlier run left them set.
        Editor e = prefs.edit();
        e.putBoolean("connecting", false);
        e.putBoolean("connected", false);
        e.commit();
        // Rolls for the launch ad, which ends in setupLoadVpnButton on every path through its
        // checks.
        maybeShowAd();
        trackAppOpen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try { VpnStatus.y(this); } catch (Exception e) {}
        try { if (mConnection != null) { unbindService(mConnection); mConnection = null; mService = null; } } catch (Exception e) {}
        // Dropped so the API client does not outlive the activity.
        storage = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        try { VpnStatus.y(this); } catch (Exception e) {}
        // Unbinding and nulling mService here makes updateConnectionFor skip the service teardown
        // while paused.
        try { if (mConnection != null) { unbindService(mConnection); mConnection = null; mService = null; } } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        try {
            // The bound service is taken from the binder through a_2.a(). onResume builds a new
            // connection each time, matching the unbind in onPause.
            mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mService = ((a_2) service).a();
                }

                public void onServiceDisconnected(ComponentName arg0) {
                    mService = null;
                }
            };
            VpnStatus.c(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            updateConnectButtonUi();
        } catch (Exception e) {}

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only while mService is set. onPause has usually already nulled it by this point.
        try { VpnStatus.y(this); if (mService != null) {unbindService(mConnection);} } catch (Exception e) {}
    }

    /**
     * Posts to the UI thread and paints from the flags in order: connected, then connecting, then
     * idle. Both the connected and idle states replace notification 1, and nothing changes once
     * tunFailed is set.
     */
    public void updateConnectButtonUi() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (!tunFailed) {
                        if (prefs.getBoolean("connected", false)) {
                            connectButton.setText("Disconnect");
                            connectButton.setBackgroundResource(R.drawable.button_green);
                            connectButton.setTextColor(getResources().getColor(R.color.button_green_color));
                            infoText.setText("VPN connection established.");
                            showNotification(getString(R.string.app_name), "Tap to disconnect.");
                        } else if (prefs.getBoolean("connecting", false)) {
                            connectButton.setText("Connecting");
                            connectButton.setBackgroundResource(R.drawable.button_red);
                            connectButton.setTextColor(getResources().getColor(R.color.button_orange_color));
                            infoText.setText("Waiting for VPN connection.");
                        } else {
                            connectButton.setText("Connect");
                            connectButton.setBackgroundResource(R.drawable.button_default);
                            connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
                            infoText.setText("Tap button above to connect");
                            showNotification(getString(R.string.app_name), "Tap to connect.");
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }
}
