/*
 * Drives battery tracking through system broadcasts and alarms, and checks through the shadow SMS
 * manager when the alert text goes out. Most tests store a follower with a 10% threshold and set
 * the battery by sticky broadcast. They then trigger tracking by the low and okay broadcasts, by
 * Tools, or by firing the scheduled alarm's PendingIntent. A send is checked by the last sent text
 * together with the SMSSent counter, and the tests expect tracking to stop when one goes out.
 */
package io.elnorel.followmybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

public class BatteryWatchTest extends AppTestBase {

    private ShadowSmsManager sms() {
        // The default SmsManager, whose shadow keeps the parameters of the last text sent.
        return shadowOf(SmsManager.getDefault());
    }

    @Before
    public void noSmsYet() {
        // SmsManager.getDefault() outlives a test
        sms().clearLastSentTextMessageParams();
    }

    private void assertSentOnce() {
        // The stored number and text must both reach the SMS and the counter must be exactly 1, so
        // a second send fails here.
        assertEquals("+15550100", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("My battery is low", sms().getLastSentTextMessageParams().getText());
        assertEquals(1, prefs().getInt("SMSSent", 0));
    }

    private void fireAlarm() throws Exception {
        // Sends the earliest scheduled alarm's PendingIntent as the alarm manager would at its
        // trigger time. It throws if no alarm is set.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
    }

    @Test
    public void batteryLowStartsTheWatchAndBatteryOkayStopsIt() {
        storeFollower(10);
        setBattery(14);
        // With the battery at 14%, above the 10% threshold, the low broadcast must start tracking
        // without sending anything.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertTrue(watching());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        idle();
        assertFalse(watching());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void levelChangeSendsAndStopsOnlyAtOrBelowTheLevel() {
        storeFollower(10);
        setBattery(14);
        // Tracking is started directly rather than by the low broadcast.
        new Tools().startTrackingBatteryLevel(app);

        // 11% is still above 10%, so nothing is sent and tracking goes on. At exactly 10% one SMS
        // goes out and tracking stops.
        setBattery(11);
        assertTrue(watching());
        assertNull(sms().getLastSentTextMessageParams());

        setBattery(10);
        assertFalse(watching());
        assertSentOnce();
    }

    @Test
    public void alarmRearmsAboveTheLevelAndSendsAtIt() throws Exception {
        storeFollower(10);
        // At 12% against a 10% threshold, the first alarm sends nothing and is set again, leaving
        // one scheduled alarm.
        setBattery(12);
        new Tools().setAlarm(app);

        fireAlarm();
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Raising the threshold to 12 makes the same 12% battery qualify, so the next alarm sends
        // and stops tracking.
        prefs().edit().putInt("batteryLevel", 12).commit();
        fireAlarm();
        assertFalse(watching());
        assertSentOnce();
    }

    @Test
    public void alarmDelayFollowsTheBatteryLevel() {
        // Battery percent and expected delay in ms: at 11% the wait is 300000 (5 min), at 10% and
        // 6% it is 180000 (3 min), and at 5% it is 60000 (1 min).
        int[][] delays = {{11, 300000}, {10, 180000}, {6, 180000}, {5, 60000}};
        for (int[] delay : delays) {
            setBattery(delay[0]);
            // The trigger time is bounded by the clock readings taken before and after setAlarm,
            // because the test takes the delay to be added to the current time.
            long before = System.currentTimeMillis();
            new Tools().setAlarm(app);
            long after = System.currentTimeMillis();

            // There is still one alarm after each pass, so each setAlarm replaces the one before.
            assertEquals(1, alarms().getScheduledAlarms().size());
            long triggerAt = alarms().getNextScheduledAlarm().triggerAtTime;
            assertTrue(delay[0] + "%", triggerAt >= before + delay[1] && triggerAt <= after + delay[1]);
        }
    }

    @Test
    public void nothingIsSentWithoutANumberOrAMessage() {
        // The follower is stored again before each removal, so each call lacks exactly one of
        // number and message.
        storeFollower(10);
        prefs().edit().remove("contactNumber").commit();
        new Tools().sendMessage(app);
        storeFollower(10);
        prefs().edit().remove("message").commit();
        new Tools().sendMessage(app);

        assertNull(sms().getLastSentTextMessageParams());
        assertEquals(0, prefs().getInt("SMSSent", 0));

        storeFollower(10);
        new Tools().sendMessage(app);
        assertSentOnce();
    }
}
