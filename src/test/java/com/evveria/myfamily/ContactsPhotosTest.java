/*
 * Robolectric tests that run the contact and photo screens through whole jobs. Each test builds an
 * activity and clicks its views. When an activity is started for a result, the test builds that
 * screen from the captured intent and hands its result back with receiveResult. Checks cover
 * toasts, views, pixels of decoded JPEGs and rows read from FamilyDatabase. setUp registers
 * MediaProvider as the media store, so images added by addMediaImage are the ones PhotoAdd and
 * ImageFolders list. LockedProvider serves a picked image that opens only with
 * READ_EXTERNAL_STORAGE. Pixel checks use thresholds because JPEG compression shifts colours
 * slightly.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Contacts and photos jobs: add and edit a member with the date screens, remarks, thumbnail crop, photos
// added to a member's album from a device folder or the camera, and the ImageFolders log.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsPhotosTest {

    /**
     * Stored for a missing date; it is compared with the saved death date when none was entered.
     */
    private static final long NO_DATE = -9876987654321L;

    private Application app;
    /**
     * Opened in setUp and closed in tearDown. Tests use it both to seed contacts and to read
     * results back.
     */
    private FamilyDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage and camera are granted up front. The permission test denies
        // READ_EXTERNAL_STORAGE again inside itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Thumbnails are written under familyPath, so the folder must exist before any crop saves
        // a file.
        new File(FamilyTreeUtils.familyPath).mkdirs();
        // The media table is static and onCreate builds it only when it is null, so clearing it
        // here keeps one test's images out of the next.
        MediaProvider.images = null;
        // "media" is MediaStore's authority, so MediaStore.Images URIs resolved by the app land in
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        db = new FamilyDatabase(app);
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
        // Null when no test touched the media provider's table.
        if (MediaProvider.images != null) MediaProvider.images.close();
    }

    @Test
    public void addMemberRefusesEmptyNameAndWrongDateThenSaves() throws Exception {
        Intent start = new Intent(app, ContactCreate.class)
                .putExtra("ACTIVITY_TITLE", app.getString(R.string.set_text_female_contact))
                .putExtra("MEMBER_TO_ADD", "addFemale");
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        ContactCreate create = Robolectric.buildActivity(ContactCreate.class, start).setup().get();

        create.findViewById(R.id.button_save).performClick();
        assertEquals("Please enter a name", toastText());
        assertFalse(create.isFinishing());
        assertEquals(0, count("SELECT * FROM contact"));

        ((EditText) create.findViewById(R.id.editName)).setText(" Ann ");
        create.findViewById(R.id.editBirthDate).performClick();
        // Robolectric only records the started intent. The date screen is built from that intent,
        // and its result intent is later handed back to create with receiveResult.
        Intent dateIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(DateSettingNoContact.class.getName(), dateIntent.getComponent().getClassName());
        DateSettingNoContact dates = Robolectric.buildActivity(DateSettingNoContact.class, dateIntent).setup().get();
        // The name arrives with its spaces; the saved row at the end shows it trimmed.
        assertEquals(" Ann ", ((TextView) dates.findViewById(R.id.name)).getText().toString());
        // Day 31 of month 2 is refused with a toast, and the screen stays open.
        typeDate(dates, R.id.birthDay, "31", "2", "1980");
        dates.findViewById(R.id.btn_save).performClick();
        assertEquals("Invalid birth date", toastText());
        assertFalse(dates.isFinishing());
        typeDate(dates, R.id.birthDay, "15", "6", "1980");
        dates.findViewById(R.id.btn_save).performClick();
        assertTrue(dates.isFinishing());
        shadowOf(create).receiveResult(dateIntent, Activity.RESULT_OK, shadowOf(dates).getResultIntent());
        TextView age = create.findViewById(R.id.textAge);
        assertFalse(age.getText().toString().isEmpty());

        // show age off: clearing a date must not bring the age back
        create.findViewById(R.id.showAgeContainer).performClick();
        // The age stays empty here because of the show-age tap just before.
        create.findViewById(R.id.cancel_death_date).performClick();
        assertEquals("", age.getText().toString());

        create.findViewById(R.id.favoriteContainer).performClick();
        create.findViewById(R.id.other_data).performClick();
        ((EditText) create.findViewById(R.id.editMobile)).setText("0123");
        create.findViewById(R.id.button_save).performClick();
        assertTrue(create.isFinishing());
        // query() has already moved to the first row, so columns are read by index in the order of
        // this SELECT.
        Cursor row = query("SELECT name, gender, hp, birth_date, death_date, show_age, favorite, mumId, thumbnailFile FROM contact");
        assertEquals("Ann", row.getString(0));
        assertEquals("F", row.getString(1));
        assertEquals("0123", row.getString(2));
        assertEquals(date("15/06/1980"), row.getLong(3));
        assertEquals(NO_DATE, row.getLong(4));
        // One tap each on the show-age and favourite rows leaves N and Y.
        assertEquals("N", row.getString(5));
        assertEquals("Y", row.getString(6));
        // No mother was chosen, so mumId stays 0.
        assertEquals(0, row.getLong(7));
        // A generated name such as /t12345678_123456_123456.jpg: "/t", 8 digits, two groups of 6
        // digits, ".jpg".
        assertTrue(row.getString(8).matches("/t\\d{8}_\\d{6}_\\d{6}\\.jpg"));
        row.close();
    }

    @Test
    public void editBirthDateMarksRelationshipsChanged() throws Exception {
        long id = db.insertContact(0, "/t1.jpg", "M", "Bob", "", "", date("15/06/1980"), NO_DATE, "Y", "N");
        db.setRCode("1001", id);
        Intent start = new Intent(app, ContactEdit.class).putExtra("CONTACT_ID", id).putExtra("PARENT_ACTIVITY", "FamilyTree");
        ContactEdit edit = Robolectric.buildActivity(ContactEdit.class, start).setup().get();
        assertEquals("Bob", ((TextView) edit.findViewById(R.id.name)).getText().toString());

        // From the edit screen the date field opens DateSetting, prefilled with the stored birth
        // year.
        edit.findViewById(R.id.editDeathDate).performClick();
        Intent dateIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(DateSetting.class.getName(), dateIntent.getComponent().getClassName());
        DateSetting dates = Robolectric.buildActivity(DateSetting.class, dateIntent).setup().get();
        assertEquals("1980", ((EditText) dates.findViewById(R.id.birthYer)).getText().toString());
        // A 1970 death date is earlier than the 1980 birth date, so the save is refused.
        typeDate(dates, R.id.deathDay, "1", "1", "1970");
        dates.findViewById(R.id.btn_save).performClick();
        assertEquals("Death date must be later than birth date", toastText());
        // Clearing the death date and moving the birth date one year later gives a valid result to
        // return.
        typeDate(dates, R.id.deathDay, "", "", "");
        typeDate(dates, R.id.birthDay, "15", "6", "1981");
        dates.findViewById(R.id.btn_save).performClick();
        shadowOf(edit).receiveResult(dateIntent, Activity.RESULT_OK, shadowOf(dates).getResultIntent());

        edit.findViewById(R.id.showAgeContainer).performClick();
        edit.findViewById(R.id.cancel_death_date).performClick();
        assertEquals("", ((TextView) edit.findViewById(R.id.textAge)).getText().toString());

        assertEquals("N", db.getRChanged());
        edit.findViewById(R.id.button_save).performClick();
        assertEquals("Data saved", ShadowToast.getTextOfLatestToast());
        assertEquals(date("15/06/1981"), db.queryContactSummary(id).getLong(2));
        assertEquals("Y", db.getRChanged());
        assertTrue(edit.isFinishing());
        // The screen finishes with RESULT_CANCELED even after the save, and that is what its
        // caller receives.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    @Test
    public void remarksShowOwnThumbnailAndSaveWithNoteFlag() throws Exception {
        long id = db.insertContact(0, "/t2.jpg", "F", "Cat", "", "", NO_DATE, NO_DATE, "Y", "N");
        // An all-green image at the contact's thumbnail path, flagged with markThumbnail, lets the
        // pixel check below tell the thumbnail apart from any other image.
        writeImage(new File(FamilyTreeUtils.familyPath + "/t2.jpg"), 60, 60, Color.GREEN, Color.GREEN);
        db.markThumbnail(id);
        ActivityController<ContactEdit> editController = Robolectric.buildActivity(ContactEdit.class,
                new Intent(app, ContactEdit.class).putExtra("CONTACT_ID", id)).setup();
        ContactEdit edit = editController.get();
        assertEquals(R.drawable.ic_note_without_yellow, noteIcon(edit));
        edit.findViewById(R.id.remarks).performClick();
        Intent remarksIntent = shadowOf(edit).getNextStartedActivity();

        Remarks remarks = Robolectric.buildActivity(Remarks.class, remarksIntent).setup().get();
        assertEquals("Cat", ((TextView) remarks.findViewById(R.id.name)).getText().toString());
        int pixel = ((BitmapDrawable) ((ImageView) remarks.findViewById(R.id.thumbnail)).getDrawable())
                .getBitmap().getPixel(5, 5);
        // The thresholds allow for the colour drift of JPEG compression.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
        ((EditText) remarks.findViewById(R.id.remarks)).setText("  born in a storm  ");
        remarks.findViewById(R.id.button_save).performClick();
        assertEquals("Remarks saved", ShadowToast.getTextOfLatestToast());
        assertTrue(remarks.isFinishing());
        Cursor row = db.queryContactRemarks(id);
        assertEquals("born in a storm", row.getString(0));
        row.close();
        assertEquals("Y", db.getWRemarks(id));
        // The icon is checked again only after pause and resume.
        editController.pause().resume();
        assertEquals(R.drawable.ic_note_with_yellow, noteIcon(edit));
    }

    @Test
    public void thumbnailPickRotateAndCrop() throws Exception {
        long id = db.insertContact(0, "/t3.jpg", "M", "Dan", "", "", NO_DATE, NO_DATE, "Y", "N");
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/wide.jpg");
        writeImage(picture, 400, 200, Color.RED, Color.BLUE);
        // Registers a gallery activity and a camera activity, so intents for these actions resolve
        // to something.
        addActivity("com.gallery", Intent.ACTION_GET_CONTENT, "image/*");
        addActivity("com.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        ActivityController<CreateThumbnail> controller = Robolectric.buildActivity(CreateThumbnail.class,
                new Intent(app, CreateThumbnail.class).putExtra("CONTACT_ID", id)).setup();
        CreateThumbnail thumbnail = controller.get();

        ((ViewGroup) thumbnail.findViewById(R.id.thumbnail_buttons)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(thumbnail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser carries exactly one extra initial intent beside its target.
        assertEquals(1, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        shadowOf(thumbnail).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, thumbnail.findViewById(R.id.rotate_image_right).getVisibility());
        thumbnail.findViewById(R.id.rotate_image_right).performClick();
        thumbnail.findViewById(R.id.crop_image).performClick();

        // turned right: the red left half is now on top
        Bitmap saved = BitmapFactory.decodeFile(FamilyTreeUtils.familyPath + "/t3.jpg");
        assertEquals(350, saved.getWidth());
        assertEquals(350, saved.getHeight());
        assertTrue(Color.red(saved.getPixel(175, 20)) > 200 && Color.blue(saved.getPixel(175, 20)) < 60);
        assertTrue(Color.blue(saved.getPixel(175, 330)) > 200 && Color.red(saved.getPixel(175, 330)) < 60);
        // The eighth summary column reads Y once a thumbnail has been saved.
        assertEquals("Y", db.queryContactSummary(id).getString(7));
        assertEquals(Activity.RESULT_OK, shadowOf(thumbnail).getResultCode());

        // a photo taken with the camera lands in the temp file and is cropped the same way
        writeImage(new File(thumbnail.getExternalCacheDir(), "pickImageResult.jpeg"), 100, 100, Color.BLUE, Color.BLUE);
        shadowOf(thumbnail).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        thumbnail.findViewById(R.id.crop_image).performClick();
        // Moves the main looper on by 1.6 s, so work posted with a delay after the crop has run
        // before the file and view are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        saved = BitmapFactory.decodeFile(FamilyTreeUtils.familyPath + "/t3.jpg");
        assertTrue(Color.blue(saved.getPixel(175, 20)) > 200);
        assertTrue(Color.blue(((BitmapDrawable) ((ImageView) thumbnail.findViewById(R.id.thumbnail))
                .getDrawable()).getBitmap().getPixel(5, 5)) > 200);
    }

    @Test
    public void thumbnailPickNeedingStoragePermissionCanBeCroppedAfterGrant() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        long id = db.insertContact(0, "/t4.jpg", "F", "Eve", "", "", NO_DATE, NO_DATE, "Y", "N");
        // The file must be written before the provider is registered and before the URI is opened.
        LockedProvider.file = new File(Environment.getExternalStorageDirectory(), "Pictures/locked.jpg");
        writeImage(LockedProvider.file, 100, 100, Color.RED, Color.RED);
        Robolectric.setupContentProvider(LockedProvider.class, "locked");
        addActivity("com.gallery", Intent.ACTION_GET_CONTENT, "image/*");
        CreateThumbnail thumbnail = Robolectric.buildActivity(CreateThumbnail.class,
                new Intent(app, CreateThumbnail.class).putExtra("CONTACT_ID", id)).setup().get();
        ((ViewGroup) thumbnail.findViewById(R.id.thumbnail_buttons)).getChildAt(0).performClick();
        Intent chooser = shadowOf(thumbnail).getNextStartedActivityForResult().intent;
        shadowOf(thumbnail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://locked/1")));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(thumbnail).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, thumbnail.findViewById(R.id.crop_image).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the grant is delivered by
        // calling onRequestPermissionsResult directly.
        thumbnail.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, thumbnail.findViewById(R.id.rotate_image_right).getVisibility());
        assertEquals(View.VISIBLE, thumbnail.findViewById(R.id.crop_image).getVisibility());
        thumbnail.findViewById(R.id.crop_image).performClick();
        assertTrue(new File(FamilyTreeUtils.familyPath + "/t4.jpg").exists());
    }

    @Test
    public void photoAddFromFolderAndRemoveFromStrip() throws Exception {
        long id = db.insertContact(0, "/t5.jpg", "F", "Fay", "", "", NO_DATE, NO_DATE, "Y", "N");
        // Two images in Family and one in Trip. DATE_TAKEN 2000 makes b.jpg the newer one.
        String older = addMediaImage("Family", "a.jpg", 1000);
        String newer = addMediaImage("Family", "b.jpg", 2000);
        addMediaImage("Trip", "c.jpg", 3000);
        PhotoAdd photoAdd = Robolectric.buildActivity(PhotoAdd.class, new Intent(app, PhotoAdd.class)
                .putExtra("CONTACT_ID", id).putExtra("FROM_ACTIVITY", "photoShow")).setup().get();
        assertEquals("Photo Story (0) – Add photos", ((TextView) photoAdd.findViewById(R.id.photo_story_count)).getText().toString());

        ListView folders = photoAdd.findViewById(R.id.folder_list_view);
        // Two rows, one per bucket, even though there are three images; the grouping comes from
        // the selection that PhotoAdd sends to MediaProvider.
        assertEquals(2, folders.getAdapter().getCount());
        View familyRow = folders.getAdapter().getView(0, null, folders);
        assertEquals("Family", ((TextView) familyRow.findViewById(R.id.folder_name)).getText().toString());
        assertEquals("2", ((TextView) familyRow.findViewById(R.id.total_item)).getText().toString());
        familyRow.performClick();
        GridView grid = photoAdd.findViewById(R.id.item_grid_view);
        // The grid fills from work that ends on the main thread. The loop idles the looper every
        // 10 ms, for at most 200 rounds (about 2 s), until both images are listed.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(newer, grid.getAdapter().getItem(0));

        // A tap on the first image adds the newer one. The magnifier on the second opens a dialog
        // whose add/remove button adds the older one.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_item_image).performClick();
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.magni_image).performClick();
        clickLatestDialog(R.id.img_add_or_remove);
        assertEquals(2, count("SELECT * FROM photo WHERE contactId = " + id));
        // The older photo was added second, so it is the last path returned.
        assertEquals(older, lastPhotoPath(id));
        MyHorizontalLayout strip = photoAdd.findViewById(R.id.horizontal_gallery);
        assertEquals(2, strip.getChildCount());

        // Remove in the strip's picture dialog takes the photo out of the album, as ✕ does
        strip.getChildAt(1).findViewById(R.id.magni_image).performClick();
        clickLatestDialog(R.id.img_add_or_remove);
        assertEquals(View.GONE, strip.getChildAt(1).getVisibility());
        assertEquals(newer, lastPhotoPath(id));
        strip.getChildAt(0).findViewById(R.id.remove_image).performClick();
        assertEquals(View.GONE, strip.getChildAt(0).getVisibility());
        assertEquals(0, count("SELECT * FROM photo WHERE contactId = " + id));

        photoAdd.findViewById(R.id.folder_select).performClick();
        assertEquals(View.VISIBLE, folders.getVisibility());
    }

    @Test
    public void cameraPhotoIsAddedBeforeLeavingForPhotoShowAndAfterTheScreenIsRecreated() throws Exception {
        long id = db.insertContact(0, "/t6.jpg", "M", "Gus", "", "", NO_DATE, NO_DATE, "Y", "N");
        // The contact already has one photo before the camera is used.
        db.insertPhoto(id, addMediaImage("Family", "a.jpg", 1000));
        ActivityController<PhotoAdd> controller = Robolectric.buildActivity(PhotoAdd.class, new Intent(app, PhotoAdd.class)
                .putExtra("CONTACT_ID", id).putExtra("FROM_ACTIVITY", "mainActivity")).setup();
        PhotoAdd photoAdd = controller.get();

        photoAdd.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(photoAdd).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evveria.myfamily.provider", output.getAuthority());
        // Pausing while the camera app is in front must not finish the screen.
        controller.pause();
        assertFalse(photoAdd.isFinishing());
        // the camera app writes the photo through the granted URI
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Writes the JPEG through the content resolver, as the camera app would with the granted
        // URI.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photoAdd).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The result arrives before resume, which is the order Android delivers it in.
        controller.resume();

        String path = lastPhotoPath(id);
        assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory() + "/DCIM/Camera/"));
        assertTrue(new File(path).length() > 0);
        assertEquals(1, ((ViewGroup) photoAdd.findViewById(R.id.horizontal_gallery)).getChildCount());
        controller.pause();
        // Opened from mainActivity, the next pause finishes the screen and starts PhotoShow for
        // the same contact.
        assertTrue(photoAdd.isFinishing());
        Intent next = shadowOf(photoAdd).getNextStartedActivity();
        assertEquals(PhotoShow.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getLongExtra("CONTACT_ID", 0));

        // the screen is recreated while the camera app is in front
        Intent start = new Intent(app, PhotoAdd.class).putExtra("CONTACT_ID", id).putExtra("FROM_ACTIVITY", "photoShow");
        controller = Robolectric.buildActivity(PhotoAdd.class, start).setup();
        controller.get().findViewById(R.id.btn_camera).performClick();
        output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bundle saved = new Bundle();
        // Saves the instance state into a bundle, then destroys the activity while the camera is
        // still in front.
        controller.pause().stop().saveInstanceState(saved).destroy();
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A fresh activity is restored from the saved bundle. It never started the camera itself,
        // so the result is passed to it directly through onActivityResult.
        photoAdd = Robolectric.buildActivity(PhotoAdd.class, start).setup(saved).get();
        photoAdd.onActivityResult(100, Activity.RESULT_OK, null);
        path = lastPhotoPath(id);
        assertNotNull(path);
        assertTrue(new File(path).length() > 0);
        assertEquals(1, ((ViewGroup) photoAdd.findViewById(R.id.horizontal_gallery)).getChildCount());
    }

    @Test
    public void imageFoldersLogsEachFolder() throws Exception {
        addMediaImage("Family", "a.jpg", 1000);
        addMediaImage("Family", "b.jpg", 2000);
        addMediaImage("Trip", "c.jpg", 3000);
        ShadowLog.clear();
        Robolectric.buildActivity(ImageFolders.class).setup();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Album:");
        assertEquals(2, logs.size());
        // Family comes first, at index 0, with 2 images; Trip is second, with 1.
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("0 Family ") && logs.get(0).msg.endsWith(" 2"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("1 Trip ") && logs.get(1).msg.endsWith(" 1"));
    }

    // --- helpers ---

    private static String toastText() {
        // The app's toasts use a custom view, so their text is read from textToShow;
        // getTextOfLatestToast is used for toasts that carry plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow)).getText().toString();
    }

    private static int noteIcon(Activity activity) {
        // Gives the resource id the shown drawable was created from, so the note icon can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(R.id.remarks)).getDrawable()).getCreatedFromResId();
    }

    private static void typeDate(Activity activity, int dayId, String day, String month, String year) {
        // Day, month and year are the first three children of the row that holds dayId. An empty
        // string clears a field.
        ViewGroup row = (ViewGroup) activity.findViewById(dayId).getParent();
        ((EditText) row.getChildAt(0)).setText(day);
        ((EditText) row.getChildAt(1)).setText(month);
        ((EditText) row.getChildAt(2)).setText(year);
    }

    private static long date(String text) throws Exception {
        // Gives midnight at the start of that day in the JVM's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(text).getTime();
    }

    private Cursor query(String sql) {
        // Reads through a separate DatabaseHelper connection. The cursor is already on its first
        // row; on an empty result any column read fails.
        Cursor cursor = new DatabaseHelper(app).getReadableDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor;
    }

    private int count(String sql) {
        Cursor cursor = query(sql);
        // getCount counts every row, wherever the cursor stands.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private String lastPhotoPath(long contactId) {
        Cursor cursor = db.queryPhotoPaths(contactId);
        // Column 1 of the last row that queryPhotoPaths returns. With no photos, moveToLast fails
        // and getString throws.
        cursor.moveToLast();
        String path = cursor.getString(1);
        cursor.close();
        return path;
    }

    private static void clickLatestDialog(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog was opened.
        assertNotNull(dialog);
        dialog.findViewById(viewId).performClick();
    }

    private static void writeImage(File file, int width, int height, int left, int right) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(left);
        // The left half is painted in left and the right half in right; for a width of 400 the
        // split is at x 200.
        canvas.drawRect(0, 0, width / 2f, height, paint);
        paint.setColor(right);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the two halves close to their colours, but not exact.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    // an image file in a device folder, listed in MediaStore through the content resolver
    private String addMediaImage(String folder, String name, long dateTaken) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + folder + "/" + name);
        writeImage(file, 80, 60, Color.YELLOW, Color.GRAY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // Using folder.hashCode as BUCKET_ID gives every image with the same folder name the same
        // bucket.
        values.put(MediaStore.Images.Media.BUCKET_ID, folder.hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        // The grid's newest-first order in the tests follows DATE_TAKEN.
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The path is returned so tests can compare it with grid items and with saved photo paths.
        return file.getPath();
    }

    private void addActivity(String packageName, String action, String type) throws Exception {
        // Registers an activity component with a filter for the action, plus the MIME type when
        // one is given, so the package manager resolves matching intents to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents resolve only to filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    // The device's media store as apps targeting 28 see it: the selection goes into the WHERE clause
    // as it is, so a ") GROUP BY (" inside it groups the rows.
    public static class MediaProvider extends DeviceProvider {
        /**
         * Static, so every provider instance shares one table; setUp clears the reference and
         * tearDown closes the database.
         */
        private static SQLiteDatabase images;

        @Override
        public boolean onCreate() {
            if (images == null) {
                // An in-memory database, lost once it is closed.
                images = SQLiteDatabase.create(null);
                images.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, "
                        + "bucket_display_name TEXT, datetaken INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("images");
            // groupBy and having are null, so any grouping comes only from the selection text.
            return builder.query(images, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI: the first insert into an empty table gives the
            // EXTERNAL_CONTENT_URI followed by /1.
            return ContentUris.withAppendedId(uri, images.insert("images", null, values));
        }

        // the platform scans a file:// camera output of an app targeting 28 into a media item
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Stores the path passed in arg and returns its new content URI under EXTRA_STREAM.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    // A picked image that can be read only with READ_EXTERNAL_STORAGE, refused as the device refuses it.
    public static class LockedProvider extends DeviceProvider {
        /**
         * Set by the test before it registers this provider.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The check runs on each open, so after a grant the same URI opens without being
            // picked again.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                FileNotFoundException refused = new FileNotFoundException("Permission denied");
                // A FileNotFoundException whose cause is an ErrnoException with EACCES, the shape
                // of a refused read.
                refused.initCause(new ErrnoException("open", OsConstants.EACCES));
                throw refused;
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
