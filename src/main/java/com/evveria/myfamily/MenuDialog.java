/*
 * Shows a menu with no title bar and four rows: upload, download, premium upgrade and consent
 * update. It passes the tapped row's view id to the listener given at construction and then
 * closes. The premium and showConsent flags are fixed when the dialog is built, and onCreate uses
 * them to decide whether the last two rows are shown.
 */
package com.evveria.myfamily;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

// dialog for menu options
class MenuDialog extends Dialog
        implements View.OnClickListener {

    /**
     * The callback receives the layout id of the chosen row, so the caller compares it with the
     * same R.id constants.
     */
    interface MenuDialogListener {
        void onMenuItemSelected(int viewId);
    }

    private MenuDialogListener listener;
    private Activity activity;
    private boolean premium, showConsent;

    MenuDialog(Activity activity, boolean premium, boolean showConsent, MenuDialogListener listener){
        super(activity);
        this.activity = activity;
        this.premium = premium;
        this.showConsent = showConsent;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // This must come before setContentView; Android throws if a window feature is requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_dialog);

        LinearLayout upload = findViewById(R.id.upload_to_dropbox);
        LinearLayout download = findViewById(R.id.download_from_dropbox);
        LinearLayout upgrade = findViewById(R.id.premium_upgrade);
        LinearLayout consent = findViewById(R.id.consent_update);
        upload.setOnClickListener(this);
        download.setOnClickListener(this);
        upgrade.setOnClickListener(this);
        consent.setOnClickListener(this);

        if(premium) {
            upgrade.setVisibility(View.GONE);
        } else{
            upgrade.setVisibility(View.VISIBLE);
        }

        // The consent row is shown only when all three conditions hold: the user is not premium,
        // the caller asked for it, and the online check passes at the moment the dialog is
        // created. It is not checked again later.
        if(!premium && showConsent && FamilyTreeUtils.isOnline(activity)){
            consent.setVisibility(View.VISIBLE);
        } else{
            consent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v){
        // Each case passes its own view id and dismisses. The trailing dismiss closes the dialog
        // for any other view too, and calling dismiss a second time has no further effect.
        switch(v.getId()){
            case R.id.upload_to_dropbox:
                listener.onMenuItemSelected(R.id.upload_to_dropbox);
                dismiss();
                break;
            case R.id.download_from_dropbox:
                listener.onMenuItemSelected(R.id.download_from_dropbox);
                dismiss();
                break;
            case R.id.premium_upgrade:
                listener.onMenuItemSelected(R.id.premium_upgrade);
                dismiss();
                break;
            case R.id.consent_update:
                listener.onMenuItemSelected(R.id.consent_update);
                dismiss();
                break;
        }
        dismiss();
    }
}
