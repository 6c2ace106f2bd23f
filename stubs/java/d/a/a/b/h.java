// Stand-in for the VPN library's profile manager (outside code that can't be had): keeps the
// profiles in the app's private storage.
package d.a.a.b;

import android.content.Context;

import app.build.d_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class h {

    private static h instance;
    private final HashMap<String, d_2> profiles;

    @SuppressWarnings("unchecked")
    private h(File file) {
        HashMap<String, d_2> loaded = new HashMap<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            loaded = (HashMap<String, d_2>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Nothing saved yet.
        }
        profiles = loaded;
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "profiles");
    }

    /** The one instance, with the saved profiles loaded on first use. */
    public static synchronized h e(Context context) {
        if (instance == null) {
            instance = new h(file(context));
        }
        return instance;
    }

    /** The profile of that name, or null. */
    public synchronized d_2 i(String name) {
        for (d_2 profile : profiles.values()) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /** The profile of that id, or null. */
    public static d_2 c(Context context, String uuid) {
        h manager = e(context);
        synchronized (manager) {
            return manager.profiles.get(uuid);
        }
    }

    /** Adds the profile and saves all profiles. */
    public synchronized void addProfile(Context context, d_2 profile) throws IOException {
        profiles.put(profile.uuid, profile);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            out.writeObject(profiles);
        }
    }

    /** Marks the connected profile disconnected. */
    public static void p(Context context) {
        context.getSharedPreferences("openvpn", Context.MODE_PRIVATE).edit().remove("lastConnectedProfile").apply();
    }
}
