/*
 * Shows one timeline photo full screen, together with the date and time strings passed in the
 * intent. The display size is read first and passed to decodeSampledBitmap as the target size for
 * the file under timelinePath. The status bar and the action bar are hidden before the image is
 * set.
 */
package com.evveria.myfamily;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.evveria.myfamily.helper.TouchImageView;

import java.io.File;

public class TlineFullPhotoView extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tline_full_photo_view);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int dispWidth = size.x;
        int dispHeight = size.y;

        View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The AppCompat theme's action bar, if it gives one; null under a theme without it.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The activity must be started with extras; a missing key here yields null.
        String chrDate = extras.getString("CHR_DATE");
        String chrTime = extras.getString("CHR_TIME");
        String mediaFileName = extras.getString("MEDIA_PATH");

        TouchImageView fullPhotoView = findViewById(R.id.tline_image);
        TextView tlineDate = findViewById(R.id.cur_tline_date);
        TextView tlineTime = findViewById(R.id.cur_tline_time);

        String photoPathFileName = FamilyTreeUtils.timelinePath + mediaFileName;

        // When the file is missing, the image view keeps whatever the layout gives it, and the
        // date and time are still filled in.
        boolean fileExists = new File(photoPathFileName).exists();

        if (fileExists) {
            Bitmap bmp = FamilyTreeUtils.decodeSampledBitmap(photoPathFileName,
                    dispWidth, dispHeight);

            if (fullPhotoView != null) {
                fullPhotoView.setImageBitmap(bmp);
            }
        }

        if (tlineDate != null) {
            tlineDate.setText(chrDate);
        }

        if (tlineTime != null) {
            tlineTime.setText(chrTime);
        }
    }
}
