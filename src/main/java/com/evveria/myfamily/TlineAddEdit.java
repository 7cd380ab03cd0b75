/*
 * Lets the user write or edit one timeline entry for a contact: styled text plus an optional
 * photo, stored through FamilyDatabase. onCreate reads the contact id, the mode and the entry id
 * from the intent extras. In edit mode it also loads the stored entry, fits its photo to the
 * screen and shows its date; in both modes it shows the contact's name and thumbnail. The text,
 * format fields and photo path live in fields shared by the click handlers, the format dialog
 * callback and SaveTask, and three flags record what changed since loading. A picked photo comes
 * back through onActivityResult and is decoded in LoadImageTask; SaveTask later copies it into the
 * timeline folder, inserts or updates the row, and either closes the screen or resets it for a new
 * entry.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles its own clicks: onClick dispatches on the view id for the photo, format, save,
 * save-and-add and cancel buttons registered in onCreate.
 */
public class TlineAddEdit extends AppCompatActivity implements View.OnClickListener {
    /**
     * Uri of the last image returned by the chooser. SaveTask reads this activity field when
     * copying, so it must be set before a save that includes a picked photo.
     */
    private Uri photoUri;
    private ImageView photoView;
    private EditText textEditor;
    private LinearLayout dateTitleLayout;
    private TextView titleView;
    /**
     * Holds the ADD_EDIT extra. Only the exact value "Add" selects add behaviour, and any other
     * value is treated as editing. resetToNewItem switches it to "Add" after a save-and-add.
     */
    private String mode;
    /**
     * Created when the activity object is constructed. Each use below opens it, makes one call and
     * closes it again.
     */
    private FamilyDatabase database = new FamilyDatabase(this);
    private long contactId;
    /**
     * Row id of the entry being edited. queryTline and updateTline use it, and add mode ignores
     * it.
     */
    private long timelineId;
    private SharedPreferences prefs;
    /**
     * Text as loaded from the database, or empty in add mode; it is compared with the editor's
     * text to set textChanged.
     */
    private String savedText;
    /**
     * Editor text captured at the moment of a format, save or cancel action. The update in
     * SaveTask writes this field rather than its own text.
     */
    private String currentText;
    /**
     * Format applied to the editor and written with the entry. textColor must be a string
     * Color.parseColor accepts, such as the "#000000" default, and fontSize is in sp.
     */
    private String textColor;
    private int fontSize;
    private int gravity;
    private boolean bold;
    private boolean italic;
    /**
     * Stored time of the edited entry. It is set only in edit mode and passed back on update so
     * the entry keeps its time.
     */
    private long tlineTimeMilli;
    /**
     * File name relative to FamilyTreeUtils.timelinePath, with a leading slash when built here;
     * empty means the entry has no photo.
     */
    private String photoPath;
    /**
     * Change flags checked before closing or updating. textChanged is recomputed from savedText on
     * each check, while formatChanged and photoChanged are only ever set to true in this class.
     */
    private boolean textChanged = false;
    private boolean formatChanged = false;
    private boolean photoChanged = false;
    /**
     * Name of the calling screen from the FROM_ACTIVITY extra; onPause compares it with
     * "TlineMainDetail".
     */
    private String fromActivity;
    private int screenWidth;
    private int screenHeight;
    private int headerHeight;
    /**
     * Vertical room for a photo: the screen height minus the header, and in edit mode minus the
     * date title as well. It bounds both the stored photo shown in onCreate and picked images in
     * loadScaledBitmap.
     */
    private int availableHeight;
    /**
     * Whether the chooser lists camera apps. It is only ever set to true, so once set the camera
     * stays offered for later picks.
     */
    private boolean cameraRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tline_add_edit);

        String language = Locale.getDefault().getLanguage();

        // Private preferences file; onPause reads its isMainDetail flag.
        prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);

        /* get data passed from the calling activity */
        Bundle bundleReceived = getIntent().getExtras();
        // The intent must carry extras, because getExtras() is used without a null check and
        // ADD_EDIT is compared with equals below.
        contactId = bundleReceived.getLong("CONTACT_ID");
        fromActivity = bundleReceived.getString("FROM_ACTIVITY");
        mode = bundleReceived.getString("ADD_EDIT"); // "Add" or edit
        timelineId = bundleReceived.getLong("TLINE_ID");

        photoView = findViewById(R.id.tline_image);
        textEditor = findViewById(R.id.tline_text);
        titleView = findViewById(R.id.add_edit_choice);
        dateTitleLayout = findViewById(R.id.tline_date_title);
        TextView tlineDayTitle = findViewById(R.id.day_of_week);
        TextView tlineDateTitle = findViewById(R.id.cur_tline_date);
        TextView tlineTimeTitle = findViewById(R.id.cur_tline_time);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // A fixed 170 dp header, converted to pixels for the current density, is subtracted from
        // the screen height to get the room for a photo.
        headerHeight = FamilyTreeUtils.dpToPx(this, 170);
        // The view is not laid out yet during onCreate, so the title is measured for its height.
        dateTitleLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int titleHeight = dateTitleLayout.getMeasuredHeight();

        // The generic title shows first. The add or edit title posted below replaces it after a
        // short delay.
        titleView.setText(getResources().getString(R.string.timeline));

        // Add mode starts with empty text, centred bold black 14 sp text and no photo. It hides
        // the date title because the entry has no time yet.
        if (mode.equals("Add")) {
            // screen height minus header height
            availableHeight = screenHeight - headerHeight;
            savedText = "";
            currentText = "";
            textColor = "#000000";
            fontSize = 14;
            gravity = Gravity.CENTER;
            bold = true;
            italic = false;
            photoPath = "";
            dateTitleLayout.setVisibility(View.GONE);

            // The Handler binds to the main thread's looper, so the title swap runs on the UI
            // thread 2000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(getResources().getString(R.string.timeline_add));
                }
            }, 2000);
        } else { // edit
            // screen height minus header height, minus the date title height
            availableHeight = screenHeight - headerHeight - titleHeight;

            database.open();
            // The cursor is read after the database is closed, so this relies on queryTline
            // returning an already-positioned cursor whose data stays readable.
            Cursor cursor = database.queryTline(timelineId); // get the item only
            database.close();
            // Columns come in the order queryTline returns them: time, text, colour, size,
            // gravity, bold, italic and photo file name. Bold and italic are stored as 1 for true.
            tlineTimeMilli = cursor.getLong(0);
            savedText = cursor.getString(1);
            textColor = cursor.getString(2);
            fontSize = cursor.getInt(3);
            gravity = cursor.getInt(4);
            bold = cursor.getInt(5) == 1;
            italic = cursor.getInt(6) == 1;
            photoPath = cursor.getString(7);
            cursor.close();
            // Editing starts from the stored text, so textChanged stays false until the editor
            // differs from savedText.
            currentText = savedText;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(getResources().getString(R.string.timeline_edit));
                }
            }, 1500);

            dateTitleLayout.setVisibility(View.VISIBLE);
            // set the item title (date, day of week, time)
            String dayOfWeek;
            String showDate;
            String showTime;
            // Day, date and time are formatted from the stored millis using the device language
            // code read at the start of onCreate.
            dayOfWeek = FamilyTreeUtils.getDayName(tlineTimeMilli, language);
            showDate = FamilyTreeUtils.formatMillisDate(tlineTimeMilli, language);
            showTime = FamilyTreeUtils.formatMillisTime(tlineTimeMilli, language);
            if (tlineDayTitle != null)
                tlineDayTitle.setText(dayOfWeek);
            if (tlineDateTitle != null)
                tlineDateTitle.setText(showDate);
            if (tlineTimeTitle != null)
                tlineTimeTitle.setText(showTime);

            // A stored photo is shown only if its file still exists. A missing file leaves the
            // image view empty and raises no error.
            if (!photoPath.isEmpty()) {
                String imagePath = FamilyTreeUtils.timelinePath + photoPath;
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    Bitmap bitmap;
                    float photoRatio;

                    // The first decode reads only the pixel size, so learning the photo's shape
                    // uses no bitmap memory.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, bounds);

                    int photoWidth = bounds.outWidth;
                    int photoHeight = bounds.outHeight;
                    int bitmapAreaWidth;
                    int bitmapAreaHeight;

                    bounds.inJustDecodeBounds = false;

                    // The photo's shape is compared with the area's without truncation: a
                    // 2000x3000 photo (0.67) with 1080x1500 available (0.72) fits the height.
                    photoRatio = (float) photoWidth / photoHeight;
                    if (photoRatio < (float) screenWidth / availableHeight) {
                        // high-height photo - height of displayed bitmap restricted by height of bitmap area
                        bitmapAreaHeight = availableHeight;
                        // The area height is fixed to the available height and the width follows
                        // the photo's aspect. For example, a 1000x2000 photo with 1200 available
                        // gives 600x1200.
                        bitmapAreaWidth = Math.round(bitmapAreaHeight * photoWidth / photoHeight);
                    } else {
                        // high-width photo - width of displayed bitmap restricted by width of bitmap area
                        bitmapAreaWidth = screenWidth;
                        // The area width is the screen width and the height follows the aspect.
                        // For example, 2000x1000 on a 1080 screen gives 1080x540.
                        bitmapAreaHeight = Math.round(bitmapAreaWidth * photoHeight / photoWidth);
                    }
                    // The target size goes to the shared sampled decoder, which scales the image
                    // down before it reaches the view.
                    bitmap = FamilyTreeUtils.decodeSampledBitmap(imagePath, bitmapAreaWidth, bitmapAreaHeight);
                    if (photoView != null)
                        photoView.setImageBitmap(bitmap);
                }
            }

        }

        // set event handlers
        ImageView tlineSave = findViewById(R.id.tline_save);
        // Save and save-and-add both lead to onClick. The finish flag passed on from there decides
        // whether the screen closes or resets after saving.
        if (tlineSave != null)
            tlineSave.setOnClickListener(this);

        ImageView tlineSaveAdd = findViewById(R.id.tline_save_add);
        if (tlineSaveAdd != null)
            tlineSaveAdd.setOnClickListener(this);

        ImageView tlineCancel = findViewById(R.id.tline_cancel);
        if (tlineCancel != null)
            tlineCancel.setOnClickListener(this);

        // The editor gets the loaded or default values here. The format dialog callback repeats
        // the same typeface choice.
        textEditor.setText(currentText);
        textEditor.setTextColor(Color.parseColor(textColor));
        textEditor.setGravity(gravity);
        textEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Bold and italic combine into one of four typeface styles. A null typeface means the
        // default font in that style.
        if (bold && italic)
            textEditor.setTypeface(null, Typeface.BOLD_ITALIC);
        else if (bold && !italic)
            textEditor.setTypeface(null, Typeface.BOLD);
        else if (!bold && italic)
            textEditor.setTypeface(null, Typeface.ITALIC);
        else if (!bold && !italic)
            textEditor.setTypeface(null, Typeface.NORMAL);

        // get contact display name and picture for the individual entry
        database.open();
        // The contact's row supplies the name and the thumbnail shown above the entry, in both
        // modes.
        Cursor cursorDisplay = database.queryContactSummary(contactId);
        database.close();
        // Column indexes follow queryContactSummary: 0 is the name, 5 the thumbnail file, 7 the "Y"
        // picture flag and 8 the gender code.
        String contactGender = cursorDisplay.getString(8);
        String havePic = cursorDisplay.getString(7);
        String displayName = cursorDisplay.getString(0);
        String thumbnail = cursorDisplay.getString(5);
        cursorDisplay.close();

        TextView displayView = findViewById(R.id.name);
        if (displayView != null)
            displayView.setText(displayName);

        ImageView thumbImage = findViewById(R.id.thumbnail);
        if (thumbImage != null) {
            // The stored thumbnail is shown only when the picture flag is "Y" and its file exists
            // under familyPath. Otherwise gender "M" gets the male drawable and any other code
            // gets the female one.
            if (havePic.equals("Y")) {
                File contactPic = new File(FamilyTreeUtils.familyPath + thumbnail);
                if (contactPic.exists())
                    thumbImage.setImageURI(Uri.fromFile(contactPic));
                else {
                    if (contactGender.equals("M"))
                        thumbImage.setImageResource(R.drawable.male);
                    else
                        thumbImage.setImageResource(R.drawable.female);
                }
            } else if (contactGender.equals("M"))
                thumbImage.setImageResource(R.drawable.male);
            else
                thumbImage.setImageResource(R.drawable.female);
        }

        // set event handlers for the icon picture and format buttons
        ImageView addPhoto = findViewById(R.id.add_tline_image);
        if (addPhoto != null)
            addPhoto.setOnClickListener(this);

        ImageView formatText = findViewById(R.id.tline_format_font);
        if (formatText != null)
            formatText.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Returning from the detail screen leaves navigation to the back stack. From anywhere
        // else, closing with at least one saved entry opens the summary or detail timeline, chosen
        // by the isMainDetail preference (default true). A pause for the photo chooser stays.
        if (isFinishing() && !fromActivity.equals("TlineMainDetail")) {
            // check if there were any entries and if yes move to the timeline screen
            // if there are no entries, stay put for the next entry
            database.open();
            // The check runs at finish time, so an entry saved during this visit counts.
            boolean hasTlineEntries = database.hasTlines(contactId);
            database.close();
            if (hasTlineEntries) {
                Intent mainDetail;
                if (prefs.getBoolean("isMainDetail", true))
                    mainDetail = new Intent(this, TlineMainDetail.class);
                else
                    mainDetail = new Intent(this, TlineMainSummary.class);
                // pass on the contact
                mainDetail.putExtra("CONTACT_ID", contactId);
                // The list screen is started while this one finishes, so the user lands on it in
                // place of this screen.
                startActivity(mainDetail);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Request code 20 marks the image chooser so
        // onActivityResult can recognise its result.
        switch (v.getId()) {
            case R.id.add_tline_image:
                // From Android M the camera permission is checked at run time. Without it, request
                // code 2 is sent and onRequestPermissionsResult opens the chooser afterwards. On
                // older versions the camera is always offered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraRequested = true;
                        startActivityForResult(createImagePickerIntent(), 20);
                    } else {
                        // ask for the camera permission
                        String[] permissionRequested = {Manifest.permission.CAMERA};
                        ActivityCompat.requestPermissions(this, permissionRequested, 2);
                    }
                } else {
                    cameraRequested = true;
                    startActivityForResult(createImagePickerIntent(), 20);
                }
                break;
            case R.id.tline_format_font:
                // Text that is empty or only whitespace can't be formatted. In that case the
                // editor is cleared, a toast asks for text and the keyboard opens on the editor.
                if (textEditor.getText().toString().trim().length() == 0) {
                    textEditor.setText("");
                    FamilyTreeUtils.showToast(TlineAddEdit.this, getString(R.string.write_something_first), R.color.orange);
                    textEditor.requestFocus();
                    InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(textEditor, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // The text is captured before the dialog opens so the dialog receives the
                    // editor's current wording.
                    currentText = textEditor.getText().toString();
                    showFormatDialog(contactId);
                }
                break;
            // Save closes the screen after saving; in edit mode saveItem asks for confirmation
            // first.
            case R.id.tline_save:
                if (mode.equals("Add"))
                    saveNewItem(true);
                else { // update
                    saveItem(true);
                }
                break;
            // Save-and-add passes false, so after saving the form is reset for a new entry instead
            // of closing.
            case R.id.tline_save_add:
                if (mode.equals("Add"))
                    saveNewItem(false);
                else // update
                    saveItem(false);
                break;
            case R.id.tline_cancel:
                // In add mode, an empty editor with no photo closes at once, and anything entered
                // brings up the discard dialog. The two conditions are exact opposites, so only
                // one branch acts.
                if (mode.equals("Add")) {
                    if (textEditor.getText().toString().equals("") && photoView.getDrawable() == null)
                        finish();
                    if (!(textEditor.getText().toString().equals("") && photoView.getDrawable() == null))
                        showUnsavedDialog(getString(R.string.entered_data_not_saved));
                } else {
                    // In edit mode textChanged is refreshed from the editor first. The screen
                    // closes only when nothing changed; otherwise the discard dialog is shown.
                    currentText = textEditor.getText().toString();
                    textChanged = !savedText.equals(currentText);
                    if (!textChanged && !formatChanged && !photoChanged) {
                        finish();
                    }
                    if (textChanged || formatChanged || photoChanged)
                        showUnsavedDialog(getString(R.string.changes_made_not_saved));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the camera request from onClick. The chooser opens either way; after a denial
        // cameraRequested keeps its earlier value, so camera apps appear only if they were offered
        // before.
        if (requestCode==2) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                cameraRequested = true;
            startActivityForResult(createImagePickerIntent(), 20);
        }
    }

    /**
     * Asks whether to throw away unsaved input. Close finishes without saving and Cancel keeps the
     * form. The other confirmation dialogs reuse the same layout with a different title and
     * question.
     */
    private void showUnsavedDialog(String message) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog_cancel_action,
                (ViewGroup) findViewById(R.id.layout_root));

        alertDialogBuilder.setView(layout);

        TextView title = layout.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.tline_not_saved));

        TextView question = layout.findViewById(R.id.dialog_question);
        question.setText(message);

        // set positive button
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.case_upper_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel the action - return to previous screen, changes not saved
                        finish();
                    }
                });

        // set negative button
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // just close the dialog box - stay on form
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        alertDialogBuilder.create();

        // show the alert dialog
        alertDialogBuilder.show();
    }

    /**
     * Inserts a new entry from the editor. Nothing is saved when the text is empty and no photo is
     * shown, but text made only of spaces still counts. A photo gets a new file name built from
     * the current time, a random number from 100000 to 999999 and the contact id. SaveTask copies
     * the photo and inserts the row, using the current millis as the entry time.
     */
    private void saveNewItem(boolean finish) {
        // check that there is text or picture for save
        if (textEditor.getText().toString().equals("") && photoView.getDrawable() == null)
            FamilyTreeUtils.showToast(this, getString(R.string.nothing_to_save), R.color.orange);
        else {
            long timestamp = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String photoFileName;
            // A photo counts as present when the image view holds a drawable. The bytes are copied
            // later from photoUri, not from the view.
            if (photoView.getDrawable() == null)
                photoFileName = "";
            else
                photoFileName = "/t" + formatter.format(new Date()) + "_" +
                        (int) (100000 + Math.random() * 900000) + "_" + contactId + ".jpg";
            String txt = textEditor.getText().toString();
            // The empty old-file name means SaveTask deletes nothing for a new entry.
            new SaveTask(true, timestamp, txt, photoFileName, "", finish).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Switches the form to add mode after a save, or when the user asks. The editor and photo are
     * cleared and the date title hidden, so the photo room returns to the screen height minus the
     * header. The format fields keep their values, so the next entry starts in the current format.
     */
    private void resetToNewItem() {
        textEditor.setText("");
        photoView.setImageDrawable(null);
        mode = "Add";
        titleView.setText(getResources().getString(R.string.timeline_add));
        dateTitleLayout.setVisibility(View.GONE);
        availableHeight = screenHeight - headerHeight;
    }

    /**
     * Updates the edited entry. With no change it offers either to close or to start a new entry,
     * depending on finish. Otherwise it asks for confirmation with a message naming what changed.
     */
    private void saveItem(boolean finish) {
        // actually an update, no insert
        currentText = textEditor.getText().toString();
        textChanged = !savedText.equals(currentText);
        if (!textChanged && !formatChanged && !photoChanged) {
            if (finish)
                showCloseDialog();
            else
                showAddNewDialog();
        } else {
            // data changed, ask for save confirmation
            String messageToShow;
            // Text changes take precedence in the message. For example, when text and format
            // changed but the photo did not, the text-changed message is shown; the format
            // messages appear only when the text is unchanged.
            if (textChanged && photoChanged)
                messageToShow = getString(R.string.text_and_photo_changed);
            else if (textChanged)
                messageToShow = getString(R.string.text_changed);
            else if (formatChanged && photoChanged)
                messageToShow = getString(R.string.text_format_and_photo_changed);
            else if (formatChanged)
                messageToShow = getString(R.string.text_format_changed);
            else
                messageToShow = getString(R.string.photo_changed);

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TlineAddEdit.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.alert_dialog_cancel_action,
                    (ViewGroup) findViewById(R.id.layout_root));

            alertDialogBuilder.setView(layout);

            TextView title = layout.findViewById(R.id.title);
            title.setText(getResources().getString(R.string.update_timeline_item));

            TextView question = layout.findViewById(R.id.dialog_question);
            question.setText(messageToShow);

            // set positive button: Save
            alertDialogBuilder.setPositiveButton(getString(R.string.save_capital), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // update the item
                            // check if want to update text only or also photo
                            if (!photoChanged) {
                                // no photo change
                                database.open();
                                // Without a new photo the row is updated at once on the UI thread,
                                // keeping the stored time and photo file name.
                                database.updateTline(timelineId, tlineTimeMilli, currentText, textColor, fontSize, gravity, bold, italic, photoPath);
                                database.close();
                                if (finish) {
                                    FamilyTreeUtils.showToast(TlineAddEdit.this, getString(R.string.data_saved), R.color.dark_green);
                                    finish();
                                } else {
                                    FamilyTreeUtils.showToast(TlineAddEdit.this, getString(R.string.data_saved_ready_to_add), R.color.dark_green);
                                    resetToNewItem();
                                }
                            } else {
                                // first save new photo and after successful completion
                                // save text and photo in database
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
                                // Uses the same naming scheme as saveNewItem, with an English
                                // locale for the date digits.
                                String photoFileName = "/t" + formatter.format(new Date()) + "_" +
                                        (int) (100000 + Math.random() * 900000) + "_" + contactId + ".jpg";
                                // tlineTimeMilli is passed as the timestamp so the update keeps the
                                // entry's original time. photoPath is passed as the old file, to
                                // be deleted after the copy.
                                new SaveTask(false, tlineTimeMilli, currentText, photoFileName, photoPath, finish).
                                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }
                    });

            // set negative button: Cancel
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // just close the dialog box - stay on form
                            dialog.dismiss();
                        }
                    });

            // create alert dialog
            alertDialogBuilder.create();

            // show the alert dialog
            alertDialogBuilder.show();
        }
    }

    /**
     * Shown when Save is pressed in edit mode with nothing changed. Close finishes without writing
     * anything.
     */
    private void showCloseDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog_cancel_action,
                (ViewGroup) findViewById(R.id.layout_root));

        alertDialogBuilder.setView(layout);

        TextView title = layout.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.update_timeline_item));
        TextView question = layout.findViewById(R.id.dialog_question);
        question.setText(R.string.no_change_of_data_close_screen);

        // set positive button
        alertDialogBuilder.setPositiveButton(getString(R.string.case_upper_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // close current screen
                        finish();
                    }
                });
        // set negative button
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // just close the dialog box - stay on form
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        alertDialogBuilder.create();

        // show the alert dialog
        alertDialogBuilder.show();
    }

    /**
     * Shown when save-and-add is pressed in edit mode with nothing changed. Add resets the form
     * without writing to the database.
     */
    private void showAddNewDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog_cancel_action,
                (ViewGroup) findViewById(R.id.layout_root));

        alertDialogBuilder.setView(layout);

        TextView title = layout.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.update_timeline_item));
        TextView question = layout.findViewById(R.id.dialog_question);
        question.setText(getResources().getString(R.string.no_change_data_add_new));

        // set positive button
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.case_capital_add),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reset fields to enable creation of a new entry
                        resetToNewItem();
                        FamilyTreeUtils.showToast(TlineAddEdit.this, getString(R.string.ready_add_item), R.color.orange);
                        dialog.dismiss();
                    }
                });

        // set negative button
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // just close the dialog box - stay on form
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        alertDialogBuilder.create();

        // show the alert dialog
        alertDialogBuilder.show();
    }

    /**
     * Opens FontFormatDialog seeded with the current text and format. Its callback copies the
     * chosen values into the shared format fields, which later saves write, and restyles the
     * editor at once. The passed id is stored in the contactId field; onClick passes that same
     * field.
     */
    private void showFormatDialog(long contactId) {
        this.contactId = contactId;

        // function called when the format button is clicked
        FontFormatDialog formatDialog = new FontFormatDialog(this, currentText, textColor, fontSize,
                gravity, bold, italic, new FontFormatDialog.FormatListener() {
            @Override
            public void onFormatSet(String nTextColor, int nFontSize, int nGravity, boolean nBold,
                                          boolean nItalic, boolean nFormatChanged) {
                // apply the chosen format to the editor
                textColor = nTextColor;
                fontSize = nFontSize;
                gravity = nGravity;
                bold = nBold;
                italic = nItalic;
                // The dialog decides whether anything changed; reopening it and keeping the same
                // values keeps an earlier change.
                formatChanged |= nFormatChanged;
                textEditor.setTextColor(Color.parseColor(textColor));
                textEditor.setGravity(gravity);
                textEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                if (bold && italic)
                    textEditor.setTypeface(null, Typeface.BOLD_ITALIC);
                else if (bold)
                    textEditor.setTypeface(null, Typeface.BOLD);
                else if (italic)
                    textEditor.setTypeface(null, Typeface.ITALIC);
                else
                    textEditor.setTypeface(null, Typeface.NORMAL);
            }
        });
        formatDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // handle result of pick image chooser
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 20 is handled. A cancelled chooser leaves the photo
        // and photoChanged as they were.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            photoChanged = true;
            photoUri = resolvePickedUri(data);
            try {
                // The old image is cleared first. The view then stays empty until the background
                // decode finishes, and stays empty if the decode fails.
                photoView.setImageDrawable(null);
                // load the bitmap in background and show it in the photo view
                new LoadImageTask(photoUri, photoView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Decodes a picked image off the UI thread with loadScaledBitmap and sets it on the target
     * view. It keeps its own reference to the Uri it was given.
     */
    private class LoadImageTask extends AsyncTask<Void, Integer, Bitmap> {
        private Uri photoUri;
        private ImageView target;

        LoadImageTask(Uri imgUri, ImageView imgView) {
            photoUri = imgUri;
            target = imgView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return loadScaledBitmap(photoUri);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                target.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Reads the image twice through the content resolver: first only its size, then its pixels at
     * a power-of-two reduction. The longer side is compared with its limit, which is the available
     * height for a taller image and the screen width otherwise; a square image counts as wide.
     */
    public Bitmap loadScaledBitmap(Uri uri) throws IOException {
        Bitmap bitmap;
        Bitmap.Config conf= Bitmap.Config.ARGB_8888;

        java.io.InputStream input = getContentResolver().openInputStream(uri);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bounds.inDither = true;
        bounds.inPreferredConfig = conf;

        BitmapFactory.decodeStream(input, null, bounds);
        if (input != null) {
            input.close();
        }
        // A size of -1 means the bounds decode could not read an image, so null is returned
        // without opening the stream again.
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
            return null;
        }
        int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
                : bounds.outWidth;
        int maxSize;
        if (bounds.outHeight > bounds.outWidth) {
            // high-height photo, restricted by the available height
            maxSize = availableHeight;
        } else {
            // high-width photo, restricted by the screen width
            maxSize = screenWidth;
        }
        // The quotient of two ints is a whole number before it becomes a double. A 4000x3000 image
        // on a 1080-wide screen gives 4000 / 1080 = 3, so calcSampleSize returns 2 and the decode
        // is 2000x1500. An image within its limit gets ratio 1 and decodes at full size.
        double ratio = (originalSize > maxSize) ? (originalSize / maxSize)
                : 1.0;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = calcSampleSize(ratio);
        opts.inDither = true;
        opts.inPreferredConfig = conf;
        input = getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, opts);
        if (input != null) {
            input.close();
        }
        return bitmap;
    }

    /**
     * Turns a shrink ratio into BitmapFactory's inSampleSize, the largest power of two not above
     * the ratio: 3.0 gives 2, 5.0 gives 4 and 8.0 gives 8. A ratio below 1 gives 1, which means no
     * reduction.
     */
    private static int calcSampleSize(double ratio) {
        int n = (int) Math.floor(ratio);
        if (n == 0) return 1;

        return Integer.highestOneBit(n);
    }

    /**
     * Decides where the picked image is. A result with no data or no data Uri, or one whose action
     * is image capture, points to the camera output file; otherwise the returned content Uri is
     * used.
     */
    protected Uri resolvePickedUri(android.content.Intent data) {
        boolean isFromCamera = false;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isFromCamera = action != null
                    && action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            isFromCamera = true;
        }
        return isFromCamera ? cameraOutputUri() : data.getData();
    }

    /**
     * Every capture uses the same fixed file name in the external cache, so a new capture is
     * written to the same file as the last. Returns null when the external cache directory is
     * unavailable, and camera intents then get no output extra.
     */
    private android.net.Uri cameraOutputUri() {
        android.net.Uri outputFileUri = null;
        java.io.File getImage = this.getExternalCacheDir();
        if (getImage != null) {
            outputFileUri = android.net.Uri.fromFile(new java.io.File(getImage
                    .getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }

    /**
     * Builds one chooser that lists each matching app explicitly. Camera apps come first when
     * cameraRequested is set, each told to write to the cache file, followed by each app that
     * returns an image for ACTION_GET_CONTENT.
     */
    public Intent createImagePickerIntent() {

        android.net.Uri outputFileUri = cameraOutputUri();

        java.util.List<android.content.Intent> allIntents = new java.util.ArrayList<android.content.Intent>();
        android.content.pm.PackageManager packageManager = this.getPackageManager();

        // collect all camera intents if the camera was requested
        if (this.cameraRequested) {
            android.content.Intent captureIntent = new android.content.Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            java.util.List<android.content.pm.ResolveInfo> listCam = packageManager
                    .queryIntentActivities(captureIntent, 0);
            for (android.content.pm.ResolveInfo res : listCam) {
                android.content.Intent intent = new android.content.Intent(
                        captureIntent);
                // Each copy is pinned to one app's activity, so the chooser shows that app as its
                // own entry.
                intent.setComponent(new android.content.ComponentName(
                        res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(res.activityInfo.packageName);
                if (outputFileUri != null) {
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
                }
                allIntents.add(intent);
            }
        }

        // collect all gallery intents
        android.content.Intent galleryIntent = new android.content.Intent(
                android.content.Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<android.content.pm.ResolveInfo> listGallery = packageManager
                .queryIntentActivities(galleryIntent, 0);
        for (android.content.pm.ResolveInfo res : listGallery) {
            android.content.Intent intent = new android.content.Intent(
                    galleryIntent);
            intent.setComponent(new android.content.ComponentName(
                    res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }

        // the main intent defaults to the last one, the documents UI is preferred if present
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        for (android.content.Intent intent : allIntents) {
            if (intent.getComponent().getClassName()
                    .equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        allIntents.remove(mainIntent);

        // create a chooser from the main  intent
        android.content.Intent chooserIntent = Intent.createChooser(mainIntent,
                getString(R.string.select_source));

        // add all other intents
        chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS,
                allIntents.toArray(new android.os.Parcelable[allIntents.size()]));

        return chooserIntent;
    }

    /**
     * Saves in two stages. doInBackground copies the picked image from the activity's photoUri
     * into the timeline folder, deletes the replaced file and returns "OK" or "NotOK".
     * onPostExecute then writes the row on the UI thread and closes or resets the screen. The
     * format values are read from the activity's fields when onPostExecute runs, not captured at
     * construction.
     */
    class SaveTask extends AsyncTask<String, Integer, String> {
        private boolean isNewItem;
        private long timestamp;
        private String text;
        private String oldPhotoPath;
        private String newPhotoPath;
        private boolean finishOnSave;

        /**
         * isNew picks insert or update. Both file names are relative to
         * FamilyTreeUtils.timelinePath, and an empty new name means there is no photo to copy.
         */
        SaveTask(boolean isNew, long timestamp, String txt, String newPhotoFileName, String oldPhotoFileName, boolean finishOnSave) {
            isNewItem = isNew;
            text = txt;
            this.timestamp = timestamp;
            oldPhotoPath = oldPhotoFileName;
            newPhotoPath = newPhotoFileName;
            this.finishOnSave = finishOnSave;
        }

        @Override
        protected String doInBackground(String... param) {
            // copy the picked photo to the timeline folder and delete the old photo in order to save space
            // an entry without a photo has nothing to copy
            if (newPhotoPath.isEmpty())
                return "OK";
            InputStream in;
            OutputStream out = null;
            try {
                in = getContentResolver().openInputStream(photoUri);
                File newFile = new File(FamilyTreeUtils.timelinePath + newPhotoPath);
                try {
                    out = new FileOutputStream(newFile);
                } catch (Exception e) {
                    // target file could not be created - nothing is copied
                }
                // If the target file cannot be created, nothing is copied and "NotOK" is
                // reported, so the old photo is kept and no database write happens.
                if (out == null) {
                    if (in != null) {
                        in.close();
                    }
                    return "NotOK";
                } else {
                    try {
                        // The image is streamed in 4 KB blocks, so a large photo is never held in
                        // memory whole.
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } catch (Exception e) {
                        // delete the partially-copied file
                        if (newFile.exists())
                            newFile.delete();
                        // A failure during the copy also reports "NotOK".
                        return "NotOK";
                    } finally {
                        // Both streams are closed whether or not the copy succeeded, and a failure
                        // while closing the output is ignored.
                        try {
                            out.close();
                        } catch (Exception e) {
                            // ignore
                        }
                        if (in != null) {
                            in.close();
                        }

                    }
                }
            } catch (Exception e) {
                // the picked photo could not be opened - nothing is copied
                return "NotOK";
            }

            // delete the old image if there is one - ignore errors
            try {
                // The old photo is deleted after the new one is copied. An update whose copy fails
                // returns earlier and leaves the old file in place. An empty name, as for new
                // items, deletes nothing.
                if (!oldPhotoPath.isEmpty()) {
                    File fileToDelete = new File(FamilyTreeUtils.timelinePath + oldPhotoPath);
                    if (fileToDelete.exists())
                        fileToDelete.delete();
                }
            } catch (Exception e) {
                // ignore
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String copyResult) {
            // Every failure, whether opening the source, creating the file or copying, shows the
            // same not_enough_space toast and leaves the database unchanged.
            if (copyResult.equals("NotOK"))
                FamilyTreeUtils.showToast(TlineAddEdit.this, getString(R.string.not_enough_space), R.color.orange);
            else {
                // save the data in database
                database.open();
                // For new items, timestamp is the current time and becomes the entry's time.
                // For updates, the caller passes tlineTimeMilli, keeping the entry's original time.
                if (isNewItem)
                    database.insertTline(contactId, timestamp, text, textColor, fontSize, gravity, bold, italic, newPhotoPath);
                else
                    // update
                    database.updateTline(timelineId, timestamp, currentText, textColor, fontSize, gravity, bold, italic, newPhotoPath);
                database.close();

                // finishOnSave comes from the button pressed. Save closes the screen, while
                // save-and-add keeps it open in add mode.
                if (finishOnSave) {
                    FamilyTreeUtils.showToast(TlineAddEdit.this, getString(R.string.data_saved), R.color.dark_green);
                    finish();
                } else {
                    FamilyTreeUtils.showToast(TlineAddEdit.this, getString(R.string.data_saved_ready_to_add), R.color.dark_green);
                    resetToNewItem();
                }
            }
        }

    }
}
