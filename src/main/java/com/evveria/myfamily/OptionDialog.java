/*
 * Reusable two-choice dialog. The caller supplies a type string, a title and two button labels,
 * and gets back 1 or 2 through the listener. The type chooses the header icon and the icon next to
 * each option; a type that matches no case leaves the layout's own images unchanged. Cancel closes
 * the dialog without calling the listener.
 */
package com.evveria.myfamily;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class OptionDialog extends Dialog
        implements View.OnClickListener {

    /**
     * Numbers follow button position, not meaning, so each caller decides what 1 and 2 mean for
     * the type it passed.
     */
    interface OptionDialogListener {
        void onOptionSelected(int option); // 1 - first option, 2 - second option
    }


    private OptionDialogListener listener;
    /**
     * dialogType is used as a string switch in onCreate, so a null type throws
     * NullPointerException there.
     */
    private String title, option1Text, option2Text, dialogType;

    OptionDialog(Activity activity, String type, String dialogTitle, String option1, String option2, OptionDialogListener listener){
        super(activity);
        this.listener = listener;
        this.title = dialogTitle;
        this.option1Text = option1;
        this.option2Text = option2;
        this.dialogType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.option_dialog);

        TextView optionDiaTitle = findViewById(R.id.option_dia_title);
        optionDiaTitle.setText(title);

        Button option1 = findViewById(R.id.btn_option1);
        option1.setText(option1Text);
        option1.setOnClickListener(this);
        Button option2 = findViewById(R.id.btn_option2);
        option2.setText(option2Text);
        option2.setOnClickListener(this);
        TextView cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this);

        ImageView optionDiaImg = findViewById(R.id.option_dia_image);
        ImageView option1Img = findViewById(R.id.option1_image);
        ImageView option2Img = findViewById(R.id.option2_image);

        // Type strings are matched exactly, case included; for example "photoOption" puts the
        // camera icon beside option 1 and the picture icon beside option 2.
        switch(dialogType){
            case "photoOption":
                optionDiaImg.setImageResource(R.drawable.ic_contact_thumbnail_white);
                option1Img.setImageResource(R.drawable.ic_camera);
                option2Img.setImageResource(R.drawable.ic_picture_black);
                break;
            case "MainContactEditOption":
                optionDiaImg.setImageResource(R.drawable.ic_edit_white);
                option1Img.setImageResource(R.drawable.ic_pencil_edit);
                option2Img.setImageResource(R.drawable.ic_contact_delete_black);
                break;
            case "FamilyUnitContactEditOption":
                optionDiaImg.setImageResource(R.drawable.ic_edit_white);
                option1Img.setImageResource(R.drawable.ic_pencil_edit);
                option2Img.setImageResource(R.drawable.ic_remove_contact_black);
                break;
            case "FamilyUnitAddContactOption":
                // INVISIBLE, unlike GONE, keeps the header image's space, so the title does not
                // shift for this type.
                optionDiaImg.setVisibility(View.INVISIBLE);
                option1Img.setImageResource(R.drawable.ic_add_contact);
                option2Img.setImageResource(R.drawable.ic_select_contact_black);
                break;
        }
    }

    @Override
    public void onClick(View v){
        // Option 2 has no dismiss inside its case, but the trailing dismiss closes the dialog
        // anyway, so every tap ends with the dialog closed. The listener runs before dismiss,
        // while the dialog is still showing.
        switch(v.getId()){
            case R.id.btn_option1:
                listener.onOptionSelected(1);
                dismiss();
                break;
            case R.id.btn_option2:
                listener.onOptionSelected(2);
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
        dismiss();
    }
}
