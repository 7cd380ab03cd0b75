/*
 * The same date editor as DateSetting, for a person with no database row. Name and gender arrive
 * in the NAME and GENDER extras, and only a default picture is shown. The fields are filled from
 * BIRTH_DATE and DEATH_DATE; saveDates validates them and returns both values with RESULT_OK, and
 * Cancel finishes without a result. An unset date travels as -9876987654321L in both directions.
 */
package com.evveria.myfamily;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateSettingNoContact extends AppCompatActivity {
    // -9876987654321L marks a date that is not set
    private long birthDate;
    private long deathDate;

    private EditText birthDayField;
    private EditText birthMonthField;
    private EditText birthYearField;

    private EditText deathDayField;
    private EditText deathMonthField;
    private EditText deathYearField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_setting);
        FamilyTreeUtils.makeStatusBarTransparent(this);
        Bundle extras = getIntent().getExtras();
        String name = extras.getString("NAME");
        String gender = extras.getString("GENDER");
        birthDate = extras.getLong("BIRTH_DATE");
        deathDate = extras.getLong("DEATH_DATE");
        String requestFocus = extras.getString("REQUEST_FOCUS");
        ImageView thumbnail = findViewById(R.id.thumbnail);
        TextView nameView = findViewById(R.id.name);
        // Only "F" selects the female drawable; any other value, including a missing extra, shows
        // the male one.
        if ("F".equals(gender)) {
            thumbnail.setImageResource(R.drawable.female);
        } else {
            thumbnail.setImageResource(R.drawable.male);
        }
        // Uses the same date_setting layout as DateSetting, so every view id here resolves to the
        // same widgets.
        nameView.setText(name);
        birthDayField = findViewById(R.id.birthDay);
        birthMonthField = findViewById(R.id.birthMth);
        birthYearField = findViewById(R.id.birthYer);
        deathDayField = findViewById(R.id.deathDay);
        deathMonthField = findViewById(R.id.deathMth);
        deathYearField = findViewById(R.id.deathYer);
        // "birthDay" focuses the birth day field; any other value, null included, focuses the
        // death day field.
        if ("birthDay".equals(requestFocus)) {
            birthDayField.requestFocus();
        } else {
            deathDayField.requestFocus();
        }
        // Calendar.MONTH counts from 0, so one is added before display: a December date yields 11
        // and is shown as "12". A date equal to the marker leaves its three fields empty.
        Calendar calendar = Calendar.getInstance();
        if (birthDate != -9876987654321L) {
            calendar.setTime(new Date(birthDate));
            String birthYear = String.valueOf(calendar.get(Calendar.YEAR));
            String birthMth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            String birthDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            birthDayField.setText(birthDay);
            birthMonthField.setText(birthMth);
            birthYearField.setText(birthYear);
        }
        if (deathDate != -9876987654321L) {
            calendar.setTime(new Date(deathDate));
            String deathYear = String.valueOf(calendar.get(Calendar.YEAR));
            String deathMth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            String deathDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            deathDayField.setText(deathDay);
            deathMonthField.setText(deathMth);
            deathYearField.setText(deathYear);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDates();
            }
        });
    }


    /**
     * Holds no database or other resource, so nothing is released beyond the superclass call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    /**
     * Reads birth then death, returning at the first failing check with a toast and focus on the
     * offending field. Each date is either all three fields empty, which gives the marker, or all
     * three filled and parseable. Example: birth 1/1/1950 with death 31/12/1949 passes both parses
     * but fails the order check.
     */
    private void saveDates() {
        String birthDay = birthDayField.getText().toString();
        String birthMonth = birthMonthField.getText().toString();
        String birthYear = birthYearField.getText().toString();
        if (birthDay.isEmpty() && birthMonth.isEmpty() && birthYear.isEmpty()) {
            birthDate = -9876987654321L;
        } else {
            if (birthDay.isEmpty()) {
                showCustomToast(getString(R.string.birth_date_incomplete));
                birthDayField.requestFocus();
                return;
            }
            if (birthMonth.isEmpty()) {
                showCustomToast(getString(R.string.birth_date_incomplete));
                birthMonthField.requestFocus();
                return;
            }
            if (birthYear.isEmpty()) {
                showCustomToast(getString(R.string.birth_date_incomplete));
                birthYearField.requestFocus();
                return;
            }
            String birthDateString = birthDay + "/" + birthMonth + "/" + birthYear;
            // Non-lenient: 29/2/2001 throws ParseException and shows the invalid-birth toast,
            // while 29/2/2000 parses to local midnight of that day.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            sdf.setLenient(false);
            try {
                Date birthDateObj = sdf.parse(birthDateString);
                birthDate = birthDateObj.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                showCustomToast(getString(R.string.invalid_birth_date));
                birthDayField.requestFocus();
                return;
            }
        }
        String deathDay = deathDayField.getText().toString();
        String deathMonth = deathMonthField.getText().toString();
        String deathYear = deathYearField.getText().toString();
        // Uses the same three-state rule as birth: all empty means unset, partly filled means
        // incomplete.
        if (deathDay.isEmpty() && deathMonth.isEmpty() && deathYear.isEmpty()) {
            deathDate = -9876987654321L;
        } else {
            if (deathDay.isEmpty()) {
                showCustomToast(getString(R.string.death_date_incomplete));
                deathDayField.requestFocus();
                return;
            }
            if (deathMonth.isEmpty()) {
                showCustomToast(getString(R.string.death_date_incomplete));
                deathMonthField.requestFocus();
                return;
            }
            if (deathYear.isEmpty()) {
                showCustomToast(getString(R.string.death_date_incomplete));
                deathYearField.requestFocus();
                return;
            }
            String deathDateString = deathDay + "/" + deathMonth + "/" + deathYear;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            sdf.setLenient(false);
            try {
                Date deathDateObj = sdf.parse(deathDateString);
                deathDate = deathDateObj.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                showCustomToast(getString(R.string.invalid_death_date));
                deathDayField.requestFocus();
                return;
            }
        }
        // Applies only when both are set; equal instants are accepted.
        if (birthDate != -9876987654321L && deathDate != -9876987654321L && birthDate > deathDate) {
            showCustomToast(getString(R.string.death_date_greater_than_birth_date));
            return;
        }
        // Both values are returned, the marker included, for the caller to store or display.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("BIRTH_DATE", birthDate);
        resultIntent.putExtra("DEATH_DATE", deathDate);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Shows the message briefly in the custom toast view, centred vertically on the screen.
     */
    private void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.my_custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
        TextView shownText = layout.findViewById(R.id.textToShow);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        shownText.setText(message);
        toast.show();
    }
}
