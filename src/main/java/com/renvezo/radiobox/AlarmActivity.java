/*
 * Reads the station id from the intent. On Set it collects the hour, minute, checked days and
 * volume and passes them to AlarmManager.scheduleAlarm; Clear calls clearAlarm instead. Either
 * button closes the screen.
 */
package com.renvezo.radiobox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.renvezo.radiobox.player.AlarmManager;
import com.yen.radio.R;

/**
 * Sets the alarm for the station given in the intent (time, days, volume), or clears it. No day
 * chosen means once.
 */
public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {
    private int stationId;
    private TimePicker time;
    private ViewGroup days;
    private SeekBar volume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // Without the extra the id is 0.
        stationId = getIntent().getIntExtra("com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID", 0);
        time = (TimePicker) findViewById(R.id.time);
        days = (ViewGroup) findViewById(R.id.days);
        volume = (SeekBar) findViewById(R.id.volume);
        findViewById(R.id.set).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.set) {
            // Holds one flag per child of the days layout, in child order; each child must be a
            // CheckBox, or the cast fails.
            boolean[] daysOfWeek = new boolean[days.getChildCount()];
            boolean repeat = false;
            for (int i = 0; i < daysOfWeek.length; i++)
                repeat |= daysOfWeek[i] = ((CheckBox) days.getChildAt(i)).isChecked();
            // With no day checked this passes null, the once-only case; the volume is the seek
            // bar's raw progress.
            AlarmManager.scheduleAlarm(this, stationId, time.getCurrentHour(), time.getCurrentMinute(),
                    repeat ? daysOfWeek : null, volume.getProgress());
        } else {
            AlarmManager.clearAlarm(this);
        }
        finish();
    }
}
