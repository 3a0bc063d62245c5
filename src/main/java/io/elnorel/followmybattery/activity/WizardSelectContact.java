/*
 * Opens the system picker on phone rows, and on a successful pick copies the chosen number and
 * display name into the shared settings. It then moves to the message step with a slide animation.
 * The request code ties the result back to the picker, and every result first passes to super.
 */
package io.elnorel.followmybattery.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.elnorel.followmybattery.R;

/**
 * First wizard step: the follower is picked from the phone's contacts, then WizardEditMessage opens.
 */
public class WizardSelectContact extends AppCompatActivity {

    /**
     * Request code for the picker; onActivityResult acts only on results that carry it.
     */
    private static final int PICK_CONTACT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_select_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Your battery follower");
        setSupportActionBar(toolbar);
    }

    public void selectContact(View view) {
        Intent i = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
        startActivityForResult(i, PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick stores nothing and the step stays open.
        if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
            // The picker returns one phone row's URI. The projection fixes the column order, so
            // index 0 is the number and index 1 the display name.
            Cursor cursor = getContentResolver().query(data.getData(), new String[]{Phone.NUMBER, Phone.DISPLAY_NAME}, null, null, null);
            cursor.moveToFirst();
            SharedPreferences.Editor editor = getSharedPreferences("batteryHero", Context.MODE_PRIVATE).edit();
            editor.putString("contactNumber", cursor.getString(0));
            editor.putString("contactName", cursor.getString(1));
            // Committed before the next step starts, so that step can show the stored name.
            editor.commit();
            cursor.close();

            Intent i = new Intent(this, WizardEditMessage.class);
            startActivity(i);
            // Called right after startActivity so the new step slides in from the right.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }
}
