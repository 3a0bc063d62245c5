/*
 * Second wizard step: shows the contact chosen earlier from the "batteryHero" preferences, lets
 * the user type the SMS text, stores it under "message" and moves on to WizardEditBatteryLevel.
 * The toolbar's up arrow goes through onBackPressed, so it plays the same reverse slide as the
 * system back key. The toolbar title is cleared when the message field is tapped while the input
 * method accepts text, and next restores it when a view holds focus.
 */
package io.elnorel.followmybattery.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import io.elnorel.followmybattery.R;

public class WizardEditMessage extends AppCompatActivity {

    private SharedPreferences sharedPref;
    private TextView contactNumberTextView;
    private TextView contactNameTextView;
    private EditText messageEditText;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_edit_message);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sends the up arrow through onBackPressed so it gets the reverse animation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle("Your battery follower settings");

        sharedPref = getSharedPreferences("batteryHero", Context.MODE_PRIVATE);

        contactNumberTextView = (TextView) findViewById(R.id.contactNumberTextView);
        contactNameTextView = (TextView) findViewById(R.id.contactNameTextView);
        messageEditText = (EditText) findViewById(R.id.messageEditText);

        String contactNumber = sharedPref.getString("contactNumber", null);
        if (contactNumber != null) {
            contactNumberTextView.setText(contactNumber);
        }

        String contactName = sharedPref.getString("contactName", null);
        if (contactName != null) {
            // The name is shown in upper case. When no name is stored, the view is hidden.
            contactNameTextView.setText(contactName.toUpperCase());
        } else {
            contactNameTextView.setVisibility(View.GONE);
        }

        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Checks whether the input method is accepting text at the moment of the tap, and
                // blanks the title only in that case.
                if (imm.isAcceptingText()) {
                    toolbar.setTitle("");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed() so it overrides the default closing transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Hides the keyboard and restores the title only when some view has focus. It then stores the
     * text as typed, including an empty string, and opens the battery-level step.
     */
    public void next(View view) {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            toolbar.setTitle("Your battery follower settings");
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("message", messageEditText.getText().toString());
        // commit() writes synchronously, so the next screens read the new message.
        editor.commit();

        Intent i = new Intent(this, WizardEditBatteryLevel.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
