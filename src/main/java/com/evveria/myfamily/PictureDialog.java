/*
 * Previews one image file with an action label that reads Add or Remove and a cancel label. The
 * tapped label's view id is reported to the listener, and the dialog then closes.
 */
package com.evveria.myfamily;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class PictureDialog extends Dialog
        implements View.OnClickListener {

    private PictureDialogListener listener;
    /**
     * action is compared exactly with "Add"; any other value, including "add", shows the Remove
     * text, and null throws in onCreate.
     */
    private String imagePath, action;

    public PictureDialog(Context context, String photo, String status, PictureDialogListener listener) {
        super(context);
        this.listener = listener;
        this.imagePath = photo;
        this.action = status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pic_dialog);
        TextView cancel = findViewById(R.id.img_cancel);
        TextView addOrRemove = findViewById(R.id.img_add_or_remove);

        if(action.equals("Add")){
            addOrRemove.setText(R.string.set_text_add_proper_case);
        } else {
            addOrRemove.setText(R.string.set_text_remove_proper_case);
        }

        ImageView photo = findViewById(R.id.img_picture);
        // The bitmap comes from FamilyTreeUtils.decodeSampledBitmap, called with the stored path
        // and 250, 250; it is decoded on the UI thread while the dialog is being created.
        photo.setImageBitmap(FamilyTreeUtils.decodeSampledBitmap(imagePath, 250, 250));

        cancel.setOnClickListener(this);
        addOrRemove.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        // Both labels notify the listener, unlike OptionDialog, whose cancel stays silent; callers
        // must therefore expect img_cancel as well as the action id.
        switch(v.getId()){
            case R.id.img_add_or_remove:
                listener.onPictureActionSelected(R.id.img_add_or_remove);
                dismiss();
                break;
            case R.id.img_cancel:
                listener.onPictureActionSelected(R.id.img_cancel);
                dismiss();
                break;
            default:
                dismiss();
                break;
        }
        dismiss();
    }

    interface PictureDialogListener {
        void onPictureActionSelected(int viewId);
    }
}
