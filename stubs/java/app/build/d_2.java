// Stand-in for the VPN library's profile (outside code that can't be had): only the members that
// the app uses.
package app.build;

import android.content.Context;

import com.free.vpn.vpnfree.R;

import java.io.Serializable;
import java.util.UUID;

public class d_2 implements Serializable {

    /** Login name. */
    public String N;
    /** Password. */
    public String M;
    /** Server address. */
    public String z;
    /** Server port. */
    public String t;
    /** Whether the tunnel runs over UDP. */
    public boolean v;
    /** Connection mode. */
    public int X;
    /** SSL header. */
    public String u;
    public final String name;
    public final String uuid = UUID.randomUUID().toString();

    public d_2(String name) {
        this.name = name;
    }

    /** Returns R.string.no_error_found for a usable profile, else the id of a string naming the fault. */
    public int b(Context context) {
        if (z == null || z.isEmpty()) {
            return R.string.no_server_defined;
        }
        return R.string.no_error_found;
    }
}
