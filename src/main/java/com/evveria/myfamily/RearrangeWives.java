/*
 * Shows one husband's name and thumbnail above a drag-sortable list of his wives, lets the user
 * reorder that list, and offers per-wife actions from a contact dialog. onResume reloads both the
 * header and the list from the database each time the activity becomes visible. It installs a new
 * WivesAdapter and closes the previous adapter's cursor. A real drag sets orderChanged, and
 * onPause then writes each row's position back as a 1-based sequence. Tapping a wife's thumbnail
 * opens showContactDialog, whose buttons start other activities, place a call after the CALL_PHONE
 * check, or offer edit and delete for an unlinked contact; deletion runs in DeleteContactTask and
 * then reruns onResume to refresh.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evveria.myfamily.dslv.DragSortCursorAdapter;
import com.evveria.myfamily.dslv.DragSortListView;

import java.io.File;

public class RearrangeWives extends AppCompatActivity {
    /**
     * Root folder on external storage used for the header thumbnail and for deleting a wife's
     * thumbnail file; the list rows and the contact dialog build their paths from
     * FamilyTreeUtils.familyPath instead.
     */
    private static final String appFolder = Environment.getExternalStorageDirectory()
            + "/com.evveria.myfamily";
    private DragSortListView wivesListView;
    private SharedPreferences prefs;
    /**
     * Single database helper shared by the activity, its dialogs, the adapter and the delete task;
     * each user opens it just before its queries and closes it right after.
     */
    private FamilyDatabase db = new FamilyDatabase(this);
    /**
     * Contact id of the husband, read from the DAD_ID extra; it keys both the header query and the
     * wives query in onResume.
     */
    long dadId;
    /**
     * Set by WivesAdapter.drop only when a row really moves, and cleared by saveWivesOrder, so
     * onPause writes to the database only after an actual reorder.
     */
    private boolean orderChanged = false;
    /**
     * Wife whose dialog is open; the dialog listeners and onRequestPermissionsResult read it
     * because the permission callback arrives later without any id.
     */
    private long selectedContactId;
    /**
     * Sampled once in onCreate; the phone button is offered only if the device was online then and
     * the wife has a non-blank number.
     */
    private boolean online;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rearrange_wives);
        wivesListView = findViewById(R.id.wives_list_view);
        Bundle extras = getIntent().getExtras();
        dadId = extras.getLong("DAD_ID");
        online = FamilyTreeUtils.isOnline(this);
        prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor;
        db.open();
        cursor = db.queryContactSummary(dadId);
        // The cursor is read without moving it, so queryContactSummary must return it already on
        // the husband's row: column 0 is the name, 5 the thumbnail file name and 7 the photo flag,
        // where only "Y" counts as having a photo.
        String hasPhoto = cursor.getString(7);

        // Obtain handles to UI objects
        ImageView thumbnail = findViewById(R.id.thumbnail);
        TextView name = findViewById(R.id.name);

        name.setText(cursor.getString(0));

        // The male drawable is the fallback both when the flag is not "Y" and when the flagged
        // file is no longer on disk.
        if (hasPhoto.equals("Y")) {
            File imageFile = new File(appFolder + cursor.getString(5));
            if (imageFile.exists()) {

                Uri uri = Uri.fromFile(imageFile);
                thumbnail.setImageURI(uri);
            } else {
                thumbnail.setImageResource(R.drawable.male);
            }
        } else {
            thumbnail.setImageResource(R.drawable.male);
        }

        cursor.close();

        Cursor wivesCursor = db.queryWivesWithContact(dadId);
        WivesAdapter wivesAdapter = new WivesAdapter(this, wivesCursor, 0);
        // The adapter being replaced is fetched first so its cursor can be closed only after the
        // list points at the new one, never while the list still reads from it.
        WivesAdapter oldAdapter = (WivesAdapter) wivesListView.getAdapter();
        wivesListView.setAdapter(wivesAdapter);
        if (oldAdapter != null) oldAdapter.getCursor().close();
        // The wives cursor stays with the adapter after the helper is closed; it is closed on the
        // next onResume, when this adapter is replaced in turn.
        db.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the order is saved on pause, a reorder is stored before any activity started
        // from the dialog takes over, and the following onResume reloads the list in the saved
        // order.
        if (orderChanged) {
            saveWivesOrder();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 1 is the request code passed to requestPermissions in the phone button handler;
            // the call is placed here only if the first result is a grant.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runtime permissions exist only from M onward, so the permission is checked
                    // again there before dialling the number of the contact stored in
                    // selectedContactId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCallPhone = checkSelfPermission(Manifest.permission.CALL_PHONE);
                        if (permissionCallPhone == PackageManager.PERMISSION_GRANTED) {
                            db.open();
                            String phone = db.getHp(selectedContactId);
                            db.close();

                            String phoneNumber = "tel:" + phone;
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
                            startActivity(callIntent);
                        }
                    }

                }
                break;

        }
    }


    /**
     * Walks the list in its current display order and stores position i + 1 against each row's
     * item id. For example, if the third row is dragged to the top, rows with ids C, A, B get
     * sequences 1, 2, 3.
     */
    private void saveWivesOrder() {
        db.open();
        for (int i = 0; i < wivesListView.getCount(); i++) {
            long itemId = wivesListView.getItemIdAtPosition(i);
            db.setWifeSeq(itemId, i + 1);
        }
        db.close();
        orderChanged = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 210 comes from the family-tree button. When FamilyTree returns RESULT_OK, its
        // CONTACT_ID is passed up to this screen's caller with RESULT_OK, and this screen closes.
        if (requestCode == 210) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                long contactId = bundle.getLong("CONTACT_ID");

                Intent ancestorIntent = new Intent();
                ancestorIntent.putExtra("CONTACT_ID", contactId);
                setResult(RESULT_OK, ancestorIntent);
                finish();
            }
        }
    }

    /**
     * Loads the wife's details, remembers her id for the listeners, and builds a ContactDialog
     * whose phone button depends on showPhone; each button id is dispatched in onActionSelected.
     */
    private void showContactDialog(long contactId) {
        selectedContactId = contactId;

        db.open();
        Cursor cursor = db.queryContactDetails(contactId);
        db.close();

        // The column order 0 to 5 is fixed by queryContactDetails: name, phone, gender,
        // thumbnail flag, thumbnail file and remarks flag.
        String contactName = cursor.getString(0);
        String hp = cursor.getString(1);
        String gender = cursor.getString(2);
        String hasPhoto = cursor.getString(3);
        String photoPath = FamilyTreeUtils.familyPath + cursor.getString(4);
        String hasRemarks = cursor.getString(5);

        cursor.close();
        Boolean showPhone;

        // Check if contact has a phone number
        if ((hp.trim().isEmpty()) || (!online)) {
            showPhone = false;
        } else {
            showPhone = true;
        }

        ContactDialog optDia = new ContactDialog(this,
                contactName,
                showPhone,
                false,
                false,
                gender,
                hasPhoto,
                photoPath,
                hasRemarks,
                new ContactDialog.ContactDialogListener() {
                    @Override
                    public void onActionSelected(int buttonId) {
                        switch (buttonId) {
                            // Contact Actions
                            case R.id.ib_camera:
                                Intent contactThumbnail = new Intent(RearrangeWives.this, CreateThumbnail.class);
                                contactThumbnail.putExtra("CONTACT_ID", selectedContactId);
                                startActivity(contactThumbnail);
                                break;
                            // Photo rows whose files have gone from disk are deleted first, so
                            // PhotoShow opens only when at least one photo really exists.
                            // Otherwise PhotoAdd opens. For example, with 3 rows and one missing
                            // file, 1 row is deleted, count1 becomes 2, and PhotoShow opens.
                            case R.id.ib_picture:
                                db.open();
                                Cursor cursor = db.queryPhotos(selectedContactId);
                                int count1 = cursor.getCount();

                                // Check if photo exist in photos list
                                if (count1 > 0) {
                                    // Delete invalid photo in photos table
                                    for (int i = 0; i < count1; i++) {
                                        cursor.moveToPosition(i);

                                        // Column 1 of queryPhotos is the photo file path and
                                        // column 0 the photo row id passed to deletePhoto.
                                        File photoFile = new File(cursor.getString(1));
                                        if(!photoFile.exists()) {
                                            db.deletePhoto(cursor.getLong(0));
                                        }
                                    }

                                    // Get available photos
                                    cursor.close();
                                    // The query is run again because the first cursor still counts
                                    // the rows that were just deleted.
                                    cursor = db.queryPhotos(selectedContactId);
                                    count1 = cursor.getCount();
                                }

                                // Close Database
                                cursor.close();
                                db.close();

                                if (count1 > 0) {
                                    Intent intent = new Intent(RearrangeWives.this, PhotoShow.class);
                                    intent.putExtra("CONTACT_ID", selectedContactId);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(RearrangeWives.this, PhotoAdd.class);
                                    intent.putExtra("CONTACT_ID", selectedContactId);
                                    intent.putExtra("FROM_ACTIVITY", "mainActivity");
                                    startActivity(intent);
                                }
                                break;
                            case R.id.ib_timeline:
                                db.open();
                                boolean hasTimeline = db.hasTlines(selectedContactId);
                                db.close();

                                if (hasTimeline) {
                                    Intent intent;
                                    // With no stored choice, the detailed timeline view is used;
                                    // the summary view opens only after the preference is set to
                                    // false.
                                    boolean timelineDetail = prefs.getBoolean("isMainDetail", true);
                                    if (timelineDetail) {
                                        intent = new Intent(RearrangeWives.this, TlineMainDetail.class);
                                    } else {
                                        intent = new Intent(RearrangeWives.this, TlineMainSummary.class);
                                    }
                                    intent.putExtra("CONTACT_ID", selectedContactId);
                                    startActivity(intent);
                                } else {
                                    // A contact with no timeline entries goes straight to adding
                                    // one: ADD_EDIT "Add" with TLINE_ID 0 marks a new entry.
                                    Intent intent = new Intent(RearrangeWives.this, TlineAddEdit.class);
                                    intent.putExtra("FROM_ACTIVITY", "rearrangeWives");
                                    intent.putExtra("ADD_EDIT", "Add");
                                    intent.putExtra("CONTACT_ID", selectedContactId);
                                    intent.putExtra("TLINE_ID", 0);
                                    startActivity(intent);
                                }
                                break;
                            case R.id.ib_edit:
                                // Check if anything else exists
                                db.open();
                                long childId = db.getChildId(selectedContactId);
                                long oldestSiblingId = db.getOldestSiblingId(selectedContactId);
                                long youngestSiblingId = db.getYoungestSiblingId(selectedContactId);
                                boolean hasSpouse = db.hasSpouse(selectedContactId);
                                db.close();
                                // An id of 0 from these lookups means no such relative. Only a
                                // contact with no child, no siblings and no spouse gets the option
                                // dialog, which includes delete; any linked contact goes straight
                                // to ContactEdit.
                                if ((childId == 0) && (oldestSiblingId == 0) && (youngestSiblingId == 0) && (!hasSpouse)) {
                                    showContactOptions(selectedContactId);
                                } else {
                                    Intent intent = new Intent(RearrangeWives.this, ContactEdit.class);
                                    intent.putExtra("CONTACT_ID", selectedContactId);
                                    startActivity(intent);
                                }
                                break;
                            case R.id.ib_phone:
                                // Any exception while checking the permission, reading the number
                                // or starting the call is caught and reported with the tablet
                                // phone warning toast instead of crashing.
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        int permissionCallPhone = checkSelfPermission(Manifest.permission.CALL_PHONE);

                                        if (permissionCallPhone == PackageManager.PERMISSION_GRANTED) {
                                            db.open();
                                            String phone = db.getHp(selectedContactId);
                                            db.close();

                                            String phoneNumber = "tel:" + phone;
                                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
                                            startActivity(callIntent);

                                        } else {
                                            // Request for permission
                                            ActivityCompat.requestPermissions(RearrangeWives.this,
                                                    new String[]{Manifest.permission.CALL_PHONE},
                                                    1);
                                        }
                                    } else {
                                        // Below M, CALL_PHONE is granted at install time, so the
                                        // call is placed without a runtime check.
                                        db.open();
                                        String phone = db.getHp(selectedContactId);
                                        db.close();

                                        String phoneNumber = "tel:" + phone;
                                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
                                        startActivity(callIntent);
                                    }
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(RearrangeWives.this,
                                            getResources().getString(R.string.phone_warning_on_tablet),
                                            Toast.LENGTH_LONG
                                    );
                                    toast.show();
                                }
                                break;
                            case R.id.ib_family_tree:
                                Intent intent = new Intent(RearrangeWives.this, FamilyTree.class);
                                intent.putExtra("CONTACT_ID", selectedContactId);
                                intent.putExtra("PARENT_ACTIVITY", "RearrangeWives");
                                // Started for result with code 210 so that a contact chosen in the
                                // tree can come back through onActivityResult.
                                startActivityForResult(intent, 210);
                                break;
                            case R.id.ib_remarks:
                                Intent remarks = new Intent(RearrangeWives.this, Remarks.class);
                                remarks.putExtra("CONTACT_ID", selectedContactId);
                                startActivity(remarks);
                                break;
                        }
                    }
                });

        optDia.show();
    }

    /**
     * Offers option 1 to edit the contact and option 2 to delete it; deletion asks for
     * confirmation first.
     */
    private void showContactOptions(long contactId) {
        selectedContactId = contactId;

        db.open();
        String contactName = db.getContactName(contactId);
        db.close();

        OptionDialog optDia = new OptionDialog(this,
                "MainContactEditOption",
                contactName,
                getString(R.string.opt_dia_text_edit_contact_data),
                getString(R.string.opt_dia_text_delete_contact),
                new OptionDialog.OptionDialogListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        switch (option) {
                            // Edit contact option
                            case 1:
                                // Start contact edit activity
                                Intent intent = new Intent(RearrangeWives.this, ContactEdit.class);
                                intent.putExtra("CONTACT_ID", selectedContactId);
                                startActivity(intent);
                                break;
                            // Delete contact option
                            case 2:
                                confirmDelete(selectedContactId);
                                break;
                        }
                    }
                });

        optDia.show();
    }

    /**
     * Builds a confirmation dialog titled with the contact's name from the cancel-action layout;
     * only the positive button starts deletion, and contactId is final so the listener can capture
     * it.
     */
    private void confirmDelete(final long contactId) {
        // Obtain contact name
        db.open();
        String contactName = db.getContactName(contactId);
        db.close();

        // Get AlertDialog and its view
        AlertDialog.Builder alert = new AlertDialog.Builder(RearrangeWives.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog_cancel_action,
                (ViewGroup) findViewById(R.id.layout_root)
        );

        alert.setView(layout);

        TextView title = layout.findViewById(R.id.title);
        title.setText(contactName);

        // Set alert dialog properties
        alert.setPositiveButton(getResources().getString(R.string.alert_text_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DeleteContactTask deleteTask = new DeleteContactTask();
                        deleteTask.execute(contactId);
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        // Display the alert dialog
        alert.create();
        alert.show();
    }

    /**
     * Runs the deletion off the UI thread, then refreshes the screen on the UI thread through
     * onPostExecute.
     */
    class DeleteContactTask extends AsyncTask<Long, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... arg0) {
            return deleteContactInBackground(arg0);
        }

        @Override
        protected void onPostExecute(String contactDetail) {
            onDeleted(contactDetail);
        }

        /**
         * Removes the thumbnail file, the contact's photo rows and the contact row, in that order.
         * Any exception stops the remaining steps and is swallowed; the result is always null.
         */
        protected String deleteContactInBackground(Long... arg0) {
            long contactId = arg0[0];

            // Delete thumbnail, pictures and contact data
            try {
                // Delete thumbnail
                db.open();
                // The thumbnail file name is read before deleteContact because it comes from the
                // contact's own row.
                String thumbnailFileName = db.getThumbnailFile(contactId);
                if (!thumbnailFileName.isEmpty()) {
                    File thumbnail = new File(appFolder + thumbnailFileName);
                    //noinspection ResultOfMethodCallIgnored
                    thumbnail.delete();
                }
                db.deletePhotosByContact(contactId);
                db.deleteContact(contactId);
                db.close();
            } catch (Exception e) {
                // Do nothing
            }

            return null;
        }

        protected void onDeleted(String contactDetail) {
            // Calling onResume directly re-queries the header and the wives, installs a fresh
            // adapter and closes the old cursor, so the deleted wife drops out of the list.
            onResume();
        }
    }

    /**
     * Cursor-backed drag-sort adapter. Its cursor columns are 0 contact id, 1 name, 2 thumbnail
     * file, 3 photo flag, 4 show-age flag, 5 birth date and 6 death date, as bindView reads them.
     */
    public class WivesAdapter extends DragSortCursorAdapter {
        Cursor cursor;

        WivesAdapter(final Context context, final Cursor c, final int flags) {
            super(context, c, 0);
            cursor = c;
        }

        @Override
        public void drop(int from, int to) {
            // A drop onto its own position is ignored, so picking a row up and putting it back
            // does not mark the order as changed.
            if (from != to) {
                super.drop(from, to);
                orderChanged = true;
            }
        }

        @Override
        public void remove(int which) {
            super.remove(which);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            final View itemLayout = LayoutInflater.from(context).inflate(R.layout.
                            rearrange_wives_list_row,
                    parent,
                    false);

            return itemLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Retrieve data from Cursor
            final String name = cursor.getString(1);
            final String thumbnailFileName = cursor.getString(2);
            final String hasPhoto = cursor.getString(3);
            final String showAge = cursor.getString(4);
            final long birthDate = cursor.getLong(5);
            final long deathDate = cursor.getLong(6);

            // Set background color based on position
            if (cursor.getPosition() % 2 == 1) {
                view.setBackgroundColor(Color.rgb(206, 240, 227));
            } else {
                view.setBackgroundColor(Color.rgb(248, 249, 184));
            }


            final long contactId = cursor.getLong(0);

            // Obtain handles to UI objects
            RoundedImageView thumbnail = view.findViewById(R.id.thumbnail);
            TextView listName = view.findViewById(R.id.name);

            listName.setText(FamilyTreeUtils.appendAge(showAge, name, birthDate, deathDate));


            final String thumbnailPath = FamilyTreeUtils.familyPath + thumbnailFileName;

            // Same fallback rule as the header, but with the female drawable; a file that exists
            // but fails to load leaves the image as it was.
            if (hasPhoto.equals("Y")) {
                final File thumbnailFile = new File(thumbnailPath);
                if (thumbnailFile.exists()) {
                    try {
                        Uri uri = Uri.fromFile(thumbnailFile);
                        thumbnail.setImageURI(uri);
                    } catch (Exception e) {
                        // Ignore image loading errors
                    }
                } else {
                    thumbnail.setImageResource(R.drawable.female);
                }
            } else {
                thumbnail.setImageResource(R.drawable.female);
            }

            // Set event handler
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContactDialog(contactId);
                }
            });

        }

    }
}
