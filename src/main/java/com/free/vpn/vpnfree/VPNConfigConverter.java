/*
 * Reads the OpenVPN config named by the intent's URI, from the bundled assets or through the
 * content resolver, into a profile named after the file. It passes the profile to
 * h.e(this).addProfile only when a remote line set its server, and finishes with the matching
 * result.
 */
package com.free.vpn.vpnfree;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import app.build.d_2;

import d.a.a.b.h;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Imports the OpenVPN config named by the intent's data as a profile named after the file, and
 * finishes with RESULT_OK, or with RESULT_CANCELED when the config can't be read or names no
 * server.
 */
public class VPNConfigConverter extends Activity {

    private static final String ASSET_PATH = "/android_asset/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Set first so that a thrown IOException, as for a missing asset, still finishes as
        // cancelled.
        setResult(RESULT_CANCELED);
        try {
            String path = uri.getPath();
            InputStream in = path.startsWith(ASSET_PATH)
                    ? getAssets().open(path.substring(ASSET_PATH.length()))
                    : getContentResolver().openInputStream(uri);
            // A last segment of vpn.ovpn names the profile vpn; any other ending stays in the
            // name.
            d_2 profile = new d_2(uri.getLastPathSegment().replaceAll("\\.ovpn$", ""));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] words = line.trim().split("\\s+");
                    if (words[0].equals("remote") && words.length > 1) {
                        profile.z = words[1];
                        if (words.length > 2) {
                            profile.t = words[2];
                        }
                    } else if (words[0].equals("proto") && words.length > 1) {
                        // A proto such as udp6 sets UDP on; tcp-client sets it off.
                        profile.v = words[1].startsWith("udp");
                    }
                }
            }
            if (profile.z != null) {
                h.e(this).addProfile(this, profile);
                setResult(RESULT_OK);
            }
        } catch (IOException e) {
        }
        finish();
    }
}
