/*
 * Shows one contact's timeline entries as a detailed list, under a header with the contact's name
 * and photo and above an optional banner ad. onCreate opens the shared database helper and reads
 * the contact summary. onResume reads the sort order from preferences, runs a fresh timeline query
 * and swaps in a new adapter, closing the previous cursor. The order toggle, the return from an
 * edit screen and the background delete task all reload the list by calling onResume. Rows decode
 * their photos off the main thread at screen width, and the ImageView tag makes sure each recycled
 * row shows only its latest photo.
 */
package com.evveria.myfamily;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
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

/**
 * Activity for a single contact, given by the CONTACT_ID extra; it is itself the click listener
 * for the add, view-type and order icons in its layout.
 */
public class TlineMainDetail extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences prefs;

    private ListView listView;
    private CursorAdapter listAdapter;
    private ImageView orderIcon;

    /**
     * Read once in onCreate and used by every query and every activity launched from here.
     */
    private long contactId;
    /**
     * Screen width in pixels, set at the end of onCreate before onResume binds any row; bindView
     * uses it as the target width of every photo.
     */
    private static int screenWidth;
	/**
	 * Mirrors the "tlineOrderUp" preference, which defaults to true; it is passed to queryTlines
	 * and picks the icon, ic_tline_desc when true and ic_tline_asc when false.
	 */
	private boolean orderUp;

    private AdView adView;
    /**
     * Language code of the default locale, passed to the day, date and time formatters for each
     * row.
     */
    private static String language;

    /**
     * Created with the activity as its context when the field is initialised; it stays open from
     * onCreate to onDestroy and is also used by DeleteItemTask on a background thread.
     */
    private FamilyDatabase dbHelper = new FamilyDatabase(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tline);

        dbHelper.open();
        language = Locale.getDefault().getLanguage();

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, and getLong falls back to 0 when the CONTACT_ID
        // key is absent.
        contactId = bundle.getLong("CONTACT_ID");
        prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);
        // A licensed install never shows the banner.
        boolean licensed = prefs.getBoolean("sharePrefLicence", false);

        adView = findViewById(R.id.ad_view);

        // The ad loads only when FamilyTreeUtils.hasPhone is true and no licence is stored; in
        // every other case the ad view is GONE and takes no space.
        if (FamilyTreeUtils.hasPhone(TlineMainDetail.this) && !licensed)
        {
            MobileAds.initialize(this, getString(R.string.mf_banner_tline));
            adView.setVisibility(View.VISIBLE);
            // Both consent values come from preferences written elsewhere; with the defaults of
            // false and an empty string, the ordinary request is built.
            boolean umpCheckEea = prefs.getBoolean("sharePrefIsInEeaOrUnknown", false);
            String consentStatus = prefs.getString("sharePrefConsentStatus", "");

            AdRequest adRequest;
            // The AdMob extra "npa" set to "1" requests non-personalized ads. It is sent only when
            // the user is in the EEA or the region is unknown, and consent is NON_PERSONALIZED.
            if (umpCheckEea && consentStatus.equals("NON_PERSONALIZED"))
            {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
            else
            {
                adRequest = new AdRequest.Builder().build();
            }
            adView.loadAd(adRequest);
        }
        else
        {
            adView.setVisibility(View.GONE);
        }

        // The views are inflated without a parent and added here, before onResume sets the first
        // adapter on the list.
        View listFooter = getLayoutInflater().inflate(R.layout.tline_listview_footer, null);
        View listHeader = getLayoutInflater().inflate(R.layout.tline_listview_header, null);

        listView = findViewById(R.id.tline_list_view);

        if (listView != null)
        {
            listView.addFooterView(listFooter);
        }

        if (listView != null)
        {
            listView.addHeaderView(listHeader);
        }

        // onResume uses orderIcon without a null check, so the layout must contain tline_order.
        orderIcon = findViewById(R.id.tline_order);

        if (orderIcon != null)
        {
            orderIcon.setOnClickListener(this);
        }

        ImageView addButton = findViewById(R.id.tline_add);

        if (addButton != null)
        {
            addButton.setOnClickListener(this);
        }

        ImageView viewTypeButton = findViewById(R.id.tline_view_type);

        if (viewTypeButton != null)
        {
            viewTypeButton.setImageResource(R.drawable.ic_tline_summary);
            viewTypeButton.setOnClickListener(this);
        }

        ImageView thumbnail = findViewById(R.id.thumbnail);
        TextView tlineDetailName = findViewById(R.id.name);

        // getString is called without moving the cursor, so queryContactSummary must return a
        // cursor already on the contact's row. Columns 0, 5, 7 and 8 hold the name, the photo path
        // relative to familyPath, the "Y" photo flag and the gender.
        Cursor data = dbHelper.queryContactSummary(contactId);
        String fullName = data.getString(0);
        String photoRelPath = data.getString(5);
        String photoAvailable = data.getString(7);
        String gender = data.getString(8);
        data.close();

        if (tlineDetailName != null)
        {
            tlineDetailName.setText(fullName);
        }

        if (thumbnail != null)
        {
            // The stored photo is used only when the flag is "Y" and the file exists. Otherwise
            // the male drawable is shown for "M", and the female drawable for any other gender
            // value.
            if (photoAvailable.equals("Y"))
            {
                File candidateFile = new File(FamilyTreeUtils.familyPath + photoRelPath);
                if (candidateFile.exists())
                {
                    thumbnail.setImageURI(Uri.fromFile(candidateFile));
                }
                else
                {
                    if (gender.equals("M"))
                    {
                        thumbnail.setImageResource(R.drawable.male);
                    }
                    else
                    {
                        thumbnail.setImageResource(R.drawable.female);
                    }
                }
            }
            else
            {
                if (gender.equals("M"))
                {
                    thumbnail.setImageResource(R.drawable.male);
                }
                else
                {
                    thumbnail.setImageResource(R.drawable.female);
                }
            }
        }

        // Display.getSize gives the usable width in pixels, and that is the value bindView scales
        // photos to.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (adView != null)
        {
            adView.resume();
        }

        // The order is read again on every resume, so a toggle made here or a saved preference
        // takes effect on the reload.
        orderUp = prefs.getBoolean("tlineOrderUp", true);

        if (orderUp)
        {
            orderIcon.setImageResource(R.drawable.ic_tline_desc);
        }
        else
        {
            orderIcon.setImageResource(R.drawable.ic_tline_asc);
        }

        // Every resume runs a new query, so entries added, edited or deleted on other screens
        // appear when the user returns.
        Cursor data = dbHelper.queryTlines(contactId, orderUp);

        // The order icon is INVISIBLE rather than GONE, so it keeps its space in the header when
        // hasMultipleTlines returns false.
        if (dbHelper.hasMultipleTlines(contactId))
        {
            orderIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            orderIcon.setVisibility(View.INVISIBLE);
        }

        // The adapter is rebuilt rather than requeried, because TlineCursorAdapter always passes
        // flags 0 and so does not watch its cursor for changes.
        TlineCursorAdapter tlineAdapter = new TlineCursorAdapter(this, data, 0);

        if (listView != null)
        {
            listView.setAdapter(tlineAdapter);
        }
        // The replaced adapter's cursor is closed; the last one is closed in onDestroy.
        if (listAdapter != null)
        {
            listAdapter.getCursor().close();
        }
        listAdapter = tlineAdapter;
    }

    @Override
    protected void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The final cursor is closed before dbHelper.close(), so no open cursor outlives the
        // database it came from.
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
        if (listAdapter != null)
        {
            listAdapter.getCursor().close();
        }
        dbHelper.close();
    }

    @Override
    public void onClick(View v)
    {
        // An editor is created on every click, but only the view-type and order branches write to
        // it.
        SharedPreferences.Editor editor = prefs.edit();
        Intent launchTlineIntent;

        switch (v.getId())
        {
            case R.id.tline_add:
                launchTlineIntent = new Intent(this, TlineAddEdit.class);
                launchTlineIntent.putExtra("FROM_ACTIVITY", "TlineMainDetail");
                launchTlineIntent.putExtra("ADD_EDIT", "Add");
                launchTlineIntent.putExtra("CONTACT_ID", contactId);
                launchTlineIntent.putExtra("TLINE_ID", 0);
                startActivity(launchTlineIntent);
                break;
            // Stores "isMainDetail" as false and finishes, so the summary screen replaces this one
            // instead of stacking on top of it.
            case R.id.tline_view_type:
                launchTlineIntent = new Intent(this, TlineMainSummary.class);
                launchTlineIntent.putExtra("CONTACT_ID", contactId);
                startActivity(launchTlineIntent);
                editor.putBoolean("isMainDetail", false);
                editor.apply();
                finish();
                break;
            case R.id.tline_order:
                // Flips the order, saves it with apply, then calls onResume to requery. apply
                // updates the in-memory preferences at once, so onResume reads back the new value
                // and sets the same icon again.
                if (orderUp)
                {
                    orderUp = false;
                    orderIcon.setImageResource(R.drawable.ic_tline_asc);
                }
                else
                {
                    orderUp = true;
                    orderIcon.setImageResource(R.drawable.ic_tline_desc);
                }
				editor.putBoolean("tlineOrderUp", orderUp);
                editor.apply();
                onResume();
                break;
            default:
                break;
        }
    }

    /**
     * Opens TlineEditDialog titled with the row's formatted date and time; the listener maps the
     * chosen menu id to an action for the captured tlineId.
     */
    private void showItemOptions(final long tlineId, final String tlineDate, final String tlineTime)
    {
        new TlineEditDialog(TlineMainDetail.this, tlineDate, tlineTime, new TlineEditDialog.TlineEditDialogListener()
        {
            @Override
            public void onTlineActionSelected(int tlineMenuId)
            {
                switch (tlineMenuId)
                {

                    case R.id.tline_change_date_time:
                        // The already formatted date and time strings go to TlineDateTimeChange
                        // along with the entry id.
                        Intent changeDateTimeIntent = new Intent(TlineMainDetail.this, TlineDateTimeChange.class);
                        changeDateTimeIntent.putExtra("TLINE_ID", tlineId);
                        changeDateTimeIntent.putExtra("TLINE_DATE", tlineDate);
                        changeDateTimeIntent.putExtra("TLINE_TIME", tlineTime);
                        startActivity(changeDateTimeIntent);
                        break;

                    case R.id.tline_edit_item:
                        Intent editItemIntent = new Intent(TlineMainDetail.this, TlineAddEdit.class);
                        editItemIntent.putExtra("FROM_ACTIVITY", "TlineMainDetail");
                        editItemIntent.putExtra("ADD_EDIT", "Edit");
                        editItemIntent.putExtra("CONTACT_ID", contactId);
                        editItemIntent.putExtra("TLINE_ID", tlineId);
                        startActivity(editItemIntent);
                        break;

                    // Delete does not act at once but goes through a confirmation dialog first.
                    case R.id.tline_delete_item:
                        confirmDelete(tlineId, tlineDate, tlineTime);
                        break;

                }
            }
        }).show();
    }

    /**
     * Builds a confirm dialog from the alert_dialog_cancel_action layout, titled with the date and
     * time separated by two spaces; only the positive button deletes.
     */
    private void confirmDelete(final long tlineId, String date, String time)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup root = findViewById(R.id.layout_root);
        View convertView = inflater.inflate(R.layout.alert_dialog_cancel_action, root);
        builder.setView(convertView);

        TextView title = convertView.findViewById(R.id.title);
        title.setText(date + "  " + time);
        TextView textQuestion = convertView.findViewById(R.id.dialog_question);
        String question = getResources().getString(R.string.delete_timeline_item);
        textQuestion.setText(question);

        String positiveBtnText = getResources().getString(R.string.alert_text_delete);
        builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The delete runs off the main thread, and its onPostExecute reloads the list.
                new DeleteItemTask().execute(tlineId);
            }
        });

        String negativeBtnText = getResources().getString(R.string.text_cancel_proper_case);
        builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Inner, non-static task, so it can reach dbHelper and onResume. Its String result is always
     * null and only signals that the work is finished.
     */
    @SuppressLint("StaticFieldLeak")
    class DeleteItemTask extends AsyncTask<Long, Void, String>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected String doInBackground(Long... tlineIds)
        {
            return deleteItem(tlineIds);
        }

        protected void onPostExecute(String result)
        {
            refreshList(result);
        }

        /**
         * Looks up the photo file name first and deletes the file under timelinePath, then deletes
         * the row, because the name can no longer be read once the row is gone. Any exception is
         * swallowed, so an entry can stay in place and the refresh still runs.
         */
        protected String deleteItem(Long... tlineIds)
        {
            long tlineId = tlineIds[0];

            try
            {
                String mediaPath = dbHelper.getTlinePhotoFileName(tlineId);
                // An empty file name means the entry has no photo.
                if (!mediaPath.isEmpty())
                {
                    File mediaFile = new File(FamilyTreeUtils.timelinePath + mediaPath);
                    if (mediaFile.exists())
                    {
                        //noinspection ResultOfMethodCallIgnored
                        mediaFile.delete();
                    }
                }
                dbHelper.deleteTline(tlineId);
            }
            catch (Exception ignore)
            {
                //ignore
            }
            return null;
        }

        protected void refreshList(String nothing)
        {
            // A screen left while the delete ran has its database closed and is not reloaded.
            if (!isDestroyed())
            {
                onResume();
            }
        }
    }

    private class TlineCursorAdapter extends CursorAdapter
    {
        TlineCursorAdapter(Context context, Cursor cur, int flags)
        {
            // The flags argument is ignored and 0 is always passed, so the adapter neither
            // requeries nor observes its cursor.
            super(context, cur, 0);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return LayoutInflater.from(context).inflate(R.layout.tline_list_row_detail, parent, false);
        }

        /**
         * Fills a recycled or new row from the current cursor row. Every visibility and the image
         * tag are set on each call, so nothing carries over from a row's earlier binding.
         */
        public void bindView(View view, Context context, Cursor cursor)
        {
            LinearLayout tlineDateTitle = view.findViewById(R.id.tline_date_title);
            TextView dayOfWeek = view.findViewById(R.id.day_of_week);
            TextView curTlineDate = view.findViewById(R.id.cur_tline_date);
            TextView curTlineTime = view.findViewById(R.id.cur_tline_time);
            TextView tlineText = view.findViewById(R.id.tline_text);
            final ImageView tlineImage = view.findViewById(R.id.tline_image);
            ImageView editTline = view.findViewById(R.id.tline_edit);
            View blankLine = view.findViewById(R.id.blank_line);

            // getColumnIndexOrThrow throws if queryTlines leaves out any of these columns.
            final long tlineId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            long tlineTimeMilli = cursor.getLong(cursor.getColumnIndexOrThrow("tlineTimeMilli"));
            String text = cursor.getString(cursor.getColumnIndexOrThrow("tlineText"));
            String textColor = cursor.getString(cursor.getColumnIndexOrThrow("textColor"));
            int textSize = cursor.getInt(cursor.getColumnIndexOrThrow("textSize"));
            int textAlign = cursor.getInt(cursor.getColumnIndexOrThrow("textAlign"));
            // Only the stored value 1 counts as true; 0 or any other integer is false.
            boolean textBold = cursor.getInt(cursor.getColumnIndexOrThrow("textBold")) == 1;
            boolean textItalic = cursor.getInt(cursor.getColumnIndexOrThrow("textItalic")) == 1;
            final String tlinePhotoFileName = cursor.getString(cursor.getColumnIndexOrThrow("tlinePhotoFileName"));

            // The formatted strings are also reused as the dialog title and as extras for the full
            // photo view, so they all follow the language of the default locale.
            final String dayName = FamilyTreeUtils.getDayName(tlineTimeMilli, language);
            final String tlineDate = FamilyTreeUtils.formatMillisDate(tlineTimeMilli, language);
            final String tlineTime = FamilyTreeUtils.formatMillisTime(tlineTimeMilli, language);

            dayOfWeek.setText(dayName);
            curTlineDate.setText(tlineDate);
            curTlineTime.setText(tlineTime);

            editTline.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showItemOptions(tlineId, tlineDate, tlineTime);
                }
            });

            tlineImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent launchFullViewIntent = new Intent(TlineMainDetail.this, TlineFullPhotoView.class);
                    launchFullViewIntent.putExtra("CHR_DATE", tlineDate);
                    launchFullViewIntent.putExtra("CHR_TIME", tlineTime);
                    launchFullViewIntent.putExtra("MEDIA_PATH", tlinePhotoFileName);
                    startActivity(launchFullViewIntent);
                }
            });

            // Rows are recycled, so the date title and blank line are made visible again here in
            // case an earlier binding hid them for a missing photo.
            tlineDateTitle.setVisibility(View.VISIBLE);
            blankLine.setVisibility(View.VISIBLE);
            // Clearing the tag drops any load still pending from an earlier binding, because
            // showBitmap only applies a bitmap whose task is still the tag.
            tlineImage.setTag(null);

            // Text that is empty or only whitespace hides the text view entirely.
            if (text.trim().isEmpty())
            {
                tlineText.setVisibility(View.GONE);
            }
            else
            {
                tlineText.setVisibility(View.VISIBLE);
                tlineText.setText(text);
                // Color.parseColor throws IllegalArgumentException unless textColor is a form it
                // accepts, such as "#RRGGBB".
                tlineText.setTextColor(Color.parseColor(textColor));
                // textAlign is used directly as a Gravity value, and textSize is in scaled pixels.
                tlineText.setGravity(textAlign);
                tlineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                if (textBold && textItalic)
                    tlineText.setTypeface(null, Typeface.BOLD_ITALIC);
                else if (textBold)
                    tlineText.setTypeface(null, Typeface.BOLD);
                else if (textItalic)
                    tlineText.setTypeface(null, Typeface.ITALIC);
                else
                    tlineText.setTypeface(null, Typeface.NORMAL);
            }

            // An entry with no photo file name keeps its date title and text and only hides the
            // image.
            if (tlinePhotoFileName.isEmpty())
            {
                tlineImage.setVisibility(View.GONE);
            }
            else
            {
                String imagePath = FamilyTreeUtils.timelinePath + tlinePhotoFileName;
                File imgFile = new File(imagePath);

                if (imgFile.exists())
                {
                    try
                    {
                        tlineImage.setVisibility(View.VISIBLE);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, only the image's size is read and no pixels
                        // are decoded.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);
                        int bitmapWidth = options.outWidth;
                        int bitmapHeight = options.outHeight;
                        int requiredWidth = screenWidth;
                        // The height keeps the aspect ratio at screen width, so a 4000 by 3000
                        // photo on a 1080-pixel screen gives 1080 * 3000 / 4000 = 810.
                        int requiredHeight = (screenWidth * bitmapHeight) / bitmapWidth;
                        // The row gets its final height before the bitmap arrives, so the list
                        // does not jump when the decode completes.
                        tlineImage.getLayoutParams().height = requiredHeight;
                        // The thread pool lets several rows decode in parallel instead of queuing
                        // on AsyncTask's serial default.
                        new BitmapLoadTask(imagePath, tlineImage, requiredWidth, requiredHeight).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    catch (Exception ignore)
                    {
                        //ignore
                    }
                }
                else
                {
                    // When the photo file is missing, the image, text, date title and blank line
                    // are all hidden, even if the entry has text.
                    tlineImage.setVisibility(View.GONE);
                    tlineText.setVisibility(View.GONE);
                    tlineDateTitle.setVisibility(View.GONE);
                    blankLine.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Declared static so it keeps no reference to the activity, only to the row's ImageView. A
     * recycled row shows only its latest load's bitmap; an earlier load that finishes late is
     * dropped.
     */
    private static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap>
    {
        private final String path;
        private final ImageView imageView;
        private final int width;
        private final int height;

        BitmapLoadTask(String path, ImageView imageView, int width, int height)
        {
            this.path = path;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
            // Runs on the main thread from bindView. Setting itself as the tag makes this task the
            // row's current load until bindView clears the tag or a newer task replaces it.
            imageView.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            return decodeBitmap(params);
        }

        protected void onPostExecute(Bitmap result)
        {
            showBitmap(result);
        }

        protected Bitmap decodeBitmap(Void... params)
        {
            // FamilyTreeUtils.decodeSampledBitmap is given the target width and height, and it
            // runs on the background thread.
            return FamilyTreeUtils.decodeSampledBitmap(path, width, height);
        }

        protected void showBitmap(Bitmap result)
        {
            // The tag is compared by identity, so a result arriving after the row was rebound is
            // dropped.
            if (imageView.getTag() == this)
            {
                imageView.setImageBitmap(result);
            }
        }
    }
}
