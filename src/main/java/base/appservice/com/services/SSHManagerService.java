/*
 * Runs a foreground service that takes SSH host, port and remote forwarding values from the
 * starting intent, sets up SSHManager with them, connects on a background thread, and then watches
 * the session on a timer. When the session is disconnected, the watchdog retries the connection up
 * to three times in a row. After that, or as soon as no session exists, it stops the OpenVPN
 * thread and the service. Destroying the service cancels the watchdog and closes SSH.
 */
package base.appservice.com.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import base.appservice.com.MainActivity;
import base.appservice.com.utils.ssh.SSHManager;

import de.blinkt.openvpn.core.OpenVPNThread;

import java.util.Timer;
import java.util.TimerTask;

public class SSHManagerService extends Service {

    public static final String CHANNEL_ID 		= "ForegroundServiceChannel";
    String host;
    String port;
    String remoteIP;
    String remotePort;
    /**
     * Counts consecutive watchdog checks that found the session disconnected. It is written only
     * from the timer thread and is set back to 0 whenever a check sees a live connection.
     */
    int retryToConnect 		= 0;
    Timer retryToConnectTimer;

    public SSHManagerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SSH","SERVICE DESTROYED");
        closeSSH();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        String input = intent.getStringExtra("inputExtra");

        host = intent.getStringExtra("host");
        port = intent.getStringExtra("port");
        remoteIP = intent.getStringExtra("remoteIP");
        remotePort = intent.getStringExtra("remotePort");

        // mulai service pada notification bar
        createNotificationChannel(input);

        Log.d("SSH","ON START COMMAND SERVICE");
        // SSHManager is initialized before the connect thread and the watchdog start, because both
        // act on its state.
        SSHManager.init(host,port,remoteIP,remotePort,getApplicationContext());
        executeSSHCommand();
        startTryingToReconnect();

        // With START_NOT_STICKY, the system does not recreate the service after killing it, so the
        // extras are not redelivered.
        return START_NOT_STICKY;
    }

    public void executeSSHCommand() {
        Log.d("SSH","executeSSHCommand Runned");
        // Each call starts a new thread, so that the blocking connect stays off the main thread.
        // Every retry from the watchdog gets its own thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        SSHManager.connectToSSH();
                    }
                }
        ).start();
    }

    private void startTryingToReconnect() {
        Log.d("SSH","startTryingToReconnect");
        // A start while running replaces the watchdog, so the old one must not keep checking.
        if (retryToConnectTimer != null) {
            retryToConnectTimer.cancel();
        }
        retryToConnectTimer = new Timer();
        retryToConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A null session leaves nothing to retry, so the watchdog tears everything down at
                // once.
                if(SSHManager.getSession() == null) {
                    retryToConnectTimer.cancel();
                    OpenVPNThread.stop();
                    stopSelf();
                    return;
                }

                if (!SSHManager
                        .getSession()
                        .isConnected()
                    ) {

                    // The counter must exceed 2 before the service stops. If the session stays
                    // down, the checks at 5 s, 25 s and 45 s each retry (counter 1, 2, 3), and the
                    // check at 65 s stops the OpenVPN thread and the service.
                    if(retryToConnect > 2) {
                        retryToConnectTimer.cancel();
                        OpenVPNThread.stop();
                        Intent intent = new Intent(SSHManagerService.this, SSHManagerService.class);
                        // Stopping the service leads to onDestroy, which cancels the timer again
                        // and closes SSH.
                        stopService(intent);
                    } else {
                        retryToConnect += 1;
                        executeSSHCommand();
                    }
                } else {
                    // Resetting here means only consecutive failed checks count toward the limit.
                    retryToConnect = 0;
                }
            }
        }, 5000, 20000);
    }

    /**
     * Registers the notification channel and promotes the service to the foreground with
     * notification id 1. The text comes from the "inputExtra" value, and tapping the notification
     * opens MainActivity through an immutable PendingIntent.
     */
    private void createNotificationChannel(String notificationTitle) {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("linevpn")
                .setContentText(notificationTitle)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1, notification);
    }

    //================================================================================
    // CLOSER METHODS
    //================================================================================

    private void closeSSH() {
        // The timer is null if the service is destroyed before onStartCommand has run.
        if(retryToConnectTimer != null) {
            retryToConnectTimer.cancel();
        }
        SSHManager.closeSSH();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
