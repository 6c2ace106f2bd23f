// Stand-in for the VPN library's service (outside code that can't be had; a tunnel needs a
// device): in place of the tunnel it holds a TCP connection to the profile's server and port.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.build.d_2;

import d.a.a.b.h;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService {

    public class a_2 extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }

    /** A running connection. */
    public class Connection {
        private final Socket socket = new Socket();
        private volatile boolean stopped;

        /** Closes the connection as the user asked, and stops the service. */
        public void c() {
            stopped = true;
            connection = null;
            try {
                socket.close();
            } catch (IOException e) {
            }
            VpnStatus.C("NOPROCESS", "", 0, VpnStatus.c_2.LEVEL_NOTCONNECTED);
            stopSelf();
        }

        private void run(d_2 profile) {
            try {
                socket.connect(new InetSocketAddress(profile.z, Integer.parseInt(profile.t)));
                connection = this;
                VpnStatus.C("CONNECTED", "", 0, VpnStatus.c_2.LEVEL_CONNECTED);
                while (socket.getInputStream().read() != -1) {
                }
                throw new IOException("Connection closed by the server");
            } catch (Exception e) {
                if (!stopped) {
                    connection = null;
                    VpnStatus.C("FATAL", e.toString(), 0, VpnStatus.c_2.LEVEL_NOTCONNECTED);
                }
            }
        }
    }

    private volatile Connection connection;

    @Override
    public IBinder onBind(Intent intent) {
        if ("de.blinkt.openvpn.START_SERVICE".equals(intent.getAction())) {
            return new a_2();
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final d_2 profile = h.c(this, intent.getStringExtra("vpn.openvpn.profileUUID"));
        final Connection attempt = new Connection();
        new Thread(new Runnable() {
            public void run() {
                attempt.run(profile);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** The running connection, or null when none. */
    public Connection k() {
        return connection;
    }
}
