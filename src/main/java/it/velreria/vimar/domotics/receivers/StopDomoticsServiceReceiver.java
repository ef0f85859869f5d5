/*
 * Handles two broadcast actions. The stop action stops DomoticsService and then sends a local
 * broadcast so that in-process listeners can finish. The kill-and-restart action starts
 * TmpActivity in a new task and then kills the process whose id arrives in the PROC_ID extra.
 */
package it.velreria.vimar.domotics.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.velreria.vimar.domotics.activities.TmpActivity;
import it.velreria.vimar.domotics.services.DomoticsService;

public class StopDomoticsServiceReceiver extends BroadcastReceiver {
    private final static String TAG = StopDomoticsServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if ("vimar.intent.action.STOP_DOMOTICS_SERVICE".equals(intent.getAction())) {
                Log.w(TAG, "Stop Domotics Service");
                try {
                    context.stopService(new Intent(context, DomoticsService.class));
                    // A LocalBroadcastManager broadcast reaches only receivers registered through
                    // it in this process, so screens tied to the service can close once it is
                    // stopped.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("vimar.intent.action.FINISH_DOMOTICS_FOR_DETACH"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("vimar.intent.action.KILL_AND_RESTART_DOMOTICS".equals(intent.getAction())) {
                // -1 is returned when the extra is absent, and in that case the branch does
                // nothing.
                int procId = intent.getIntExtra("PROC_ID", -1);
                if (procId != -1) {
                    Log.w(TAG, "Restart domotics after kill");
                    Intent tmpIntent = new Intent(context, TmpActivity.class);
                    // A receiver's context has no activity task, so starting an activity from it
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(tmpIntent);
                    // The activity start is requested before the kill, so the request is already
                    // sent when the process is killed.
                    android.os.Process.killProcess(procId);
                }
            }
        }
    }
}
