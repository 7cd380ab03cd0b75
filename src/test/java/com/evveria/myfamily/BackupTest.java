package com.evveria.myfamily;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Backup to and restore from "the Dropbox account", which the Dropbox servers' stand-in keeps in the folder named by the
// system property dropbox.account.dir; both jobs are started from the main menu as a user does.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
    /**
     * Fixed for the whole class; setUp empties it before each test.
     */
    private static final File account = new File("target/dropbox-account").getAbsoluteFile();
    static {
        // Set in a static block so the property exists before any test starts the app.
        System.setProperty("dropbox.account.dir", account.getPath());
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted, so the jobs never stop to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the app's folder is fixed when FamilyTreeUtils loads; later tests get new external storage
        ShadowEnvironment.setExternalStorageDirectory(new File(FamilyTreeUtils.familyPath).getParentFile().toPath());
        // Each test starts with no account folder and an empty family folder.
        delete(account);
        delete(new File(FamilyTreeUtils.familyPath));
        new File(FamilyTreeUtils.familyPath).mkdirs();
    }

    @Test
    public void backupUploadsDatabaseAndMarkedThumbnailsToNewFolder() throws Exception {
        seedFamily("Ann", "Bob", "Cid");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<DbMainUpload> uploadController = startFromMenu(main, R.id.upload_to_dropbox, DbMainUpload.class);
        signIn(uploadController);
        DbMainUpload upload = uploadController.get();

        upload.findViewById(R.id.btn_upload).performClick();
        assertEquals(upload.getString(R.string.toast_folder_starting_name), ShadowToast.getTextOfLatestToast());
        // Nothing was uploaded: the account folder was never made, so list() gives null.
        assertEquals(null, account.list());

        // a starting name longer than six would make a folder the restore screen never lists
        ((EditText) upload.findViewById(R.id.db_folder_starts_with)).setText("Smithsons");
        upload.findViewById(R.id.btn_upload).performClick();
        TextView title = upload.findViewById(R.id.text_message_title);
        waitFor(() -> title.getText().equals(upload.getString(R.string.set_text_files_successfully_uploaded)));

        String[] folders = account.list();
        assertEquals(1, folders.length);
        // The starting name is cut to six letters and followed by ".MyFamily", an eight-digit date
        // and a six-digit time.
        assertTrue(folders[0], folders[0].matches("Smiths\\.MyFamily\\d{8}_\\d{6}"));
        File folder = new File(account, folders[0]);
        String[] files = folder.list();
        Arrays.sort(files);
        // Only the database and the two marked thumbnails go up; the third member's unmarked one
        // stays behind.
        assertEquals(Arrays.asList("myfamily.db", "t20240101_120000_000001.jpg", "t20240101_120000_000002.jpg"),
                Arrays.asList(files));
        // The database arrives byte for byte.
        assertArrayEquals(Files.readAllBytes(upload.getDatabasePath("myfamily.db").toPath()),
                Files.readAllBytes(new File(folder, "myfamily.db").toPath()));
    }

    @Test
    public void restoreListsBackupFoldersAndReplacesTheFamily() throws Exception {
        seedFamily("Ann", "Bob", "Cid");
        // A backup in the folder naming the restore screen lists.
        File backup = new File(account, "Family.MyFamily20240102_093000");
        backup.mkdirs();
        Files.copy(app.getDatabasePath("myfamily.db").toPath(), new File(backup, "myfamily.db").toPath());
        // The family folder is emptied, so the thumbnail found after the restore can only come
        // from the backup.
        for (File thumbnail : new File(FamilyTreeUtils.familyPath).listFiles()) {
            Files.move(thumbnail.toPath(), new File(backup, thumbnail.getName()).toPath());
        }
        // A second backup holding a picture but no database; choosing it must fail.
        File noDatabase = new File(account, "NoDbxx.MyFamily20240103_100000");
        noDatabase.mkdirs();
        Files.copy(new File(backup, "t20240101_120000_000001.jpg").toPath(), new File(noDatabase, "t20240103_100000_000001.jpg").toPath());
        // The current family becomes just Zed, so the restored names show the database was
        // replaced.
        app.deleteDatabase("myfamily.db");
        seedFamily("Zed");

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ActivityController<DbMainDownload> downloadController =
                startFromMenu(main, R.id.download_from_dropbox, DbMainDownload.class);
        // Main is covered by the restore screen, as on a device; it is restarted further down to
        // reload its list.
        mainController.pause().stop();
        signIn(downloadController);
        DbMainDownload download = downloadController.get();

        Button downloadButton = download.findViewById(R.id.btn_download);
        downloadButton.performClick();
        ListView folderList = download.findViewById(R.id.db_folder_list_view);
        waitFor(() -> folderList.getChildCount() == 2);
        // The backup with a database is expected first.
        assertEquals("Family.MyFamily20240102_093000", folderList.getAdapter().getItem(0));

        // Picks the folder without a database.
        folderList.getChildAt(1).findViewById(R.id.btn_radio).performClick();
        downloadButton.performClick();
        TextView title = download.findViewById(R.id.text_message_title);
        waitFor(() -> title.getText().equals(download.getString(R.string.database_file_not_in_folder)));

        folderList.getChildAt(0).findViewById(R.id.btn_radio).performClick();
        downloadButton.performClick();
        waitFor(() -> title.getText().equals(download.getString(R.string.set_text_files_successfully_downloaded)));
        // The second thumbnail comes back with the database.
        assertTrue(new File(FamilyTreeUtils.familyPath, "t20240101_120000_000002.jpg").exists());

        download.findViewById(R.id.btn_cancel).performClick();
        assertTrue(download.isFinishing());
        // Restarting main reloads its list, which must now hold the restored names and not Zed.
        mainController.restart().resume();
        ListView familyList = main.findViewById(R.id.sibling_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < familyList.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) familyList.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndexOrThrow("name")));
        }
        // Sorted because the list's order is not what is tested.
        names.sort(null);
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names);
    }

    @Test
    public void backupAndItsRestoreLeaveNoFamilyFileOpen() throws Exception {
        seedFamily("Ann", "Bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<DbMainUpload> uploadController = startFromMenu(main, R.id.upload_to_dropbox, DbMainUpload.class);
        signIn(uploadController);
        DbMainUpload upload = uploadController.get();
        ((EditText) upload.findViewById(R.id.db_folder_starts_with)).setText("Family");
        upload.findViewById(R.id.btn_upload).performClick();
        TextView uploadTitle = upload.findViewById(R.id.text_message_title);
        waitFor(() -> uploadTitle.getText().equals(upload.getString(R.string.set_text_files_successfully_uploaded)));
        // No file under the family folder is left open after the upload.
        assertEquals(Collections.emptyList(), openFamilyFiles());

        // the saved token links the restore screen; the one backup folder is preselected
        DbMainDownload download = startFromMenu(main, R.id.download_from_dropbox, DbMainDownload.class).get();
        Button downloadButton = download.findViewById(R.id.btn_download);
        downloadButton.performClick();
        // The first click only lists the folders; the button text changes once they are there.
        waitFor(() -> downloadButton.getText().equals(download.getString(R.string.set_btn_text_download_files)));
        downloadButton.performClick();
        TextView title = download.findViewById(R.id.text_message_title);
        waitFor(() -> title.getText().equals(download.getString(R.string.set_text_files_successfully_downloaded)));
        assertEquals(Collections.emptyList(), openFamilyFiles());
    }

    // members named as given; the first two have marked thumbnails, the third an unmarked one (not backed up)
    private void seedFamily(String... names) throws Exception {
        FamilyDatabase db = new FamilyDatabase(app);
        db.open();
        for (int i = 0; i < names.length; i++) {
            // The suffix has room for one digit, so up to nine names give six-digit numbers like
            // 000003.
            String thumbnail = "/t20240101_120000_00000" + (i + 1) + ".jpg";
            // Genders alternate F, M, F.
            long id = db.insertContact(0, thumbnail, i % 2 == 0 ? "F" : "M", names[i], "", "", -9876987654321L,
                    -9876987654321L, "Y", "N");
            try (FileOutputStream out = new FileOutputStream(FamilyTreeUtils.familyPath + thumbnail)) {
                // A one-pixel picture, fully opaque, whose colour comes from the name's hash, so
                // each member's file differs.
                Bitmap.createBitmap(new int[] {0xff000000 | names[i].hashCode()}, 1, 1, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Only the first two are marked, which decides what the backup takes.
            if (i < 2) db.markThumbnail(id);
        }
        db.close();
    }

    // main menu row, then the menu's confirm dialogs, to the screen they start
    private <T extends android.app.Activity> ActivityController<T> startFromMenu(MainActivity main, int row, Class<T> screen) {
        main.findViewById(R.id.main_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(row).performClick();
        Intent next;
        // Accepts up to two confirm dialogs until a screen start is recorded; if none comes, next
        // stays null and the check below fails.
        for (int dialogs = 0; (next = shadowOf(main).getNextStartedActivity()) == null && dialogs < 2; dialogs++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    // the link button starts the sign-in screen; when it finishes, the screen resumes linked
    private void signIn(ActivityController<? extends android.app.Activity> screen) {
        screen.get().findViewById(R.id.btn_auth).performClick();
        Intent signIn = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // Covered while signing in, as on a device; the sign-in screen finishes at once and the
        // screen then resumes.
        screen.pause();
        assertTrue(Robolectric.buildActivity(AuthActivity.class, signIn).create().get().isFinishing());
        screen.resume();
        assertEquals(View.GONE, screen.get().findViewById(R.id.btn_auth).getVisibility());
    }

    // the files of the family folder that this process still holds open
    private static List<String> openFamilyFiles() throws Exception {
        List<String> open = new ArrayList<>();
        // Each entry links an open descriptor of this process to its file; this relies on the
        // Linux /proc folder.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between listing and reading throws and is skipped.
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                // Canonical, so a family path reached through a link still matches the resolved
                // targets.
                if (target.startsWith(new File(FamilyTreeUtils.familyPath).getCanonicalPath())) open.add(target);
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        return open;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 20 seconds; each round sleeps 10 ms for background threads and runs 20 ms of
        // main-thread work.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        // Fails with "timed out" when the condition never held.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Depth first, since a folder deletes only once empty; a missing file is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
