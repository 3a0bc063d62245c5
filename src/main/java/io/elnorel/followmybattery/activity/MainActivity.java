/*
 * Shows the main screen: the follower's number and name, the SMS text, the alert threshold and the
 * sent-SMS count, all read from the "batteryHero" preferences. When "flowDone" is unset it also
 * launches WizardSelectContact. Dialogs let the user edit or delete the message and choose a
 * threshold between 3% and 15%. Saving the threshold persists it and calls
 * Tools.startTrackingBatteryLevel. Fields cache preference values and view handles so the dialog
 * listeners can update the screen. contactNumber decides whether the floating button offers more
 * followers or restarts the setup flow.
 */
package io.elnorel.followmybattery.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.elnorel.followmybattery.R;
import io.elnorel.followmybattery.Tools;

public class MainActivity extends AppCompatActivity {

    /**
     * Opened on the same "batteryHero" file that Tools and the wizard use.
     */
    private SharedPreferences sharedPref;
    /**
     * A null value means no follower. The delete action sets it to null, and the floating button
     * tests it.
     */
    private String contactNumber;
    private String smsBodyMessage;
    /**
     * Holds the last clamped slider value so the save handler can store it.
     */
    private int seekBarProgress = 0;
    private int SMSSent = 0;
    private TextView contactNumberTextView;
    private TextView contactNameTextView;
    private TextView smsBodyMessageTextView;
    private TextView batteryLevelTextView;
    private TextView textViewFollowers;
    private TextView textViewSMSSent;
    /**
     * Hidden when no contact number is stored.
     */
    private LinearLayout LinearLayoutFollower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Follow my battery");
        setSupportActionBar(toolbar);

        sharedPref = getSharedPreferences("batteryHero", Context.MODE_PRIVATE);
        // This is read once per creation, for the label.
        SMSSent = sharedPref.getInt("SMSSent", 0);
        String contactName = sharedPref.getString("contactName", null);
        contactNumber = sharedPref.getString("contactNumber", null);
        boolean flowDone = sharedPref.getBoolean("flowDone", false);

        // The wizard opens on top, but the rest of onCreate still runs, so this screen is built
        // underneath from the preferences as they are at this moment.
        if (!flowDone) {
            Intent i = new Intent(this, WizardSelectContact.class);
            startActivity(i);
        }

        LinearLayoutFollower = (LinearLayout) this.findViewById(R.id.LinearLayoutFollower);
        contactNumberTextView = (TextView) findViewById(R.id.contactNumberTextView);
        contactNameTextView = (TextView) findViewById(R.id.contactNameTextView);
        smsBodyMessageTextView = (TextView) findViewById(R.id.smsBodyMessageTextView);
        batteryLevelTextView = (TextView) findViewById(R.id.batteryLevelTextView);
        textViewFollowers = (TextView) findViewById(R.id.textViewFollowers);
        textViewSMSSent = (TextView) findViewById(R.id.textViewSMSSent);
        textViewSMSSent.setText(String.valueOf(SMSSent));

        // Only one contact is stored, so the follower count is either "1" or its row is hidden.
        if (contactNumber != null) {
            contactNumberTextView.setText(contactNumber);
            textViewFollowers.setText("1");
        } else {
            LinearLayoutFollower.setVisibility(View.GONE);
        }

        if (contactName != null) {
            contactNameTextView.setText(contactName);
        } else {
            contactNameTextView.setVisibility(View.GONE);
        }

        smsBodyMessage = sharedPref.getString("message", null);
        if (smsBodyMessage != null) {
            smsBodyMessageTextView.setText(smsBodyMessage);
        }

