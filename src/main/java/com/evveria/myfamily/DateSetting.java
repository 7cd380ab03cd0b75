/*
 * Edits a contact's birth and death dates as separate day, month and year fields and returns them
 * as epoch milliseconds. onCreate fills the fields from the BIRTH_DATE and DEATH_DATE extras,
 * shows the contact's name and photo from the database, and wires up the buttons. Save runs
 * saveDates, which validates both dates, sets RESULT_OK with both values and finishes. Cancel
 * finishes without setting a result. Nothing is written to the database here; the caller receives
 * the dates.
 */
package com.evveria.myfamily;

import android.content.Intent;
import android.database.Cursor;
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

public class DateSetting extends AppCompatActivity {
    // -9876987654321L marks a date that is not set
    private long birthDate;
    private long deathDate;

    private EditText birthDayField;
    private EditText birthMonthField;
    private EditText birthYearField;

    private EditText deathDayField;
    private EditText deathMonthField;
    private EditText deathYearField;

    /**
     * Used only in onCreate for the name and photo lookup. It is opened there and closed in
     * onDestroy.
     */
    private final FamilyDatabase contactDb = new FamilyDatabase(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_setting);
        FamilyTreeUtils.makeStatusBarTransparent(this);
        contactDb.open();
        Bundle extras = getIntent().getExtras();
        long contactId = extras.getLong("CONTACT_ID");
        birthDate = extras.getLong("BIRTH_DATE");
        deathDate = extras.getLong("DEATH_DATE");
        String requestFocus = extras.getString("REQUEST_FOCUS");
        birthDayField = findViewById(R.id.birthDay);
        birthMonthField = findViewById(R.id.birthMth);
        birthYearField = findViewById(R.id.birthYer);
        deathDayField = findViewById(R.id.deathDay);
        deathMonthField = findViewById(R.id.deathMth);
        deathYearField = findViewById(R.id.deathYer);
        // Focus goes to the birth day field only for "birthDay"; any other value, null included,
        // focuses the death day field.
        if ("birthDay".equals(requestFocus)) {
            birthDayField.requestFocus();
        } else {
            deathDayField.requestFocus();
        }
        // One Calendar in the default time zone splits each stored instant into local day, month
        // and year. Calendar.MONTH is zero-based, hence the +1: a March date gives 2 and is shown
        // as "3". Fields are filled without leading zeros, and a value equal to the not-set marker
        // leaves them empty.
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

        // Columns are read by position: 0 name, 5 photo, 7 has-photo flag, 8 gender.
        // FamilyTreeUtils.setPhoto receives the last three.
        Cursor contactCursor = contactDb.queryContactSummary(contactId);
        String contactName = contactCursor.getString(0);
        String photo = contactCursor.getString(5);
        String hasPhoto = contactCursor.getString(7);
        String gender = contactCursor.getString(8);
        contactCursor.close();
        ImageView thumbnail = findViewById(R.id.thumbnail);
        TextView nameView = findViewById(R.id.name);
        if (nameView != null) {
            nameView.setText(contactName);
        }
        FamilyTreeUtils.setPhoto(thumbnail, gender, photo, hasPhoto);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        contactDb.close();
    }

    /**
     * Validates birth first, then death, and stops at the first problem, showing a toast and
     * focusing the field concerned while the screen stays open. All three fields empty sets a date
     * to the marker, while any mix of filled and empty fields counts as incomplete. Both dates are
     * recomputed from the fields on every attempt, so a value set during an aborted attempt is
     * replaced next time.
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
            // Non-lenient parsing rejects impossible dates such as 31/2/2000 or month 13 instead
            // of rolling them over. Single-digit fields such as 3/7/1950 still parse. The result
            // is local midnight of that day.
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
        // Checked only when both dates are set. Equal values pass, so a birth and death on the
        // same day is accepted.
        if (birthDate != -9876987654321L && deathDate != -9876987654321L && birthDate > deathDate) {
            showCustomToast(getString(R.string.death_date_greater_than_birth_date));
            return;
        }
        // Both values are returned, the marker included, so the caller can tell an unset date from
        // a set one.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("BIRTH_DATE", birthDate);
        resultIntent.putExtra("DEATH_DATE", deathDate);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Shows the message in a short toast built from my_custom_toast, centred vertically.
     */
    private void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        // custom_toast_layout is the root of my_custom_toast itself and is not in this screen, so
        // the lookup gives null and the toast view is inflated without a parent.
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
