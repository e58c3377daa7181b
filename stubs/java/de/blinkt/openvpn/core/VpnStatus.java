// Stand-in for the OpenVPN engine's log (de.blinkt.openvpn.core.VpnStatus): writes to the Android log.
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {

    private static final String TAG = "VpnStatus";

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
