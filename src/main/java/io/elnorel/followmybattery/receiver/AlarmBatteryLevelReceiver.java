/*
 * Handles an alarm broadcast by comparing the current battery level with the threshold saved in
 * the "batteryHero" preferences. It then calls Tools either to send the message and stop
 * monitoring, or to schedule the next alarm.
 */
package io.elnorel.followmybattery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.elnorel.followmybattery.Tools;

public class AlarmBatteryLevelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Tools tool = new Tools();
        int iLevel = tool.getBatteryLevel(context);
        SharedPreferences prefs = context.getSharedPreferences("batteryHero", Context.MODE_PRIVATE);
        // With no saved value the threshold is 5, so a level of 5 sends the message and a level of
        // 6 reschedules.
        int alarmBatPercent = prefs.getInt("batteryLevel", 5);
        if (iLevel <= alarmBatPercent) {
            tool.sendMessage(context);
            tool.cancelAlarm(context);
            tool.unregisterBatteryLevelReceiver(context);
        } else {
            // Scheduling again on each alarm keeps the polling going until the threshold is
            // reached.
            tool.setAlarm(context);
        }
    }
}
