/*
 * Runs as a foreground service. Its ongoing notification shows the domotics URL passed in the
 * start intent and reopens WebServerActivity when tapped. Each start command rebuilds the
 * notification and reposts it under the same id, which replaces the previous one. Destroying the
 * service removes the notification. Binding is refused because onBind returns null.
 */
package it.velreria.vimar.domotics.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import it.velreria.vimar.domotics.R;
import it.velreria.vimar.domotics.activities.WebServerActivity;

public class DomoticsService extends Service {
    private final static String TAG = DomoticsService.class.getSimpleName();
    /**
     * Because this id is fixed, every startForeground call updates the same notification, and
     * stopForeground removes that notification.
     */
    private static final int NOTIFICATION_ID = 4242;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Service bound");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TAG, "On start command");
        // The notification shows this empty text when the start intent is null, as on a sticky
        // restart, or when it lacks the URL extra.
        String domoticsUrl = "";
        Intent intentToLaunch = new Intent(this, WebServerActivity.class);
        // With SINGLE_TOP, a WebServerActivity already on top gets the intent in onNewIntent
        // instead of a second instance being created.
        intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunch, 0);

        if (intent != null && intent.hasExtra(WebServerActivity.DOMOTICS_URL_KEY)) {
            domoticsUrl = intent.getStringExtra(WebServerActivity.DOMOTICS_URL_KEY);
        }
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.icon);
        notificationBuilder.setContentTitle(getString(R.string.vimar_domotics_app_name));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentText(domoticsUrl);
        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps a "clear all" in the notification shade from dismissing this
        // notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed. The system then
        // calls onStartCommand with a null intent, which the check above turns into an empty URL.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification posted under NOTIFICATION_ID.
        stopForeground(true);

        super.onDestroy();
    }
}
