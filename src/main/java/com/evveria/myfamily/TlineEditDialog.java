/*
 * Shows a timeline entry's date and time as text already formatted by the caller, with three
 * actions: change date/time, edit and delete. The chosen action's view id goes to the listener,
 * and the dialog then closes.
 */
package com.evveria.myfamily;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

class TlineEditDialog extends Dialog
        implements View.OnClickListener {

    interface TlineEditDialogListener {
        void onTlineActionSelected(int viewId);
    }

    private TlineEditDialogListener listener;
    /**
     * Both strings are shown exactly as given; nothing here parses or checks them.
     */
    private String dateText, timeText;

    TlineEditDialog(Context context, String date, String time, TlineEditDialogListener listener) {
        super(context);
        this.listener = listener;
        this.dateText = date;
        this.timeText = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tline_edit_dialog);

        TextView date = findViewById(R.id.cur_tline_date);
        TextView time = findViewById(R.id.cur_tline_time);
        TextView changeDateTime = findViewById(R.id.tline_change_date_time);
        TextView editTlineItem = findViewById(R.id.tline_edit_item);
        TextView deleteTlineItem = findViewById(R.id.tline_delete_item);

        date.setText(dateText);
        time.setText(timeText);

        changeDateTime.setOnClickListener(this);
        editTlineItem.setOnClickListener(this);
        deleteTlineItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        // Only the three action labels have this click listener, so every click reaches one of the
        // cases. Each case calls the listener before dismissing, so the listener runs while the
        // dialog is still showing.
        switch(v.getId()){
            case R.id.tline_edit_item:
                listener.onTlineActionSelected(R.id.tline_edit_item);
                dismiss();
                break;
            case R.id.tline_change_date_time:
                listener.onTlineActionSelected(R.id.tline_change_date_time);
                dismiss();
                break;
            case R.id.tline_delete_item:
                listener.onTlineActionSelected(R.id.tline_delete_item);
                dismiss();
                break;
        }
    }

}
