/*
 * Shows a contact's photos as a reorderable list and plays them as an animated slideshow with
 * optional looping music. onCreate reads the stored slideshow mode, clock number and music track
 * from FamilyDatabase and lists the device's audio from MediaStore; onResume reloads the ordered
 * photo paths and rebinds the drag-sort list. A show runs one AnimatorSet whose end listener shows
 * the next photo and restarts it, until slideIndex reaches photoCount; stopping only sets
 * slideIndex to photoCount. Music players are built on a background PreviewPlayerTask and kept
 * only if still wanted, and the music volume is restored from savedVolume on pause and when a show
 * ends.
 */
package com.evveria.myfamily;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evveria.myfamily.dslv.DragSortCursorAdapter;
import com.evveria.myfamily.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;

public class PhotoShow extends AppCompatActivity {
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Opened in onCreate and closed in onDestroy; every query and setting write below goes through
     * it in between.
     */
    private final FamilyDatabase database = new FamilyDatabase(this);
    private long contactId;
    /**
     * File paths in show order, filled by reloadPhotos and read by the animator end listener at
     * slideIndex.
     */
    private ArrayList<String> photoPaths;
    /**
     * slideIndex is the position of the next photo to show; setting it to photoCount makes the
     * next animation end finish the show instead of loading a photo.
     */
    private int photoCount = 0, slideIndex = 0;
    /**
     * orderChanged marks an unsaved drag reorder, needsReload marks photoPaths as stale after a
     * removal, and stopPending blocks a new start while a stopped show's last cycle plays out.
     */
    private boolean orderChanged = false, needsReload = true,
            slideshowRunning = false, stopPending = false;
    private DragSortListView photoListView;
    private ImageView slideView;
    private ProgressBar progressBar, startProgressBar;
    /**
     * The selected pair is the saved track, where an empty path means no music; the pending pair
     * is the track tapped in the list and becomes selected only in musicSaveClick.
     */
    private String selectedPath, pendingPath, selectedTitle, pendingTitle;
    private ImageButton slideshowSelector, clockSelector, startStopButton;
    /**
     * slideSeconds is copied from clockMode when a show starts, so clock choice 1 to 6 sets the
     * animation length in seconds; savedVolume is the music volume put back after a show or on
     * pause.
     */
    private int slideshowMode, clockMode, slideHeight, screenWidth, savedVolume, slideSeconds;
    private LinearLayout slideshowContainer, clockContainer, musicContainer;
    private LinearLayout musicSelectContainer;
    private TextView photoStoryCount, musicSelectTitle, musicSelectedTitle;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Rebuilt at each start; onPause ends it to finish a running show.
     */
    private AnimatorSet animatorSet;
    /**
     * The most recently started player task; onPostExecute compares itself to this to drop players
     * from stale requests.
     */
    private PreviewPlayerTask playerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_show);

        database.open();

        // The contact whose photos, music and clock setting this screen reads and writes.
        contactId = getIntent().getExtras().getLong("CONTACT_ID");

        slideView = findViewById(R.id.slide_view);
        photoListView = findViewById(R.id.photo_list_view);
        photoStoryCount = findViewById(R.id.photo_story_count);
        progressBar = findViewById(R.id.progress_bar);
        slideshowSelector = findViewById(R.id.slideshow_selector);
        clockSelector = findViewById(R.id.clock_selector);
        slideshowContainer = findViewById(R.id.slideshow_icon_container);

        clockContainer = findViewById(R.id.clock_container);

        musicContainer = findViewById(R.id.music_container);
        musicSelectContainer = findViewById(R.id.music_select_container);

        musicSelectTitle = findViewById(R.id.music_select_title);
        musicSelectedTitle = findViewById(R.id.music_selected_title);

        ListView musicListView = findViewById(R.id.music_list_view);

        startStopButton = findViewById(R.id.start_stop);
        startStopButton.setImageResource(R.drawable.ic_show_start);
        startProgressBar = findViewById(R.id.start_progress_bar);

        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        // Baseline captured before any show lowers the volume during the fade-out over the last
        // slides.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        LinearLayout headerLayout = findViewById(R.id.header_layout);
        LinearLayout footerLayout = findViewById(R.id.footer_menu);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        int screenHeight = size.y;

        // The music panel takes 60% of the screen height; slideHeight is what remains between
        // header and footer, e.g. 1920 tall with a 150 header and 200 footer gives 1570.
        musicContainer.getLayoutParams().height = (int) (screenHeight * 0.6);
        slideHeight = screenHeight - headerLayout.getLayoutParams().height
                - footerLayout.getLayoutParams().height;

        clockMode = database.getClockNum(contactId);
        slideshowMode = database.getSlideshowNum();

        // Only sets the selector icon; a mode outside 1 to 6 leaves the layout's default icon.
        switch (slideshowMode) {
            case 1:
                slideshowSelector.setImageResource(R.drawable.ic_fade_a);
                break;
            case 2:
                slideshowSelector.setImageResource(R.drawable.ic_fade_b);
                break;
            case 3:
                slideshowSelector.setImageResource(R.drawable.ic_fade_c);
                break;
            case 4:
                slideshowSelector.setImageResource(R.drawable.ic_zoom);
                break;
            case 5:
                slideshowSelector.setImageResource(R.drawable.ic_flip);
                break;
            case 6:
                slideshowSelector.setImageResource(R.drawable.ic_slide);
                break;
        }

        Cursor cursor = database.queryMusic(contactId);
        cursor.moveToFirst();

        // A stored track whose file no longer exists is treated as no music, and the empty path
        // later makes startSlideshow skip playback.
        File file = new File(cursor.getString(0));
        if (file.exists()) {
            selectedPath = cursor.getString(0);
            selectedTitle = cursor.getString(1);
        }
        else {
            selectedPath = "";
            selectedTitle = "";
        }

        cursor.close();

        musicSelectedTitle.setText(selectedTitle);

        // Columns read: 0 name, 5 thumbnail file, 7 thumbnail flag, 8 sex.
        cursor = database.queryContactSummary(contactId);
        String sex = cursor.getString(8);
        String thumbnailExist = cursor.getString(7);
        String name = cursor.getString(0);
        String thumbnail = cursor.getString(5);
        cursor.close();

        photoPaths = new ArrayList<>();

        ImageView imageView = findViewById(R.id.thumbnail);
        TextView nameView = findViewById(R.id.name);

        nameView.setText(name);

        // The stored thumbnail is used only when flagged "Y" and its file under familyPath exists;
        // otherwise a placeholder is chosen by sex, with any value other than "M" getting the
        // female one.
        if (thumbnailExist.equals("Y")) {
            file = new File(FamilyTreeUtils.familyPath + thumbnail);

            if (file.exists()) {
                imageView.setImageURI(Uri.fromFile(file));
            }
            else {
                if (sex.equals("M")) {
                    imageView.setImageResource(R.drawable.male);
                }
                else {
                    imageView.setImageResource(R.drawable.female);
                }
            }
        }
        else {
            if (sex.equals("M")) {
                imageView.setImageResource(R.drawable.male);
            }
            else {
                imageView.setImageResource(R.drawable.female);
            }
        }

        // animate is false here, so startup only sets the icon without closing the panel or
        // writing the value back.
        updateClockSelection(clockMode, false);

        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection =
                {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.DISPLAY_NAME};

        // the selection closes the WHERE clause and groups by the third projected column
        Cursor songCursor = getContentResolver().query(allSongsUri, projection,
                "1) GROUP BY (3",
                null, MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");

        final ArrayList<SongItem> songs = new ArrayList<>();

        if (songCursor != null) {
            if (songCursor.getCount() > 0) {
                for (int i = 0; i < songCursor.getCount(); i++) {
                    songCursor.moveToPosition(i);

                    // A duration that is null or not a number stays 0 and is listed as 0:00.
                    int duration = 0;
                    try {
                        duration = Integer.parseInt(songCursor.getString(1));
                    }
                    catch (Exception ignored) {
                    }

                    songs.add(new SongItem(songCursor.getString(2),
                            formatDuration(duration),
                            songCursor.getString(0)));
                }
            }

            songCursor.close();
        }

        // no music files on the device, nothing to play
        if (songs.size() == 0) {
            musicSelectedTitle.setText(R.string.set_text_no_music_file_in_device);
        }

        // The adapter and the click listener share the same final songs list, so a clicked
        // position indexes the item shown in that row.
        musicListView.setAdapter(new MusicListAdapter(this, R.layout.music_item, songs));
        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a song only stages it as pending and previews it; nothing is stored
                // until musicSaveClick.
                pendingPath = songs.get(position).getPath();
                pendingTitle = songs.get(position).getTitle();

                musicSelectTitle.setText(pendingTitle);
                musicSelectContainer.setVisibility(View.VISIBLE);

                // A previous preview or show player is released before another is started, so two
                // tracks don't play at once.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }

                // The player is created off the UI thread and stored in mediaPlayer on it.
                playerTask = new PreviewPlayerTask();
                playerTask.execute(pendingPath);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so photos added in PhotoAdd appear on return; the list gets a
        // fresh cursor for the same reason.
        reloadPhotos();

        // The list replaces any slide view left visible.
        slideView.setVisibility(View.GONE);
        photoListView.setVisibility(View.VISIBLE);

        Cursor cursor = database.queryPhotos(contactId);
        PhotoListAdapter adapter = new PhotoListAdapter(this, cursor);
        photoListView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Puts back the volume a show may have lowered, even when no show ran.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // A drag reorder that was not yet saved is written before leaving the screen.
        if (orderChanged) {
            savePhotoOrder();
        }

        try {
            // Setting slideIndex to photoCount below routes the end listener into its finishing
            // branch, which also releases the show's music player.
            if (slideshowRunning) {
                // Ending the animator set runs its end listener, which finishes the show.
                slideIndex = photoCount;
                animatorSet.end();
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // A player still being created is released when it is ready.
            playerTask = null;
        }
        catch (Exception ignored) {
        }

        // Lets the screen sleep again once this screen is left.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        database.close();
    }

    /**
     * Rebuilds photoPaths and photoCount from the database in stored order and clears needsReload.
     */
    private void reloadPhotos() {
        // slideIndex resets so the next show starts from the first path.
        photoPaths.clear();
        slideIndex = 0;

        Cursor cursor = database.queryPhotos(contactId);
        photoCount = cursor.getCount();

        // With no photos the count label keeps whatever it last showed.
        if (photoCount > 0) {
            String text = getString(R.string.text_photo_story_open_bracket) + photoCount + ")";
            photoStoryCount.setText(text);

            cursor.moveToFirst();

            for (int i = 0; i < photoCount; i++) {
                cursor.moveToPosition(i);
                // Column 1 of each photo row holds the file path, read in the query's order.
                photoPaths.add(cursor.getString(1));
            }
        }

        cursor.close();

        needsReload = false;
    }

    /**
     * Persists the order the list currently shows, after any drags, then clears orderChanged.
     */
    private void savePhotoOrder() {
        // Each row's id gets its list position as sequence, so a photo with id 42 dragged to the
        // top is stored with sequence 0.
        for (int i = 0; i < photoListView.getCount(); i++) {
            long photoId = photoListView.getItemIdAtPosition(i);
            database.setPhotoSeq(photoId, i);
        }

        orderChanged = false;
    }

    /**
     * A running show is stopped on the spot, with no pending-stop timer started, before PhotoAdd
     * opens; onResume reloads the photos when this screen comes back.
     */
    public void addPhotoClick(@SuppressWarnings("UnusedParameters") View view) {
        musicContainer.setVisibility(View.GONE);
        slideshowContainer.setVisibility(View.GONE);
        clockContainer.setVisibility(View.GONE);

        // If a stop is already pending, its crossed start icon and spinner stay; otherwise the
        // plain start icon returns.
        if (slideshowRunning) {
            if (stopPending) {
                startStopButton.setImageResource(R.drawable.ic_show_start_x);
                startProgressBar.setVisibility(View.VISIBLE);
            }
            else {
                startStopButton.setImageResource(R.drawable.ic_show_start);
                startProgressBar.setVisibility(View.GONE);
            }

            // Lets the running animation cycle end in the finishing branch.
            slideIndex = photoCount;

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            slideshowRunning = false;

            String text = getString(R.string.text_photo_story_open_bracket) + photoCount + ")";
            photoStoryCount.setText(text);
        }

        Intent intent = new Intent(this, PhotoAdd.class);
        intent.putExtra("CONTACT_ID", contactId);
        intent.putExtra("FROM_ACTIVITY", "photoShow");
        startActivity(intent);
    }

    /**
     * Opens the mode panel, closing the music and clock panels first, or closes it if open, so at
     * most one of the three panels shows. Music is released when its panel closes because the
     * preview only plays while that panel is open.
     */
    public void slideshowSelectorClick(@SuppressWarnings("UnusedParameters") View view) {
        TranslateAnimation animation;

        if (slideshowContainer.getVisibility() == View.GONE) {
            if (musicContainer.getVisibility() == View.VISIBLE) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                // Closing slides a panel down by its own height; opening slides it up from one
                // height below, decelerating.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(800);
                musicContainer.startAnimation(animation);
                musicContainer.setVisibility(View.GONE);
            }

            // close clock
            if (clockContainer.getVisibility() == View.VISIBLE) {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(400);
                clockContainer.startAnimation(animation);
                clockContainer.setVisibility(View.GONE);
            }

            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(400);
            animation.setInterpolator(this, android.R.anim.decelerate_interpolator);

            // open slideshow
            slideshowContainer.startAnimation(animation);
            slideshowContainer.setVisibility(View.VISIBLE);
        }
        else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(400);

            // close slideshow
            slideshowContainer.startAnimation(animation);
            slideshowContainer.setVisibility(View.GONE);
        }
    }

    public void musicSelectorClick(@SuppressWarnings("UnusedParameters") View view) {
        Handler handler;
        TranslateAnimation animation;

        // Choosing music during a show stops the show first, with the same pending-stop timer as
        // startStopShow unless a stop is already pending.
        if (slideshowRunning) {
            if (!stopPending) {
                startStopButton.setImageResource(R.drawable.ic_show_start_x);
                startProgressBar.setVisibility(View.VISIBLE);
                stopPending = true;

                // Blocks a new start for twice the animation length, e.g. 6000 ms when
                // slideSeconds is 3, while the current cycle plays out.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startStopButton.setImageResource(R.drawable.ic_show_start);
                        startProgressBar.setVisibility(View.GONE);
                        stopPending = false;
                    }
                }, 2 * 1000 * slideSeconds);

                slideView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                photoListView.setVisibility(View.VISIBLE);
            }

            slideIndex = photoCount;

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            slideshowRunning = false;

            String text = getString(R.string.text_photo_story_open_bracket) + photoCount + ")";
            photoStoryCount.setText(text);
        }

        if (musicContainer.getVisibility() == View.GONE) {
            // close slideshow
            if (slideshowContainer.getVisibility() == View.VISIBLE) {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(400);
                slideshowContainer.startAnimation(animation);
                slideshowContainer.setVisibility(View.GONE);
            }

            // close clock
            if (clockContainer.getVisibility() == View.VISIBLE) {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(400);
                clockContainer.startAnimation(animation);
                clockContainer.setVisibility(View.GONE);
            }

            // The staging row is hidden each time the panel opens, so an earlier tap isn't offered
            // for saving.
            musicSelectContainer.setVisibility(View.GONE);

            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(800);
            animation.setInterpolator(this, android.R.anim.decelerate_interpolator);
            musicContainer.startAnimation(animation);
            musicContainer.setVisibility(View.VISIBLE);
        }
        else {
            // Closing the panel ends any preview.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // music container is closing up
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(800);
            musicContainer.startAnimation(animation);
            musicContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as slideshowSelectorClick: opening the clock panel closes the other two,
     * releasing music if its panel was open.
     */
    public void clockSelectorClick(@SuppressWarnings("UnusedParameters") View view) {
        TranslateAnimation animation;

        if (clockContainer.getVisibility() == View.GONE) {
            // close music
            if (musicContainer.getVisibility() == View.VISIBLE) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(800);
                musicContainer.startAnimation(animation);
                musicContainer.setVisibility(View.GONE);
            }

            // close slideshow
            if (slideshowContainer.getVisibility() == View.VISIBLE) {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(400);
                slideshowContainer.startAnimation(animation);
                slideshowContainer.setVisibility(View.GONE);
            }

            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(400);
            animation.setInterpolator(this, android.R.anim.decelerate_interpolator);
            clockContainer.startAnimation(animation);
            clockContainer.setVisibility(View.VISIBLE);
        }
        // close clock
        else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(400);
            clockContainer.startAnimation(animation);
            clockContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Discards the pending choice by hiding the staging row; the selected track is untouched.
     */
    public void musicCancelClick(@SuppressWarnings("UnusedParameters") View view) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        musicSelectContainer.setVisibility(View.GONE);
    }

    public void musicSaveClick(@SuppressWarnings("UnusedParameters") View view) {
        // The volume the user set while previewing becomes the new baseline restored after shows.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        selectedPath = pendingPath;
        selectedTitle = pendingTitle;

        musicSelectedTitle.setText(selectedTitle);
        musicSelectContainer.setVisibility(View.GONE);

        // Stored per contact and read back in onCreate.
        database.setMusic(contactId, selectedPath, selectedTitle);
    }

    // fade, centre crop
    public void slideShow1(@SuppressWarnings("UnusedParameters") View view) {
        // Picking a mode goes through startStopShow, so it starts a show when none runs, but
        // during a show it stops it instead of switching.
        slideshowMode = 1;
        slideshowSelector.setImageResource(R.drawable.ic_fade_a);
        startStopShow(null);
    }

    // fade, fit entire photo
    public void slideShow2(@SuppressWarnings("UnusedParameters") View view) {
        slideshowMode = 2;
        slideshowSelector.setImageResource(R.drawable.ic_fade_b);
        startStopShow(null);
    }

    // fade, square centre crop
    public void slideShow3(@SuppressWarnings("UnusedParameters") View view) {
        slideshowMode = 3;
        slideshowSelector.setImageResource(R.drawable.ic_fade_c);
        startStopShow(null);
    }

    public void slideShow4(@SuppressWarnings("UnusedParameters") View view) {
        slideshowMode = 4;
        slideshowSelector.setImageResource(R.drawable.ic_zoom);
        startStopShow(null);
    }

    public void slideShow5(@SuppressWarnings("UnusedParameters") View view) {
        slideshowMode = 5;
        slideshowSelector.setImageResource(R.drawable.ic_flip);
        startStopShow(null);
    }

    public void slideShow6(@SuppressWarnings("UnusedParameters") View view) {
        slideshowMode = 6;
        slideshowSelector.setImageResource(R.drawable.ic_slide);
        startStopShow(null);
    }

    public void clock1(@SuppressWarnings("UnusedParameters") View view) {
        // Each clock choice is stored for the contact and later becomes slideSeconds, so clock3
        // gives three-second animations.
        clockMode = 1;
        updateClockSelection(clockMode, true);
    }

    public void clock2(@SuppressWarnings("UnusedParameters") View view) {
        clockMode = 2;
        updateClockSelection(clockMode, true);
    }

    public void clock3(@SuppressWarnings("UnusedParameters") View view) {
        clockMode = 3;
        updateClockSelection(clockMode, true);
    }

    public void clock4(@SuppressWarnings("UnusedParameters") View view) {
        clockMode = 4;
        updateClockSelection(clockMode, true);
    }

    public void clock5(@SuppressWarnings("UnusedParameters") View view) {
        clockMode = 5;
        updateClockSelection(clockMode, true);
    }

    public void clock6(@SuppressWarnings("UnusedParameters") View view) {
        clockMode = 6;
        updateClockSelection(clockMode, true);
    }

    /**
     * Sets one of six selector icons; any other number leaves the icon unchanged. Only user
     * choices (animate true) close the panel and persist.
     */
    private void updateClockSelection(int clockNum, boolean animate) {
        TranslateAnimation animation;

        switch (clockNum) {
            case 1:
                clockSelector.setImageResource(R.drawable.ic_clock1);
                break;
            case 2:
                clockSelector.setImageResource(R.drawable.ic_clock2);
                break;
            case 3:
                clockSelector.setImageResource(R.drawable.ic_clock3);
                break;
            case 4:
                clockSelector.setImageResource(R.drawable.ic_clock4);
                break;
            case 5:
                clockSelector.setImageResource(R.drawable.ic_clock5);
                break;
            case 6:
                clockSelector.setImageResource(R.drawable.ic_clock6);
                break;
        }

        if (animate) {
            // after selecting a new clock, close the clock container
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(400);
            clockContainer.startAnimation(animation);
            clockContainer.setVisibility(View.GONE);

            database.setClockNum(contactId, clockNum);
        }
    }

    /**
     * Every press closes the panels. While a stop is pending presses are ignored; a running show
     * is marked to end after its current cycle; otherwise the mode is saved and a new show starts.
     */
    public void startStopShow(@SuppressWarnings("UnusedParameters") View view) {
        Handler handler;

        slideshowContainer.setVisibility(View.GONE);
        musicContainer.setVisibility(View.GONE);
        clockContainer.setVisibility(View.GONE);

        if (!stopPending) {
            if (slideshowRunning) {
                startStopButton.setImageResource(R.drawable.ic_show_start_x);
                startProgressBar.setVisibility(View.VISIBLE);
                stopPending = true;

                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startStopButton.setImageResource(R.drawable.ic_show_start);
                        startProgressBar.setVisibility(View.GONE);
                        stopPending = false;
                    }
                }, 2 * 1000 * slideSeconds);

                // The running animation isn't cancelled; its next end sees slideIndex equal to
                // photoCount and finishes the show.
                slideIndex = photoCount;

                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                slideshowRunning = false;

                String text = getString(R.string.text_photo_story_open_bracket) + photoCount + ")";
                photoStoryCount.setText(text);

                slideView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                photoListView.setVisibility(View.VISIBLE);
            }
            else {
                database.setSlideshowNum(slideshowMode);

                startStopButton.setImageResource(R.drawable.ic_show_stop);

                // Read fresh at each start, so a clock change applies to the next show, not the
                // running one.
                slideSeconds = clockMode;

                startSlideshow();
            }
        }
    }

    /**
     * Sizes slideView for the mode, saves any reorder and reloads paths, starts the music task and
     * builds the animator. The first cycle plays over an empty view with the spinner showing; each
     * end then shows photo slideIndex and restarts, so N photos take N+1 cycles before the
     * finishing branch.
     */
    private void startSlideshow() {
        slideshowRunning = true;

        int animResId = 0;

        // size the slide view and pick the animation for the selected mode
        switch (slideshowMode) {
            case 1: // a. fade, centre crop
                // Modes 1 and 2 fill the space between header and footer; modes 3 to 6 use a
                // square as tall as the screen is wide.
                slideView.getLayoutParams().height = slideHeight;
                slideView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                animResId = R.animator.slide_show_fade;
                break;
            case 2: // b. fade, fit entire photo
                slideView.getLayoutParams().height = slideHeight;
                slideView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                animResId = R.animator.slide_show_fade;
                break;
            case 3: // c. fade, square centre crop
                slideView.getLayoutParams().height = screenWidth;
                slideView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                animResId = R.animator.slide_show_fade;
                break;
            case 4: // d. zoom
                slideView.getLayoutParams().height = screenWidth;
                slideView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                animResId = R.animator.slide_show_zoom;
                break;
            case 5: // e. flip
                slideView.getLayoutParams().height = screenWidth;
                slideView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                animResId = R.animator.slide_show_flip;
                break;
            case 6: // f. slide
                slideView.getLayoutParams().height = screenWidth;
                slideView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                animResId = R.animator.slide_show_slide;
                break;
            default:
                animResId = -1;
                break;
        }

        // Clears the last photo of any earlier show, so the lead-in cycle shows nothing.
        slideView.setImageDrawable(null);

        // nothing to show without photos
        if (photoCount == 0) {
            // The running flag set above is undone and any preview stopped; the list stays as it
            // was.
            slideshowRunning = false;
            startStopButton.setImageResource(R.drawable.ic_show_start);

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            return;
        }

        boolean photoOrderChanged = false;

        // Saved before reloading so photoPaths follows the dragged order; photoOrderChanged forces
        // that reload even when needsReload is false.
        if (orderChanged) {
            savePhotoOrder();
            photoOrderChanged = true;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        slideView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);

        photoListView.setVisibility(View.GONE);

        if (needsReload || photoOrderChanged) {
            reloadPhotos();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // An empty path, from no saved track or a missing file, means a silent show.
        if (!selectedPath.isEmpty()) {
            playerTask = new PreviewPlayerTask();
            playerTask.execute(selectedPath);
        }

        slideIndex = 0;

        if (slideshowMode == 6) {
            animatorSet = new AnimatorSet();

            // These three hold rotation and scale at neutral for the whole slide-in, so the view
            // is upright and full size whatever values it last held.
            ObjectAnimator rotateY =
                    ObjectAnimator.ofFloat(slideView, "rotationY", 0.0f, 0.0f);

            ObjectAnimator scaleX =
                    ObjectAnimator.ofFloat(slideView, "scaleX", 1.0f, 1.0f);

            ObjectAnimator scaleY =
                    ObjectAnimator.ofFloat(slideView, "scaleY", 1.0f, 1.0f);

            // Each cycle slides in from the right edge while fading in, then slides back out to
            // the right while fading out.
            ObjectAnimator translateX =
                    ObjectAnimator.ofFloat(slideView, "translationX", screenWidth, 0.0f);
            translateX.setInterpolator(decelerateInterpolator);

            ObjectAnimator alpha =
                    ObjectAnimator.ofFloat(slideView, "Alpha", 0.0f, 1.0f);
            alpha.setInterpolator(decelerateInterpolator);

            ObjectAnimator translateUnX =
                    ObjectAnimator.ofFloat(slideView, "translationX", 0.0f, screenWidth);
            translateUnX.setInterpolator(accelerateInterpolator);

            ObjectAnimator unAlpha =
                    ObjectAnimator.ofFloat(slideView, "Alpha", 1.0f, 0.0f);
            unAlpha.setInterpolator(accelerateInterpolator);

            AnimatorSet slideAnimatorSet1 = new AnimatorSet();
            slideAnimatorSet1.playTogether(rotateY, scaleX, scaleY, translateX, alpha);

            AnimatorSet slideAnimatorSet2 = new AnimatorSet();
            slideAnimatorSet2.playTogether(translateUnX, unAlpha);

            // The two halves play one after the other; setDuration below gives each child set
            // slideSeconds, so a mode 6 cycle lasts twice that.
            animatorSet.playSequentially(slideAnimatorSet1, slideAnimatorSet2);
        }
        else {
            // Other modes take their animation from an XML animator resource, retargeted onto
            // slideView.
            animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, animResId);
            animatorSet.setTarget(slideView);
        }

        // With slideSeconds 3 each child animation gets 3000 ms.
        animatorSet.setDuration(1000 * slideSeconds);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                progressBar.setVisibility(View.GONE);

                // Photos are decoded on the UI thread within a 1200 by 1200 bound; the label then
                // shows the position just reached over the total.
                if (slideIndex < photoCount) {
                    Bitmap bitmap = FamilyTreeUtils.decodeSampledBitmap(photoPaths.get(slideIndex),
                            1200, 1200);
                    slideView.setImageBitmap(bitmap);
                    int remaining;

                    slideIndex++;
                    String text = getString(R.string.text_photo_story_open_bracket) + slideIndex +
                            "/" + photoCount + ")";
                    photoStoryCount.setText(text);

                    // Restarting from inside the end listener chains the cycles; each one animates
                    // the photo set just before it.
                    animatorSet.start();

                    // Over the last four slides the volume drops two steps per slide: with 10
                    // photos, slideIndex 6 to 9 give remaining 4 to 1, up to eight steps, and the
                    // tenth gives 0 and no change.
                    remaining = photoCount - slideIndex;

                    switch (remaining) {
                        case 4:
                        case 3:
                        case 2:
                        case 1:
                            audioManager.adjustStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER,
                                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                            audioManager.adjustStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER,
                                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            break;
                    }
                }
                else {
                    // Volume and button state are reset before the release, so a null player from
                    // a silent show or failed creation only skips the release.
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                        slideshowRunning = false;

                        if (stopPending) {
                            startStopButton.setImageResource(R.drawable.ic_show_start_x);
                            startProgressBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            startStopButton.setImageResource(R.drawable.ic_show_start);
                            startProgressBar.setVisibility(View.GONE);
                        }

                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    catch (Exception ignored) {
                    }

                    // Brings back the plain count label and the list, and lets the screen sleep
                    // again.
                    String text = getString(R.string.text_photo_story_open_bracket) + photoCount +
                            ")";
                    photoStoryCount.setText(text);

                    slideView.setVisibility(View.GONE);

                    photoListView.setVisibility(View.VISIBLE);

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        animatorSet.start();
    }

    /**
     * Rows reuse inflated views through a tag holder, so the row's views are looked up only when a
     * row view is first created.
     */
    public class MusicListAdapter extends ArrayAdapter<SongItem> {
        MusicListAdapter(Context context, int resourceId, ArrayList<SongItem> songs) {
            super(context, resourceId, songs);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MusicRowHolder musicRowHolder;

            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                convertView = layoutInflater.inflate(R.layout.music_item, parent, false);

                musicRowHolder = new MusicRowHolder();
                musicRowHolder.titleView = convertView.findViewById(R.id.music_title);
                musicRowHolder.timeView = convertView.findViewById(R.id.music_time);

                convertView.setTag(musicRowHolder);
            }
            else {
                musicRowHolder = (MusicRowHolder) convertView.getTag();
            }

            SongItem songItem = getItem(position);

            if (songItem != null) {
                musicRowHolder.titleView.setText(songItem.getTitle());
                musicRowHolder.timeView.setText(songItem.getDuration());
            }

            return convertView;
        }

        private class MusicRowHolder {
            private TextView titleView, timeView;
        }
    }

    // plays the given audio file in a loop
    public class PreviewPlayerTask extends AsyncTask<String, Void, MediaPlayer> {
        @SuppressWarnings("NullableProblems")
        @Override
        protected MediaPlayer doInBackground(String... params) {
            // MediaPlayer.create returns null when the player can't be made; the call on it then
            // throws, is caught, and null is returned.
            String path = params[0];
            MediaPlayer player = null;

            try {
                player = MediaPlayer.create(PhotoShow.this, Uri.parse(path));
                // Looping keeps the track going for however many cycles the show runs; playback
                // starts here, before onPostExecute decides whether to keep the player.
                player.setLooping(true);
                player.setVolume(100, 100);
                player.start();
            }
            catch (Exception ignored) {
            }

            return player;
        }

        /**
         * Keeps the player only if it is still wanted: no newer song or show and no pause since,
         * and the show still running or the preview still open. Otherwise it is released.
         */
        @Override
        protected void onPostExecute(MediaPlayer player) {
            if (this == playerTask && (slideshowRunning || musicSelectContainer.isShown())) {
                mediaPlayer = player;
            }
            else if (player != null) {
                player.release();
            }
        }
    }

    // display a scaled photo
    private class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private String path;

        /**
         * The path is kept so onPostExecute can compare it with the row's tag.
         */
        BitmapLoadTask(String photoPath, ImageView photoView) {
            path = photoPath;
            imageView = photoView;
        }

        @SuppressWarnings("NullableProblems")
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Thumbnails are bounded at 200 by 200.
            return FamilyTreeUtils.decodeSampledBitmap(path, 200, 200);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A recycled row may show another photo by now.
            if (path.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Backs the drag-sort list with the photo cursor; drops mark the order unsaved, removals mark
     * the paths stale and update the count label.
     */
    public class PhotoListAdapter extends DragSortCursorAdapter {
        Cursor photoCursor;

        PhotoListAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            photoCursor = cursor;
        }

        @Override
        public void drop(int from, int to) {
            // Dropping a row back in its place leaves orderChanged untouched.
            if (from != to) {
                super.drop(from, to);
                orderChanged = true;
            }
        }

        @Override
        public void remove(int position) {
            super.remove(position);
            // photoCount drops at once so the label updates, while photoPaths waits for the reload
            // that needsReload triggers at the next show.
            needsReload = true;
            photoCount = photoCount - 1;

            if (photoCount > 0) {
                String title = getString(R.string.text_photo_story_open_bracket) + photoCount + ")";
                photoStoryCount.setText(title);
            }
            else {
                photoStoryCount.setText(R.string.text_photo_story);
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

        /**
         * Scans the cursor's rows for the first position whose item id equals photoId, returning
         * -1 if none matches.
         */
        private int findPosition(int photoId) {
            for (int i = 0; i < photoCursor.getCount(); i++) {
                photoCursor.moveToPosition(i);

                if (getItemId(i) == photoId) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.photo_show_list_row, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            ImageView photoView = view.findViewById(R.id.photo_image);
            ImageView magnifyView = view.findViewById(R.id.magni_image);
            ImageView crossView = view.findViewById(R.id.cross_image);

            // Column 0 is the photo id and column 1 its file path; both are captured as finals for
            // the click listeners.
            final String photoPath = cursor.getString(1);
            final int photoId = cursor.getInt(0);

            // The cross and the dialog's remove action do the same thing: drop the row from the
            // adapter, then delete the photo record.
            crossView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int dragPos = findPosition(photoId);
                    remove(dragPos);
                    database.deletePhoto(photoId);
                }
            });

            magnifyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog gets the photo path and a "Remove" label; only the
                    // img_add_or_remove action id removes the photo.
                    PictureDialog pictureDialog = new PictureDialog(PhotoShow.this,
                            photoPath, "Remove", new PictureDialog.PictureDialogListener() {
                        @Override
                        public void onPictureActionSelected(int selectedId) {
                            switch (selectedId) {
                                case R.id.img_add_or_remove: {
                                    int dragPos = findPosition(photoId);
                                    remove(dragPos);
                                    database.deletePhoto(photoId);
                                }
                            }
                        }
                    });

                    pictureDialog.show();
                }
            });

            // The placeholder and tag are set before decoding starts, so a recycled row never
            // keeps a stale thumbnail and late results are matched by path.
            photoView.setImageResource(R.drawable.ic_picture);
            photoView.setTag(photoPath);

            // do the background processing of the icon decoding in an asynchronous task
            new BitmapLoadTask(photoPath, photoView).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //these are the objects that will form our musicItem list
    public class SongItem {
        /**
         * duration already holds the m:ss text from formatDuration; path is the file the preview
         * and show play.
         */
        private String title, duration, path;

        SongItem(String titleString, String durationString, String pathString) {
            title = titleString;
            duration = durationString;
            path = pathString;
        }

        String getTitle() {
            return title;
        }

        String getDuration() {
            return duration;
        }

        String getPath() {
            return path;
        }
    }

    /**
     * Converts milliseconds to m:ss, truncating to whole seconds: 185432 gives 185 s, that is 3
     * min 5 s, "3:05"; minutes aren't capped, so 3725000 gives "62:05".
     */
    private String formatDuration(int duration) {
        int dur = duration / 1000;
        int min = dur / 60;
        int sec = dur % 60;
        String secString;

        if (sec < 10) {
            secString = "0" + sec;
        }
        else {
            secString = "" + sec;
        }

        return min + ":" + secString;
    }
}
