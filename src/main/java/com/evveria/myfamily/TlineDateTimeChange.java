/*
 * Edits the date and time of one timeline entry and stores the result as epoch milliseconds.
 * onCreate shows the entry's current date and time strings from the intent extras, loads the
 * stored millisecond value and splits it into original and picked calendar fields. A single
 * onClick handler switches between a selection panel and a date or time picker panel. Opening a
 * picker preloads it from the picked fields, set copies the picker values into them and reformats
 * the text, and cancel restores the originals. Save writes a new value only when the formatted
 * date or time text differs from the text it was launched with.
 */
package com.evveria.myfamily;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TlineDateTimeChange extends AppCompatActivity implements View.OnClickListener {
    /**
     * Formatted text currently shown; Save compares it with originalDate and originalTime to
     * decide whether to write.
     */
    private String newDate;
    private String newTime;
    /**
     * Strings passed in the intent, not derived from the stored milliseconds.
     */
    private String originalDate;
    private String originalTime;
    private long tlineId;
    private String language;
    private FamilyDatabase db = new FamilyDatabase(this);
    private TextView newDateView;
    private TextView newTimeView;
    private TextView titleView;
    private LinearLayout datePickerGroup;
    private LinearLayout timePickerGroup;
    private LinearLayout selectButtonsGroup;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Fields of the stored time in the device's default time zone; each cancel copies its half of
     * them back into the picked fields.
     */
    private int originalYear;
    private int originalMonth;
    private int originalDay;
    private int originalHour;
    private int originalMinute;
    private int originalSecond;
    /**
     * Values that Save turns into milliseconds; the month is 0-based, as Calendar and DatePicker
     * use it.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private int pickedHour;
    private int pickedMinute;
    private int pickedSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tline_date_time_change);

        // Formatted with the language code, as the timeline lists format the original values.
        language = Locale.getDefault().getLanguage();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The activity must be started with extras, or these calls throw on a null Bundle; a
        // missing TLINE_ID reads as 0.
        originalDate = extras.getString("TLINE_DATE");
        originalTime = extras.getString("TLINE_TIME");

        newDate = originalDate;
        newTime = originalTime;

        tlineId = extras.getLong("TLINE_ID");

        TextView curTlineDateView = findViewById(R.id.cur_tline_date);
        TextView curTlineTimeView = findViewById(R.id.cur_tline_time);

        if (curTlineDateView != null) {
            curTlineDateView.setText(originalDate);
        }

        if (curTlineTimeView != null) {
            curTlineTimeView.setText(originalTime);
        }

        titleView = findViewById(R.id.change_date_time);

        titleView.setText(getResources().getString(R.string.change_date_time));

        newDateView = findViewById(R.id.new_tline_date);
        newTimeView = findViewById(R.id.new_tline_time);

        newDateView.setText(newDate);
        newTimeView.setText(newTime);

        // The database is open only for this one read and again only for the write on Save.
        db.open();
        long timestamp = db.getTlineTimeMilli(tlineId);
        db.close();

        // Calendar.getInstance uses the default time zone, the same zone SimpleDateFormat uses on
        // Save, so an unchanged field round-trips to the same value.
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(timestamp);

        originalDay = cal.get(Calendar.DAY_OF_MONTH);
        originalMonth = cal.get(Calendar.MONTH);
        originalYear = cal.get(Calendar.YEAR);
        originalHour = cal.get(Calendar.HOUR_OF_DAY);
        originalMinute = cal.get(Calendar.MINUTE);
        originalSecond = cal.get(Calendar.SECOND);

        pickedDay = originalDay;
        pickedMonth = originalMonth;
        pickedYear = originalYear;
        pickedHour = originalHour;
        pickedMinute = originalMinute;
        pickedSecond = originalSecond;

        datePickerGroup = findViewById(R.id.date_picker_group);
        timePickerGroup = findViewById(R.id.time_picker_group);
        selectButtonsGroup = findViewById(R.id.date_time_select_group);

        // Starts with only the select buttons showing; after each picker or select click, exactly
        // one of the three groups is visible.
        datePickerGroup.setVisibility(View.GONE);
        timePickerGroup.setVisibility(View.GONE);
        selectButtonsGroup.setVisibility(View.VISIBLE);

        datePicker = findViewById(R.id.tline_date_picker);
        timePicker = findViewById(R.id.tline_time_picker);

        TextView newDateCancelView = findViewById(R.id.new_date_cancel);
        TextView newDateSetView = findViewById(R.id.new_date_set);
        TextView newTimeCancelView = findViewById(R.id.new_time_cancel);
        TextView newTimeSetView = findViewById(R.id.new_time_set);
        TextView cancelButton = findViewById(R.id.change_cancel);
        TextView saveButton = findViewById(R.id.change_save);
        Button changeDateButton = findViewById(R.id.change_date);
        Button changeTimeButton = findViewById(R.id.change_time);

        if (newDateCancelView != null) {
            newDateCancelView.setOnClickListener(this);
        }

        if (newDateSetView != null) {
            newDateSetView.setOnClickListener(this);
        }

        if (newTimeCancelView != null) {
            newTimeCancelView.setOnClickListener(this);
        }

        if (newTimeSetView != null) {
            newTimeSetView.setOnClickListener(this);
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }

        if (changeDateButton != null) {
            changeDateButton.setOnClickListener(this);
        }

        if (changeTimeButton != null) {
            changeTimeButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Discards only the date choice; a time set earlier in this visit is kept.
            case R.id.new_date_cancel:
                titleView.setText(getResources().getString(R.string.change_date_time));

                newDate = originalDate;

                newDateView.setText(newDate);
                newDateView.setTextColor(Color.BLACK);

                datePickerGroup.setVisibility(View.GONE);
                timePickerGroup.setVisibility(View.GONE);

                pickedYear = originalYear;
                pickedMonth = originalMonth;
                pickedDay = originalDay;

                selectButtonsGroup.setVisibility(View.VISIBLE);

                break;
            case R.id.new_date_set:
                titleView.setText(getResources().getString(R.string.change_date_time));

                // DatePicker months run from 0 to 11, matching how pickedMonth is passed to
                // formatDate and adjusted on Save.
                pickedYear = datePicker.getYear();
                pickedMonth = datePicker.getMonth();
                pickedDay = datePicker.getDayOfMonth();

                newDate = FamilyTreeUtils.formatDate(pickedYear, pickedMonth, pickedDay, language);

                newDateView.setText(newDate);

                // Picking the original day again returns the text to its unchanged colour,
                // provided formatDate gives the same text as the string passed in.
                if (newDateView.getText().toString().equals(originalDate)) {
                    newDateView.setTextColor(Color.BLACK);
                }
                else {
                    newDateView.setTextColor(Color.BLUE);
                }

                datePickerGroup.setVisibility(View.GONE);
                timePickerGroup.setVisibility(View.GONE);

                selectButtonsGroup.setVisibility(View.VISIBLE);

                break;
            case R.id.new_time_cancel:
                titleView.setText(getResources().getString(R.string.change_date_time));

                newTime = originalTime;

                newTimeView.setText(newTime);
                newTimeView.setTextColor(Color.WHITE);

                datePickerGroup.setVisibility(View.GONE);
                timePickerGroup.setVisibility(View.GONE);

                pickedHour = originalHour;
                pickedMinute = originalMinute;
                pickedSecond = originalSecond;

                selectButtonsGroup.setVisibility(View.VISIBLE);

                break;
            case R.id.new_time_set:
                titleView.setText(getResources().getString(R.string.change_date_time));

                // getHour and getMinute exist from API 23; older releases use the deprecated
                // getCurrentHour and getCurrentMinute.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pickedHour = timePicker.getHour();
                    pickedMinute = timePicker.getMinute();
                }
                else {
                    pickedHour = timePicker.getCurrentHour();
                    pickedMinute = timePicker.getCurrentMinute();
                }

                // The picker has no seconds, so a newly set time always ends in 0 seconds; when
                // only the date changes, the original seconds are kept.
                pickedSecond = 0;

                newTime = FamilyTreeUtils.formatTime(pickedHour, pickedMinute, language);

                newTimeView.setText(newTime);

                if (newTime.equals(originalTime)) {
                    newTimeView.setTextColor(Color.WHITE);
                }
                else {
                    newTimeView.setTextColor(Color.BLUE);
                }

                datePickerGroup.setVisibility(View.GONE);
                timePickerGroup.setVisibility(View.GONE);

                selectButtonsGroup.setVisibility(View.VISIBLE);

                break;
            case R.id.change_cancel:
                finish();

                break;
            case R.id.change_save:
                // Compared as formatted text, so choosing a new value and then the original one
                // again counts as unchanged and nothing is written.
                if (newDate.equals(originalDate) && newTime.equals(originalTime)) {
                    finish();
                }
                else {
                    long dateTime = 0;

                    // Example: day 5, pickedMonth 2, hour 9, minute 7 and second 0 build
                    // "5-3-<year> 9:7:0"; SimpleDateFormat parses these single digits against the
                    // two-letter fields, since pattern width matters in parsing only between
                    // adjacent numeric fields.
                    int month = pickedMonth + 1;

                    // Locale.US keeps parsing independent of the device language; the time zone is
                    // still the device default.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy HH:mm:ss",
                            Locale.US);

                    String dateTimeStr = pickedDay + "-" + month + "-" + pickedYear +
                            " " + pickedHour + ":" + pickedMinute + ":" + pickedSecond;

                    try {
                        Date date = dateFormat.parse(dateTimeStr);

                        dateTime = date.getTime();

                        db.open();

                        db.setTlineTimeMilli(tlineId, dateTime);

                        db.close();
                    }
                    catch (Exception ex) {

                    }

                    FamilyTreeUtils.showToast(this, getString(R.string.date_time_changed),
                            R.color.dark_green);

                    finish();
                }

                break;
            case R.id.change_date:
                // Preloads the picker with the last confirmed date, or with the original date if
                // none was set or the choice was cancelled.
                datePicker.updateDate(pickedYear, pickedMonth, pickedDay);

                titleView.setText(getResources().getString(R.string.change_date));

                datePickerGroup.setVisibility(View.VISIBLE);
                timePickerGroup.setVisibility(View.GONE);

                selectButtonsGroup.setVisibility(View.GONE);

                break;
            case R.id.change_time:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only hour and minute are pushed to the picker; pickedSecond stays as it is
                    // until a time is set.
                    timePicker.setHour(pickedHour);
                    timePicker.setMinute(pickedMinute);
                }
                else {
                    timePicker.setCurrentHour(pickedHour);
                    timePicker.setCurrentMinute(pickedMinute);
                }

                titleView.setText(getResources().getString(R.string.change_time));

                datePickerGroup.setVisibility(View.GONE);
                timePickerGroup.setVisibility(View.VISIBLE);

                selectButtonsGroup.setVisibility(View.GONE);

                break;

        }
    }
}
