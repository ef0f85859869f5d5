/*
 * Drives WebServerActivity under Robolectric by calling its WebViewClient, WebChromeClient, menu,
 * broadcasts and platform messages directly through shadows, then checks what it loaded, started,
 * stopped or showed. Each test starts from the server address written in setUp. notify adds rows
 * to the notification store that the activity reads for its own module. idle runs work posted to
 * the main looper, which broadcast delivery and dialog clicks need before their effects can be
 * asserted.
 */
package it.velreria.vimar.domotics;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.velreria.vimar.domotics.activities.TmpActivity;
import it.velreria.vimar.domotics.activities.WebServerActivity;
import it.velreria.vimar.domotics.services.DomoticsService;
import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.lib.model.DBConstants;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServerActivityTest {
    /**
     * The URL the activity is expected to build from the setUp address: the stored host:port with
     * https in front.
     */
    private static final String URL = "https://127.0.0.1:8443";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Launch.setServerAddress("127.0.0.1:8443");
    }

    private void notify(String description) {
        ContentValues notification = new ContentValues();
        // The module is the app's package name, the module whose notifications the activity reads
        // and clears.
        notification.put(DBConstants.COLUMN_MODULE, app.getPackageName());
        notification.put(DBConstants.COLUMN_DESCRIPTION, description);
        try (ContentDataWrapper store = new ContentDataWrapper(app)) {
            store.getWritableDatabase().insert(DBConstants.TABLE_NOTIFICATIONS, null, notification);
        }
    }

    private static WebView webView(WebServerActivity activity) {
        return activity.findViewById(R.id.webview_server);
    }

    private static int errorPanel(WebServerActivity activity) {
        return activity.findViewById(R.id.errorNotificiation).getVisibility();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void opensThePanel() {
        // This notification is stored before launch; opening the activity must remove every
        // notification of its module, as the isEmpty check below confirms.
        notify("ANY");
        WebServerActivity activity = Robolectric.setupActivity(WebServerActivity.class);

        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        // The suffix carries the MAC address from VimarApiDoorEntry, so it is computed here the
        // same way rather than written as a fixed value.
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" Vimar-VTS10="
                + new VimarApiDoorEntry().getMacAddress() + " iKonWebApp ( SDK: 35 ) HTML5"));
        // getNextStartedService removes the intent it returns, so each started service is seen
        // only once.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DomoticsService.class.getName(), service.getComponent().getClassName());
        assertEquals(URL, service.getStringExtra(WebServerActivity.DOMOTICS_URL_KEY));
        assertTrue(new ContentDataWrapper(app).getAllNotificationsOfModule(app.getPackageName(), false).isEmpty());

        // onPageStarted must leave the process-wide default SSL socket factory as it was;
        // assertSame checks that it is the very same object.
        SSLSocketFactory processDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        shadowOf(webView(activity)).getWebViewClient().onPageStarted(webView(activity), URL, null);
        assertSame(processDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void pageErrorShowsErrorPanelAndRetryStartsAgain() {
        WebServerActivity activity = Robolectric.setupActivity(WebServerActivity.class);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the error given when the server's host cannot be
        // resolved.
        shadowOf(webView(activity)).getWebViewClient().onReceivedError(webView(activity), -2, "", URL);

        assertEquals(View.GONE, webView(activity).getVisibility());
        assertEquals(View.VISIBLE, errorPanel(activity));
        // Retry restarts rather than reloads: this activity finishes and a fresh WebServerActivity
        // is started in a new task.
        activity.findViewById(R.id.buttonRetry).performClick();
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebServerActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void timeoutShowsErrorPanelUnlessAPageLoadedOrSomethingNavigated() {
        // Three activities run side by side: one left untouched, one whose client was asked to
        // handle a navigation, and one that finished loading a page.
        WebServerActivity idle = Robolectric.setupActivity(WebServerActivity.class);
        WebServerActivity navigated = Robolectric.setupActivity(WebServerActivity.class);
        shadowOf(webView(navigated)).getWebViewClient().shouldOverrideUrlLoading(webView(navigated), URL + "/home");
        WebServerActivity loaded = Robolectric.setupActivity(WebServerActivity.class);
        shadowOf(webView(loaded)).getWebViewClient().onPageFinished(webView(loaded), URL);

        // Running the main looper 42 seconds ahead lets each activity's delayed timeout fire. Only
        // the untouched one must then hide its progress bar and show the error panel.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
        assertEquals(View.GONE, idle.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, errorPanel(idle));
        assertEquals(View.GONE, errorPanel(navigated));
        assertEquals(View.GONE, errorPanel(loaded));
    }

    @Test
    public void reloadMenuReloads() {
        WebServerActivity activity = Robolectric.setupActivity(WebServerActivity.class);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.reload_menu_item));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void clearCacheMenuRestartsThroughTmpActivity() {
        WebServerActivity activity = Robolectric.setupActivity(WebServerActivity.class);
        shadowOf(activity).clickMenuItem(R.id.clear_cache_menu_item);
        // The broadcast and the restart are posted work, so the looper runs before they are
        // checked.
        idle();

        assertTrue(activity.isFinishing());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("vimar.intent.action.KILL_AND_RESTART_DOMOTICS", broadcast.getAction());
        // The kill broadcast names this process by its pid in PROC_ID.
        assertEquals(Process.myPid(), broadcast.getIntExtra("PROC_ID", -1));
        // The restart goes through TmpActivity in a new task rather than reopening
        // WebServerActivity directly.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(TmpActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // TmpActivity on its own opens WebServerActivity and finishes at once.
        TmpActivity tmp = Robolectric.setupActivity(TmpActivity.class);
        assertEquals(WebServerActivity.class.getName(), shadowOf(tmp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tmp.isFinishing());

        // The activity intents started so far were already taken above. A null result here
        // therefore means this kill broadcast, which carries no PROC_ID, started nothing.
        app.sendBroadcast(new Intent("vimar.intent.action.KILL_AND_RESTART_DOMOTICS"));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopBroadcastStopsServiceAndFinishes() {
        WebServerActivity activity = Robolectric.setupActivity(WebServerActivity.class);
        app.sendBroadcast(new Intent("vimar.intent.action.STOP_DOMOTICS_SERVICE"));
        idle();

        assertEquals(DomoticsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purgeNotificationStopsAndFinishes() {
        WebServerActivity activity = Robolectric.setupActivity(WebServerActivity.class);
        notify("OTHER");
        // Message 4 is the platform's new-notification message; with only an unrelated description
        // stored, the activity must keep running and stop nothing.
        activity.manageMessage(Message.obtain(null, 4));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        // The OTHER row is still stored, so the purge description has to be found among several
        // notifications of the module.
        notify("DOMOTIC_PURGE_CACHE");
        activity.manageMessage(Message.obtain(null, 4));
        assertEquals(DomoticsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingPurgeOnResumeRestarts() {
        ActivityController<WebServerActivity> controller = Robolectric.buildActivity(WebServerActivity.class).setup();
        // This purge notification arrives after creation, so it is acted on at the next resume:
        // the activity finishes and starts WebServerActivity again.
        notify("DOMOTIC_PURGE_CACHE");
        controller.pause().resume();

        assertTrue(controller.get().isFinishing());
        Intent again = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebServerActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void pageDialogsAreAnswered() {
        WebServerActivity activity = Robolectric.setupActivity(WebServerActivity.class);
        WebView webView = webView(activity);
        boolean[] answers = new boolean[2];
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            // Each JsResult writes its outcome into the slot of the button pressed, index 0 for
            // positive and 1 for negative, so confirm must give true and cancel false.
            JsResult result = new JsResult(r -> answers[button == DialogInterface.BUTTON_POSITIVE ? 0 : 1] = r.getResult());
            // Returning true means the activity shows its own dialog and answers the result
            // itself.
            assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, URL, "Sure?", result));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Domotics", shadowOf(dialog).getTitle().toString());
            assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // The dialog's button handler runs as posted work, so the looper must run before the
            // answer is recorded.
            idle();
        }
        assertTrue(answers[0]);
        assertFalse(answers[1]);

        boolean[] proceeded = new boolean[1];
        // An untrusted-certificate error must be accepted: only proceed is overridden, and it has
        // to be called.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, URL));
        assertTrue(proceeded[0]);

        long[] quota = new long[1];
        // The arguments are a current quota of 10, an estimated database size of 300 and a total
        // quota of 1000; for these the updater must receive 600.
        shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota(URL, "db", 10, 300, 1000, q -> quota[0] = q);
        assertEquals(600, quota[0]);
    }

    @Test
    public void backKeepsActivityAndRecreationRestoresWebView() {
        ActivityController<WebServerActivity> controller = Robolectric.buildActivity(WebServerActivity.class).setup();
        // With a page in the history, back still moves the whole task behind others rather than
        // going back a page or finishing.
        shadowOf(webView(controller.get())).pushEntryToHistory(URL + "/rooms");
        controller.get().onBackPressed();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        assertFalse(controller.get().isFinishing());

        // After recreation, the web view reopens the history page from saved state instead of the
        // start URL, and no progress bar is left showing.
        controller.recreate();
        assertEquals(URL + "/rooms", shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progressBar).getVisibility());
    }
}
