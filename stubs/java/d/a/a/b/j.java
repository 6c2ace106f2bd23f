// Stand-in for the VPN library's launcher (outside code that can't be had): starts the VPN service
// for a profile.
package d.a.a.b;

import android.content.Context;
import android.content.Intent;

import app.build.d_2;

import de.blinkt.openvpn.core.OpenVPNService;

public class j {

    public static void f(d_2 profile, Context context) {
        context.getSharedPreferences("openvpn", Context.MODE_PRIVATE).edit().putString("lastConnectedProfile", profile.uuid).apply();
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra("vpn.openvpn.profileUUID", profile.uuid);
        context.startService(intent);
    }
}
