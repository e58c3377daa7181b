/*
 * Prepares the files stunnel needs before StunnelIntentService runs it. checkStunnel tests the
 * executable in the native library folder. setupConfig puts a base config in place once.
 * changeConfigContent rewrites that config for one server. The service reads the config when it
 * starts, so the config has to be written before the service is started.
 */
package base.appservice.com.sslsocks.service;

import android.content.Context;
import android.util.Log;

import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.sslsocks.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Finds the stunnel executable and writes its config file.
 */
public class StunnelProcessManager {

    private static final String TAG = "StunnelProcessManager";
    /**
     * Local port where stunnel accepts the OpenVPN connection.
     */
    public static final int LOCAL_PORT = 11940;

    public static boolean checkStunnel(Context context) {
        File executable = new File(context.getApplicationInfo().nativeLibraryDir, Constants.EXECUTABLE);
        // canExecute is false both when the file is absent and when it exists without execute
        // permission.
        boolean found = executable.canExecute();
        if (!found) Log.e(TAG, "stunnel executable missing: " + executable);
        return found;
    }

    public static void setupConfig(Context context) {
        if (!new File(context.getFilesDir(), Constants.CONFIG).exists()) {
            // Only a missing file is written here, so a config already written for a server
            // survives a later setupConfig call.
            writeConfig(context, "");
        }
    }

    public static void changeConfigContent(Context context, ServerResponse.Data.Items server) {
        writeConfig(context, "\n[openvpn]\nclient = yes\naccept = 127.0.0.1:" + LOCAL_PORT
                + "\nconnect = " + server.getIp() + ":" + server.getStunnel_port() + "\n");
    }

    private static void writeConfig(Context context, String services) {
        String pid = new File(context.getFilesDir(), Constants.PID).getAbsolutePath();
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), Constants.CONFIG))) {
            // The PID file's absolute path follows Constants.DEF_CONFIG directly, then a newline
            // and any service sections.
            writer.write(Constants.DEF_CONFIG + pid + "\n" + services);
        } catch (IOException e) {
            Log.e(TAG, "cannot write config", e);
        }
    }
}
