/*
 * Shows a preview of a piece of text with controls for color, size, alignment and bold/italic, and
 * reports the chosen format back through FormatListener. The constructor seeds the working fields.
 * onCreate mirrors them onto the preview and preselects the matching controls, and only then
 * attaches listeners. From there each control updates both the preview and its field and sets
 * changed. The listener is called only from the close control's click, which passes the current
 * field values and then dismisses the dialog.
 */
package com.evveria.myfamily;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Timeline text format dialog
 */
class FontFormatDialog extends Dialog
        implements View.OnClickListener {

    /**
     * Receives the final values from the close control. changed is true once any control was used,
     * even if the user put it back, for example by ticking and then unticking bold.
     */
    interface FormatListener {
        void onFormatSet(String color, int fontSize, int gravity, boolean bold, boolean italic, boolean changed);
    }

    private String text;
    /**
     * A hex string for Color.parseColor; only the eight values in the color switches below map to
     * a button.
     */
    private String color;
    /**
     * Text size in sp; only 14, 18, 22 and 26 have size buttons.
     */
    private int fontSize;
    /**
     * A Gravity constant passed straight to TextView.setGravity and back to the listener.
     */
    private int gravity;
    private boolean bold;
    private boolean italic;
    private TextView textView;
    private CheckBox boldBox, italicBox;
    private FormatListener listener;
    private boolean changed;
    /**
     * Group 1 holds colors 1 to 4 and group 2 holds colors 5 to 8, as the two color listeners
     * show; they act as one choice of eight.
     */
    private RadioGroup colorGroup1, colorGroup2;

    /**
     * Only stores the values; no view exists until onCreate runs when the dialog is shown.
     */
    FontFormatDialog(Context context, String text, String color, int fontSize, int gravity, boolean bold,
                     boolean italic, FormatListener listener) {
        super(context);
        this.listener = listener;
        this.text = text;
        this.color = color;
        this.fontSize = fontSize;
        this.gravity = gravity;
        this.bold = bold;
        this.italic = italic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tline_text_dialog);

        TextView done = findViewById(R.id.close_dialog);
        done.setOnClickListener(this);
        boldBox = findViewById(R.id.cb_bold);
        boldBox.setOnClickListener(this);
        italicBox = findViewById(R.id.cb_italic);
        italicBox.setOnClickListener(this);
        textView = findViewById(R.id.tline_text);
        textView.setText(text);
        boldBox.setChecked(bold);
        italicBox.setChecked(italic);
        // Reset on every onCreate so presetting the controls below does not count as a user
        // change.
        changed = false;

        RadioButton alignLeft = findViewById(R.id.rb_left);
        RadioButton alignRight = findViewById(R.id.rb_right);
        RadioButton alignCenter = findViewById(R.id.rb_center);
        RadioButton smallSize = findViewById(R.id.rb_s);
        RadioButton mediumSize = findViewById(R.id.rb_m);
        RadioButton largeSize = findViewById(R.id.rb_l);
        RadioButton xLargeSize = findViewById(R.id.rb_x);
        // Any other size checks no size button, but the preview still uses the given size further
        // down.
        switch (fontSize) {
            case 14:
                smallSize.setChecked(true); break;
            case 18:
                mediumSize.setChecked(true); break;
            case 22:
                largeSize.setChecked(true); break;
            case 26:
                xLargeSize.setChecked(true); break;
        }

        // Matches exact values only, so for example Gravity.START or LEFT combined with TOP checks
        // no alignment button.
        switch (gravity) {
            case Gravity.LEFT:
                alignLeft.setChecked(true);
                break;
            case Gravity.RIGHT:
                alignRight.setChecked(true);
                break;
            case Gravity.CENTER:
                alignCenter.setChecked(true);
                break;
        }

        // Derives the typeface style from the two checkboxes and syncs bold and italic to them;
        // for example bold ticked and italic not gives Typeface.BOLD. A null family means the
        // default typeface in that style.
        if (boldBox.isChecked() && italicBox.isChecked()) {
            textView.setTypeface(null, Typeface.BOLD_ITALIC);
            bold = true;
            italic = true;
        } else if (boldBox.isChecked() && !italicBox.isChecked()){
            textView.setTypeface(null, Typeface.BOLD);
            bold = true;
            italic = false;
        } else if(!boldBox.isChecked() && italicBox.isChecked()) {
            textView.setTypeface(null, Typeface.ITALIC);
            bold = false;
            italic = true;
        } else if (!boldBox.isChecked() && !italicBox.isChecked()){
            textView.setTypeface(null, Typeface.NORMAL);
            bold = false;
            italic = false;
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so such a
        // color makes onCreate fail.
        textView.setTextColor(Color.parseColor(color));
        textView.setGravity(gravity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Lets text longer than the preview area scroll inside it.
        textView.setMovementMethod(new ScrollingMovementMethod());

        colorGroup1 = findViewById(R.id.rg1_color);
        colorGroup2 = findViewById(R.id.rg2_color);
        RadioGroup rgAlign = findViewById(R.id.rg_text_align);
        RadioGroup rgSize = findViewById(R.id.rg_font_size);
        // Attached after the size and alignment presets above, so those preset checks do not set
        // changed.
        rgAlign.setOnCheckedChangeListener(alignListener);
        rgSize.setOnCheckedChangeListener(sizeListener);

        RadioButton black = findViewById(R.id.rb_color1);
        RadioButton red = findViewById(R.id.rb_color2);
        RadioButton orange = findViewById(R.id.rb_color3);
        RadioButton blue = findViewById(R.id.rb_color4);
        RadioButton green = findViewById(R.id.rb_color5);
        RadioButton cyan = findViewById(R.id.rb_color6);
        RadioButton purple = findViewById(R.id.rb_color7);
        RadioButton brown = findViewById(R.id.rb_color8);

        // An exact, case-sensitive string match; for example "#FD0113" checks no color button
        // while the preview still shows that color.
        switch (color) {
            case "#000000":
                black.setChecked(true);break;
            case "#fd0113":
                red.setChecked(true);break;
            case "#fea801":
                orange.setChecked(true);break;
            case "#0113fd":
                blue.setChecked(true);break;
            case "#2b9b15":
                green.setChecked(true);break;
            case "#10f4f7":
                cyan.setChecked(true);break;
            case "#9b1e79":
                purple.setChecked(true);break;
            case "#543811":
                brown.setChecked(true);break;
        }
        // The eight colors are split over two RadioGroups. Each listener clears the other group,
        // so only one color shows as checked across both. Attached after the preset above, so it
        // does not set changed.
        colorGroup1.setOnCheckedChangeListener(colorListener1);
        colorGroup2.setOnCheckedChangeListener(colorListener2);
    }

    @Override
    public void onClick(View view) {
        // Handles only the close control and the two style checkboxes.
        switch (view.getId()) {
            case R.id.close_dialog:
                // Reports the values currently held in the fields, which track the latest control
                // changes, then closes the dialog.
                listener.onFormatSet(color, fontSize, gravity, bold, italic, changed);
                dismiss();
                break;
            case R.id.cb_bold:
            case R.id.cb_italic:
                // Set on every checkbox click, since a click always toggles the box.
                changed = true;
                // Same four-way mapping as in onCreate, so the preview and the bold and italic
                // fields follow the boxes after each click.
                if (boldBox.isChecked() && italicBox.isChecked()) {
                    textView.setTypeface(null, Typeface.BOLD_ITALIC);
                    bold = true;
                    italic = true;
                } else if (boldBox.isChecked() && !italicBox.isChecked()){
                    textView.setTypeface(null, Typeface.BOLD);
                    bold = true;
                    italic = false;
                } else if(!boldBox.isChecked() && italicBox.isChecked()) {
                    textView.setTypeface(null, Typeface.ITALIC);
                    bold = false;
                    italic = true;
                } else if (!boldBox.isChecked() && !italicBox.isChecked()){
                    textView.setTypeface(null, Typeface.NORMAL);
                    bold = false;
                    italic = false;
                }
                break;
        }
    }

    private RadioGroup.OnCheckedChangeListener colorListener1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // clearCheck on the other group calls back with -1, which lands here and must not
            // count as a change or alter the color.
            if(checkedId != -1) { // Clear the other group only when a button was checked
                // Detached while clearing so group 2's listener is not called; it is reattached
                // right after so user taps there still work.
                colorGroup2.setOnCheckedChangeListener(null);
                colorGroup2.clearCheck();
                colorGroup2.setOnCheckedChangeListener(colorListener2);

                changed = true;
                // Only the four buttons of group 1 appear here; ids from group 2 are handled by
                // colorListener2.
                switch (checkedId) {
                    case R.id.rb_color1:
                        textView.setTextColor(Color.parseColor("#000000"));
                        color = "#000000";
                        break;
                    case R.id.rb_color2:
                        textView.setTextColor(Color.parseColor("#fd0113"));
                        color = "#fd0113";
                        break;
                    case R.id.rb_color3:
                        textView.setTextColor(Color.parseColor("#fea801"));
                        color = "#fea801";
                        break;
                    case R.id.rb_color4:
                        textView.setTextColor(Color.parseColor("#0113fd"));
                        color = "#0113fd";
                        break;
                }
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener colorListener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Same rule as colorListener1, with the roles of the two groups swapped.
            if(checkedId != -1) { // Clear the other group only when a button was checked
                colorGroup1.setOnCheckedChangeListener(null);
                colorGroup1.clearCheck();
                colorGroup1.setOnCheckedChangeListener(colorListener1);

                changed = true;
                // Handles buttons 5 to 8; setting color here is what the close control later
                // reports.
                switch (checkedId) {
                    case R.id.rb_color5:
                        textView.setTextColor(Color.parseColor("#2b9b15"));
                        color = "#2b9b15";
                        break;
                    case R.id.rb_color6:
                        textView.setTextColor(Color.parseColor("#10f4f7"));
                        color = "#10f4f7";
                        break;
                    case R.id.rb_color7:
                        textView.setTextColor(Color.parseColor("#9b1e79"));
                        color = "#9b1e79";
                        break;
                    case R.id.rb_color8:
                        textView.setTextColor(Color.parseColor("#543811"));
                        color = "#543811";
                        break;
                }
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener alignListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Skips the -1 callback that clearing the group would send.
            if(checkedId != -1) {
                changed = true;
                // Keeps the gravity field equal to what the preview shows, so the listener
                // receives the displayed alignment.
                switch (checkedId) {
                    case R.id.rb_left:
                        textView.setGravity(Gravity.LEFT);
                        gravity = Gravity.LEFT; // 3
                        break;
                    case R.id.rb_center:
                        textView.setGravity(Gravity.CENTER);
                        gravity = Gravity.CENTER; // 0x00000011 (17)
                        break;
                    case R.id.rb_right:
                        textView.setGravity(Gravity.RIGHT);
                        gravity = Gravity.RIGHT; // 5
                        break;
                }
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener sizeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Skips the -1 callback that clearing the group would send.
            if(checkedId != -1) {
                changed = true;
                // Sizes are in sp and match the values onCreate uses to preselect a size button.
                switch (checkedId) {
                    case R.id.rb_s:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                        fontSize = 14;
                        break;
                    case R.id.rb_m:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                        fontSize = 18;
                        break;
                    case R.id.rb_l:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                        fontSize = 22;
                        break;
                    case R.id.rb_x:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
                        fontSize = 26;
                        break;
                }
            }
        }
    };
}
