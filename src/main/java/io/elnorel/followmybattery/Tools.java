/*
 * Reads the battery level from the sticky ACTION_BATTERY_CHANGED broadcast, sends the stored SMS
 * to the stored contact, and schedules a one-shot wake-up alarm for AlarmBatteryLevelReceiver. The
 * alarm comes sooner as the battery drops. All state lives in the "batteryHero" preferences that
 * the activities also write, chiefly "contactNumber", "message" and the "SMSSent" counter.
 * startTrackingBatteryLevel ties the parts together. At 15% or below it unregisters the singleton
 * BatteryLevelChangedReceiver and cancels the alarm, then registers the receiver and sets the
 * alarm again. This leaves exactly one registration and one pending alarm.
 */
package io.elnorel.followmybattery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.telephony.SmsManager;

import io.elnorel.followmybattery.receiver.AlarmBatteryLevelReceiver;
import io.elnorel.followmybattery.receiver.BatteryLevelChangedReceiver;

public class Tools {
    /**
     * Passing a null receiver returns the current sticky battery intent without registering
     * anything. The value is the raw EXTRA_LEVEL, or -1 when the extra is absent.
     */
    public int getBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return context.getApplicationContext().registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    /**
     * Sends only when both the number and the message are stored. After each send it increments
     * "SMSSent" by one, so a stored count of 2 becomes 3.
     */
    public void sendMessage(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("batteryHero", Context.MODE_PRIVATE);
            String contactNumber = sharedPref.getString("contactNumber", null);
            String smsBodyMessage = sharedPref.getString("message", null);

            if ((contactNumber != null) && (smsBodyMessage != null)) {
                SmsManager.getDefault().sendTextMessage(contactNumber, null, smsBodyMessage, null, null);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The read and the write go through the same preferences file, and commit() writes
                // synchronously, so the count is on disk before the method returns.
                editor.putInt("SMSSent", sharedPref.getInt("SMSSent", 0) + 1);
                editor.commit();
            }
        } catch (IllegalArgumentException e) {
            // TODO Handle the case that we try to send a invalid number.
        }
    }

    /**
     * Picks the delay from the current level. Above 10 it waits 5 min, from 6 to 10 it waits 3
     * min, and at 5 or below it waits 1 min, which includes -1. For example, a level of 8 gives
     * 180000 ms.
     */
    public void setAlarm(Context context) {
        int batteryLevel = getBatteryLevel(context);
        int alarmDelay = 60000;

        if (batteryLevel > 10) {
            alarmDelay = 300000; // 5min
        } else if (batteryLevel <= 10 && batteryLevel > 5) {
            alarmDelay = 180000; // 3min
        }

        Intent alarmIntent = new Intent(context, AlarmBatteryLevelReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setAlarm and cancelAlarm build the same intent with request code 0, so both match one
        // PendingIntent. Cancelling first and then setting leaves a single pending alarm, and
        // RTC_WAKEUP wakes the device when it fires.
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmDelay, pendingIntent);
    }

    /**
     * Rebuilds the matching PendingIntent so the alarm set by setAlarm can be cancelled.
     */
    public void cancelAlarm(Context context) {
        Intent alarmIntent = new Intent(context, AlarmBatteryLevelReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Unregisters through the application context because that is the context the receiver was
     * registered on.
     */
    public void unregisterBatteryLevelReceiver(Context context) {
        BatteryLevelChangedReceiver batteryLevelReceiver = BatteryLevelChangedReceiver.getInstance();
        try {
            context.getApplicationContext().unregisterReceiver(batteryLevelReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
    }

    /**
     * The 15% threshold is fixed here. Above it the method does nothing, so no receiver or alarm
     * is set up.
     */
    public void startTrackingBatteryLevel(Context context) {
        if (getBatteryLevel(context) <= 15) {
            BatteryLevelChangedReceiver batteryLevelChangedReceiver = BatteryLevelChangedReceiver.getInstance();

            // drop a receiver that may still be registered
            try {
                // Unregistering first keeps the singleton from being registered twice.
                context.getApplicationContext().unregisterReceiver(batteryLevelChangedReceiver);
            } catch (Exception e) {
                // receiver was not registered
            }

            cancelAlarm(context);

            // Registering for the sticky ACTION_BATTERY_CHANGED also delivers the current battery
            // intent to the receiver right away.
            context.getApplicationContext().registerReceiver(batteryLevelChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            setAlarm(context);
        }
    }
}
