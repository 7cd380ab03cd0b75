/*
 * Robolectric tests of PhotoShow for one contact, Adam. setUp fills his album with three JPEGs
 * that are 30, 31 and 32 pixels wide, so a thumbnail's intrinsic width tells which photo it shows.
 * Device audio comes from AudioProvider, registered at the "media" authority; tests add songs to
 * it before opening the screen. Animated tests pause the Choreographer and advance the main looper
 * in 10 ms steps with later(), so slides and transitions move only with that clock, and tearDown
 * unpauses it. Tests that race thumbnail or song loads hold AsyncTask runnables in a list and run
 * them in a chosen order.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evveria.myfamily.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.evveria.myfamily.MainThread.waitFor;
import static com.evveria.myfamily.MainThread.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Photo story jobs: the album listed, reorder and remove saved, photos added through PhotoAdd,
// music from the device's audio, seconds per slide, transition, and the slideshow started and stopped.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoShowTest {
    private static final long NO_DATE = -9876987654321L;
    private Application app;
    private FamilyDatabase db;
    private long adam;
    /**
     * photos[i] is pN.jpg with width 30 + i, in album order.
     */
    private File[] photos;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registered before any open(), so PhotoShow's audio query under "media" reaches this
        // provider. onCreate builds its table fresh for each test.
        Robolectric.setupContentProvider(AudioProvider.class, "media");
        db = new FamilyDatabase(app);
        db.open();
        adam = db.insertContact(0, "", "M", "Adam", "", "", NO_DATE, NO_DATE, "Y", "N");
        // Photo i is 30 + i pixels wide, with a red channel of 40 * i, and is saved as JPEG. The
        // insertPhoto order sets the album order: p0, p1, p2.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        photos = new File[3];
        for (int i = 0; i < 3; i++) {
            photos[i] = new File(camera, "p" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(30 + i, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 90, 200));
            try (FileOutputStream out = new FileOutputStream(photos[i])) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            db.insertPhoto(adam, photos[i].getPath());
        }
    }

    @After
    public void tearDown() {
        // Choreographer pausing is static Robolectric state; resetting it here keeps it from
        // carrying into the next test.
        ShadowChoreographer.setPaused(false);
        db.close();
    }

    // animation frames come only as the test's clock moves on, one frame per step
    private static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    private static void later(long millis) {
        // later(2100) runs 210 steps of 10 ms. Each step idles the looper for that span and, with
        // frames paused, delivers one animation frame.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private ActivityController<PhotoShow> open() {
        // The CONTACT_ID extra chooses whose album is shown; setup() runs the activity through to
        // resume.
        return Robolectric.buildActivity(PhotoShow.class,
                new Intent(app, PhotoShow.class).putExtra("CONTACT_ID", adam)).setup();
    }

    private static ListView list(PhotoShow show, int id) {
        ListView listView = show.findViewById(id);
        shadowOf(listView).populateItems();
        return listView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(PhotoShow show, int id) {
        // Returns the resource id the ImageView's drawable was created from, which can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) show.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // a footer or panel entry that has no id of its own
    private static void clickChild(PhotoShow show, int parentId, int index) {
        ((ViewGroup) show.findViewById(parentId)).getChildAt(index).performClick();
        idle();
    }

    /**
     * Returns the file names of the album rows, in queryPhotos order, separated by spaces.
     */
    private String paths() {
        StringBuilder order = new StringBuilder();
        Cursor cursor = db.queryPhotos(adam);
        while (cursor.moveToNext()) {
            order.append(new File(cursor.getString(1)).getName()).append(' ');
        }
        cursor.close();
        return order.toString().trim();
    }

    @Test
    public void albumIsListedAndAddPhotosOpensPhotoAdd() throws Exception {
        PhotoShow show = open().get();
        assertEquals("Adam", text(show.getWindow().getDecorView(), R.id.name));
        assertEquals("Photo Story (3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
        ListView listView = list(show, R.id.photo_list_view);
        assertEquals(3, listView.getCount());
        ImageView first = listView.getChildAt(0).findViewById(R.id.photo_image);
        // Thumbnails decode off the main thread; waiting for width 30 confirms the first row shows
        // p0.
        waitFor(() -> first.getDrawable() != null && first.getDrawable().getIntrinsicWidth() == 30);

        // Footer entry 0 adds photos.
        clickChild(show, R.id.footer_menu, 0);
        Intent intent = shadowOf(show).getNextStartedActivity();
        assertEquals(PhotoAdd.class.getName(), intent.getComponent().getClassName());
        assertEquals(adam, intent.getLongExtra("CONTACT_ID", 0));
        assertEquals("photoShow", intent.getStringExtra("FROM_ACTIVITY"));
    }

    @Test
    public void reorderIsSavedOnLeavingAndRemovedPhotosLeaveTheAlbumButNotTheDevice() {
        ActivityController<PhotoShow> controller = open();
        PhotoShow show = controller.get();
        ListView listView = list(show, R.id.photo_list_view);
        // the list hands a drag of the first row to the third place to its adapter
        ((DragSortListView.DropListener) listView.getAdapter()).drop(0, 2);
        // The new order reaches the database when the activity pauses, not at the drop.
        controller.pause();
        assertEquals("p1.jpg p2.jpg p0.jpg", paths());

        controller.resume();
        // Row 1 is now p2. Its cross removes p2 from the album, but the file on storage remains.
        list(show, R.id.photo_list_view).getChildAt(1).findViewById(R.id.cross_image).performClick();
        idle();
        assertEquals("p1.jpg p0.jpg", paths());
        assertEquals("Photo Story (2)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
        assertEquals(2, list(show, R.id.photo_list_view).getCount());
        assertTrue(photos[2].exists());

        // through the magnifier's picture dialog
        list(show, R.id.photo_list_view).getChildAt(0).findViewById(R.id.magni_image).performClick();
        idle();
        // The dialog's add/remove control takes p1, the row-0 photo, out of the album.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_add_or_remove).performClick();
        idle();
        assertEquals("p0.jpg", paths());
        assertEquals("Photo Story (1)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
    }

    @Test
    public void musicFromTheDeviceIsPreviewedAndSaved() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File song = new File(music, "b_song.mp3");
        song.createNewFile();
        // Durations are millisecond strings: 125000 shows as "2:05" and 59999 as "0:59", with
        // seconds rounded down. a_song is added second but listed first, by name, and its file
        // need not exist to be listed.
        AudioProvider.add(song.getPath(), "125000", "b_song.mp3");
        AudioProvider.add(new File(music, "a_song.mp3").getPath(), "59999", "a_song.mp3");

        PhotoShow show = open().get();
        clickChild(show, R.id.footer_menu, 1);
        assertEquals(View.VISIBLE, show.findViewById(R.id.music_container).getVisibility());
        ListView songs = list(show, R.id.music_list_view);
        assertEquals(2, songs.getCount());
        assertEquals("a_song.mp3", text(songs.getChildAt(0), R.id.music_title));
        assertEquals("0:59", text(songs.getChildAt(0), R.id.music_time));
        assertEquals("2:05", text(songs.getChildAt(1), R.id.music_time));

        // Tapping a song opens the selection panel. Panel entry 2 confirms, saving the path and
        // name for Adam.
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        idle();
        assertEquals(View.VISIBLE, show.findViewById(R.id.music_select_container).getVisibility());
        assertEquals("b_song.mp3", text(show.getWindow().getDecorView(), R.id.music_select_title));
        clickChild(show, R.id.music_select_container, 2);
        assertEquals(View.GONE, show.findViewById(R.id.music_select_container).getVisibility());
        assertEquals("b_song.mp3", text(show.getWindow().getDecorView(), R.id.music_selected_title));
        Cursor cursor = db.queryMusic(adam);
        cursor.moveToFirst();
        assertEquals(song.getPath(), cursor.getString(0));
        assertEquals("b_song.mp3", cursor.getString(1));
        cursor.close();

        // a saved song whose file is gone means no music
        song.delete();
        assertEquals("", text(open().get().getWindow().getDecorView(), R.id.music_selected_title));
    }

    @Test
    public void secondsPerSlideAreChosenAndSaved() {
        PhotoShow show = open().get();
        // ic_clock2 is the default icon. The fourth clock entry picks 4 seconds, switches the icon
        // to ic_clock4 and stores 4.
        assertEquals(R.drawable.ic_clock2, icon(show, R.id.clock_selector));
        show.findViewById(R.id.clock_selector).performClick();
        assertEquals(View.VISIBLE, show.findViewById(R.id.clock_container).getVisibility());
        clickChild(show, R.id.clock_container, 3);
        assertEquals(View.GONE, show.findViewById(R.id.clock_container).getVisibility());
        assertEquals(R.drawable.ic_clock4, icon(show, R.id.clock_selector));
        assertEquals(4, db.getClockNum(adam));
    }

    @Test
    public void transitionStartsTheShowWhichRunsThroughThePhotosWithTheMusicFadingOut() {
        pauseFrames();
        // One second per slide, the figure the timings below rest on.
        db.setClockNum(adam, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Volume 10 is the baseline for the fade: it reads 6 on the last photo and is back to 10
        // after the show.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        PhotoShow show = open().get();
        show.findViewById(R.id.slideshow_selector).performClick();
        assertEquals(View.VISIBLE, show.findViewById(R.id.slideshow_icon_container).getVisibility());
        // Entry 4 of the transition panel stores 5 and also starts the show, swapping the list for
        // the slide view.
        clickChild(show, R.id.slideshow_icon_container, 4);
        assertEquals(5, db.getSlideshowNum());
        assertEquals(R.drawable.ic_flip, icon(show, R.id.slideshow_selector));
        assertEquals(R.drawable.ic_show_stop, icon(show, R.id.start_stop));
        assertEquals(View.VISIBLE, show.findViewById(R.id.slide_view).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.photo_list_view).getVisibility());

        // a flip turns in and out: 2 x 1 s per photo
        later(2100);
        // At 2.1 s the first slide shows p0, width 30. Each further 2 s moves on one photo, and
        // after the third the show returns to the list.
        assertEquals("Photo Story (1/3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
        assertEquals(30, ((ImageView) show.findViewById(R.id.slide_view)).getDrawable().getIntrinsicWidth());
        later(2000);
        assertEquals("Photo Story (2/3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
        later(2000);
        assertEquals("Photo Story (3/3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        later(2000);
        assertEquals("Photo Story (3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
        assertEquals(View.VISIBLE, show.findViewById(R.id.photo_list_view).getVisibility());
        assertEquals(R.drawable.ic_show_start, icon(show, R.id.start_stop));
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void stopEndsTheShowAndBlocksARestartBriefly() {
        pauseFrames();
        PhotoShow show = open().get();
        // With the stored clock value, 4.1 s reaches only the first photo.
        show.findViewById(R.id.start_stop).performClick();
        later(4100);
        assertEquals("Photo Story (1/3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));

        // Stopping shows ic_show_start_x and a progress bar. A tap during that window is ignored,
        // and after 4.1 s the plain start icon returns.
        show.findViewById(R.id.start_stop).performClick();
        assertEquals(R.drawable.ic_show_start_x, icon(show, R.id.start_stop));
        assertEquals(View.VISIBLE, show.findViewById(R.id.start_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.photo_list_view).getVisibility());
        show.findViewById(R.id.start_stop).performClick();
        assertEquals(R.drawable.ic_show_start_x, icon(show, R.id.start_stop));
        later(4100);
        assertEquals(R.drawable.ic_show_start, icon(show, R.id.start_stop));
        assertEquals(View.GONE, show.findViewById(R.id.start_progress_bar).getVisibility());
        assertEquals("Photo Story (3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
    }

    @Test
    public void leavingDuringTheShowStopsIt() {
        pauseFrames();
        ActivityController<PhotoShow> controller = open();
        PhotoShow show = controller.get();
        show.findViewById(R.id.start_stop).performClick();
        later(4100);
        // Pausing the activity mid-show brings the list back within 100 ms.
        controller.pause();
        later(100);
        assertEquals(View.VISIBLE, show.findViewById(R.id.photo_list_view).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.slide_view).getVisibility());
        assertEquals(R.drawable.ic_show_start, icon(show, R.id.start_stop));
        assertEquals("Photo Story (3)", text(show.getWindow().getDecorView(), R.id.photo_story_count));
    }

    @Test
    public void withEveryPhotoRemovedStartShowsNothingRunning() {
        PhotoShow show = open().get();
        // Removing row 0 three times empties the album, and the count then drops out of the title.
        for (int i = 0; i < 3; i++) {
            list(show, R.id.photo_list_view).getChildAt(0).findViewById(R.id.cross_image).performClick();
            idle();
        }
        assertEquals("Photo Story", text(show.getWindow().getDecorView(), R.id.photo_story_count));
        show.findViewById(R.id.start_stop).performClick();
        assertEquals(R.drawable.ic_show_start, icon(show, R.id.start_stop));
        assertEquals(View.VISIBLE, show.findViewById(R.id.photo_list_view).getVisibility());
    }

    @Test
    public void scrolledRowsShowTheirOwnPhotosWhicheverThumbnailIsReadyLast() throws Exception {
        // Adds p3 to p11 (widths 33 to 41), making 12 rows, more than fit on screen, so scrolling
        // reuses row views.
        for (int i = 3; i < 12; i++) {
            File photo = new File(photos[0].getParentFile(), "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(30 + i, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            db.insertPhoto(adam, photo.getPath());
        }
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is held in this list instead of running, so the test decides when loads
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        PhotoShow show = open().get();
        ListView listView = show.findViewById(R.id.photo_list_view);
        // the rows scrolled off are reused further down while their first thumbnails still load
        for (int i = 0; i < 4; i++) {
            listView.scrollListBy(listView.getHeight() / 2);
        }
        // Running the held tasks newest first makes each reused row's earlier load finish last.
        // Each row must still show the photo for its own position; for example, position 5 shows
        // width 35.
        Collections.reverse(background);
        background.forEach(Runnable::run);
        idle();
        for (int i = 0; i < listView.getChildCount(); i++) {
            ImageView image = listView.getChildAt(i).findViewById(R.id.photo_image);
            assertEquals(30 + listView.getFirstVisiblePosition() + i, image.getDrawable().getIntrinsicWidth());
        }
    }

    @Test
    public void onlyTheLastSongPickedPlaysAndCancelStopsOneStillLoading() {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the screen creates, in creation order; each reports 60 s of
        // media.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        AudioProvider.add(new File(music, "a_song.mp3").getPath(), "60000", "a_song.mp3");
        AudioProvider.add(new File(music, "b_song.mp3").getPath(), "60000", "b_song.mp3");
        PhotoShow show = open().get();
        clickChild(show, R.id.footer_menu, 1);
        ListView songs = list(show, R.id.music_list_view);

        // two songs tapped before the first one's player is ready
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        // Once the held loads run, the first song's player has ended and only the second one
        // plays.
        background.forEach(Runnable::run);
        background.clear();
        idle();
        assertEquals("END STARTED", states(players));

        // a song tapped and cancelled before its player is ready
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        // Panel entry 1 cancels while the load is still held; once it runs, the third player ends
        // as well.
        clickChild(show, R.id.music_select_container, 1);
        background.forEach(Runnable::run);
        idle();
        assertEquals("END END END", states(players));
    }

    private static String states(List<MediaPlayer> players) {
        StringBuilder states = new StringBuilder();
        for (MediaPlayer player : players) {
            states.append(shadowOf(player).getState()).append(' ');
        }
        return states.toString().trim();
    }

    // the device's audio files, as MediaStore lists them
    public static class AudioProvider extends DeviceProvider {
        /**
         * Static so that add() writes into the database this provider instance created; each
         * setupContentProvider replaces it.
         */
        private static SQLiteDatabase audio;

        static void add(String path, String duration, String name) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("duration", duration);
            values.put("_display_name", name);
            audio.insert("audio", null, values);
        }

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database, empty at the start of each test.
            audio = SQLiteDatabase.create(null);
            audio.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, duration TEXT, _display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("audio");
            // The uri is ignored; projection, selection and sort order pass straight to the audio
            // table.
            return builder.query(audio, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }
    }
}
