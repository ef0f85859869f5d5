/*
 * Has no layout of its own: on creation it logs a warning, starts WebServerActivity from its own
 * context and finishes straight away, so it never stays on screen.
 */
package it.velreria.vimar.domotics.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Restarts domotics after a kill: StopDomoticsServiceReceiver starts it in a new task, and it
 * opens WebServerActivity and finishes.
 */
public class TmpActivity extends Activity {
    private final static String TAG = TmpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "Open WebServerActivity");
        startActivity(new Intent(this, WebServerActivity.class));
        finish();
    }
}
