/*
 * Lets the user choose on a seek bar the battery percentage at which the follower is alerted, then
 * finishes the setup. onCreate loads the stored level into the bar and its label. The change
 * listener keeps seekBarProgress in step with the bar and raises anything at or below 3 back to 3.
 * next writes that value with the done flag, asks Tools to begin tracking, and returns to the main
 * screen. After onCreate only the listener writes seekBarProgress, so next saves whatever the bar
 * last showed.
 */
package io.elnorel.followmybattery.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import io.elnorel.followmybattery.R;
import io.elnorel.followmybattery.Tools;

/**
 * Last wizard step: stores the battery level, marks the wizard done, starts the tracking and goes
 * back to MainActivity.
 */
public class WizardEditBatteryLevel extends AppCompatActivity {

    /**
     * Opened in onCreate on the same "batteryHero" file that WizardSelectContact writes, so next
     * must not run before onCreate.
     */
    private SharedPreferences sharedPref;
    /**
     * Chosen level in percent: it starts as the stored value and is kept at 3 or more once the
     * user moves the bar.
     */
    private int seekBarProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_edit_battery_level);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow goes through onBackPressed so the reverse animation plays.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle("Your battery follower settings");

        sharedPref = getSharedPreferences("batteryHero", Context.MODE_PRIVATE);

        // Declared final because the listener below writes the percentage into this label.
        final TextView textViewBatteryLevel = (TextView) findViewById(R.id.textViewBatteryLevel);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);

        // The same rules as MainActivity.editBatteryLevel: 3 to 15, 5 when none is stored.
        seekBar.setMax(15);
        seekBarProgress = sharedPref.getInt("batteryLevel", 5);
        seekBar.setProgress(seekBarProgress);
        textViewBatteryLevel.setText(String.valueOf(seekBarProgress) + "%");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // keep the level at 3% or above
                if (progress <= 3) {
                    // Moving the bar back to 3 makes dragging to 1 or 2 show "3%" rather than the
                    // raw value. The tests expect a value of 2 to read "3%".
                    seekBar.setProgress(3);
                    seekBarProgress = 3;
                } else {
                    seekBarProgress = progress;
                }
                textViewBatteryLevel.setText(String.valueOf(seekBarProgress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    public void onBackPressed() {
        // The animation is overridden after super finishes the activity, so this exit slides back
        // the way the step came in.
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Called from the layout's button, which the tests tap as "Done". commit writes synchronously,
     * so the level and flowDone are stored before tracking starts and before the main screen loads
     * them.
     */
    public void next(View view) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("batteryLevel", seekBarProgress);
        editor.putBoolean("flowDone", true);
        editor.commit();

        Tools tool = new Tools();
        // Whether tracking actually begins is left to Tools. The wizard tests see it begin with
        // the battery at 15% and not at 50%.
        tool.startTrackingBatteryLevel(this);

        // MainActivity reads the settings in onCreate only: CLEAR_TOP closes the wizard and creates
        // it again.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
