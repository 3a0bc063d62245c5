/*
 * Helpers that the Robolectric tests use to act as the phone and its user on the one application
 * object. They write the follower settings, broadcast a battery level, run queued main-thread
 * work, tap views by their text, and build the activity a screen started. After each broadcast or
 * click the main looper is idled, so receivers and handlers have run before a test checks
 * anything. watching reads both the registered receivers and the alarm manager, so a test sees
 * tracking as one on or off state.
 */
package io.elnorel.followmybattery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

import io.elnorel.followmybattery.receiver.BatteryLevelChangedReceiver;

/** What the tests do as the phone or its user: the battery, the settings, a tap on a button. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The application object that the activities under test run in, so settings written here are
     * the ones they read.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Same file name and mode as the app's screens use.
     */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences("batteryHero", Context.MODE_PRIVATE);
    }

    /**
     * Writes a complete follower with flowDone set, as a finished wizard leaves it, so
     * MainActivity shows the settings instead of opening the wizard. batteryLevel is the alert
     * threshold in percent.
     */
    protected void storeFollower(int batteryLevel) {
        prefs().edit().putString("contactNumber", "+15550100").putString("contactName", "Ann")
                .putString("message", "My battery is low").putInt("batteryLevel", batteryLevel)
                .putBoolean("flowDone", true).commit();
    }

    /** The battery reports this level, as the phone's sticky ACTION_BATTERY_CHANGED does. */
    protected void setBattery(int level) {
        // Sent sticky, so code that registers for this action later still receives the last level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        idle();
    }

    protected void idle() {
        // Runs everything queued on the main looper, such as delivered broadcasts and posted
        // clicks, so their effects are visible to the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one match is required, with the text as the failure message, so a missing or
        // ambiguous button fails here instead of clicking the wrong view. Content descriptions
        // count too, which is how "Navigate up" finds the toolbar arrow.
        assertEquals(text, 1, views.size());
        views.get(0).performClick();
        idle();
    }

    /** The screen that `from` started, which must be `expected`, created as the phone would. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity also takes the intent off the queue, so two calls expect two
        // starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its onCreate code has run.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Whether the level-change receiver and the alarm are on; asserts they go together. */
    protected boolean watching() {
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Compared by identity with the receiver's single instance.
            registered |= wrapper.getBroadcastReceiver() == BatteryLevelChangedReceiver.getInstance();
        }
        // Fails the test when only one of the receiver and the alarm is on.
        assertEquals(registered, alarms().getNextScheduledAlarm() != null);
        return registered;
    }
}
