/*
 * Shows a title-less popup for one person, with a name, a photo or a gender-based placeholder, and
 * a row of action buttons. Each tap reports the tapped button's resource id to the
 * ContactDialogListener given at construction, then closes the dialog. The constructor only stores
 * its arguments; onCreate reads them when the dialog is first shown, picks the icons and hides the
 * phone and add-mum buttons when they are not wanted. The Boolean flags are unboxed and the String
 * flags are compared with equals, so none of them may be null.
 */
package com.evveria.myfamily;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

class ContactDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives the chosen button id from onClick, so it must not be null by the time a button is
     * tapped.
     */
    private ContactDialogListener listener;

    private String title;

    private Boolean hasPhone;

    private Boolean hasAddMum;

    private Boolean showFamilyTree;

    /**
     * Compared against "Y"; any other value, including lower case, falls back to the gender
     * placeholder.
     */
    private String hasPhoto;

    /**
     * Used as a complete file path, exactly as given, with no folder prefix added.
     */
    private String photoPath;

    /**
     * Only "M" picks the male placeholder; every other value, including empty, shows the female
     * one.
     */
    private String gender;

    private String hasRemarks;

    // Contact dialog
    ContactDialog(Activity activity, String title, Boolean hasPhone, Boolean hasAddMum,
                  Boolean showFamilyTree, String gender, String hasPhoto, String photoPath,
                  String hasRemarks, ContactDialogListener listener) {

        super(activity);

        this.listener = listener;
        this.title = title;
        this.hasPhone = hasPhone;
        this.photoPath = photoPath;
        this.hasAddMum = hasAddMum;
        this.showFamilyTree = showFamilyTree;
        this.hasPhoto = hasPhoto;
        this.gender = gender;
        this.hasRemarks = hasRemarks;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can only be requested before
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_dialog);

        // Enable family tree if needed
        ImageButton img_ibFamilyTree = findViewById(R.id.ib_family_tree);
        // Only the icon changes here; the button gets its click listener further down whatever
        // this flag is.
        if (showFamilyTree) { img_ibFamilyTree.setImageResource(R.drawable.ic_family_big); }

        // Check if person as remarks attached and change ibRemark drawable accordingly
        ImageButton img_ibRemarks = findViewById(R.id.ib_remarks);
        if (hasRemarks.equals("Y")) {
            img_ibRemarks.setImageResource(R.drawable.ic_note_with);
        } else {
            img_ibRemarks.setImageResource(R.drawable.ic_note_without);
        }

        // Set the views upon creation
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(title);

        ImageView curPhotoImView = findViewById(R.id.thumbnail_zoom);
        // The gender placeholder is used both when no photo is flagged and when the flagged file
        // is missing from storage, so the view is never left empty.
        if (hasPhoto.equals("Y")) {

            File photoFile = new File(photoPath);

            if (photoFile.exists()) {
                curPhotoImView.setImageURI(Uri.fromFile(photoFile));
            } else {
                if (gender.equals("M")) {
                    curPhotoImView.setImageResource(R.drawable.male);
                } else {
                    curPhotoImView.setImageResource(R.drawable.female);
                }
            }
        } else {
            if (gender.equals("M")) {
                curPhotoImView.setImageResource(R.drawable.male);
            } else {
                curPhotoImView.setImageResource(R.drawable.female);
            }
        }

        // Get views and set click listener
        ImageButton picImageButton = findViewById(R.id.ib_picture);
        ImageButton famImageButton = findViewById(R.id.ib_family_tree);
        ImageButton timImageButton = findViewById(R.id.ib_timeline);
        ImageButton camImageButton = findViewById(R.id.ib_camera);
        ImageButton edtImageButton = findViewById(R.id.ib_edit);
        ImageButton phnImageButton = findViewById(R.id.ib_phone);
        ImageButton addMumImageButton = findViewById(R.id.ib_add_mum2);
        ImageButton remarksImageButton = findViewById(R.id.ib_remarks);

        picImageButton.setOnClickListener(this);
        famImageButton.setOnClickListener(this);
        timImageButton.setOnClickListener(this);
        camImageButton.setOnClickListener(this);
        edtImageButton.setOnClickListener(this);
        remarksImageButton.setOnClickListener(this);

        // A button that gets no listener is hidden with GONE rather than left inert, so it also
        // gives up its layout space.
        if (hasPhone) {
            phnImageButton.setOnClickListener(this);
        } else {
            phnImageButton.setVisibility(View.GONE);
        }

        if (hasAddMum) {
            addMumImageButton.setOnClickListener(this);
        } else {
            addMumImageButton.setVisibility(View.GONE);
        }

    } // end of onCreate

    /**
     * DialogListener interface. Used to communicate with main activity
     * when the user clicks one of the actions menu
     */
    interface ContactDialogListener {
        /**
         * Respond when a user clicks one of the menu action in
         * ContactDialog
         *
         * @param action Int value of the action's resource id
         */
        void onActionSelected(int action);
    }

    @Override
    public void onClick(View view) {

        // Each case passes on its own view id, so the listener tells the actions apart by these
        // R.id values.
        switch (view.getId()) {

            case R.id.ib_picture:
                listener.onActionSelected(R.id.ib_picture);
                dismiss();
                break;

            case R.id.ib_family_tree:
                listener.onActionSelected(R.id.ib_family_tree);
                dismiss();
                break;

            case R.id.ib_timeline:
                listener.onActionSelected(R.id.ib_timeline);
                dismiss();
                break;

            case R.id.ib_edit:
                listener.onActionSelected(R.id.ib_edit);
                dismiss();
                break;

            case R.id.ib_camera:
                listener.onActionSelected(R.id.ib_camera);
                dismiss();
                break;

            case R.id.ib_phone:
                listener.onActionSelected(R.id.ib_phone);
                dismiss();
                break;

            case R.id.ib_remarks:
                listener.onActionSelected(R.id.ib_remarks);
                dismiss();
                break;

            case R.id.ib_add_mum2:
                listener.onActionSelected(R.id.ib_add_mum2);
                dismiss();
                break;

        }

        // Also reached for a view id that matches no case, so any tap on a registered view closes
        // the dialog.
        dismiss();

    }

}
