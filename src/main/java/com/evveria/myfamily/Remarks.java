/*
 * Shows one contact's remarks in an editable field with their thumbnail and name, and writes the
 * trimmed text back when save is tapped. The database helper is opened in onCreate and stays open
 * until onDestroy, because the save listener writes through it later. A banner ad is shown only
 * when online with no stored licence flag. When the stored region flag is set and consent is
 * "NON_PERSONALIZED", the ad request carries npa set to "1". Both buttons finish the activity.
 */
package com.evveria.myfamily;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Remarks extends AppCompatActivity {
    private AdView adView;
    /**
     * Opened once in onCreate and closed in onDestroy, unlike the open-and-close pattern around
     * each query elsewhere, since the save handler needs it later.
     */
    private FamilyDatabase db = new FamilyDatabase(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remarks);

        Bundle extras = getIntent().getExtras();
        long contactId = extras.getLong("CONTACT_ID");


        db.open();
        SharedPreferences prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);
        // A stored licence flag of true turns the banner off; with no stored value, ads are shown
        // whenever the device is online.
        boolean licence = prefs.getBoolean("sharePrefLicence", false);

        // Load and configure Admob banner
        adView = findViewById(R.id.ad_view);

        if ((FamilyTreeUtils.isOnline(this)) && (!licence)) {
            MobileAds.initialize(this, getString(R.string.mf_banner_remarks));
            adView.setVisibility(View.VISIBLE);
            boolean isInEeaOrUnknown = prefs.getBoolean("sharePrefIsInEeaOrUnknown", false);
            String consentStatus = prefs.getString("sharePrefConsentStatus", "");

            // Request non-personalized ads when the stored consent asks for it
            AdRequest adRequest;
            // Both the region flag and a consent status of exactly "NON_PERSONALIZED" are needed
            // for npa; any other combination, including a missing status (""), builds a default
            // request.
            if(isInEeaOrUnknown)
            {
                if(consentStatus.equals("NON_PERSONALIZED"))
                {
                    Bundle extras1 = new Bundle();
                    extras1.putString("npa", "1");
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras1)
                            .build();
                }
                else
                {
                    adRequest = new AdRequest.Builder().build();
                }
            }
            else
            {
                adRequest = new AdRequest.Builder().build();
            }

            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        // The cursor is read without moving it, so queryContactRemarks must return it already on
        // the contact's row.
        Cursor cursor = db.queryContactRemarks(contactId);
        // Columns 0 to 4 are remarks, gender, wThumbnail, thumbnail file and name, as
        // queryContactRemarks returns them; setPhoto below gets them in its own order.
        String remarks = cursor.getString(0);
        String gender = cursor.getString(1);
        String hasThumbnail = cursor.getString(2);
        String thumbnailFile = cursor.getString(3);
        String name = cursor.getString(4);

        cursor.close();

        final EditText remarksInput = findViewById(R.id.remarks);
        remarksInput.setText(remarks);

        // Set thumbnail
        ImageView thumbnail = findViewById(R.id.thumbnail);
        FamilyTreeUtils.setPhoto(thumbnail, gender, thumbnailFile, hasThumbnail);

        // Set name
        TextView contactName = findViewById(R.id.name);
        contactName.setText(name);

        // Set cancel button click event handler
        ImageView cancelButton = findViewById(R.id.button_cancel);
        // The null checks let a layout without these buttons still open; the screen then simply
        // has no cancel or save action.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    finish();
                                                }
                                            }
            );
        }

        // Set save button click event handler
        ImageView saveButton = findViewById(R.id.button_save);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // Obtain remarks text
                                                  String remarks = remarksInput.getText().toString().trim();
                                                  db.setRemarks(contactId, remarks);

                                                  // Display message
                                                  Toast toast = Toast.makeText(Remarks.this,
                                                          R.string.remarks_saved,
                                                          Toast.LENGTH_SHORT
                                                  );
                                                  toast.show();

                                                  //Close current activity
                                                  finish();
                                              }
                                          }
            );
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy, and the database is closed last because
        // the save handler may have used it until now.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Close Database
        db.close();
    }
}
