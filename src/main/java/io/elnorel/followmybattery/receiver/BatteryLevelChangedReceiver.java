/*
 * Checks the battery level on each battery-changed broadcast it is registered for. When the level
 * is at or below the saved threshold, it sends the message, cancels the alarm and has its own
 * registration removed.
 */
package io.elnorel.followmybattery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.elnorel.followmybattery.Tools;

public class BatteryLevelChangedReceiver extends BroadcastReceiver {

    /**
     * One shared instance is kept because unregistering only works on the same object that was
     * registered.
     */
    private static BatteryLevelChangedReceiver objReceiver = null;

    private BatteryLevelChangedReceiver() {

    }

    public static BatteryLevelChangedReceiver getInstance() {
        if (objReceiver == null) {
            objReceiver = new BatteryLevelChangedReceiver();
        }
        return objReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Tools tool = new Tools();
        int iLevel = tool.getBatteryLevel(context);
        SharedPreferences prefs = context.getSharedPreferences("batteryHero", Context.MODE_PRIVATE);
        int alarmBatPercent = prefs.getInt("batteryLevel", 5);
        // When the level is above the threshold, nothing is rescheduled here; the next
        // battery-changed broadcast runs the check again.
        if (iLevel <= alarmBatPercent) {
            tool.sendMessage(context);
            tool.cancelAlarm(context);
            tool.unregisterBatteryLevelReceiver(context);
        }
    }
}