        // Falls back to 5 when no threshold was saved, which is the same default that
        // editBatteryLevel uses.
        String batteryLevel = String.valueOf(sharedPref.getInt("batteryLevel", 5));
        batteryLevelTextView.setText(batteryLevel + "%");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a contact, a snackbar offers more followers, and "Yes" only sends an
                // analytics event. Without a contact, the setup flow starts.
                if (contactNumber != null) {
                    Snackbar snackbar = Snackbar.make(view, "You already have one follower, would you find it interesting to add more?", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Yes", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tracker mTracker = GoogleAnalytics.getInstance(MainActivity.this).newTracker("UA-00000000-0");
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("More followers").build());
                        }
                    });
                    snackbar.setActionTextColor(Color.WHITE);

                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.colorPrimary));
                    // Looks up the design library's snackbar_text id to recolour the message text.
                    TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    startFlow();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item opens the threshold dialog.
        if (id == R.id.action_settings) {
            editBatteryLevel();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void editMessage(View view) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_message, null);
        final EditText messageEditText = (EditText) dialogView.findViewById(R.id.messageEditText);
        if (smsBodyMessage != null) {
            messageEditText.setText(smsBodyMessage);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The buttons get null listeners here and are rewired in onShow. getButton only returns
        // them once the dialog is shown. Using their own click listeners stops the automatic
        // dismiss, so save can reject a blank message and keep the dialog open.
        dialog.setPositiveButton("save", null);
        dialog.setNeutralButton("delete", null);
        dialog.setNegativeButton("cancel", null);
        dialog.setView(dialogView);
        final AlertDialog mAlertDialog = dialog.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // One editor is shared by the save and delete handlers.
                final SharedPreferences.Editor editor = sharedPref.edit();
                Button next = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A blank or whitespace-only message is rejected. Otherwise the untrimmed
                        // text is stored, so "  hi " is saved with its spaces.
                        if (messageEditText.getText().toString().trim().equals("")) {
                            messageEditText.setError("Message is required!");
                        } else {
                            editor.putString("message", messageEditText.getText().toString());
                            editor.commit();
                            smsBodyMessageTextView.setText(messageEditText.getText().toString());
                            mAlertDialog.dismiss();
                        }
                    }
                });

                Button cancel = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAlertDialog.dismiss();
                    }
                });

                Button delete = mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // clear() drops the contact, message and threshold. flowDone is set to
                        // true so the wizard is not relaunched, and SMSSent is kept as stored now,
                        // with the messages sent since this screen opened.
                        SMSSent = sharedPref.getInt("SMSSent", 0);
                        editor.clear();
                        editor.putBoolean("flowDone", true);
                        editor.putInt("SMSSent", SMSSent);
                        Log.v("okok", String.valueOf(SMSSent));
                        editor.commit();

                        // Clearing the cached number makes the floating button start the setup
                        // flow on its next click.
                        contactNumber = null;
                        textViewFollowers.setText("0");
                        LinearLayoutFollower.setVisibility(View.GONE);

                        mAlertDialog.dismiss();
                    }
                });
            }
        });

        mAlertDialog.show();
    }

    /**
     * Wipes every preference, including "flowDone" and "SMSSent", then opens the contact wizard
     * with a slide-in animation. For example, a stored count of 4 is lost here, whereas the delete
     * action keeps it.
     */
    public void startFlow() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        Intent i = new Intent(this, WizardSelectContact.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void editBatteryLevel() {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_battery_level, null);
        final TextView textViewBatteryLevel = (TextView) dialogView.findViewById(R.id.textViewBatteryLevel);
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);

        // A maximum of 15 matches the 15% level at which Tools starts tracking, so together with
        // the clamp the range is 3 to 15.
        seekBar.setMax(15);
        seekBarProgress = sharedPref.getInt("batteryLevel", 5);
        seekBar.setProgress(seekBarProgress);

        textViewBatteryLevel.setText(String.valueOf(seekBarProgress) + "%");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // keep the level at 3% or above
                if (progress <= 3) {
                    // Calling setProgress(3) fires this callback again with progress 3, which
                    // takes the same branch. Dragging to 1 therefore settles at 3.
                    seekBar.setProgress(3);
                    seekBarProgress = 3;
                } else {
                    seekBarProgress = progress;
                }

                textViewBatteryLevel.setText(String.valueOf(seekBarProgress) + "%");
                // The main screen label updates while dragging. The stored value only changes on
                // save, and the label shows it again when the dialog closes.
                batteryLevelTextView.setText(String.valueOf(seekBarProgress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The save listener runs before the dismiss listener, so the label reset below already
        // reads the new value. startTrackingBatteryLevel arms the receiver and alarm only when the
        // battery is currently at 15% or below.
        dialog.setPositiveButton("save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("batteryLevel", seekBarProgress);
                editor.commit();

                Tools tool = new Tools();
                tool.startTrackingBatteryLevel(MainActivity.this);
            }
        });
        dialog.setNegativeButton("cancel", null);
        dialog.setView(dialogView);
        // show() returns the dialog. Its dismiss listener runs after save, cancel or an outside
        // tap and resets the label from the stored value, which discards any dragged value that
        // was not saved.
        dialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                batteryLevelTextView.setText(String.valueOf(sharedPref.getInt("batteryLevel", 5)) + "%");
            }
        });
    }
}
