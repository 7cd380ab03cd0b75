/*
 * Loads one contact by CONTACT_ID into an editable form and writes the user's changes back with
 * updateContact. Editable values are name, phone, address, both dates, and the show-age and
 * favorite flags. The summary cursor is read once in onCreate by column position and closed before
 * the listeners are set. After that, birthDate and deathDate live in fields shared by the date
 * picker result, the cancel buttons and the age display. Saving also sets an update flag when the
 * birth date changed for a contact whose code is not 0000. It returns RESULT_OK to a FamilyTree
 * caller only when the name changed. onResume refreshes the remarks icon, including after
 * returning from Remarks.
 */
package com.evveria.myfamily;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

public class ContactEdit extends android.support.v7.app.AppCompatActivity {

    // database adapter
    private FamilyDatabase contactDb = new FamilyDatabase(this);

    // fields
    private long contactId;
    /**
     * Either null or a caller tag; only the value FamilyTree changes how saving ends.
     */
    private String parentActivity;
    private EditText nameInput;
    private EditText addressInput;
    private EditText mobileInput;
    private EditText birthDateInput;
    private EditText deathDateInput;
    private TextView ageText;
    /**
     * Snapshot of the loaded name; save compares it, trimmed, with the new name to decide the
     * result for a FamilyTree caller.
     */
    private String originalName;
    /**
     * Snapshot of the loaded birth date; save compares it with birthDate to decide whether to set
     * the update flag.
     */
    private long originalBirthDate;
    /**
     * These are the working dates. They start from the stored values and change through the picker
     * result or the cancel buttons.
     */
    private long birthDate, deathDate;
    private CheckBox showAgeCheck;
    private CheckBox favoriteCheck;
    private ImageView remarksIcon;
    private ImageView starIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_edit);

        contactDb.open();

        ImageView contactIcon = findViewById(R.id.contact_icon);

        Bundle bundle = getIntent().getExtras();

        // Bundle.getLong returns 0 when CONTACT_ID is missing.
        contactId = bundle.getLong("CONTACT_ID");
        parentActivity = bundle.getString("PARENT_ACTIVITY");

        String name, photoFileName, hasPhoto, gender;
        String birth, death;

        // Contact
        Cursor thisContact = contactDb.queryContactSummary(contactId);

        name = thisContact.getString(0);
        originalName = name;
        originalBirthDate = thisContact.getLong(2);
        birthDate = originalBirthDate;
        photoFileName = thisContact.getString(5);
        hasPhoto = thisContact.getString(7);
        gender = thisContact.getString(8);
        deathDate = thisContact.getLong(9);

        // The no-date value -9876987654321L gives an empty field; other values are formatted in
        // the device's default date style.
        if (originalBirthDate == -9876987654321L) {

            birth = null;

        } else {

            birth = DateFormat.getDateInstance().format(new Date(originalBirthDate));

        }

        if (deathDate == -9876987654321L) {

            death = null;

        } else {

            death = DateFormat.getDateInstance().format(new Date(deathDate));

        }

        nameInput = findViewById(R.id.editName);
        mobileInput = findViewById(R.id.editMobile);
        addressInput = findViewById(R.id.editAddress);
        birthDateInput = findViewById(R.id.editBirthDate);
        deathDateInput = findViewById(R.id.editDeathDate);

        ageText = findViewById(R.id.textAge);

        showAgeCheck = findViewById(R.id.chxShowAge);
        favoriteCheck = findViewById(R.id.cbxFavorite);

        ImageView thumbnailImage = findViewById(R.id.thumbnail);
        starIcon = findViewById(R.id.ivStar);

        // set name to title
        TextView textName = findViewById(R.id.name);
        if (textName != null) {

            textName.setText(originalName);

        }

        // set contact icon
        if (contactIcon != null) {

            // Only the gender M gives the male icon; any other stored value shows the female icon.
            if (gender.equals("M")) {
                contactIcon.setImageResource(R.drawable.male);
            } else {
                contactIcon.setImageResource(R.drawable.female);
            }

        }

        // setting contact photo
        FamilyTreeUtils.setPhoto(thumbnailImage, gender, photoFileName, hasPhoto);

        nameInput.setText(thisContact.getString(0));
        mobileInput.setText(thisContact.getString(1));
        birthDateInput.setText(birth);
        deathDateInput.setText(death);
        addressInput.setText(thisContact.getString(3));

        // When show-age is Y the age is computed from the stored dates. The favorite block below
        // sets the star's visibility again, so that block alone decides it.
        if (thisContact.getString(4).equals("Y")) {

            // set checkbox checked
            if (showAgeCheck != null) {

                showAgeCheck.setChecked(true);

            }

            // show age
            FamilyTreeUtils.showAge(ageText, originalBirthDate, deathDate);

        } else {

            // set checkbox display off
            if (showAgeCheck != null) {
                showAgeCheck.setChecked(false);
            }

            // hide star view
            if (starIcon != null) {
                starIcon.setVisibility(View.INVISIBLE);
            }

        }

        // Favorite Y checks the box and shows the star; anything else clears the box and hides the
        // star.
        if (thisContact.getString(6).equals("Y")) {

            // set checkbox checked
            if (favoriteCheck != null) {

                favoriteCheck.setChecked(true);

            }

            if (starIcon != null) {
                starIcon.setVisibility(View.VISIBLE);
            }

        } else {

            // set checkbox display off
            if (favoriteCheck != null) {
                favoriteCheck.setChecked(false);
            }

            // hide star view
            if (starIcon != null) {
                starIcon.setVisibility(View.INVISIBLE);
            }

        }

        // The cursor is closed after its last read; the listeners set below use only the fields
        // copied out of it.
        thisContact.close();

        // cancel birth date setting
        ImageView cancelBirthDate = findViewById(R.id.cancel_birth_date);
        cancelBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resetting to the no-date value and clearing the text keeps the variable and the
                // field in step. The age is redrawn only while shown.
                birthDate = -9876987654321L;

                birthDateInput.setText(null);

                if (showAgeCheck.isChecked()) {
                    FamilyTreeUtils.showAge(ageText, birthDate, deathDate);
                }

            }
        });

        // cancel death date setting
        ImageView cancelDeathDate = findViewById(R.id.cancel_death_date);
        cancelDeathDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same reset as for the birth date; the contact row itself changes only when Save
                // is pressed.
                deathDate = -9876987654321L;

                deathDateInput.setText(null);

                if (showAgeCheck.isChecked()) {
                    FamilyTreeUtils.showAge(ageText, birthDate, deathDate);
                }

            }
        });

        // remarks
        remarksIcon = findViewById(R.id.remarks);
        // Opens Remarks for this contact without waiting for a result; onResume redraws this icon
        // when the user comes back.
        remarksIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Intent remarks = new Intent(ContactEdit.this, Remarks.class);
                remarks.putExtra("CONTACT_ID", contactId);
                startActivity(remarks);

            }
        });

        // cancel
        ImageView cancel = findViewById(R.id.button_cancel);
        // Finishing here discards unsaved edits and sets no result, so the caller receives
        // RESULT_CANCELED.
        if (cancel != null) {

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();

                }
            });

        }

        // save
        ImageView save = findViewById(R.id.button_save);
        if (save != null) {

            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // All values are collected before the name check; if the name is empty they
                    // are simply discarded.
                    String name = nameInput.getText().toString().trim();

                    String mobile = mobileInput.getText().toString().trim();

                    String address = addressInput.getText().toString().trim();

                    String showAge;
                    if (showAgeCheck.isChecked()) {

                        showAge = "Y";

                    } else {

                        showAge = "N";

                    }

                    String favorite;
                    if (favoriteCheck.isChecked()) {

                        favorite = "Y";

                    } else {

                        favorite = "N";

                    }

                    // An empty or all-space name shows the toast and returns, so nothing is
                    // written and the form stays open.
                    if (name.isEmpty()) {

                        LayoutInflater inflater = getLayoutInflater();

                        View layout = inflater.inflate(R.layout.my_custom_toast,
                                (ViewGroup) findViewById(R.id.custom_toast_layout));

                        // set a message
                        TextView text = layout.findViewById(R.id.textToShow);

                        // Toast...
                        Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);

                        text.setText(getResources().getString(R.string.toast_please_enter_name));

                        toast.show();

                        return;

                    } else {

                        // The whole row is rewritten from the form and the working dates, using
                        // the contact id as the key.
                        contactDb.updateContact(name, mobile, birthDate, deathDate, address, showAge, favorite, contactId);

                        // set the update flag when the contact's code is set and the birth date changed
                        if (!contactDb.getRCode(contactId).equals("0000") && (birthDate != originalBirthDate)) {

                            // Example: a contact with code 1234 whose birth date differs from the
                            // loaded one sets the flag. Code 0000, or a re-picked date equal to
                            // the loaded one, leaves it alone.
                            contactDb.setRChanged("Y");

                        }

                        Toast.makeText(ContactEdit.this, getResources().getString(R.string.toast_data_saved),
                                Toast.LENGTH_SHORT).show();

                    }

                    // A FamilyTree caller gets RESULT_OK only when the trimmed name differs, for
                    // example Ann to Anne; every other path finishes without a result.
                    if (parentActivity != null) {

                        if (parentActivity.equals("FamilyTree") && !originalName.trim().equals(name.trim())) {

                            // return
                            Intent modifyContact = new Intent();
                            setResult(RESULT_OK, modifyContact);

                            finish();

                        } else {

                            finish();

                        }

                    } else {

                        finish();

                    }

                }
            });

        }

        // set date via a separate activity
        birthDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // DateSetting receives the contact id along with both working dates; its result
                // comes back through onActivityResult under request code 1.
                final Intent goDateSetting = new Intent(ContactEdit.this, DateSetting.class);
                goDateSetting.putExtra("CONTACT_ID", contactId);
                goDateSetting.putExtra("BIRTH_DATE", birthDate);
                goDateSetting.putExtra("DEATH_DATE", deathDate);
                goDateSetting.putExtra("REQUEST_FOCUS", "birthDay");
                startActivityForResult(goDateSetting, 1);

            }

        });

        // set date via a separate activity
        deathDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Intent goDateSetting = new Intent(ContactEdit.this, DateSetting.class);
                goDateSetting
                        .putExtra("CONTACT_ID", contactId)
                        .putExtra("BIRTH_DATE", birthDate)
                        .putExtra("DEATH_DATE", deathDate)
                        .putExtra("REQUEST_FOCUS", "deathDay");
                startActivityForResult(goDateSetting, 1);

            }

        });

        // showAgeContainer
        LinearLayout showAgeContainer = findViewById(R.id.showAgeContainer);
        if (showAgeContainer != null) {

            showAgeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggling off blanks the age text; toggling on recomputes it from the working
                    // dates, so it reflects dates picked while hidden.
                    if (showAgeCheck.isChecked()) {

                        showAgeCheck.setChecked(false);
                        ageText.setText("");

                    } else {

                        showAgeCheck.setChecked(true);
                        FamilyTreeUtils.showAge(ageText, birthDate, deathDate);

                    }

                }
            });

        }

        // favoriteContainer
        LinearLayout favoriteContainer = findViewById(R.id.favoriteContainer);
        if (favoriteContainer != null) {

            favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The check box is looked up again by id before toggling; the star then
                    // follows its new state.
                    favoriteCheck = findViewById(R.id.cbxFavorite);

                    if (favoriteCheck.isChecked()) {

                        favoriteCheck.setChecked(false);
                        starIcon.setVisibility(View.INVISIBLE);

                    } else {

                        favoriteCheck.setChecked(true);
                        starIcon.setVisibility(View.VISIBLE);

                    }

                }
            });

        }

    }

    @Override
    public void onResume() {
        // Runs after onCreate and on each return to this screen, for example from Remarks. A
        // remarks value of Y selects the yellow note icon, and any other value selects the plain
        // one.
        super.onResume();

        // remark
        String remark = contactDb.getWRemarks(contactId);
        if (remark.equals("Y")) {
            remarksIcon.setImageResource(R.drawable.ic_note_with_yellow);
        } else {
            remarksIcon.setImageResource(R.drawable.ic_note_without_yellow);
        }

    }

    @Override
    public void onDestroy() {
        // Closes the adapter opened in onCreate.
        super.onDestroy();

        //  close contact database
        contactDb.close();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super method
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is handled; a cancelled picker keeps the current
        // dates and fields.
        if (requestCode == 1) {

            // record date setting
            if (resultCode == RESULT_OK) {

                Bundle extras = data.getExtras();
                // Both dates are overwritten from the result, so DateSetting has to send back the
                // date it did not edit as well.
                birthDate = extras.getLong("BIRTH_DATE");
                deathDate = extras.getLong("DEATH_DATE");

                String birthDateString;

                if (birthDate == -9876987654321L) {

                    birthDateString = null;

                } else {

                    birthDateString = DateFormat.getDateInstance().format(new Date(birthDate));

                }

                String deathDateString;

                if (deathDate == -9876987654321L) {

                    deathDateString = null;

                } else {

                    deathDateString = DateFormat.getDateInstance().format(new Date(deathDate));

                }

                birthDateInput.setText(birthDateString);
                deathDateInput.setText(deathDateString);

                // The age is redrawn only while shown; the new dates reach the database only when
                // Save is pressed.
                if (showAgeCheck.isChecked()) {

                    FamilyTreeUtils.showAge(ageText, birthDate, deathDate);

                }

            }

        }

    }

}
