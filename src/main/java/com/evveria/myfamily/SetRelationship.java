/*
 * Lets the user pick which family member is the reference person and choose a display language,
 * then returns both choices to the caller as an activity result. onCreate opens the database,
 * reads the stored reference and language, and wires the clear, save, close and search controls.
 * onResume builds the member list from a cursor, either all contacts or only those matching the
 * search text, and runs again whenever that text changes. Row clicks update selectedRefId and the
 * highlighted name, and the clear icon sets refCleared. Save reads these two fields to decide
 * whether to store the chosen reference or reset it to 0. The database stays open from onCreate
 * until onDestroy, because the list cursors and click handlers query it.
 */
package com.evveria.myfamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SetRelationship extends AppCompatActivity {
    /**
     * Built in the field initializer with the activity as its context, but usable only after
     * db.open() in onCreate and until db.close() in onDestroy.
     */
    private FamilyDatabase db = new FamilyDatabase(this);
    /**
     * True only until the first onResume finishes, so the empty-list dialog can appear at most
     * once, on the first load.
     */
    private boolean showNoCandidateDialog = true;
    private String dialogTitle;
    /**
     * Member currently chosen in the list, starting as the stored reference; 0 means none, and
     * Save refuses it with a toast.
     */
    private long selectedRefId;
    /**
     * Set by the clear icon and reset by any row click; while true, Save stores reference 0
     * whatever selectedRefId holds.
     */
    private boolean refCleared = false;
    private RadioGroup langRadioGroup;
    private TextView refNameView;
    /**
     * Reference at launch, sent back as OLD_REF_ID and compared with each clicked row to choose
     * the highlight.
     */
    private long originalRefId;
    /**
     * Last member whose highlight was applied, so clicking the same non-original member twice does
     * not flip the colour again.
     */
    private long lastRefId;
    /**
     * Holds "A" or "B"; each move to a new non-original member flips it, so the name background
     * alternates between two colours.
     */
    private String highlightToggle;
    /**
     * Empty lists all contacts; any other text makes onResume filter by it.
     */
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_relationship);

        db.open();

        dialogTitle = "Select Family Reference";
        highlightToggle = "A";
        selectedRefId = db.getRefId();
        originalRefId = selectedRefId;
        lastRefId = selectedRefId;

        final String savedLang = db.getLanguage();

        langRadioGroup = findViewById(R.id.radioLangGroup);

        refNameView = findViewById(R.id.refNameA);
        refNameView.setText(db.getContactName(selectedRefId));

        // Codes "1", "2" and "3" check the matching radio button, and any other code leaves none
        // checked; a null code would throw NullPointerException, since a Java switch on a String
        // dereferences it.
        switch(savedLang) {
            case "1":
                langRadioGroup.check(R.id.radioCn1);
                break;
            case "2":
                langRadioGroup.check(R.id.radioEn2);
                break;
            case "3":
                langRadioGroup.check(R.id.radioMs3);
                break;
        }

        ImageView clearRefImageView = findViewById(R.id.clear_fam_ref);

        clearRefImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blanks the name and applies the same background used when the original reference
                // is re-selected, so the cleared state shows before Save.
                refNameView.setBackgroundColor(Color.parseColor("#f2f687"));
                refNameView.setText("");

                refCleared = true;
            }
        });

        ImageView saveButton = findViewById(R.id.button_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newLang = savedLang;

                // A clear takes effect only if no row was clicked after it, because each row click
                // sets refCleared back to false.
                if (refCleared) {
                    db.setRefId(0);
                    // resetRCodes runs only on this path; the other path calls setRChanged("N")
                    // instead.
                    db.resetRCodes();

                    Intent intent = new Intent();

                    intent.putExtra("REF_ID", 0);
                    intent.putExtra("OLD_REF_ID", originalRefId);

                    // The radio group is not read on this path, so newLang still equals savedLang
                    // and the flag is sent as false.
                    if (savedLang.equals(newLang)) {
                        intent.putExtra("LANG_CODE_CHANGED", false);
                    }
                    else {
                        intent.putExtra("LANG_CODE_CHANGED", true);
                    }

                    setResult(Activity.RESULT_OK, intent);

                    finish();
                }
                else {
                    // Reached when the stored reference was 0 at launch and no row has been
                    // clicked since.
                    if (selectedRefId == 0) {
                        Toast.makeText(SetRelationship.this, getResources().getString(R.string.select_family_reference),
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // If no radio button is checked, no case matches, newLang keeps savedLang
                        // and the stored language is left unwritten.
                        switch (langRadioGroup.getCheckedRadioButtonId()) {
                            case R.id.radioCn1:
                                newLang = "1";

                                db.setLanguage("1");

                                break;
                            case R.id.radioEn2:
                                newLang = "2";

                                db.setLanguage("2");

                                break;
                            case R.id.radioMs3:
                                newLang = "3";

                                db.setLanguage("3");

                                break;
                        }

                        db.setRefId(selectedRefId);
                        db.setRChanged("N");

                        Intent intent = new Intent();

                        intent.putExtra("REF_ID", selectedRefId);
                        intent.putExtra("OLD_REF_ID", originalRefId);

                        // Example: savedLang "2" with the first radio button checked gives newLang
                        // "1", so the caller receives true.
                        if (savedLang.equals(newLang)) {
                            intent.putExtra("LANG_CODE_CHANGED", false);
                        }
                        else {
                            intent.putExtra("LANG_CODE_CHANGED", true);
                        }

                        setResult(Activity.RESULT_OK, intent);

                        finish();

                    }
                }
            }
        });

        ImageView closeButton = findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final TextView footerView = findViewById(R.id.footer);

        SearchView searchView = (SearchView)
                findViewById(R.id.searchView);

        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean queryTextFocused) {
                if (queryTextFocused) {
                    footerView.setVisibility(View.GONE);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;

                // Calls onResume directly to rebuild the cursor and adapter for the new text;
                // showNoCandidateDialog is already false by then, so an empty search result shows
                // no dialog.
                onResume();

                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    /**
     * Requeries and rebinds the list on every resume and on every change of the search text.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Cursor cursor;

        if (searchQuery.isEmpty()) {
            cursor = db.queryAllContacts();
        }
        else {
            cursor = db.queryContactsByName(searchQuery);
        }

        // Counted before the adapter takes the cursor; a count of 0 on the first load triggers the
        // dialog below.
        int allCount = cursor.getCount();

        MemberListAdapter adapter = new MemberListAdapter(this, cursor);

        ListView list = findViewById(R.id.sibling_list_view);

        // The new adapter is attached before the old adapter's cursor is closed, so the list never
        // binds from a closed cursor; on the first call getAdapter returns null and nothing is
        // closed.
        CursorAdapter oldAdapter = (CursorAdapter) list.getAdapter();
        list.setAdapter(adapter);
        if (oldAdapter != null) oldAdapter.getCursor().close();

        // Clicking a row selects that member as the family reference
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                refCleared = false;

                // id is the row's _id column, which CursorAdapter requires the cursor to have, so
                // it is the member's database id.
                selectedRefId = id;

                refNameView.setText(db.getContactName(selectedRefId));

                // Example: original 5; clicking 7 makes the text bold, sets lastRefId to 7 and
                // applies the "A" colour; clicking 7 again changes nothing; clicking 9 applies the
                // "B" colour; clicking 5 restores the launch look.
                if (originalRefId == selectedRefId) {
                    refNameView.setBackgroundColor(Color.parseColor("#f2f687"));
                    refNameView.setTypeface(null, Typeface.NORMAL);

                    lastRefId = selectedRefId;
                }
                else {
                    if (lastRefId != selectedRefId) {
                        lastRefId = selectedRefId;

                        refNameView.setTypeface(null, Typeface.BOLD);

                        if (highlightToggle.equals("A")) {
                            refNameView.setBackgroundColor(Color.parseColor("#56e9fb"));

                            highlightToggle = "B";
                        } else {
                            refNameView.setBackgroundColor(Color.parseColor("#a1fc85"));

                            highlightToggle = "A";
                        }
                    }
                }
            }
        });

        // OK dismisses the dialog and also finishes the activity, since there is nobody to choose.
        if (allCount == 0 && showNoCandidateDialog) {

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.no_candidate_available, (ViewGroup) findViewById(R.id.layout_root));

            alertDialogBuilder.setView(view);

            TextView titleView = view.findViewById(R.id.title);

            titleView.setText(dialogTitle);

            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    finish();
                }
            });

            alertDialogBuilder.create();
            alertDialogBuilder.show();

            showNoCandidateDialog = false;
        }

        // Clears the flag after the first load even when members were found, so later empty
        // results never show the dialog.
        if (showNoCandidateDialog) {
            showNoCandidateDialog = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with db.open() in onCreate; the list cursors and click lookups need it open until
        // here.
        db.close();
    }

    /**
     * Binds member rows. The column order read below is 1 show-age flag, 2 gender, 3 photo flag, 4 date
     * of birth, 5 photo file, 6 name and 7 date of death.
     */
    private class MemberListAdapter extends CursorAdapter {
        /**
         * Flags 0 registers no content observer and turns off auto-requery; onResume swaps in a
         * whole new adapter instead.
         */
        MemberListAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(
                    R.layout.add_member_list_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Alternate odd, even bg color

            int pos = cursor.getPosition();

            // pos is the 0-based cursor row, so row 0 takes the else colour and rows 1, 3, 5 take
            // the first colour.
            if (pos % 2 == 1) {
                view.setBackgroundColor(Color.rgb(130, 215, 210));
            } else {
                view.setBackgroundColor(Color.rgb(222, 255, 255));
            }

            TextView nameView = view.findViewById(R.id.name);
            RoundedImageView thumbnailImageView = view.findViewById(R.id.thumbnail);

            String showAge = cursor.getString(1);
            String gender = cursor.getString(2);
            String hasPhoto = cursor.getString(3);
            long birthDate = cursor.getLong(4);
            String photoFileName = cursor.getString(5);
            String memberName = cursor.getString(6);
            long deathDate = cursor.getLong(7);

            // The displayed text is whatever appendAge returns from the show-age flag, the name
            // and both dates.
            memberName = FamilyTreeUtils.appendAge(showAge, memberName, birthDate, deathDate);

            nameView.setText(memberName);

            // A photo is loaded only when the flag is "Y" and the file under familyPath exists; in
            // every other case a placeholder is chosen, and any gender other than "M" gets the
            // female image.
            if (hasPhoto.equals("Y")) {
                String photoPathFileName = FamilyTreeUtils.familyPath + photoFileName;

                File file = new File(photoPathFileName);

                if (file.exists()) {
                    try {
                        Uri imageUri = Uri.fromFile(file);

                        thumbnailImageView.setImageURI(imageUri);
                    } catch (Exception ex) {
                    }
                } else {
                    if (gender.equals("M")) {
                        thumbnailImageView.setImageResource(R.drawable.male);
                    } else {
                        thumbnailImageView.setImageResource(R.drawable.female);
                    }
                }
            } else {
                if (gender.equals("M")) {
                    thumbnailImageView.setImageResource(R.drawable.male);
                } else {
                    thumbnailImageView.setImageResource(R.drawable.female);
                }
            }
        }
    }
}
