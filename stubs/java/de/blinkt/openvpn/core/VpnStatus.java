// Stand-in for the VPN library's status hub (outside code that can't be had): passes VPN states to
// the registered listeners.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum c_2 {
        LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface f_2 {
        void b(String state, String message, int resId, c_2 level);
    }

    private static final CopyOnWriteArrayList<f_2> listeners = new CopyOnWriteArrayList<>();

    /** Records the state in the log and tells every listener. */
    public static void C(String state, String message, int resId, c_2 level) {
        Log.i("VpnStatus", state + " " + level + " " + message);
        for (f_2 listener : listeners) {
            listener.b(state, message, resId, level);
        }
    }

    public static void c(f_2 listener) {
        listeners.add(listener);
    }

    public static void y(f_2 listener) {
        listeners.remove(listener);
    }

    /** Logs an error given by its string id. */
    public static void i(int resId) {
        Log.e("VpnStatus", "error " + resId);
    }
}
