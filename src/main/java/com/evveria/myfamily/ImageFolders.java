/*
 * Queries the external image media store for one row per image folder and logs each folder's
 * display name, a file path from that folder and its image count. Apart from inflating its layout
 * it shows nothing.
 */
package com.evveria.myfamily;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class ImageFolders extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_folders);

        /*GROUP BY 2 = bucket_display_name
          GROUP BY 1 = bucket_id
        */
        Uri imageAlbumUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String folderProjection[] = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            "Count(*) AS folderTotalImages"
        };
        // The content resolver wraps the selection in parentheses, so this text becomes "(1) GROUP
        // BY 2,(1)": the WHERE clause is always true and rows are grouped by bucket display name,
        // then bucket id.
        Cursor cursor = getContentResolver().query(imageAlbumUri,folderProjection,"1) GROUP BY 2,(1",null,MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" ASC");
        cursor.moveToFirst();
        for (int index = 0;index < cursor.getCount();index++) {
            // Logs columns 1 to 3, the display name, one image path from the group and the count;
            // column 0, the bucket id, is not logged.
            Log.i( "Album:", index + " " + cursor.getString( 1 ) + " " + cursor.getString( 2 ) + " " + cursor.getString( 3 ) );
            cursor.moveToNext();
        }
        cursor.close();
    }
}
