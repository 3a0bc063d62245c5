/*
 * Resets battery monitoring on each broadcast it receives, dropping the level receiver and the
 * alarm. Monitoring restarts only when the action is battery-low: the shared level receiver is
 * then registered and the alarm set, so either path can trigger the threshold check.
 */
package io.elnorel.followmybattery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.elnorel.followmybattery.Tools;

public class BatteryMonitoringReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryLevelChangedReceiver objReceiver = BatteryLevelChangedReceiver.getInstance();
        try {
            // The application context is used both here and when registering, so the two calls act
            // on one registration.
            context.getApplicationContext().unregisterReceiver(objReceiver);
        } catch (Exception e) {
            // the receiver may not be registered yet
        }
        Tools tool = new Tools();
        tool.cancelAlarm(context);
        // For any other action, both the receiver and the alarm stay stopped.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_LOW)) {
            context.getApplicationContext().registerReceiver(objReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            tool.setAlarm(context);
        }
    }
}
