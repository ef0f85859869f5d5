// Starts the app under Robolectric, its host here, and prints what it shows. It is no test:
// a plain `mvn test` skips it; the README's start command runs it with -Dwsv.ip=host[:port].
package it.velreria.vimar.domotics;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.velreria.vimar.domotics.services.DomoticsService;
import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.lib.model.DBConstants;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Writes the panel's web server address into the platform's settings store. */
    static void setServerAddress(String address) {
        ContentValues setting = new ContentValues();
        setting.put(DBConstants.COLUMN_NAME, DBConstants.NET_SETTINGS_WSV_IP);
        setting.put(DBConstants.COLUMN_VALUE, address);
        // Try-with-resources closes the helper, and with it the database, once the row is written.
        try (ContentDataWrapper store = new ContentDataWrapper(RuntimeEnvironment.getApplication())) {
            // replace inserts or overwrites; name is the settings table's primary key, so a second
            // call swaps the stored address rather than adding a row.
            store.getWritableDatabase().replace(DBConstants.TABLE_SETTINGS, null, setting);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Without -Dwsv.ip the panel is looked for on this machine. The setting is stored before
        // the activity is built because the activity reads it when it starts.
        setServerAddress(System.getProperty("wsv.ip", "127.0.0.1"));
        Application app = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry rather than a fixed name, so this
        // starts whichever activity the app declares; setup() takes it through create, start and
        // resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // Robolectric records but does not run the service the activity started, so it is built
        // here from that recorded intent to reach its notification.
        DomoticsService service = Robolectric.buildService(DomoticsService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

        WebView webView = activity.findViewById(R.id.webview_server);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        // isShown turns false once the web view is hidden, which happens when the error panel is
        // shown in its place.
        System.out.println("Visible panel: " + (webView.isShown() ? "web view" : "error panel"));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
