/*
 * Checks DomoticsService's foreground notification under Robolectric. A start intent's URL extra
 * shows as the notification text, under a Domotics title, with a tap intent that opens
 * WebServerActivity. A later start with no intent keeps the service sticky and empties the text,
 * and destroy takes the service out of the foreground.
 */
package it.velreria.vimar.domotics;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import it.velreria.vimar.domotics.activities.WebServerActivity;
import it.velreria.vimar.domotics.services.DomoticsService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DomoticsServiceTest {

    @Test
    public void keepsTheUrlInAForegroundNotification() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DomoticsService.class)
                .putExtra(WebServerActivity.DOMOTICS_URL_KEY, "https://127.0.0.1:8443");
        // startCommand(0, 1) delivers the start intent after create, with flags 0 and start id 1;
        // the shadow then holds the notification the service put in the foreground.
        ServiceController<DomoticsService> controller = Robolectric.buildService(DomoticsService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();

        assertEquals("Domotics", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("https://127.0.0.1:8443", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(WebServerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A null intent is what Android passes when it restarts a START_STICKY service whose
        // process died, so the service has no URL then and its text must become empty.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));
        notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.destroy();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
