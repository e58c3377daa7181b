package base.appservice.com.sslsocks.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import base.appservice.com.sslsocks.Constants;

import java.io.File;
import java.io.IOException;

/**
 * Runs the stunnel executable with the config that StunnelProcessManager wrote, for as long as
 * the service lives. Its output goes to stunnel.log in the files folder.
 */
public class StunnelIntentService extends Service {

    private static final String TAG = "StunnelIntentService";
    private static Process process;

    public static void start(Context context) {
        context.startService(new Intent(context, StunnelIntentService.class));
    }

    public static synchronized boolean checkStatus(Context context) {
        if (process != null && !process.isAlive()) process = null;
        return process != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String executable = new File(getApplicationInfo().nativeLibraryDir, Constants.EXECUTABLE).getPath();
        String config = new File(getFilesDir(), Constants.CONFIG).getPath();
        synchronized (StunnelIntentService.class) {
            try {
                // An earlier stunnel must have released the local port before the new one binds it.
                if (process != null) process.destroyForcibly().waitFor();
                process = new ProcessBuilder(executable, config)
                        .redirectErrorStream(true)
                        .redirectOutput(new File(getFilesDir(), "stunnel.log"))
                        .start();
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "cannot start stunnel", e);
                process = null;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (StunnelIntentService.class) {
            if (process != null) process.destroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
