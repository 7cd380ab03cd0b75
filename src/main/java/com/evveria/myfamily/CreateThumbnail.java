/*
 * Lets the user pick a picture from a camera or gallery app, crop it, and save it as the thumbnail
 * file of the contact whose id arrives in the CONTACT_ID extra. onLoadImageClick starts a chooser
 * built by createImageChooserIntent, asking for camera permission first where needed.
 * onActivityResult resolves the chosen URI, requests storage read permission if opening it fails,
 * and loads it into the crop view, revealing the rotate and crop buttons. onCropImageClick writes
 * the crop as a JPEG, marks the thumbnail in the database, sets RESULT_OK and animates a copy
 * shrinking into the thumbnail view. The database is opened in onCreate and closed in onDestroy.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.system.ErrnoException;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CreateThumbnail extends AppCompatActivity {
    private CropImageView cropImageView;
    private ImageView thumbnail;
    private ImageView animView;
    private ImageButton rotateRightButton;
    private Button cropButton;
    /**
     * Factor that shrinks animView, which is 70% of the screen width, down to the thumbnail's
     * width. It is set in onCreate and used as the scale target in onCropImageClick.
     */
    private float thumbnailScale;
    /**
     * Display width in pixels, taken in onCreate. The thumbnail scale and the animation's size and
     * start offset are all derived from it.
     */
    private int screenWidth;
    private long contactId;
    /**
     * Constructed with the activity as context when the instance is created. It must be opened in
     * onCreate before any query, and it is closed in onDestroy.
     */
    private FamilyDatabase contactDb = new FamilyDatabase(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_thumbnail);
        // Must come before queryContactSummary below and before the save in onCropImageClick,
        // since both use this connection.
        contactDb.open();
        cropImageView = findViewById(R.id.CropImageView);
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        int desiredThumbnailWidth = FamilyTreeUtils.dpToPx(this, 70);
        // Ratio of the wanted 70 dp width to the animation view width (0.7 × screen width).
        // Example: if dpToPx gives 210 on a 1080 px screen, 210 / 756 ≈ 0.278, and scaling the 756
        // px view by that gives 210 px.
        thumbnailScale = desiredThumbnailWidth / (0.7f * screenWidth);
        animView = findViewById(R.id.anim_view);
        // The pivot sits at the top-left corner, so the scale-down in the crop animation shrinks
        // toward the spot where both translations end at zero offset.
        animView.setPivotX(0);
        animView.setPivotY(0);
        rotateRightButton = findViewById(R.id.rotate_image_right);
        cropButton = findViewById(R.id.crop_image);
        Bundle extras = getIntent().getExtras();
        // Bundle.getLong yields 0 when the extra is absent, and that id is then used for both the
        // query and the save.
        contactId = extras.getLong("CONTACT_ID");
        thumbnail = findViewById(R.id.thumbnail);
        TextView nameView = findViewById(R.id.name);
        // Columns are read by position: 0 name, 5 photo file name, 7 has-photo flag, 8 gender. The
        // cursor is closed as soon as these four strings are copied out.
        Cursor contactCursor = contactDb.queryContactSummary(contactId);
        String gender = contactCursor.getString(8);
        String hasPhoto = contactCursor.getString(7);
        String contactName = contactCursor.getString(0);
        String photo = contactCursor.getString(5);
        contactCursor.close();
        if (nameView != null) {
            nameView.setText(contactName);
        }
        // The stored photo is shown only when the flag is "Y" and the file exists under
        // familyPath. Every other case falls back to the male drawable for gender "M" and to the
        // female drawable for anything else.
        if (hasPhoto.equals("Y")) {
            File photoFile = new File(FamilyTreeUtils.familyPath + photo);
            if (photoFile.exists()) {
                thumbnail.setImageURI(Uri.fromFile(photoFile));
            } else {
                if (gender.equals("M")) {
                    thumbnail.setImageResource(R.drawable.male);
                } else {
                    thumbnail.setImageResource(R.drawable.female);
                }
            }
        } else {
            if (gender.equals("M")) {
                thumbnail.setImageResource(R.drawable.male);
            } else {
                thumbnail.setImageResource(R.drawable.female);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contactDb.close();
    }

    /**
     * On load image button click, start pick image chooser activity.
     */
    public void onLoadImageClick(View view) {
        // From API 23 the camera permission is checked at run time. If it is missing, the chooser
        // is started from onRequestPermissionsResult instead, so it opens whether or not the user
        // grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (CreateThumbnail.this.checkSelfPermission(
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                includeCamera = true;
                startActivityForResult(createImageChooserIntent(), PICK_IMAGE_CHOOSER_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);
            }
        } else {
            includeCamera = true;
            startActivityForResult(createImageChooserIntent(), PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    /**
     * Read by createImageChooserIntent to decide whether camera apps are offered. It is set to
     * true when the camera permission is held or has just been granted.
     */
    private boolean includeCamera = false;

    /**
     * Builds one explicit intent per camera app (only when includeCamera is set), each writing to
     * the temp file. It adds one per app handling ACTION_GET_CONTENT for images. One of these
     * becomes the chooser's main target and the rest go in EXTRA_INITIAL_INTENTS, so each app
     * appears as its own entry.
     */
    public Intent createImageChooserIntent() {
        // Null when there is no external cache directory; the camera intents then carry no
        // EXTRA_OUTPUT.
        Uri outputFileUri = getTempImageUri();

        ArrayList<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        if (includeCamera) {
            for (ResolveInfo res : packageManager.queryIntentActivities(captureIntent, 0)) {
                Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(res.activityInfo.packageName);
                if (outputFileUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                }
                cameraIntents.add(intent);
            }
        }

        // collect all other intents
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            cameraIntents.add(intent);
        }

        // use the last intent as the main one, preferring the documents UI if present
        Intent mainIntent = cameraIntents.get(cameraIntents.size() - 1);

        // Takes the first intent, in list order, that targets the system documents activity.
        // Without such an entry, the last collected intent stays the main one.
        for (Intent intent : cameraIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is removed so it is not listed twice: once as the chooser target and
        // again among the initial intents.
        cameraIntents.remove(mainIntent);

        // Create a chooser from the main  intent
        Intent chooserIntent = Intent.createChooser(mainIntent, getString(R.string.select_source));

        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        return chooserIntent;
    }

    private Uri getTempImageUri() {
        File cachePath = getExternalCacheDir();
        // A fixed name in the external cache, so each capture overwrites the last one and
        // getPickImageResultUri can find it again without saved state.
        return cachePath != null ? Uri.fromFile(new File(cachePath.getPath(), "pickImageResult.jpeg")) : null;
    }

    /**
     * Returns the camera output URI for camera results, otherwise the URI of the picked image.
     */
    public Uri getPickImageResultUri(Intent data) {
        // A result with no data, or no data URI, counts as a camera capture, as does one whose
        // action is ACTION_IMAGE_CAPTURE. Those return the temp file passed as EXTRA_OUTPUT; any
        // other result returns the picked content URI.
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getTempImageUri() : data.getData();
    }


    /**
     * Test if we can open the given Android URI to test if permission required error is thrown.<br>
     * Only relevant for API version 23 and above.
     */
    public boolean isUriRequiringPermissions(Uri uri) {
        // Opens and closes a stream only to probe access. It returns true when the open throws
        // FileNotFoundException below API 21, or from API 21 when that exception's cause is an
        // ErrnoException. Any other outcome, including other exceptions, returns false.
        try {
            ContentResolver resolver = getContentResolver();
            InputStream stream = resolver.openInputStream(uri);
            stream.close();
            return false;
        } catch (FileNotFoundException e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return true;
            }
            if (e.getCause() instanceof ErrnoException) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser request code is handled. A cancelled pick leaves the screen unchanged.
        if (requestCode == PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = getPickImageResultUri(data);
                // For API >= 23 we need to check specifically that we have permissions to read external storage,
                // but we don't know if we need to for the URI so the simplest is to try open the stream and see if we get error.
                boolean requirePermissions = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        isUriRequiringPermissions(imageUri)) {

                    // request permissions and handle the result in onRequestPermissionsResult()
                    requirePermissions = true;
                    // Kept so that the PICK_IMAGE_PERMISSIONS_REQUEST_CODE case of
                    // onRequestPermissionsResult can load the image once read access is granted.
                    pendingUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                }

                // Loading starts here only when no permission request is pending. Otherwise the
                // permission callback performs the same three steps.
                if (!requirePermissions) {
                    cropImageView.setImageUriAsync(imageUri);
                    rotateRightButton.setVisibility(View.VISIBLE);
                    cropButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    private Uri pendingUri;
    /**
     * Distinct codes route the results: 200 goes to onActivityResult, while 3 and 2 go to the
     * matching cases of onRequestPermissionsResult.
     */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 3;
    public static final int MY_CAMERA_PERMISSION_CODE = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // includeCamera becomes true only on a grant, but the chooser starts either way, so a
            // denial still offers the gallery apps.
            case MY_CAMERA_PERMISSION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    includeCamera = true;
                }
                startActivityForResult(createImageChooserIntent(), PICK_IMAGE_CHOOSER_REQUEST_CODE);
            }
            break;
            case PICK_IMAGE_PERMISSIONS_REQUEST_CODE: {
                // The image loads only when a URI was saved and the first result is a grant; an
                // empty result array counts as a denial.
                if (pendingUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cropImageView.setImageUriAsync(pendingUri);
                    rotateRightButton.setVisibility(View.VISIBLE);
                    cropButton.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, "Required permissions are not granted", Toast.LENGTH_LONG).show();
                }
            }
            break;
            default:
                break;
        }

    }

    public void rotateImageRight(View view) {
        // Each click turns the image in the crop view by 90 degrees, so four clicks bring it back
        // to where it started.
        cropImageView.rotateImage(90);
    }

    public void onCropImageClick(View view) {
        // Requests a 350 × 350 crop. A null result skips the save, the result and the animation
        // entirely.
        final Bitmap croppedBitmap = cropImageView.getCroppedImage(350, 350);
        if (croppedBitmap != null) {
            // The thumbnail view switches to the new bitmap after 1500 ms, the same length as the
            // animation, so it changes as the shrinking copy arrives. The catch below cancels this
            // post if saving fails.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    thumbnail.setImageBitmap(croppedBitmap);
                }
            }, 1500);
            try {
                // The path is familyPath plus the file name the database gives for this contact;
                // FileOutputStream overwrites any existing file there.
                String fileName = FamilyTreeUtils.familyPath + contactDb.getThumbnailFile(contactId);
                File file = new File(fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // Write this bitmap to a file
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // The thumbnail is marked and RESULT_OK is set only after the file is written. Any
                // failure skips both, the new picture and the animation, and says so.
                contactDb.markThumbnail(contactId);
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
            } catch (Exception e) {
                e.printStackTrace();
                handler.removeCallbacksAndMessages(null);
                Toast.makeText(this, "Thumbnail could not be saved", Toast.LENGTH_LONG).show();
                return;
            }

            float cropImageTop = cropImageView.getTop();
            int cropImageHeight = cropImageView.getHeight();
            // animView becomes a square 70% of the screen wide, starting 15% in from the left
            // (which centres it) with its middle on the crop view's vertical centre. Example: a
            // 1080 px screen with crop top 200 and height 900 gives width 756, x 162 and y = 200 +
            // 450 − 378 = 272. The height is halved with integer division.
            float width = screenWidth * 0.7f;
            float animationX = screenWidth * 0.15f;
            float animationY = (cropImageTop + cropImageHeight / 2) - width / 2;
            animView.getLayoutParams().height = (int) width;
            animView.getLayoutParams().width = (int) width;
            animView.requestLayout();


            // Both translations run from the start offset to 0, the view's layout position.
            // Meanwhile the scale animators shrink it by thumbnailScale over the same 1500 ms.
            ObjectAnimator animatorTranslateHorizontal = ObjectAnimator.ofFloat(animView, "translationX", animationX, 0);
            animatorTranslateHorizontal.setDuration(1500);

            ObjectAnimator animatorTranslateVertical = ObjectAnimator.ofFloat(animView, "translationY", animationY, 0);
            animatorTranslateVertical.setDuration(1500);

            ObjectAnimator animatorScaleX1 = ObjectAnimator.ofFloat(animView, "scaleX", thumbnailScale);
            animatorScaleX1.setDuration(1500);

            ObjectAnimator animatorScaleY1 = ObjectAnimator.ofFloat(animView, "scaleY", thumbnailScale);
            animatorScaleY1.setDuration(1500);


            // Once the move ends, the scale is reset to 1 in 1 ms, so the next crop's animation
            // starts from full size.
            ObjectAnimator animatorScaleX2 = ObjectAnimator.ofFloat(animView, "scaleX", 1);
            animatorScaleX2.setDuration(1);

            ObjectAnimator animatorScaleY2 = ObjectAnimator.ofFloat(animView, "scaleY", 1);
            animatorScaleY2.setDuration(1);

            AnimatorSet animatorSet = new AnimatorSet();

            // The four 1500 ms animators run together. Both reset animators are ordered after the
            // horizontal move, which ends at the same time as the others.
            animatorSet.play(animatorTranslateHorizontal).with(animatorTranslateVertical).with(animatorScaleX1).with(animatorScaleY1);

            animatorSet.play(animatorScaleX2).after(animatorTranslateHorizontal);
            animatorSet.play(animatorScaleY2).after(animatorTranslateHorizontal);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The copy is only shown, holding the cropped bitmap, when the set starts. It
                    // is hidden at the end, leaving the thumbnail view showing the same bitmap
                    // from the delayed post.
                    animView.setVisibility(View.VISIBLE);
                    animView.setImageBitmap(croppedBitmap);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    //hide animation view when animation ends
                    animView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });


            animatorSet.start();
        }

    }
}
