/*
 * Collects a new family member's name, phone, address, dates and two flags from a form, then
 * inserts one contact row through FamilyDatabase. The caller's MEMBER_TO_ADD extra sets the gender
 * and icon and decides whether a parent id is read from the extras. It also decides what happens
 * after saving: plain members and children just close, mums return the new id, and a dad is also
 * linked as spouse to the mum id. Dates are picked in DateSettingNoContact under request code 1.
 * onActivityResult copies them into birthDate and deathDate, which both the age display and the
 * insert read. The database is opened in onCreate and closed in onDestroy.
 */
package com.evveria.myfamily;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ContactCreate extends android.support.v7.app.AppCompatActivity {

    // fields
    private EditText nameInput;
    private EditText addressInput;
    private EditText mobileInput;
    private EditText birthDateInput;
    private EditText deathDateInput;
    private TextView ageText;
    private CheckBox showAgeCheck;
    private CheckBox favoriteCheck;

    private String memberType;
    private String gender;

    /**
     * Both dates start at -9876987654321L, the value this class compares against to mean no date
     * is set. The cancel buttons restore it, and onActivityResult shows an empty field for it.
     */
    private long birthDate = -9876987654321L;
    private long deathDate = -9876987654321L;
    /**
     * Stays 0 unless the member type is addSon, addDaughter or addDad; saveContact passes it as
     * the parent id for every type except addDad.
     */
    private long parentId = 0;

    // database adapter
    private FamilyDatabase contactDb = new FamilyDatabase(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_create);

        // open contact database
        contactDb.open();

        // name, mobile, date, address
        nameInput = findViewById(R.id.editName);
        mobileInput = findViewById(R.id.editMobile);
        addressInput = findViewById(R.id.editAddress);
        birthDateInput = findViewById(R.id.editBirthDate);
        deathDateInput = findViewById(R.id.editDeathDate);

        ageText = findViewById(R.id.textAge);

        // checkboxes
        showAgeCheck = findViewById(R.id.chxShowAge);
        // Age display starts on, so a contact saved without touching the box is stored with
        // showAge Y.
        showAgeCheck.setChecked(true);

        favoriteCheck = findViewById(R.id.cbxFavorite);
        // Favorite starts off, and the star is hidden below to match it.
        favoriteCheck.setChecked(false);

        final ImageView starIcon = findViewById(R.id.ivStar);
        starIcon.setVisibility(View.INVISIBLE);

        ImageView contactIcon = findViewById(R.id.contact_icon);

        // The caller supplies ACTIVITY_TITLE and MEMBER_TO_ADD, and MUM_ID for the member types
        // that read it.
        Bundle bundle = getIntent().getExtras();

        // set activity title
        String activityTitle = bundle.getString("ACTIVITY_TITLE");
        setTitle(activityTitle);

        // member type to add
        memberType = bundle.getString("MEMBER_TO_ADD");

        // Five member types count as female; any other value, such as addMale, addSon or addDad,
        // falls to male. The gender chosen here is both sent to the date picker and stored with
        // the contact.
        if ("addFemale".equals(memberType) || "addDaughter".equals(memberType) ||
                "addMum1NoDad".equals(memberType) || "addMum1WithDad".equals(memberType) ||
                "addMum2".equals(memberType)) {

            contactIcon.setImageResource(R.drawable.female);

            gender = "F";

        } else {

            contactIcon.setImageResource(R.drawable.male);

            gender = "M";

        }

        // "addDad" reads "MUM_ID" as well, but saveContact inserts dads with parent 0; for them
        // parentId is used only by the insertSpouse call in the save listener.
        if ("addSon".equals(memberType) || "addDaughter".equals(memberType) ||
                "addDad".equals(memberType)) {

            // Bundle.getLong returns 0 for a missing key, which is the same as the field's
            // default.
            parentId = bundle.getLong("MUM_ID");

        }

        // make other data view visible
        final TextView otherData = findViewById(R.id.other_data);
        final ScrollView otherDataView = findViewById(R.id.other_data_view);
        // A single tap reveals the extra fields and hides the link itself; nothing in this class
        // hides them again.
        otherData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                otherDataView.setVisibility(View.VISIBLE);
                otherData.setVisibility(View.INVISIBLE);

            }

        });

        // set date via a separate activity
        birthDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The current name, gender and both held dates go to the picker so it can open on
                // the existing values. Request code 1 is the only code onActivityResult handles.
                final String name = nameInput.getText().toString();

                final Intent goDateSetting = new Intent(ContactCreate.this, DateSettingNoContact.class);
                goDateSetting.putExtra("GENDER", gender);
                goDateSetting.putExtra("NAME", name);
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

                final String name = nameInput.getText().toString();

                final Intent goDateSetting = new Intent(ContactCreate.this, DateSettingNoContact.class);
                goDateSetting
                        .putExtra("GENDER", gender)
                        .putExtra("NAME", name)
                        .putExtra("BIRTH_DATE", birthDate)
                        .putExtra("DEATH_DATE", deathDate)
                        .putExtra("REQUEST_FOCUS", "deathDay");
                startActivityForResult(goDateSetting, 1);

            }

        });

        // showAgeContainer
        LinearLayout showAgeContainer = findViewById(R.id.showAgeContainer);
        // The container is optional; when the layout lacks it, no toggle listener is set and the
        // check box keeps its starting state.
        if (showAgeContainer != null) {

            showAgeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggling off blanks the age text. Toggling on recomputes it from the current
                    // dates, so it reflects any date picked while the age was hidden.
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

                    // The star only mirrors the check box here; the favorite value reaches the
                    // database only when saveContact reads the box.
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

        // cancel birth date setting
        ImageView cancelBirthDate = findViewById(R.id.cancel_birth_date);
        cancelBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resetting to the no-date value and clearing the text keeps the variable and the
                // field in step. The age is recomputed only when it is being shown.
                birthDate = -9876987654321L;

                birthDateInput.setText(null);

                // show age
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

                // Same reset as for the birth date; the age then runs to the present or shows
                // whatever showAge gives for the remaining dates.
                deathDate = -9876987654321L;

                deathDateInput.setText(null);

                // show age
                if (showAgeCheck.isChecked()) {
                    FamilyTreeUtils.showAge(ageText, birthDate, deathDate);
                }

            }
        });

        // cancel
        ImageView cancelContact = findViewById(R.id.button_cancel);
        // Finishing without setResult returns RESULT_CANCELED, so a caller waiting for CONTACT_ID
        // gets nothing and no row is inserted.
        if (cancelContact != null) {

            cancelContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();

                }
            });

        }

        // save
        ImageView saveContact = findViewById(R.id.button_save);
        saveContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                long contactId;

                // The name is trimmed before the empty check, so a name of only spaces is rejected
                // like an empty one.
                String name = nameInput.getText().toString().trim();

                if (name.isEmpty()) {

                    LayoutInflater inflater = getLayoutInflater();

                    // The message is shown in the my_custom_toast layout, centred vertically; the
                    // form stays open so the user can type a name.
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

                } else {

                    // A memberType that matches no case saves nothing and leaves the screen open.
                    switch (memberType) {

                        case "addMale":
                        case "addFemale":

                            // save new member
                            saveContact();

                            // Plain members and children finish without setting a result; their
                            // parent link, if any, was stored by saveContact through parentId.
                            finish();

                            break;

                        case "addSon":
                        case "addDaughter":

                            // save new child
                            saveContact();

                            finish();

                            break;

                        case "addMum1NoDad":
                        case "addMum1WithDad":
                        case "addMum2":

                            // save new member
                            contactId = saveContact();

                            // return id
                            Intent addMum = new Intent();
                            addMum.putExtra("CONTACT_ID", contactId);
                            setResult(RESULT_OK, addMum);

                            finish();

                            break;

                        // The dad has to be saved first, because insertSpouse needs his new id. The
                        // parent id read from "MUM_ID" is the mother he is linked to.
                        case "addDad":

                            // save new member
                            contactId = saveContact();

                            // link the new dad to the mum
                            contactDb.insertSpouse(parentId, contactId);

                            // return id
                            Intent addDad = new Intent();
                            addDad.putExtra("CONTACT_ID", contactId);
                            setResult(RESULT_OK, addDad);

                            finish();

                            break;

                    }

                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Closes the adapter opened in onCreate once the activity goes away.
        super.onDestroy();

        //  close contact database
        contactDb.close();

    }

    // save contact
    private long saveContact() {

        // Reads the form and turns both check boxes into Y or N. It then builds a photo file name,
        // inserts one row and returns the id that insertContact gives back; only the mum and dad
        // branches use that id.
        long contactId;

        // picture file name
        String saveTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // (int)(Math.random() * 900000) lies in 0..899999, so adding 100000 gives a six-digit
        // number from 100000 to 999999. Names come out shaped like /tyyyyMMdd_HHmmss_NNNNNN.jpg,
        // with Locale.ENGLISH keeping the timestamp in ASCII digits.
        String randomNumber = Integer.toString((int) (Math.random() * 900000) + 100000);
        String fileName = "/t" + saveTimeStamp + "_" + randomNumber + ".jpg";

        String name = nameInput.getText().toString().trim();

        String mobile = mobileInput.getText().toString().trim();

        String address = addressInput.getText().toString().trim();

        String showAge;
        // Both flags are stored as the strings Y or N; ContactEdit later compares the stored
        // values against Y.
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

        // Dads are inserted with parent 0. Their tie to the mother is made afterwards through
        // insertSpouse.
        if ("addDad".equals(memberType)) {

            contactId = contactDb.insertContact(0, fileName, gender, name,
                    mobile, address, birthDate, deathDate, showAge, favorite);

        } else {

            contactId = contactDb.insertContact(parentId, fileName, gender, name,
                    mobile, address, birthDate, deathDate, showAge, favorite);

        }

        return contactId;

    }

    /**
     * Only request code 1 with RESULT_OK is handled, so a cancelled picker leaves both dates and
     * fields unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super method
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            // record date setting
            if (resultCode == RESULT_OK) {

                Bundle extras = data.getExtras();
                // Both dates are overwritten from the result, so the picker has to send back the
                // date it did not edit as well.
                birthDate = extras.getLong("BIRTH_DATE");
                deathDate = extras.getLong("DEATH_DATE");

                String birthDateString;

                // The no-date value gives an empty field; any other value is formatted as
                // milliseconds in the device's default date style.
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

                // The age is redrawn from the new dates only while it is shown; otherwise the text
                // stays blank until the box is toggled on.
                if (showAgeCheck.isChecked()) {

                    // show age
                    FamilyTreeUtils.showAge(ageText, birthDate, deathDate);

                }

            }

        }

    }

}
