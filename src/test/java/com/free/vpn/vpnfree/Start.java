package com.free.vpn.vpnfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.vpn.api.ApiServer;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

/**
 * Starts the app as Android would, under Robolectric, with the API server and VPN endpoint of
 * stubs/server running in-process on the address that the api_url setting names, and taps the
 * views or dialog buttons named in -Dtaps, printing the screen after each step. Tests reuse its
 * host-side steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The one OpenVPNService instance that answers the binding and the started services. */
    static OpenVPNService service;
    private static int adsPrinted;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = new ApiServer(Uri.parse(app.getString(R.string.api_url)).getPort());
        try {
            MainActivity activity = launch().get();
            System.out.println("== start\n" + screen(activity));
            for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
                if (!tap.isEmpty()) {
                    tap(activity, tap);
                    idle(activity);
                    System.out.println("== tap " + tap + "\n" + screen(activity));
                }
            }
        } finally {
            server.close();
        }
    }

    /** Creates MainActivity, its binding of OpenVPNService answered by one real service's onBind. */
    static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(controller.get());
        return controller;
    }

    /** Clicks the open dialog's button with that text, else the view with that id or text. */
    static void tap(Activity activity, String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which).getText().toString().equals(name)) {
                    dialog.getButton(which).performClick();
                    return;
                }
            }
        }
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        (id != 0 ? activity.findViewById(id) : withText(activity.getWindow().getDecorView(), name)).performClick();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Does what Android would until the app is idle: runs the main looper and its clock, answers the
     * activities started for a result, hands started services to the service, and waits for the
     * app's background threads.
     */
    static void idle(Activity activity) throws Exception {
        for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            quiet = handOn(activity) || appThreadBusy() ? 0 : quiet + 1;
        }
    }

    private static boolean handOn(Activity activity) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null && request.requestCode >= 0) {
            Intent intent = request.intent;
            if (intent.getComponent() == null) {
                // The VPN consent screen: the user taps OK.
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            } else {
                Activity started = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                shadowOf(activity).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
            }
        }
        if (request != null) {
            return true;
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            // Robolectric lists the binding's intent too: Android answers that one with onBind.
            if (!"de.blinkt.openvpn.START_SERVICE".equals(started.getAction())) {
                service.onStartCommand(started, 0, 1);
            }
            return true;
        }
        return false;
    }

    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.free.vpn.vpnfree.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The visible texts and [buttons], the open dialog, the last notification, ads shown and intents to other apps. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(shadowOf(dialog).getMessage())
                    .append(" [").append(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()).append("]");
            Button other = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            out.append(other.getVisibility() == View.VISIBLE ? " [" + other.getText() + "]\n" : "\n");
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (; adsPrinted < ShadowLog.getLogsForTag("ads").size(); adsPrinted++) {
            out.append("ad ").append(ShadowLog.getLogsForTag("ads").get(adsPrinted).msg).append('\n');
        }
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Only implicit intents go to other apps; the others were answered by handOn.
            if (sent.getComponent() == null && sent.getAction() != null) {
                Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
                out.append("sent to another app: ").append(inner != null ? "chooser for " + inner : sent).append('\n');
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
