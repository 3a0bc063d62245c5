/*
 * Exercises MainActivity as the user sees it: whether it opens the wizard, what it shows from the
 * stored settings, and what its dialogs and floating button do. Activities are built directly with
 * Robolectric, and dialogs are reached through ShadowAlertDialog. The tests click the dialogs'
 * buttons and check what ends up in the settings and on screen. The floating-button test reads the
 * analytics library's own database file, polling because the event appears there some time after
 * the tap.
 */
package io.elnorel.followmybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import io.elnorel.followmybattery.activity.MainActivity;
import io.elnorel.followmybattery.activity.WizardSelectContact;

public class MainScreenTest extends AppTestBase {

    private MainActivity start() {
        // Only the settings a test wrote first are present, so a test that stores nothing sees the
        // first-launch path.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlertDialog openMessageDialog(MainActivity activity) {
        // Clicking the follower row opens the message dialog. Idling lets it show before the
        // latest dialog is fetched.
        activity.findViewById(R.id.LinearLayoutFollower).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstLaunchOpensTheWizard() {
        MainActivity activity = start();
        next(activity, WizardSelectContact.class);
    }

    @Test
    public void showsTheStoredSettings() {
        storeFollower(7);
        prefs().edit().putInt("SMSSent", 2).commit();
        MainActivity activity = start();

        // Null means no screen was started, so with flowDone set the main screen stays.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Ann", text(activity, R.id.contactNameTextView));
        assertEquals("+15550100", text(activity, R.id.contactNumberTextView));
        assertEquals("My battery is low", text(activity, R.id.smsBodyMessageTextView));
        assertEquals("7%", text(activity, R.id.batteryLevelTextView));
        // The stored follower counts as 1, and the SMS counter shows the stored 2.
        assertEquals("1", text(activity, R.id.textViewFollowers));
        assertEquals("2", text(activity, R.id.textViewSMSSent));
    }

    @Test
    public void messageDialogSavesTheMessage() {
        storeFollower(7);
        MainActivity activity = start();
        AlertDialog dialog = openMessageDialog(activity);
        ((EditText) dialog.findViewById(R.id.messageEditText)).setText("Call me");
        // A valid message closes the dialog, is saved, and replaces the text shown on the main
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("Call me", prefs().getString("message", null));
        assertEquals("Call me", text(activity, R.id.smsBodyMessageTextView));
    }

    @Test
    public void messageDialogRefusesABlankMessageAndCancelKeepsTheOld() {
        storeFollower(7);
        AlertDialog dialog = openMessageDialog(start());
        EditText message = (EditText) dialog.findViewById(R.id.messageEditText);
        // Spaces alone count as blank. The positive button then keeps the dialog open with an
        // error on the field, and the negative button closes it with the stored message unchanged.
        message.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(dialog.isShowing());
        assertEquals("Message is required!", message.getError());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("My battery is low", prefs().getString("message", null));
    }

    @Test
    public void messageDialogDeletesTheFollower() {
        storeFollower(7);
        prefs().edit().putInt("SMSSent", 4).commit();
        MainActivity activity = start();
        // The neutral button deletes the follower: the number is removed, but flowDone and the SMS
        // counter stay, the follower row hides and the count drops to 0.
        openMessageDialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        assertNull(prefs().getString("contactNumber", null));
        assertTrue(prefs().getBoolean("flowDone", false));
        assertEquals(4, prefs().getInt("SMSSent", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutFollower).getVisibility());
        assertEquals("0", text(activity, R.id.textViewFollowers));
    }

    @Test
    public void levelDialogKeepsThreeToFifteenAndSaveStartsTracking() {
        // The battery is set to 15% so that saving is expected to start tracking.
        setBattery(15);
        storeFollower(7);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        TextView level = (TextView) dialog.findViewById(R.id.textViewBatteryLevel);

        assertEquals(15, seekBar.getMax());
        // Progress 1 is lifted to 3, as in the wizard's last step. Moving to 9 must not start
        // tracking until the positive button is pressed.
        seekBar.setProgress(1);
        assertEquals("3%", level.getText().toString());
        seekBar.setProgress(9);
        assertFalse(watching());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Only the positive button saves 9 and starts tracking.
        assertEquals(9, prefs().getInt("batteryLevel", 0));
        assertTrue(watching());
    }

    @Test
    public void floatingButtonWithAFollowerSendsTheMoreFollowersEvent() throws Exception {
        storeFollower(7);
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        idle();
        // The button opens a prompt, and answering Yes is expected to log the event.
        tap(activity, "Yes");

        // The library keeps its hits in its own database until they can be sent.
        String hits = "";
        // Polls up to 100 times at 100 ms, about 10 s, until the event shows up among the stored
        // hits.
        for (int i = 0; i < 100 && !hits.contains("ea=More%20followers"); i++) {
            Thread.sleep(100);
            hits = analyticsHits();
        }
        // Hits are URL-encoded, so the action's space appears as %20.
        assertTrue(hits, hits.contains("t=event") && hits.contains("ec=Click") && hits.contains("ea=More%20followers"));
    }

    private String analyticsHits() {
        String hits = "";
        // Opened read-only so the test only reads the file the library writes.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("google_analytics_v4.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2", null)) {
            while (cursor.moveToNext()) {
                hits += cursor.getString(0);
            }
        } catch (SQLiteException e) {
            // not written yet
        }
        // Empty until the database and its table exist.
        return hits;
    }

    @Test
    public void floatingButtonWithoutAFollowerStartsTheWizardAfresh() {
        // flowDone is set with no follower stored. The button must then clear every setting, the
        // counter included, and start again at contact selection.
        prefs().edit().putBoolean("flowDone", true).putInt("SMSSent", 3).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();

        assertTrue(prefs().getAll().isEmpty());
        next(activity, WizardSelectContact.class);
    }
}
