/*
 * Tests the timeline screens against a real FamilyDatabase and real files under
 * FamilyTreeUtils.timelinePath. setUp grants storage and camera permissions, creates the photo
 * folder and registers a gallery that answers image GET_CONTENT requests. It then inserts one
 * contact whose id, adam, is used by every entry and intent; tearDown closes the database. Helpers
 * write solid-colour JPEGs, build exact timestamps, insert entries and answer the photo chooser.
 * Toast texts are read through ShadowToast, whose toasts TextToast extends with a message view.
 * Tests use MainThread.waitFor for background work such as photo loads and copies, and idle for
 * posted main-thread work.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evveria.myfamily.helper.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.evveria.myfamily.MainThread.waitFor;
import static com.evveria.myfamily.MainThread.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Timeline jobs: add and edit an entry (text, format, photo), the two lists with order and view
// switch, the entry menu (edit, date/time, delete) and the full photo view.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TimelineTest.TextToast.class)
public class TimelineTest {
    // Text toasts carry their message view, as for the app's target API 28 (FamilyTreeUtils.showToast
    // colours it); Robolectric's own toasts have none.
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Calls the parent shadow's method directly; calling Toast.makeText here would
            // re-enter this same replacement.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            FrameLayout view = new FrameLayout(context);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    /**
     * Passed for both date arguments of the contact inserted in setUp.
     */
    private static final long NO_DATE = -9876987654321L;
    private Application app;
    private FamilyDatabase db;
    private SharedPreferences prefs;
    /**
     * Row id from insertContact; every entry, intent extra and query in these tests uses it.
     */
    private long adam;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // mkdirs does nothing if the folder exists; it is recreated here because one test deletes
        // it.
        new File(FamilyTreeUtils.timelinePath).mkdirs();
        // The list screens keep their order (tlineOrderUp) and view (isMainDetail) choices here,
        // and the list test reads them directly.
        prefs = app.getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);
        // a gallery the photo chooser can offer
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.documentsui";
        gallery.activityInfo.name = "com.android.documentsui.DocumentsActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        db = new FamilyDatabase(app);
        db.open();
        adam = db.insertContact(0, "", "M", "Adam", "", "", NO_DATE, NO_DATE, "Y", "N");
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Creates parent folders, then writes a solid-colour JPEG at quality 90. Callers pick sizes
     * that tell photos apart by width or shape. For example, 80x40 is 2:1 and differs in width
     * from a 40x40 photo.
     */
    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static long time(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so equal arguments always give equal
        // millis. The month argument is the zero-based Calendar constant, and the time is in the
        // default time zone.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    // inserts an entry and returns its row id
    private long entry(long time, String text, String color, int size, String photo) {
        db.insertTline(adam, time, text, color, size, Gravity.CENTER, true, false, photo);
        // This reads the largest first-column id among the contact's rows. That is the row just
        // inserted as long as ids only grow. With no rows, moveToFirst is false and 0 is returned.
        Cursor cursor = db.queryTlines(adam, true);
        long id = 0;
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            id = Math.max(id, cursor.getLong(0));
        }
        cursor.close();
        return id;
    }

    private static String toastText() {
        // Reflects toasts made through TextToast too, since it builds them with
        // ShadowToast.makeText.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs the main-thread work the click posted, so callers can assert on its result right
        // away.
        idle();
    }

    /**
     * Callers add TLINE_ID: 0 with "Add", or the entry's row id with "Edit".
     */
    private Intent addEditIntent(String from, String mode) {
        return new Intent(app, TlineAddEdit.class).putExtra("CONTACT_ID", adam)
                .putExtra("FROM_ACTIVITY", from).putExtra("ADD_EDIT", mode);
    }

    // picks a photo through the image chooser the screen opens
    private static void pickPhoto(TlineAddEdit screen, File photo) throws Exception {
        click(screen.getWindow().getDecorView(), R.id.add_tline_image);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(20, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        ImageView image = screen.findViewById(R.id.tline_image);
        shadowOf(screen).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> image.getDrawable() != null);
    }

    private static FontFormatDialog format(TlineAddEdit screen) {
        click(screen.getWindow().getDecorView(), R.id.tline_format_font);
        // The cast relies on the click having shown the format dialog as the most recent dialog.
        return (FontFormatDialog) ShadowDialog.getLatestDialog();
    }

    private static String question() {
        return text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.dialog_question);
    }

    /**
     * populateItems makes the ListView create a child for each adapter item without a layout pass,
     * so getChildAt(n) works. Position 0 is the header.
     */
    private static ListView list(android.app.Activity activity) {
        ListView listView = activity.findViewById(R.id.tline_list_view);
        shadowOf(listView).populateItems();
        return listView;
    }

    @Test
    public void addEntryRefusesEmptyThenSavesTextFormatAndCopiedPhoto() throws Exception {
        ActivityController<TlineAddEdit> controller =
                Robolectric.buildActivity(TlineAddEdit.class, addEditIntent("mainActivity", "Add").putExtra("TLINE_ID", 0)).setup();
        TlineAddEdit add = controller.get();
        View root = add.getWindow().getDecorView();

        // An empty form refuses both save and format with a toast, stays open and writes no row.
        click(root, R.id.tline_save);
        assertEquals("Nothing to save", toastText());
        click(root, R.id.tline_format_font);
        assertEquals("Write something first", toastText());
        assertFalse(add.isFinishing());
        assertFalse(db.hasTlines(adam));

        EditText editor = add.findViewById(R.id.tline_text);
        editor.setText("First day at school");
        FontFormatDialog dialog = format(add);
        click(dialog.getWindow().getDecorView(), R.id.rb_color2);
        click(dialog.getWindow().getDecorView(), R.id.rb_l);
        click(dialog.getWindow().getDecorView(), R.id.rb_left);
        click(dialog.getWindow().getDecorView(), R.id.cb_italic);
        click(dialog.getWindow().getDecorView(), R.id.close_dialog);
        assertFalse(dialog.isShowing());
        // The colour choice applies to the editor at once, before anything is saved.
        assertEquals(Color.parseColor("#fd0113"), editor.getCurrentTextColor());

        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"), 60, 40);
        pickPhoto(add, picked);
        click(root, R.id.tline_save);
        // Saving finishes the screen after the photo copy, so the test polls for that.
        waitFor(add::isFinishing);
        assertEquals("Data saved", toastText());

        Cursor row = db.queryTlines(adam, true);
        // Columns by position: 1 time, 2 text, 3 colour, 4 size (22 for rb_l), 5 gravity, 6 and 7
        // the two flags inserted as true and false here, 8 photo name.
        assertEquals(1, row.getCount());
        assertEquals("First day at school", row.getString(2));
        assertEquals("#fd0113", row.getString(3));
        assertEquals(22, row.getInt(4));
        assertEquals(Gravity.LEFT, row.getInt(5));
        assertEquals(1, row.getInt(6));
        assertEquals(1, row.getInt(7));
        // The stored name is the photo's name within the timeline folder, and it ends in the
        // contact id. For example, with adam = 1 a name like "/t12345678_123456_123456_1.jpg"
        // matches.
        assertTrue(row.getString(8).matches("/t\\d{8}_\\d{6}_\\d{6}_" + adam + "\\.jpg"));
        // The entry's time is when it was saved, so it must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - row.getLong(1)) < 60000);
        // A matching byte length shows the picked file was copied whole into the timeline folder.
        assertEquals(picked.length(), new File(FamilyTreeUtils.timelinePath + row.getString(8)).length());
        row.close();

        // leaving the screen with an entry saved opens the timeline (the detailed list by default)
        controller.pause();
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(TlineMainDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(adam, next.getLongExtra("CONTACT_ID", 0));
    }

    @Test
    public void afterSaveAndAddThePhotoPickerIsNotCoveredByTheTimeline() throws Exception {
        ActivityController<TlineAddEdit> controller =
                Robolectric.buildActivity(TlineAddEdit.class, addEditIntent("mainActivity", "Add").putExtra("TLINE_ID", 0)).setup();
        TlineAddEdit add = controller.get();
        EditText editor = add.findViewById(R.id.tline_text);
        editor.setText("One");
        click(add.getWindow().getDecorView(), R.id.tline_save_add);
        // Save-and-add writes the row in the background; the form then clears its text and stays
        // open.
        waitFor(() -> db.hasTlines(adam));
        assertEquals("Data saved, ready to add next", toastText());
        assertEquals("", editor.getText().toString());
        assertFalse(add.isFinishing());

        // the chooser covers the form: the form waits for its photo
        click(add.getWindow().getDecorView(), R.id.add_tline_image);
        controller.pause();
        for (Intent started; (started = shadowOf(add).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
        controller.resume();
        // closed, the form gives way to the timeline
        click(add.getWindow().getDecorView(), R.id.tline_cancel);
        assertTrue(add.isFinishing());
        controller.pause();
        assertEquals(TlineMainDetail.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editEntryReplacesTextAndPhotoKeepingItsTime() throws Exception {
        long when = time(2020, Calendar.MAY, 3, 10, 20, 30);
        File old = jpeg(new File(FamilyTreeUtils.timelinePath + "/t_old.jpg"), 40, 40);
        long id = entry(when, "Old text", "#000000", 14, "/t_old.jpg");
        TlineAddEdit edit = Robolectric.buildActivity(TlineAddEdit.class,
                addEditIntent("TlineMainDetail", "Edit").putExtra("TLINE_ID", id)).setup().get();
        View root = edit.getWindow().getDecorView();
        String language = Locale.getDefault().getLanguage();
        assertEquals(FamilyTreeUtils.formatMillisDate(when, language), text(root, R.id.cur_tline_date));
        assertEquals(FamilyTreeUtils.formatMillisTime(when, language), text(root, R.id.cur_tline_time));
        assertEquals("Old text", text(root, R.id.tline_text));

        ((EditText) edit.findViewById(R.id.tline_text)).setText("New text");
        pickPhoto(edit, jpeg(new File(app.getCacheDir(), "new.jpg"), 50, 30));
        click(root, R.id.tline_save);
        // When both text and photo changed, one question covers both; confirming saves and closes.
        assertEquals("Text and photo changed. Save?", question());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);

        Cursor row = db.queryTline(id);
        // The entry keeps its original time even though text and photo are replaced.
        assertEquals(when, row.getLong(0));
        assertEquals("New text", row.getString(1));
        String photo = row.getString(7);
        row.close();
        assertNotEquals("/t_old.jpg", photo);
        assertTrue(new File(FamilyTreeUtils.timelinePath + photo).exists());
        // The replaced photo file is removed from the timeline folder.
        assertFalse(old.exists());
    }

    @Test
    public void aPhotoThatCannotBeCopiedIsNotSavedAndTheOldOneStays() throws Exception {
        File old = jpeg(new File(FamilyTreeUtils.timelinePath + "/t_old.jpg"), 40, 40);
        long id = entry(time(2020, Calendar.MAY, 3, 10, 20, 30), "Old text", "#000000", 14, "/t_old.jpg");
        TlineAddEdit edit = Robolectric.buildActivity(TlineAddEdit.class,
                addEditIntent("TlineMainDetail", "Edit").putExtra("TLINE_ID", id)).setup().get();
        // the picked photo is gone by the time it is saved
        File picked = jpeg(new File(app.getCacheDir(), "gone.jpg"), 50, 30);
        pickPhoto(edit, picked);
        // The preview is already loaded, so only the later copy can notice the file is gone.
        assertTrue(picked.delete());
        click(edit.getWindow().getDecorView(), R.id.tline_save);
        // Counted before confirming, so the wait below catches the toast the confirmation causes.
        int shown = ShadowToast.shownToastCount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("Photo could not be copied: not enough space", toastText());
        assertFalse(edit.isFinishing());
        assertTrue(old.exists());
        // A failed copy leaves the row's photo name and the old file as they were, and the screen
        // stays open.
        assertEquals("/t_old.jpg", db.getTlinePhotoFileName(id));

        // a new entry with a photo while the timeline folder is missing
        File folder = new File(FamilyTreeUtils.timelinePath);
        // listFiles does not recurse; the folder's delete succeeds only if nothing is left in it.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertTrue(folder.delete());
        TlineAddEdit add = Robolectric.buildActivity(TlineAddEdit.class,
                addEditIntent("TlineMainDetail", "Add").putExtra("TLINE_ID", 0)).setup().get();
        pickPhoto(add, jpeg(new File(app.getCacheDir(), "new.jpg"), 50, 30));
        click(add.getWindow().getDecorView(), R.id.tline_save);
        // shown + 1 waits for a second error toast after the first.
        waitFor(() -> ShadowToast.shownToastCount() > shown + 1);
        assertEquals("Photo could not be copied: not enough space", toastText());
        assertFalse(add.isFinishing());
        // The failed add must not create a second entry for the contact.
        assertFalse(db.hasMultipleTlines(adam));
    }

    @Test
    public void formatDialogCountsOnlyRealChangesAndKeepsThemOnReopen() {
        long id = entry(time(2019, Calendar.JANUARY, 2, 8, 0, 0), "Text", "#000000", 14, "");
        TlineAddEdit edit = Robolectric.buildActivity(TlineAddEdit.class,
                addEditIntent("TlineMainDetail", "Edit").putExtra("TLINE_ID", id)).setup().get();
        View root = edit.getWindow().getDecorView();

        // opened and closed untouched: nothing changed
        click(format(edit).getWindow().getDecorView(), R.id.close_dialog);
        click(root, R.id.tline_save);
        assertEquals("No change of data. Close the screen?", question());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // a colour picked, then the dialog reopened and closed: the change still counts
        FontFormatDialog dialog = format(edit);
        // The colour picked stays selected when the dialog is reopened and closed again, so saving
        // still sees a format change.
        click(dialog.getWindow().getDecorView(), R.id.rb_color4);
        click(dialog.getWindow().getDecorView(), R.id.close_dialog);
        click(format(edit).getWindow().getDecorView(), R.id.close_dialog);
        click(root, R.id.tline_save);
        assertEquals("Text format changed. Save?", question());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        Cursor row = db.queryTline(id);
        // rb_color4 is stored as this colour string.
        assertEquals("#0113fd", row.getString(2));
        row.close();
    }

    @Test
    public void listsShowEntriesInOrderToggleOrderAndSwitchView() throws Exception {
        jpeg(new File(FamilyTreeUtils.timelinePath + "/t_new.jpg"), 80, 40);
        // Inserted oldest first; the list must sort by time, not by insertion.
        entry(time(2001, Calendar.MARCH, 4, 9, 0, 0), "Older", "#fd0113", 22, "");
        entry(time(2010, Calendar.JUNE, 5, 9, 0, 0), "Newer", "#000000", 14, "/t_new.jpg");

        TlineMainSummary summary = Robolectric.buildActivity(TlineMainSummary.class,
                new Intent(app, TlineMainSummary.class).putExtra("CONTACT_ID", adam)).setup().get();
        assertEquals("Adam", text(summary.getWindow().getDecorView(), R.id.name));
        ListView listView = list(summary);
        // position 0 is the list header
        assertEquals("Older", text(listView.getChildAt(1), R.id.tline_text));
        assertEquals(Color.parseColor("#fd0113"), ((TextView) listView.getChildAt(1).findViewById(R.id.tline_text)).getCurrentTextColor());
        assertEquals("Newer", text(listView.getChildAt(2), R.id.tline_text));
        ImageView thumbnail = listView.getChildAt(2).findViewById(R.id.tline_image);
        // Thumbnails load in the background, so the drawable arrives later.
        waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.tline_order).getVisibility());

        click(summary.getWindow().getDecorView(), R.id.tline_order);
        // Toggling the order saves tlineOrderUp as false, and the reloaded list now starts with
        // the newer entry.
        assertFalse(prefs.getBoolean("tlineOrderUp", true));
        assertEquals("Newer", text(list(summary).getChildAt(1), R.id.tline_text));

        // The view switch saves isMainDetail and finishes this screen before starting the detailed
        // one.
        click(summary.getWindow().getDecorView(), R.id.tline_view_type);
        assertTrue(summary.isFinishing());
        assertTrue(prefs.getBoolean("isMainDetail", false));
        Intent next = shadowOf(summary).getNextStartedActivity();
        assertEquals(TlineMainDetail.class.getName(), next.getComponent().getClassName());

        TlineMainDetail detail = Robolectric.buildActivity(TlineMainDetail.class, next).setup().get();
        listView = list(detail);
        // The detailed list reads the same order preference, so it is also newest first.
        assertEquals("Newer", text(listView.getChildAt(1), R.id.tline_text));
        assertEquals(FamilyTreeUtils.formatMillisDate(time(2001, Calendar.MARCH, 4, 9, 0, 0), Locale.getDefault().getLanguage()),
                text(listView.getChildAt(2), R.id.cur_tline_date));
        ImageView photo = listView.getChildAt(1).findViewById(R.id.tline_image);
        waitFor(() -> photo.getDrawable() != null);
        // shown at the list's width, keeping the photo's 2:1 shape
        assertEquals(photo.getLayoutParams().height * 2, detail.getResources().getDisplayMetrics().widthPixels, 2);

        click(detail.getWindow().getDecorView(), R.id.tline_view_type);
        assertTrue(detail.isFinishing());
        // Switching back clears isMainDetail and starts the summary list.
        assertFalse(prefs.getBoolean("isMainDetail", true));
        assertEquals(TlineMainSummary.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnEntry() throws Exception {
        jpeg(new File(FamilyTreeUtils.timelinePath + "/t_one.jpg"), 40, 40);
        entry(time(2001, Calendar.MARCH, 4, 9, 0, 0), "With text", "#000000", 14, "/t_one.jpg");
        entry(time(2002, Calendar.MARCH, 4, 9, 0, 0), "", "#000000", 14, "/t_gone.jpg");
        entry(time(2003, Calendar.MARCH, 4, 9, 0, 0), "Last", "#000000", 14, "");

        TlineMainSummary summary = Robolectric.buildActivity(TlineMainSummary.class,
                new Intent(app, TlineMainSummary.class).putExtra("CONTACT_ID", adam)).setup().get();
        ListView listView = list(summary);
        View row = listView.getChildAt(1);
        // The row first shows the entry with a loaded photo, so any leftover content would be
        // visible on reuse.
        waitFor(() -> ((ImageView) row.findViewById(R.id.tline_image)).getDrawable() != null);
        // the row's view reused for the entry whose photo is gone, then for the last entry
        listView.getAdapter().getView(2, row, listView);
        assertEquals("", text(row, R.id.tline_text));
        // An entry with no text and a missing photo file hides the content area.
        assertEquals(View.GONE, row.findViewById(R.id.tline_content).getVisibility());
        listView.getAdapter().getView(3, row, listView);
        assertEquals("Last", text(row, R.id.tline_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tline_content).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.blank_line).getVisibility());
        // The earlier entry's photo must be cleared when the new entry has none.
        assertEquals(null, ((ImageView) row.findViewById(R.id.tline_image)).getDrawable());

        TlineMainDetail detail = Robolectric.buildActivity(TlineMainDetail.class,
                new Intent(app, TlineMainDetail.class).putExtra("CONTACT_ID", adam)).setup().get();
        listView = list(detail);
        View detailRow = listView.getChildAt(1);
        listView.getAdapter().getView(2, detailRow, listView);
        // The detailed list's rows show blank_line differently from the summary rows for the same
        // entries.
        assertEquals(View.GONE, detailRow.findViewById(R.id.blank_line).getVisibility());
        listView.getAdapter().getView(3, detailRow, listView);
        assertEquals(View.VISIBLE, detailRow.findViewById(R.id.blank_line).getVisibility());
        assertEquals("Last", text(detailRow, R.id.tline_text));
    }

    @Test
    public void aLateLoadStaysOffARowNowShowingAnotherEntry() throws Exception {
        jpeg(new File(FamilyTreeUtils.timelinePath + "/t_a.jpg"), 40, 40);
        jpeg(new File(FamilyTreeUtils.timelinePath + "/t_b.jpg"), 80, 40);
        entry(time(2001, Calendar.MARCH, 4, 9, 0, 0), "A", "#000000", 14, "/t_a.jpg");
        entry(time(2002, Calendar.MARCH, 4, 9, 0, 0), "B", "#000000", 14, "/t_b.jpg");
        List<Runnable> loads = new ArrayList<>();
        // Background loads are captured instead of run, so the test chooses the order in which
        // they finish.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ListView listView = list(Robolectric.buildActivity(TlineMainSummary.class,
                new Intent(app, TlineMainSummary.class).putExtra("CONTACT_ID", adam)).setup().get());
        // The first bind queues a load for A; rebinding the same row to B queues a second one.
        View row = listView.getAdapter().getView(1, null, listView);
        listView.getAdapter().getView(2, row, listView);
        // the row's load for B finishes before its earlier one for A
        loads.get(loads.size() - 1).run();
        loads.get(loads.size() - 2).run();
        idle();
        ImageView image = row.findViewById(R.id.tline_image);
        assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void entryMenuEditsChangesDateTimeAndDeletesWithItsPhoto() throws Exception {
        long first = entry(time(2001, Calendar.JANUARY, 10, 9, 0, 0), "First", "#000000", 14, "");
        File photoFile = jpeg(new File(FamilyTreeUtils.timelinePath + "/t_second.jpg"), 40, 40);
        long second = entry(time(2005, Calendar.JANUARY, 10, 9, 0, 0), "Second", "#000000", 14, "/t_second.jpg");
        ActivityController<TlineMainDetail> controller = Robolectric.buildActivity(TlineMainDetail.class,
                new Intent(app, TlineMainDetail.class).putExtra("CONTACT_ID", adam)).setup();
        TlineMainDetail detail = controller.get();
        String language = Locale.getDefault().getLanguage();
        String date = FamilyTreeUtils.formatMillisDate(time(2001, Calendar.JANUARY, 10, 9, 0, 0), language);
        String clock = FamilyTreeUtils.formatMillisTime(time(2001, Calendar.JANUARY, 10, 9, 0, 0), language);

        // The entry menu is opened from the row's own edit button; position 1 holds the 2001 entry
        // in the default order.
        click(list(detail).getChildAt(1), R.id.tline_edit);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(date, text(menu.getWindow().getDecorView(), R.id.cur_tline_date));
        click(menu.getWindow().getDecorView(), R.id.tline_edit_item);
        // Picking a menu item closes the menu before starting the next screen.
        assertFalse(menu.isShowing());
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(TlineAddEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("Edit", edit.getStringExtra("ADD_EDIT"));
        assertEquals(first, edit.getLongExtra("TLINE_ID", 0));

        click(list(detail).getChildAt(1), R.id.tline_edit);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tline_change_date_time);
        Intent change = shadowOf(detail).getNextStartedActivity();
        assertEquals(TlineDateTimeChange.class.getName(), change.getComponent().getClassName());
        // The change screen receives the entry's time as formatted text.
        assertEquals(clock, change.getStringExtra("TLINE_TIME"));
        TlineDateTimeChange changer = Robolectric.buildActivity(TlineDateTimeChange.class, change).setup().get();
        View root = changer.getWindow().getDecorView();
        assertEquals(date, text(root, R.id.cur_tline_date));
        click(root, R.id.change_date);
        assertEquals(View.VISIBLE, changer.findViewById(R.id.date_picker_group).getVisibility());
        ((DatePicker) changer.findViewById(R.id.tline_date_picker)).updateDate(2010, Calendar.FEBRUARY, 20);
        click(root, R.id.new_date_set);
        assertEquals(FamilyTreeUtils.formatMillisDate(time(2010, Calendar.FEBRUARY, 20, 0, 0, 0), language), text(root, R.id.new_tline_date));
        // A new date that differs from the entry's date is shown in blue.
        assertEquals(Color.BLUE, ((TextView) changer.findViewById(R.id.new_tline_date)).getCurrentTextColor());
        click(root, R.id.change_time);
        TimePicker timePicker = changer.findViewById(R.id.tline_time_picker);
        timePicker.setHour(14);
        timePicker.setMinute(30);
        click(root, R.id.new_time_set);
        // Setting the time hides the time picker again.
        assertEquals(View.GONE, changer.findViewById(R.id.time_picker_group).getVisibility());
        click(root, R.id.change_save);
        assertTrue(changer.isFinishing());
        assertEquals("Date/time changed", toastText());
        // The saved time combines the new date with the new 14:30; seconds become 0.
        assertEquals(time(2010, Calendar.FEBRUARY, 20, 14, 30, 0), db.getTlineTimeMilli(first));

        // back on the list the entry has moved after the other one
        controller.pause().resume();
        assertEquals("Second", text(list(detail).getChildAt(1), R.id.tline_text));
        assertEquals("First", text(list(detail).getChildAt(2), R.id.tline_text));

        click(list(detail).getChildAt(1), R.id.tline_edit);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tline_delete_item);
        assertEquals("Delete this timeline item?", question());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list reloads after the delete runs in the background; its adapter count then drops
        // to 3.
        waitFor(() -> list(detail).getAdapter().getCount() == 3);
        // Deleting an entry also removes its photo file, and the deleted id returns an empty photo
        // name.
        assertFalse(photoFile.exists());
        assertEquals("", db.getTlinePhotoFileName(second));
        assertEquals("First", text(list(detail).getChildAt(1), R.id.tline_text));
    }

    @Test
    public void malayDatesKeepTheirMonthNamesSoAnUnchangedDateIsNoChange() {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block restores it for later tests.
        Locale.setDefault(new Locale("ms"));
        try {
            long when = time(2020, Calendar.AUGUST, 15, 10, 5, 7);
            long id = entry(when, "Merdeka", "#000000", 14, "");
            String date = FamilyTreeUtils.formatMillisDate(when, "ms");
            TlineDateTimeChange changer = Robolectric.buildActivity(TlineDateTimeChange.class,
                    new Intent(app, TlineDateTimeChange.class).putExtra("TLINE_ID", id)
                            .putExtra("TLINE_DATE", date)
                            .putExtra("TLINE_TIME", FamilyTreeUtils.formatMillisTime(when, "ms"))).setup().get();
            View root = changer.getWindow().getDecorView();
            click(root, R.id.change_date);
            ((DatePicker) changer.findViewById(R.id.tline_date_picker)).updateDate(2020, Calendar.SEPTEMBER, 1);
            click(root, R.id.new_date_set);
            // Another date is shown with Malay formatting.
            assertEquals("1 Sep 2020", text(root, R.id.new_tline_date));
            click(root, R.id.change_date);
            ((DatePicker) changer.findViewById(R.id.tline_date_picker)).updateDate(2020, Calendar.AUGUST, 15);
            click(root, R.id.new_date_set);
            // Picking the original date again shows the same text as the entry's own date. The
            // colour falls back to black, so saving stores nothing new.
            assertEquals("15 Ogo 2020", text(root, R.id.new_tline_date));
            assertEquals(Color.BLACK, ((TextView) changer.findViewById(R.id.new_tline_date)).getCurrentTextColor());
            click(root, R.id.change_save);
            assertTrue(changer.isFinishing());
            assertEquals(when, db.getTlineTimeMilli(id));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void fullPhotoViewShowsThePhotoThatZoomsAndMovesByTouch() throws Exception {
        jpeg(new File(FamilyTreeUtils.timelinePath + "/t_full.jpg"), 400, 300);
        long when = time(2012, Calendar.JULY, 1, 12, 0, 0);
        entry(when, "", "#000000", 14, "/t_full.jpg");
        TlineMainSummary summary = Robolectric.buildActivity(TlineMainSummary.class,
                new Intent(app, TlineMainSummary.class).putExtra("CONTACT_ID", adam)).setup().get();
        // Tapping a thumbnail starts the full view with the photo's name within the timeline
        // folder.
        click(list(summary).getChildAt(1), R.id.tline_image);
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(TlineFullPhotoView.class.getName(), intent.getComponent().getClassName());
        assertEquals("/t_full.jpg", intent.getStringExtra("MEDIA_PATH"));

        TlineFullPhotoView view = Robolectric.buildActivity(TlineFullPhotoView.class, intent).setup().get();
        idle();
        assertEquals(FamilyTreeUtils.formatMillisDate(when, Locale.getDefault().getLanguage()),
                text(view.getWindow().getDecorView(), R.id.cur_tline_date));
        TouchImageView image = view.findViewById(R.id.tline_image);
        assertNotNull(image.getDrawable());
        assertTrue(image.getWidth() > 0);
        // The scale after the photo is fitted to the view; the gestures below are measured against
        // it.
        float fitted = matrix(image)[Matrix.MSCALE_X];
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, within the platform's double-tap timeout, form one double tap,
        // which doubles the scale.
        touch(image, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(image, t, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(image, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(image, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
        assertEquals(2 * fitted, matrix(image)[Matrix.MSCALE_X], 0.001);

        float left = matrix(image)[Matrix.MTRANS_X];
        // The drag starts a second after the taps so it cannot join them. Moving the finger 30
        // pixels right shifts the image's x translation by exactly 30.
        touch(image, t + 1000, t + 1000, MotionEvent.ACTION_DOWN, x, y);
        touch(image, t + 1000, t + 1100, MotionEvent.ACTION_MOVE, x + 30, y);
        touch(image, t + 1000, t + 1200, MotionEvent.ACTION_UP, x + 30, y);
        assertEquals(left + 30, matrix(image)[Matrix.MTRANS_X], 0.001);
    }

    private static float[] matrix(ImageView image) {
        // Matrix.getValues fills all nine entries; callers pick MSCALE_X for the scale and
        // MTRANS_X for the horizontal shift.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    private static void touch(View view, long down, long at, int action, float x, float y) {
        // Uses a meta state of 0. The event is recycled after dispatch, and idle runs anything the
        // touch posted before the next event.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
