// Stand-in for the panel platform's Binding activity, which the platform's message service
// calls with its messages. Only what the app calls is here; the platform itself is not.
package it.velreria.vimar.lib.services;

import android.app.Activity;
import android.os.Message;

import it.velreria.vimar.lib.model.ContentDataWrapper;

public abstract class Binding extends Activity {
    protected ContentDataWrapper wrapper;

    /** Called by the platform's message service; what 4 is a new notification for the module. */
    public abstract void manageMessage(Message msg);
}
