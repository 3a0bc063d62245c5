/*
 * Walks the three setup steps through their buttons and checks what each stores and which screen
 * it opens next. Contact picking runs against a contacts provider registered in the test, and the
 * URI of the inserted row is handed back as the picker's result. The message and level steps are
 * created directly, with the settings an earlier step would have left. The full run ends on a
 * MainActivity built from the intent the last step started, so the test sees the settings as the
 * main screen loads them.
 */
package io.elnorel.followmybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import contacts.ContactsProviderStub;
import io.elnorel.followmybattery.activity.MainActivity;
import io.elnorel.followmybattery.activity.WizardEditBatteryLevel;
import io.elnorel.followmybattery.activity.WizardEditMessage;
import io.elnorel.followmybattery.activity.WizardSelectContact;

public class WizardTest extends AppTestBase {

    /** Taps the contact button and answers the picker that it opens. */
    private WizardSelectContact pick(int resultCode, Intent result) {
        WizardSelectContact activity = Robolectric.buildActivity(WizardSelectContact.class).setup().get();
        tap(activity, "Choose your follower");
        // The picker intent must be a pick on phone rows. receiveResult then delivers the given
        // answer to onActivityResult.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Phone.CONTENT_URI, picker.getData());
        shadowOf(activity).receiveResult(picker, resultCode, result);
        return activity;
    }

    @Test
    public void pickedContactIsStoredAndTheMessageStepOpens() {
        // Registered under the contacts authority so the activity's query on the returned URI
        // reaches it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put(Phone.NUMBER, "+15550123");
        contact.put(Phone.DISPLAY_NAME, "Bob");
        // The returned URI identifies the inserted phone row, which is the form a real pick hands
        // back.
        Uri row = app.getContentResolver().insert(Phone.CONTENT_URI, contact);

        WizardSelectContact activity = pick(Activity.RESULT_OK, new Intent().setData(row));

        assertEquals("+15550123", prefs().getString("contactNumber", null));
        assertEquals("Bob", prefs().getString("contactName", null));
        WizardEditMessage step2 = next(activity, WizardEditMessage.class);
        // The message step shows the stored name in upper case.
        assertEquals("BOB", text(step2, R.id.contactNameTextView));
        // The pending enter animation shows the next step slid in from the right.
        assertEquals(R.anim.right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void cancelledPickStoresNothing() {
        // A cancel with no data: nothing is stored, nothing is started, and the contact step stays
        // open.
        WizardSelectContact activity = pick(Activity.RESULT_CANCELED, null);

        assertTrue(prefs().getAll().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wizardRunStoresTheSettingsAndTheMainScreenShowsThem() {
        // The battery is at 50%, and finishing the wizard here is expected not to start tracking.
        setBattery(50);
        // Leaves what the contact step would have stored.
        prefs().edit().putString("contactNumber", "+15550100").putString("contactName", "Ann").commit();
        WizardEditMessage step2 = Robolectric.buildActivity(WizardEditMessage.class).setup().get();
        ((EditText) step2.findViewById(R.id.messageEditText)).setText("Please charge me");
        tap(step2, "Next");
        assertEquals("Please charge me", prefs().getString("message", null));

        WizardEditBatteryLevel step3 = next(step2, WizardEditBatteryLevel.class);
        SeekBar seekBar = (SeekBar) step3.findViewById(R.id.seekBar);
        // No level is stored, so the bar starts at the default 5.
        assertEquals(5, seekBar.getProgress());
        // 2 is raised to 3 by the listener.
        seekBar.setProgress(2);
        assertEquals("3%", text(step3, R.id.textViewBatteryLevel));
        seekBar.setProgress(8);
        tap(step3, "Done");

        assertEquals(8, prefs().getInt("batteryLevel", 0));
        assertTrue(prefs().getBoolean("flowDone", false));
        assertFalse(watching());
        // peek leaves the intent queued so that next below can still read it.
        Intent home = shadowOf(step3).peekNextStartedActivity();
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = next(step3, MainActivity.class);
        // flowDone is now set, so the main screen must not start the wizard again.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Please charge me", text(main, R.id.smsBodyMessageTextView));
        assertEquals("8%", text(main, R.id.batteryLevelTextView));
    }

    @Test
    public void lastStepStartsTrackingAtFifteenPercentOrBelow() {
        setBattery(15);
        // No follower is stored, so only the 15% battery bears on whether tracking starts.
        WizardEditBatteryLevel step3 = Robolectric.buildActivity(WizardEditBatteryLevel.class).setup().get();
        tap(step3, "Done");

        assertTrue(watching());
    }

    @Test
    public void upArrowGoesBackWithTheReverseAnimation() {
        WizardEditBatteryLevel step3 = Robolectric.buildActivity(WizardEditBatteryLevel.class).setup().get();
        // "Navigate up" is the content description of the toolbar arrow. Tapping it must finish
        // the step with the reverse animation pair that onBackPressed sets.
        tap(step3, "Navigate up");

        assertTrue(step3.isFinishing());
        assertEquals(R.anim.in_from_left, shadowOf(step3).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.out_to_right, shadowOf(step3).getPendingTransitionExitAnimationResourceId());
    }
}
