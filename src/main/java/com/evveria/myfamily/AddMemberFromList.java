/*
 * Shows a searchable list of family members who can fill one relationship slot and returns the
 * chosen member's row id to the caller. onCreate reads the intent extras and opens the database.
 * It also picks the text column from the stored language and wires the search box so that each
 * text change stores the query and calls onResume directly. onResume chooses a query from the
 * action and from whether the query is empty, then binds a new adapter and closes the cursor it
 * replaces. onDestroy closes the last cursor and then the database.
 */
package com.evveria.myfamily;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;

public class AddMemberFromList extends AppCompatActivity {

    /**
     * Built at field initialisation but only usable after open() in onCreate; it stays open until
     * onDestroy, and every query in between goes through it.
     */
    private final FamilyDatabase dataSource = new FamilyDatabase(this);
    private Bundle extras;
    private String action;
    private String activityTitle;
    /**
     * Set only when the language code is "1", "2" or "3", and then passed unchanged to every
     * candidate query.
     */
    private String textColumn;
    /**
     * An empty query selects the candidate queries; any other text selects their ByName variants.
     */
    private String searchQuery = ""; // no search query in beginning
    /**
     * Starts true and is cleared at the end of the first onResume whatever the result, so the
     * no-candidate dialog can appear only for the first list built, not when a later search finds
     * nobody.
     */
    private boolean showNoCandidateDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_member);
        dataSource.open();

        extras = getIntent().getExtras();
        assert extras != null;
        // Selects which case of the switch in onResume builds the cursor; each case reads its own
        // set of id extras.
        action = extras.getString("MEMBER_TO_ADD");
        activityTitle = extras.getString("ACTIVITY_TITLE");

        // Maps the stored language code to the column holding relationship text in that language,
        // so the list shows relationships in the chosen language.
        switch (dataSource.getLanguage()) {
            case "1": textColumn = "rCnText"; break; //Chinese
            case "2": textColumn = "rEnText"; break; //English
            case "3": textColumn = "rMsText"; break; //Bahasa Melayu
        }

        // close activity when close button is clicked
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView footer = findViewById(R.id.footer);

        // query for searchView
        SearchView searchView = findViewById(R.id.searchView);
        // Not focusable and shown expanded, so the field does not grab focus on its own and the
        // footer stays visible until the user taps into the search box.
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasfocus) {
                if(hasfocus) //when searchView get focus, hide the TextView
                    footer.setVisibility(View.GONE);
                else // show the TextView when focus goes away from searchView
                    footer.setVisibility(View.VISIBLE);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {return false;}
            @Override
            public boolean onQueryTextChange(String query) {
                // Storing the query before calling onResume matters because onResume reads
                // searchQuery to pick the ByName query; the same path runs when the system resumes
                // the activity.
                searchQuery = query;
                // make the list read the new candidates per the search query (if any)
                onResume();
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Cursor cursor = null;

        // Bundle.getLong returns 0 for a missing key, so an id the caller did not supply reaches
        // the query as 0.
        switch(action) {
            case "selectDad":
                setTitle(activityTitle);
                long currentMumId = extras.getLong("MUM_ID");                       // the current mum
                long currentMumSMumId = extras.getLong("MUM_S_MUM_ID");             // mum's mum
                long currentMumSMumSMumId = extras.getLong("MUM_S_MUM_S_MUM_ID");   // mum's mum's mum
                long currentMumSDadSMumId = extras.getLong("MUM_S_DAD_S_MUM_ID");   // mum's dad's mum
                long currentMumSDadId = extras.getLong("MUM_S_DAD_ID");             // mum's dad
                if (searchQuery.isEmpty())
                    cursor = dataSource.queryMaleCandidates(currentMumId, currentMumSMumId, currentMumSMumSMumId, currentMumSDadSMumId, currentMumSDadId, textColumn);
                else
                    cursor = dataSource.queryMaleCandidatesByName(currentMumId, currentMumSMumId, currentMumSMumSMumId, currentMumSDadSMumId, currentMumSDadId, searchQuery, textColumn);
                break;
            case "selectMum1NoDad":
                setTitle(activityTitle);
                long oneSiblingId = extras.getLong("ONE_SIBLING_ID");
                if (searchQuery.isEmpty())
                    cursor = dataSource.queryFemales(oneSiblingId, textColumn);
                else
                    cursor = dataSource.queryFemalesByName(oneSiblingId, searchQuery, textColumn);
                break;
            case "selectMum1WithDad":
                setTitle(activityTitle);
                long dadsSmumId = extras.getLong("DAD_S_MUM_ID");
                if (searchQuery.isEmpty())
                    cursor = dataSource.queryFemaleSpouseCandidates(dadsSmumId, textColumn);
                else
                    cursor = dataSource.queryFemaleSpouseCandidatesByName(dadsSmumId, searchQuery, textColumn);
                break;
            case "selectMum2":
                setTitle(activityTitle);
                // Reuses the variable declared in the selectMum1WithDad case, since all cases of a
                // Java switch share one scope; it is assigned here before use.
                dadsSmumId = extras.getLong("DAD_S_MUM_ID");
                long existingMumId = extras.getLong("MUM_ID");
                if (searchQuery.isEmpty())
                    cursor = dataSource.queryFemaleWithoutSpouse(dadsSmumId, existingMumId, textColumn);
                else
                    cursor = dataSource.queryFemaleWithoutSpouseByName(dadsSmumId, existingMumId, searchQuery, textColumn);
                break;
            case "selectDaughter":
                setTitle(activityTitle);
                long mumId = extras.getLong("MUM_ID");
                if (searchQuery.isEmpty())
                    cursor = dataSource.queryRootFemales(mumId, textColumn);
                else
                    cursor = dataSource.queryRootFemalesByName(mumId, searchQuery, textColumn);
                break;
            case "selectSon":
                setTitle(activityTitle);
                long dadId = extras.getLong("DAD_ID");
                if (searchQuery.isEmpty())
                    cursor = dataSource.queryRootMales(dadId, textColumn);
                else
                    cursor = dataSource.queryRootMalesByName(dadId, searchQuery, textColumn);
                break;
        }

        // show message dialog if no candidate
        if (cursor.getCount() == 0 && this.showNoCandidateDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
            // The dialog shows the custom no_candidate_available layout, with the activity title
            // put into its title view.
            View layout = inflater.inflate(R.layout.no_candidate_available, (ViewGroup)findViewById(R.id.layout_root));            builder.setView(layout);
            TextView msg = layout.findViewById(R.id.title);
            msg.setText(activityTitle);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Finishing without setResult leaves the caller with the default
                    // RESULT_CANCELED, so no member is returned when the list is empty.
                    finish();
                }
            });
            builder.create();
            builder.show();
            this.showNoCandidateDialog = false; //run only once
        }

        // Clears the flag when the first list has rows too, so only the first cursor ever decides
        // whether the dialog appears.
        if (this.showNoCandidateDialog) {
            this.showNoCandidateDialog = false;
        }

        // For populating the list and fill the rows
        int count = cursor.getCount();
        // A new adapter is built on every resume and every query change, bound to the newest
        // cursor; the cursor of the adapter it replaces is closed.
        MemberCursorAdapter adapter = new MemberCursorAdapter(this, cursor);
        ListView mListView = findViewById(R.id.sibling_list_view);
        // The old adapter is fetched before setAdapter and its cursor closed only after the list
        // is bound to the new one, so the list never holds a closed cursor; on the first resume
        // there is no old adapter.
        CursorAdapter oldAdapter = (CursorAdapter) mListView.getAdapter();
        mListView.setAdapter(adapter);
        if (oldAdapter != null) oldAdapter.getCursor().close();

        // The id will be returned when the entry is selected in the list
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // CursorAdapter requires an _id column, and the id passed here is that column's
                // value for the tapped row.
                intent.putExtra("CONTACT_ID", id);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the current adapter's cursor is still open, since onResume closed each earlier one
        // when it was replaced; it is closed before the database it came from.
        CursorAdapter adapter = (CursorAdapter) ((ListView) findViewById(R.id.sibling_list_view)).getAdapter();
        if (adapter != null) adapter.getCursor().close();
        dataSource.close();
    }

    /**
     * Binds each row of a candidate cursor to one add_member_list_row view; flags 0 turn off
     * automatic requery and content observation, so the list changes only when onResume swaps in a
     * new cursor.
     */
    private class MemberCursorAdapter extends CursorAdapter {

        MemberCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the returned row itself.
            return LayoutInflater.from(context).inflate(R.layout.add_member_list_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // alternate color of every row
            int pos = cursor.getPosition();
            // Colour depends on the cursor position, so position 0 gets the light colour, 1 the
            // darker teal, 2 light again, and so on, regardless of which view is recycled.
            if (pos % 2 == 1)
                view.setBackgroundColor(Color.rgb(130, 215, 210));
            else
                view.setBackgroundColor(Color.rgb(222, 255, 255));

            TextView name = view.findViewById(R.id.name);
            TextView relationship = view.findViewById(R.id.relationship);
            RoundedImageView thumbnail = view.findViewById(R.id.thumbnail);

            // Fixed column order from the candidate queries: 1 show age, 2 gender, 3 photo flag, 4
            // dob, 5 picture file, 6 name, 7 relationship, 8 date of death. Index 0 is not read here.
            String memberShowAge    = cursor.getString(1);
            String memberGender = cursor.getString(2);
            String memberHavePhoto          = cursor.getString(3);
            long memberDob              = cursor.getLong(4);
            String memberPicture      = cursor.getString(5);
            String memberName     = cursor.getString(6);
            String memberRelationship        = cursor.getString(7);
            long memberDeathDate     = cursor.getLong(8);


            // The displayed name text is built by appendAge from the show-age flag, the name, the
            // birth date and the death date.
            name.setText(FamilyTreeUtils.appendAge(memberShowAge, memberName, memberDob, memberDeathDate));
            relationship.setText(memberRelationship);

            //Adding thumbnail
            String pictureFullPathName = FamilyTreeUtils.familyPath + memberPicture;

            // A photo is loaded only when the flag is "Y" and the file exists; every other case
            // falls back to a gender icon.
            if (memberHavePhoto.equals("Y")) {

                File ImageFile = new File(pictureFullPathName);
                if (ImageFile.exists()) {
                    // Any exception from building the URI or setting the image is ignored.
                    try {
                        Uri imageUri = Uri.fromFile(ImageFile);
                        thumbnail.setImageURI(imageUri);
                    } catch(Exception ignore){}
                }
                else {
                    // In this missing-file branch and the no-photo branch, "M" selects the male
                    // icon and any other gender value selects the female icon.
                    if (memberGender.equals("M"))
                        thumbnail.setImageResource(R.drawable.male);
                    else
                        thumbnail.setImageResource(R.drawable.female);
                }
            }
            else {
                if (memberGender.equals("M"))
                    thumbnail.setImageResource(R.drawable.male);
                else
                    thumbnail.setImageResource(R.drawable.female);
            }
        }
    }
}
