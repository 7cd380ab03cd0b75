/*
 * Lists one person's timeline entries as summary rows in newest-first or oldest-first order. A
 * header shows the person's name and photo, and a banner ad appears for unlicensed users who are
 * online. onCreate opens the FamilyDatabase and sets up the views. onResume queries the entries in
 * the saved order and swaps in a new TlineCursorAdapter, closing the cursor it replaces; it is
 * also called directly after the sort is toggled or an entry is deleted. Each row's menu leads to
 * edit, date change or a confirmed delete, which DeleteTimelineTask runs off the main thread
 * before refreshing, while ThumbnailLoader decodes row photos in the background.
 */
package com.evveria.myfamily;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Locale;

public class TlineMainSummary extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Read from the CONTACT_ID extra; getExtras returns null when the intent carries no extras,
     * and a missing key yields 0.
     */
    private long contactId;

    private ListView listView;
    /**
     * Holds the adapter currently attached to listView, so its cursor can be closed once it is
     * replaced or the activity is destroyed.
     */
    private CursorAdapter listAdapter;

    private ImageView orderButton;

    /**
     * Built with this activity before onCreate runs; it is opened in onCreate and closed in
     * onDestroy, so queries only work between those two calls.
     */
    private FamilyDatabase dbHelper = new FamilyDatabase(this);
    /**
     * Set once in onCreate from the display rotation; bindView hides the day-of-week label when it
     * is true.
     */
    private boolean isPortrait;
    /**
     * Static, so all instances share it, and it is reset to the device language on each onCreate;
     * it drives every day-name, date and time format in the rows.
     */
    private static String mainLanguage;

    // Order of Date
    private boolean orderUp;

    private AdView adView;
    private SharedPreferences prefs;

    /**
     * called when the activity is first created and bind variables and set listeners
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tline);

        // Must be opened before the first query, queryContactSummary, further down.
        dbHelper.open();

        mainLanguage = Locale.getDefault().getLanguage();

        Bundle extras = getIntent().getExtras();
        contactId = extras.getLong("CONTACT_ID");

        // Retrieve the shared preferences
        prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);
        // Defaults to false, so a missing preference counts as unlicensed and shows the ad
        // whenever the device is online.
        boolean isLicensed = prefs.getBoolean("sharePrefLicence", false);

        // Add Google Ad
        adView = findViewById(R.id.ad_view);

        // Purchase of full version
        if (FamilyTreeUtils.isOnline(this) && !isLicensed) {
            MobileAds.initialize(this, getString(R.string.mf_banner_tline));

            adView.setVisibility(View.VISIBLE);

            boolean isInEeaOrUnknown = prefs.getBoolean("sharePrefIsInEeaOrUnknown", false);
            String consentStatus = prefs.getString("sharePrefConsentStatus", "");

            AdRequest.Builder adRequest;
            // The npa extra set to "1" is sent only when the user is in the EEA or of unknown
            // location and chose NON_PERSONALIZED; a missing status reads as empty and gets a
            // standard request.
            if (isInEeaOrUnknown && consentStatus.equals("NON_PERSONALIZED")) {
                Bundle extras2 = new Bundle();
                extras2.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras2);
            } else {
                adRequest = new AdRequest.Builder();
            }
            adView.loadAd(adRequest.build());
        } else {
            // Licensed or offline: the banner takes no layout space and no ad is requested.
            adView.setVisibility(View.GONE);
        }

        // Set the view variables
        View footer = getLayoutInflater().inflate(R.layout.tline_listview_footer, null);
        View header = getLayoutInflater().inflate(R.layout.tline_listview_header, null);
        listView = findViewById(R.id.tline_list_view);

        // Add footer and header to the list view
        if (listView != null) { listView.addFooterView(footer); }
        // Header and footer occupy list positions, so the ListView wraps the adapter and the
        // adapter's rows start at position 1.
        if (listView != null) { listView.addHeaderView(header); }

        // Order Timeline
        orderButton = findViewById(R.id.tline_order);
        if (orderButton != null) { orderButton.setOnClickListener(this); }

        // Set the image button listeners
        ImageView addTlineButton = findViewById(R.id.tline_add);
        if (addTlineButton != null) { addTlineButton.setOnClickListener(this); }

        // Set the switch view button
        ImageView switchButton = findViewById(R.id.tline_view_type);
        if (switchButton != null) {
            switchButton.setImageResource(R.drawable.ic_tline_detail);
            switchButton.setOnClickListener(this);
        }

        prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);

        ImageView curThumbnailImView = findViewById(R.id.thumbnail);
        TextView curNameTextView = findViewById(R.id.name);

        // Columns are read by position (0 name, 5 photo file name, 7 has-photo flag, 8 gender)
        // with no move call, so the cursor must already be positioned on the contact's row.
        Cursor cursor = dbHelper.queryContactSummary(contactId);
        String gender = cursor.getString(8);
        String hasPhoto = cursor.getString(7);
        String name = cursor.getString(0);
        String photoFileName = cursor.getString(5);

        cursor.close();

        if (curNameTextView != null) { curNameTextView.setText(name); }
        if (curThumbnailImView != null) {
            if (hasPhoto.equals("Y")) {
                // The stored value is a bare file name, so it is joined to
                // FamilyTreeUtils.familyPath to build the full path.
                File currentPhotoFile = new File(FamilyTreeUtils.familyPath + photoFileName);
                if (currentPhotoFile.exists()) {
                    curThumbnailImView.setImageURI(Uri.fromFile(currentPhotoFile));
                } else {
                    if (gender.equals("M")) {
                        curThumbnailImView.setImageResource(R.drawable.male);
                    } else {
                        curThumbnailImView.setImageResource(R.drawable.female);
                    }
                }
            } else {
                if (gender.equals("M")) {
                    curThumbnailImView.setImageResource(R.drawable.male);
                } else {
                    curThumbnailImView.setImageResource(R.drawable.female);
                }
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int rotation = display.getRotation();

        // Rotation 0 or 180 counts as portrait; 90 or 270 counts as landscape, which shows the
        // day-of-week label in each row.
        isPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);

    } // end of onCreate

    /**
     * called when the current activity resumes
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (adView != null) { adView.resume(); }

        // Order of Date
        orderUp = prefs.getBoolean("tlineOrderUp", true);
        // Read here rather than in onCreate, so the icon and the query follow the saved order
        // every time the screen comes back; true shows the descending icon.
        if (orderUp) { orderButton.setImageResource(R.drawable.ic_tline_desc); } else { orderButton.setImageResource(R.drawable.ic_tline_asc); }

        // Create the cursor
        Cursor cursor = dbHelper.queryTlines(contactId, orderUp);

        // Order button visibility
        if (dbHelper.hasMultipleTlines(contactId)) {
            orderButton.setVisibility(View.VISIBLE);
        } else {
            orderButton.setVisibility(View.INVISIBLE);
        }

        // Create the adapter using the cursor pointing to the desired data
        TlineCursorAdapter adapter = new TlineCursorAdapter(this, cursor, 0);

        // Attach cursor adapter to the view
        if (listView != null) { listView.setAdapter(adapter); }
        // The replaced adapter's cursor is closed; the last one is closed in onDestroy.
        if (listAdapter != null) { listAdapter.getCursor().close(); }
        listAdapter = adapter;

    }

    /**
     * called when the activity pause
     */
    @Override
    protected void onPause() {

        // The ad is paused before super.onPause, the reverse of onResume, where it resumes after
        // super.
        if (adView != null) { adView.pause(); }

        super.onPause();

    }

    /**
     * called when the activity destroy
     */
    @Override
    protected void onDestroy() {

        if (adView != null) { adView.destroy(); }

        super.onDestroy();
        // Closed before dbHelper.close, so no cursor outlives the database connection.
        if (listAdapter != null) { listAdapter.getCursor().close(); }
        dbHelper.close();

    }

    /**
     * Listen to click of layout
     *
     * @param v input View
     */
    @Override
    public void onClick(View v) {

        // An editor is taken on every click, although only the order and view-type cases write to
        // it.
        SharedPreferences.Editor editor = prefs.edit();

        switch (v.getId()) {

            case R.id.tline_add:
                Intent tlineAdd = new Intent(this, TlineAddEdit.class);
                tlineAdd.putExtra("FROM_ACTIVITY", "TlineMainDetail");
                tlineAdd.putExtra("ADD_EDIT", "Add");
                tlineAdd.putExtra("CONTACT_ID", contactId);
                // 0 with ADD_EDIT set to Add marks a new entry; the edit path in showItemMenu
                // passes the row's real id instead.
                tlineAdd.putExtra("TLINE_ID", 0);
                this.startActivity(tlineAdd);
                break;

            case R.id.tline_order:
                // The order is flipped and saved before onResume is called directly; onResume
                // reads tlineOrderUp back, and apply updates the in-memory value at once, so the
                // requery sees the new order.
                if (orderUp) { orderUp = false; } else { orderUp = true; }
                if (orderUp) {
                    orderButton.setImageResource(R.drawable.ic_tline_desc);
                } else {
                    orderButton.setImageResource(R.drawable.ic_tline_asc);
                }
                editor.putBoolean("tlineOrderUp", orderUp);
                editor.apply();
                this.onResume();
                break;

            case R.id.tline_view_type:
                Intent mainDetail = new Intent(this, TlineMainDetail.class);
                mainDetail.putExtra("CONTACT_ID", contactId);
                startActivity(mainDetail);
                // Records the detail view as the last choice, then finishes this screen so the two
                // views do not stack.
                editor.putBoolean("isMainDetail", true);
                editor.apply();
                this.finish();
                break;

        } // end of switch

    }

    /**
     * View is Summary show menu dialog
     *
     * @param id  Id of the timeline item
     */
    private void showItemMenu(final long id, final String fullDate, final String fullTime) {

        // fullDate and fullTime are the already formatted strings shown in the row; they go to the
        // dialog and, for a date change, are forwarded as TLINE_DATE and TLINE_TIME.
        TlineEditDialog dialog = new TlineEditDialog(this, fullDate, fullTime, new TlineEditDialog.TlineEditDialogListener() {
            @Override
            public void onTlineActionSelected(int action) {

                Intent intent;

                switch (action) {

                    case R.id.tline_edit_item:
                        intent = new Intent(TlineMainSummary.this, TlineAddEdit.class);
                        intent.putExtra("FROM_ACTIVITY", "TlineMainDetail");
                        intent.putExtra("ADD_EDIT", "Edit");
                        intent.putExtra("CONTACT_ID", contactId);
                        intent.putExtra("TLINE_ID", id);
                        TlineMainSummary.this.startActivity(intent);
                        break;

                    case R.id.tline_delete_item:
                        // Nothing is deleted yet; the user is asked to confirm first.
                        confirmDelete(id, fullDate, fullTime);
                        break;

                    case R.id.tline_change_date_time:
                        intent = new Intent(TlineMainSummary.this, TlineDateTimeChange.class);
                        intent.putExtra("TLINE_ID", id);
                        intent.putExtra("TLINE_DATE", fullDate);
                        intent.putExtra("TLINE_TIME", fullTime);
                        TlineMainSummary.this.startActivity(intent);
                        break;

                } // end of switch

            }
        });

        dialog.show();

    }

    /**
     * Checking for user confirmation of timeline item delete
     */
    private void confirmDelete(final long id, String fullDate, String fullTime) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        ViewGroup root = findViewById(R.id.layout_root);
        View view = inflater.inflate(R.layout.alert_dialog_cancel_action, root);

        builder.setView(view);

        TextView titleTextView = view.findViewById(R.id.title);
        // The title is the date and the time separated by two spaces.
        titleTextView.setText(String.format("%s  %s", fullDate, fullTime));

        TextView questionTextView = view.findViewById(R.id.dialog_question);
        String stringDelete = getResources().getString(R.string.delete_timeline_item);
        questionTextView.setText(stringDelete);

        String stringYes = getResources().getString(R.string.alert_text_delete);
        builder.setPositiveButton(stringYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The row id is wrapped in a one-element Long array, which deleteItem reads as
                // ids[0].
                new DeleteTimelineTask().execute(new Long[]{id});
            }
        });

        String stringNo = getResources().getString(R.string.text_cancel_proper_case);
        builder.setNegativeButton(stringNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builder.create();

        builder.show();
    }

    /**
     * Raw AsyncTask: the Object parameters are cast to Long[] and the result to String, so execute
     * must receive a Long array; as an inner class it uses the activity's dbHelper and onResume.
     */
    class DeleteTimelineTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        } // end of onPreExecute()

        @Override
        protected Object doInBackground(Object[] ids) {

            return deleteItem((Long[]) ids);

        } // end of doInBackground()

        @Override
        protected void onPostExecute(Object obj) {

            // Runs on the main thread, which is what allows the list refresh that follows.
            onDeleteFinished((String) obj);

        }

        protected String deleteItem(Long... ids) {

            long id = ids[0].longValue();

            // Delete photo if needed
            try {

                // An empty name means no photo. The file is removed before the row is deleted,
                // because the name can only be looked up while the row exists.
                String photoFileName = dbHelper.getTlinePhotoFileName(id);
                if (!photoFileName.isEmpty()) {
                    File photoFile = new File(FamilyTreeUtils.timelinePath + photoFileName);
                    if (photoFile.exists()) { photoFile.delete(); }
                }

                // Delete the timeline item
                dbHelper.deleteTline(id);

            } catch (Exception e) {

                // Nothing for the time being

            }

            // Always null; onDeleteFinished ignores the result and only refreshes.
            return null;

        } // end of deleteItem()

        protected void onDeleteFinished(String result) {

            // Re-runs onResume so the list is queried again without the deleted entry, unless the
            // screen was left meanwhile and its database closed.
            if (!isDestroyed()) { TlineMainSummary.this.onResume(); }

        } // end of onDeleteFinished()

    } // end of class DeleteTimelineTask

    /**
     * CursorAdapter to manage data of listview.
     */
    private class TlineCursorAdapter extends CursorAdapter {

        public TlineCursorAdapter(Context context, Cursor cursor, int flags) {

            // The flags argument is ignored and 0 is passed, so the adapter neither registers a
            // content observer nor requeries itself; onResume builds a fresh adapter instead.
            super(context, cursor, 0);

        }

        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.tline_list_row_summary, parent, false);
        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Find fields to populate in inflated template
            LinearLayout contentLayout = view.findViewById(R.id.tline_content);

            TextView dayOfWeek = view.findViewById(R.id.day_of_week);
            TextView dateTextView = view.findViewById(R.id.cur_tline_date);
            TextView timeTextView = view.findViewById(R.id.cur_tline_time);
            TextView textTextView = view.findViewById(R.id.tline_text);
            ImageView photoImageView = view.findViewById(R.id.tline_image);
            ImageView editButton = view.findViewById(R.id.tline_edit);
            View blankLineView = view.findViewById(R.id.blank_line);

            // Extract properties from cursor
            final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // Formatted below with the device language into the day-name, date and time strings.
            long timeMillis = cursor.getLong(cursor.getColumnIndexOrThrow("tlineTimeMilli"));
            String text = cursor.getString(cursor.getColumnIndexOrThrow("tlineText"));
            String textColor = cursor.getString(cursor.getColumnIndexOrThrow("textColor"));
            int textSize = cursor.getInt(cursor.getColumnIndexOrThrow("textSize"));
            int textAlign = cursor.getInt(cursor.getColumnIndexOrThrow("textAlign"));
            // Stored as integers; only 1 counts as true.
            boolean textBold = cursor.getInt(cursor.getColumnIndexOrThrow("textBold")) == 1;
            boolean textItalic = cursor.getInt(cursor.getColumnIndexOrThrow("textItalic")) == 1;
            final String photoFileName = cursor.getString(cursor.getColumnIndexOrThrow("tlinePhotoFileName"));

            // Rows are recycled, so what an earlier binding set or hid is reset here.
            contentLayout.setVisibility(View.VISIBLE);
            blankLineView.setVisibility(View.VISIBLE);
            textTextView.setText(text);
            photoImageView.setImageDrawable(null);
            photoImageView.setTag(null);

            if (isPortrait) {
                dayOfWeek.setVisibility(View.GONE);
            } else {
                dayOfWeek.setVisibility(View.VISIBLE);
                String tlineDayOfWeek = FamilyTreeUtils.getDayName(timeMillis, mainLanguage);
                dayOfWeek.setText(tlineDayOfWeek);
            }
            // Final so the click listeners below capture the same formatted strings that the row
            // displays.
            final String dateString = FamilyTreeUtils.formatMillisDate(timeMillis, mainLanguage);
            final String timeString = FamilyTreeUtils.formatMillisTime(timeMillis, mainLanguage);

            dateTextView.setText(dateString);
            timeTextView.setText(timeString);

            // A new listener is set on every bind, replacing the one left by the row's previous
            // entry.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(id, dateString, timeString);
                }
            });

            photoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on a row with no photo, or whose file is missing, does nothing; the
                    // viewer receives the bare file name, not the full path.
                    if (!photoFileName.isEmpty()) {
                        String filePath =
                                FamilyTreeUtils.timelinePath + photoFileName;
                        File file = new File(filePath);
                        if (file.exists()) {
                            Intent intent =
                                    new Intent(TlineMainSummary.this, TlineFullPhotoView.class);
                            intent.putExtra("CHR_DATE", dateString);
                            intent.putExtra("CHR_TIME", timeString);
                            intent.putExtra("MEDIA_PATH", photoFileName);
                            TlineMainSummary.this.startActivity(intent);
                        }
                    }
                }
            });

            // Populate the data into the template view using the data object
            // Tline text
            if (!text.isEmpty()) {

                textTextView.setText(text);
                // textColor must be a string that Color.parseColor accepts, such as #RRGGBB, or an
                // IllegalArgumentException is thrown.
                textTextView.setTextColor(Color.parseColor(textColor));
                // textAlign is used directly as a Gravity value.
                textTextView.setGravity(textAlign);
                // textSize is taken as scaled pixels, so it follows the user's font scale setting.
                textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                if (textBold && textItalic) {
                    textTextView.setTypeface(null, Typeface.BOLD_ITALIC);
                } else if (textBold) {
                    textTextView.setTypeface(null, Typeface.BOLD);
                } else if (textItalic) {
                    textTextView.setTypeface(null, Typeface.ITALIC);
                } else {
                    textTextView.setTypeface(null, Typeface.NORMAL);
                }
                textTextView.setMaxLines(100); // Maximum of 100 lines
                textTextView.setVerticalScrollBarEnabled(true);
                textTextView.setMovementMethod(new ScrollingMovementMethod());
                textTextView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        TextView localText = (TextView) view;
                        // The text counts as scrollable when its lines need more height than the
                        // view has: for example, 12 lines of 40 px need 480 px, which exceeds a
                        // 300 px view.
                        int totalTextHeight = localText.getLineCount() * localText.getLineHeight();
                        boolean hasScrollBar = totalTextHeight > view.getHeight();
                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            if (hasScrollBar) {
                                // While dragging inside scrollable text, the ListView is told not
                                // to intercept the gesture, so the text scrolls instead of the
                                // list; any other action hands control back to the list.
                                view.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        } else {
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        // Returning false lets the ScrollingMovementMethod still receive the event
                        // and do the actual scrolling.
                        return false;
                    }
                });

            } // End of if (!text.isEmpty())

            // Photo attached to timeline
            if (!photoFileName.isEmpty()) {

                String photoPath = FamilyTreeUtils.timelinePath + photoFileName;
                File file = new File(photoPath);

                if (file.exists()) {
                    // Need to scale the display of the bitmap
                    // to the size of the image on the screen (100dp)
                    try {
                        // Both sides target the 100dp thumbnail size, converted to pixels for the
                        // decoder.
                        int reqWidthInPx = FamilyTreeUtils.dpToPx(TlineMainSummary.this, 100);
                        int reqHeightInPx = FamilyTreeUtils.dpToPx(TlineMainSummary.this, 100);
                        (new ThumbnailLoader(photoPath, photoImageView, reqWidthInPx, reqHeightInPx)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } catch (Exception e) {
                        // Nothing if exception occurs...
                    }
                } else {
                    // A row whose photo file is gone hides its whole content area and separator;
                    // the reset at the top of bindView shows them again when the view is reused.
                    contentLayout.setVisibility(View.GONE);
                    blankLineView.setVisibility(View.GONE);
                }
            }

        } // end of bindView

    } // end of class TlineCursorAdapter

    private static class ThumbnailLoader extends AsyncTask {

        private String path;
        private int width;
        private int height;

        /**
         * Its tag records which loader owns the view, because the view may be rebound to another
         * row while a decode is still running.
         */
        private ImageView imageView;

        ThumbnailLoader(String path, ImageView imageView, int width, int height) {

            this.path = path;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
            // The row's latest load; an earlier one that finishes late is not shown.
            imageView.setTag(this);
        }

        @Override
        protected Object doInBackground(Object[] voids) {

            return loadBitmap((Void[]) voids);

        }

        @Override
        protected void onPostExecute(Object bitmap) {

            showBitmap((Bitmap) bitmap);

        }

        /**
         * Runs off the main thread, asking FamilyTreeUtils.decodeSampledBitmap for a bitmap sized
         * to the requested width and height in pixels.
         */
        protected Bitmap loadBitmap(Void... voids) {

            // Get the bitmap
            return FamilyTreeUtils.decodeSampledBitmap(path, width, height);

        }

        /**
         * Loads the bitmap into the ImageView
         */
        protected void showBitmap(Bitmap bitmap) {

            // Shown only if this loader is still the view's tag; a rebind resets the tag to null
            // or to a newer loader, so a late result is dropped.
            if (imageView.getTag() == this) { imageView.setImageBitmap(bitmap); }

        }
    } // end of class ThumbnailLoader

} // end of class TlineMainSummary
