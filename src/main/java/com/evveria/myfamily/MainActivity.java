package com.evveria.myfamily;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    private AdView adView;
    private ConsentForm consentForm;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private SearchView searchView;
    private TextView refName, refLang;

    private long contactId;
    private String searchText = "";

    private final FamilyDatabase database = new FamilyDatabase(this);

    private SharedPreferences prefs;
    private String relationKey = "rMsText";

    private boolean ready = true;
    private boolean licensed = false;
    private boolean exitPending = false;
    private boolean deviceHasPhone;
    private int memberCount = 0;

    @Override
    public void onLoadFinished(Loader loader, Object dataCursor) {
        // Every loader result, including the one restarted in onResume, goes through the licence
        // check.
        checkLicense(loader, (Cursor) dataCursor);
    }

    /**
     * Called when MainActivity is first created.
     *
     * Sets up the UI, database and shared preferences, requests ad consent when needed,
     * starts the licence check and creates the storage folders once the storage permission is granted.
     *
     * @param savedInstanceState The saved instance state of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        database.open();

        FamilyTreeUtils.makeStatusBarTransparent(this);

        prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", MODE_PRIVATE);
        boolean isLicensed = prefs.getBoolean("sharePrefLicence", false);
        String consentStatus = prefs.getString("sharePrefConsentStatus", "");

        // Consent is asked only once: while an empty stored status means it was never obtained,
        // and only for users not recorded as licensed. Offline users are asked again on a later
        // start.
        if (!isLicensed && consentStatus.isEmpty()){
            if (FamilyTreeUtils.isOnline(this)) {
                requestConsent();
            }
        }

        adView = findViewById(R.id.ad_view);

        // Without the key app no loader is started, so the stored licence flag is reset and the
        // banner is loaded straight away. With the key app, the banner is left to the licence
        // check.
        if (isKeyAppInstalled()) {
            LoaderManager loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("sharePrefLicence", false);
            editor.apply();
            licensed = false;
            loadBannerAd();
        }

        // Phone capability is read once here. showContactDetails uses it to decide whether a call
        // button is offered.
        deviceHasPhone = FamilyTreeUtils.hasPhone(this);
        progressBar = findViewById(R.id.progress_bar);

        final LinearLayout flashScreen = findViewById(R.id.flash_screen);

        // The splash overlay stays fully visible for 2 s, then fades over 1 s, so it is gone about
        // 3 s after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //applying flash_gone animator
                AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(MainActivity.this, R.animator.flash_gone);
                set.setTarget(flashScreen);
                set.setDuration(1000);
                set.start();
            }
        }, 2000);

        refName = findViewById(R.id.ref_name);
        refLang = findViewById(R.id.ref_lang);

        ImageView ivMainMenu = findViewById(R.id.main_menu);
        ivMainMenu.setOnClickListener(this);

        ImageView ivAddFemaleContact = findViewById(R.id.add_female_contact);
        ivAddFemaleContact.setOnClickListener(this);

        ImageView ivAddMaleContact = findViewById(R.id.add_male_contact);
        ivAddMaleContact.setOnClickListener(this);

        ImageView ivRefSetting = findViewById(R.id.ref_setting);

        //get width
        Display display = this.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int deviceWidth = point.x;

        refName.setOnClickListener(this);

        // Leaves 104 dp beside the reference name for the other header views. For example, a 1080
        // px wide screen at density 3 gives the name at most 1080 - 312 = 768 px.
        refName.setMaxWidth(deviceWidth - FamilyTreeUtils.dpToPx(this, 104));
        if (ivRefSetting != null) {
            ivRefSetting.setOnClickListener(this);
        }

        searchView = findViewById(R.id.searchView);

        if (searchView != null) {
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
        }

        // searchView is dereferenced here even though the block above guards it against null, so
        // the layout must contain R.id.searchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke requeries the database. An empty query falls back to the
                // unfiltered favourite-ordered list in refreshList.
                searchText = query;
                refreshList();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        memberCount = database.countContacts();

        // From Android 6.0 storage access is a runtime permission. The folders can only be created
        // once it is granted, otherwise the user is first shown an explanation and then asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                File folder = new File(FamilyTreeUtils.familyPath + "/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                folder = new File(FamilyTreeUtils.timelinePath + "/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The startup dialog is shown only when permission is already held. On the request
                // path the user sees the permission dialogs instead.
                showStartupDialog();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.require_permission, (ViewGroup) findViewById(R.id.layout_root));
                builder.setView(layout);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        requestStoragePermission();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            File folder = new File(FamilyTreeUtils.familyPath + "/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            folder = new File(FamilyTreeUtils.timelinePath + "/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            showStartupDialog();
        }
    }

    /**
     * Called when the activity is resumed.
     * Restarts the licence check if the key app is installed and the app is not licensed yet,
     * resumes the advertisement view and refreshes the list of contacts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The licence check is restarted on every resume until it succeeds, so installing the key
        // app while this screen is in the background takes effect on return.
        if (isKeyAppInstalled()) {
            if (!licensed) {
                LoaderManager loaderManager = getLoaderManager();
                loaderManager.initLoader(0, null, this);
            }
        }
        if (adView != null) {
            adView.resume();
        }
        refreshList();
    }

    /**
     * Called when the activity is paused; pauses the advertisement view.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Called when the activity is about to be destroyed.
     * This method cleans up the advertisement view and closes the database connection.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // The database is closed after the superclass teardown. Any callback still running after
        // this point would find it closed.
        super.onDestroy();
        database.close();
    }

    /**
     * Requests an update of the user's ad consent information.
     * The result is stored in the shared preferences; users in the EEA or at an unknown location
     * are shown the consent form.
     */
    private void requestConsent() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.toast_please_wait));
        progressDialog.show();
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The EEA-or-unknown flag is stored next to the status because loadBannerAd needs
                // both to decide on non-personalized ads.
                boolean inEeaOrUnknown = ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("sharePrefIsInEeaOrUnknown",inEeaOrUnknown);
                editor.putString("sharePrefConsentStatus",consentStatus.name());
                editor.apply();
                // Outside the EEA the form is never loaded, so the progress dialog must be
                // dismissed here. Inside, the form callbacks dismiss it.
                if (inEeaOrUnknown) {
                    showConsentForm();
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                //consent status could not be updated
                progressDialog.dismiss();
                if (FamilyTreeUtils.isOnline(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, R.string.failed_to_update_consent_status, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.no_internet_connection) + "\n\n" + getString(R.string.internet_connection_is_required), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds and loads the consent form; the chosen consent status is stored in the shared preferences.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://www.appvendor.example/privacypolicy/myfamily_privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
               .withListener(new ConsentFormListener() {
                   @Override
                   public void onConsentFormLoaded() {
                       // The form is shown only after it has finished loading. Showing it earlier
                       // is not possible because loading is asynchronous.
                       consentForm.show();
                   }

                   @Override
                   public void onConsentFormOpened() {
                       progressDialog.dismiss();
                   }

                   @Override
                   public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                       progressDialog.dismiss();
                       SharedPreferences.Editor editor = prefs.edit();
                       // The stored status is overwritten with the user's choice, replacing the
                       // value saved by requestConsent.
                       editor.putString("sharePrefConsentStatus",consentStatus.name());
                       editor.apply();

                       switch (consentStatus) {
                           case PERSONALIZED:
                               Toast.makeText(MainActivity.this, R.string.set_to_see_relevant_ads, Toast.LENGTH_SHORT).show();
                               break;
                           case NON_PERSONALIZED:
                               Toast.makeText(MainActivity.this, R.string.set_to_see_ads_that_are_less_relevant, Toast.LENGTH_SHORT).show();
                               break;
                       }

                       // Choosing the ad-free option leads to the upgrade offer. The consent
                       // status saved above is kept.
                       if (userPrefersAdFree) {
                           showUpgradeDialog(getResources().getString(R.string.upgrade_message_info));
                       }
                   }

                   @Override
                   public void onConsentFormError(String errorDescription) {
                       progressDialog.dismiss();
                       Toast.makeText(MainActivity.this, errorDescription, Toast.LENGTH_SHORT).show();
                   }
               })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }


    private void refreshList() {
        memberCount = database.countContacts();
        String language = database.getLanguage();
        String refContactName = database.getContactName(database.getRefId());
        //the relationship column to show depends on the selected language
        switch (language) {
            case "1":
                relationKey = "rCnText";
                refLang.setText("\u6211");
                break;

            case "2":
                relationKey = "rEnText";
                refLang.setText("me");
                break;

            case "3":
                relationKey = "rMsText";
                refLang.setText("saya");
                break;
        }
        // An empty name means no reference contact is set, and the header label and name are
        // hidden together.
        if (!(refContactName.isEmpty())) {
            refName.setText(refContactName);
            refName.setVisibility(View.VISIBLE);
            refLang.setVisibility(View.VISIBLE);
        } else {
            refName.setVisibility(View.GONE);
            refLang.setVisibility(View.GONE);
        }
        String refStatus = database.getRChanged();

        searchView.setQueryHint(memberCount + " " + getResources().getString(R.string.contact));

        // "Y" marks relationships as stale, for example after a contact with relations was
        // deleted. The flag is reset to "N" right after the refresh task is started so the refresh
        // runs only once per change.
        if (refStatus.equals("Y")) {
            long refContactId = database.getRefId();
            RefreshRelationTask refreshRelationTask = new RefreshRelationTask();
            refreshRelationTask.execute(new Long[]{refContactId});
            database.setRChanged("N");
        }

        // A failure while querying or building the adapter is treated as unusable data. The user
        // is told to refresh the downloaded data, and the activity closes when the dialog is
        // dismissed.
        try {
            Cursor relatedContactsCursor;

            if (searchText.isEmpty()) {
                relatedContactsCursor = database.queryContactsByFavorite(relationKey);
            } else {
                relatedContactsCursor = database.queryContactsByFavoriteAndName(searchText, relationKey);
            }

            ContactListAdapter contactListAdapter = new ContactListAdapter(MainActivity.this, relatedContactsCursor);
            ListView lvSiblings = findViewById(R.id.sibling_list_view);
            if (lvSiblings != null) {
                CursorAdapter oldAdapter = (CursorAdapter) lvSiblings.getAdapter();
                lvSiblings.setAdapter(contactListAdapter);
                if (oldAdapter != null) oldAdapter.getCursor().close();
            }

        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.refresh_downloaded_data);
            builder.setMessage(R.string.close_app_and_refresh_data);
            builder.setPositiveButton("OK", null);
            // The dismiss listener needs API 17. Older devices finish at once without showing the
            // dialog.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        finish();
                    }
                });
                builder.create().show();
            } else {
                finish();
            }
        }
    }

    /**
     * Loads a banner ad if the device is online and the app is not licensed,
     * requesting non-personalized ads when the user chose so; otherwise the AdView is hidden.
     */
    private void loadBannerAd() {
        // Ads are requested only when online and not licensed. In every other case the view is
        // hidden so it takes no space.
        if (FamilyTreeUtils.isOnline(this) && !licensed) {
            com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.mf_banner_main_activity));
            adView.setVisibility(View.VISIBLE);
            boolean inEeaOrUnknown = prefs.getBoolean("sharePrefIsInEeaOrUnknown", false);
            String consentStatus = prefs.getString("sharePrefConsentStatus","");
            AdRequest adRequest;

            // Non-personalized ads are requested only for EEA-or-unknown users who chose that
            // status. The extra "npa" = "1" is passed to the AdMob adapter. Everyone else gets a
            // default request.
            if (inEeaOrUnknown && consentStatus.equals("NON_PERSONALIZED")) {
                //Means the user is in the EEA and has a Non-Personalized Ads Preference
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays a startup dialog if there are no contacts yet.
     */
    private void showStartupDialog() {
        // The dialog is shown only while the database holds no contacts, so returning users never
        // see it.
        if (memberCount == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.my_family_startup, (ViewGroup) findViewById(R.id.layout_root));
            builder.setView(layout);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Checks if the app with package name "com.evveria.myfamilykey" is installed on the device.
     *
     * @return true if the app is installed, false otherwise
     */
    private boolean isKeyAppInstalled() {
        PackageManager manager = getPackageManager();
        try {
            // Presence of the key package is the only test here. Whether it really licenses the
            // app is decided in checkLicense.
            manager.getPackageInfo("com.evveria.myfamilykey", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Request permission to write to external storage.
     *
     * Permission to write to external storage is required on devices running Marshmallow or higher.
     *
     * If permission has already been granted, the necessary directories for storing family files will
     * be created.
     *
     * If permission has not been granted, a permission request will be sent to the user.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                File folder = new File(FamilyTreeUtils.familyPath + "/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                folder = new File(FamilyTreeUtils.timelinePath + "/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            } else {
                String[] permsArray = new String[1];
                permsArray[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // To request a permission
                android.support.v4.app.ActivityCompat.requestPermissions(this, permsArray, 20);
            }
        } else {
            File folder = new File(FamilyTreeUtils.familyPath + "/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            folder = new File(FamilyTreeUtils.timelinePath + "/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
    }

    /**
     * Override onBackPressed() to prevent the user from exiting the app accidentally.
     *
     * The user must press the back button twice within a 2-second window to exit the app.
     */
    @Override
    public void onBackPressed() {
        // The first press only arms the flag and shows a hint. A second press within 2000 ms
        // exits, and after that the flag is cleared again.
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_click_back_again), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * Handles click events for buttons in the main screen.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The count is read fresh on each click, so a contact added elsewhere is counted right
        // away.
        int count = database.countContacts();
        boolean eeaOrUnknown = prefs.getBoolean("sharePrefIsInEeaOrUnknown", false);

        switch (v.getId()) {
            case R.id.add_female_contact: //add female
                // ready is false while a delete or relationship refresh task runs, and new actions
                // are refused until it finishes.
                if (ready) {
                    // Unlicensed use is capped. Adding is refused once more than 100 contacts
                    // exist, so the 101st can still be added and the 102nd cannot.
                    if (!licensed && count > 100) {
                        showUpgradeDialog(getResources().getString(R.string.upgrade_message_reminder));
                    } else {
                        Intent intent = new Intent(MainActivity.this, ContactCreate.class);
                        intent.putExtra("MEMBER_TO_ADD", "addFemale");
                        intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_female_contact));
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.add_male_contact: //add male
                if (ready) {
                    if (!licensed && count > 100) {
                        showUpgradeDialog(getResources().getString(R.string.upgrade_message_reminder));
                    } else {
                        Intent intent = new Intent(MainActivity.this, ContactCreate.class);
                        intent.putExtra("MEMBER_TO_ADD", "addMale");
                        intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_male_contact));
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.main_menu: //show main menu
                showMainMenu(licensed, eeaOrUnknown);
                break;
            case R.id.ref_name:
                if (ready) {
                    long refContactId = database.getRefId();
                    // A reference ID of 0 means no reference contact is set, so there is nothing
                    // to open.
                    if (refContactId != 0) {
                        Intent intent = new Intent(MainActivity.this, FamilyUnit.class);
                        intent.putExtra("CONTACT_ID", refContactId);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.ref_setting:
                if (ready) {
                    Intent intent = new Intent(MainActivity.this, SetRelationship.class);
                    // Request code 30 ties the result to onActivityResult, which refreshes
                    // relationships when the reference changed.
                    startActivityForResult(intent, 30);
                } else {
                    Toast.makeText(this, R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shows the main menu dialog and handles the selected option.
     *
     * @param licensed A boolean indicating whether the app is a licensed version.
     * @param eeaOrUnknown A boolean indicating whether the user's location is within the European Economic Area (EEA) or is unknown.
     */
    private void showMainMenu(boolean licensed, boolean eeaOrUnknown) {
        MenuDialog dialog = new MenuDialog(this, licensed, eeaOrUnknown, new MenuDialog.MenuDialogListener() {
            @Override
            public void onMenuItemSelected(int resId) {
                switch (resId) {
                    case R.id.premium_upgrade: //premium upgrade
                        if (!ready) {
                            Toast.makeText(MainActivity.this, R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                        } else {
                            showUpgradeDialog(getResources().getString(R.string.upgrade_message_info));
                        }
                        break;
                    case R.id.consent_update: //update consent to see relevant ads
                        if (!ready) {
                            Toast.makeText(MainActivity.this, R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                        } else {
                            requestConsent();
                        }
                        break;
                    case R.id.upload_to_dropbox: //upload to dropbox
                        if (!ready) {
                            Toast.makeText(MainActivity.this, R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                        } else {
                            showUploadDialog();
                        }
                        break;
                    case R.id.download_from_dropbox: //download from dropbox
                        if (!ready) {
                            Toast.makeText(MainActivity.this, R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                        } else {
                            showDownloadDialog();
                        }
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Handles the result of the relationship setting screen.
     * If the reference contact has changed, the relationships are refreshed.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult()
     * @param resultCode The integer result code returned by the child activity through its setResult()
     * @param data An Intent, which can return result data to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 30) {
            if (resultCode == RESULT_OK) {
                // The result intent must carry both IDs. A refresh runs only if the reference
                // contact actually changed.
                long newRefId = data.getExtras().getLong("REF_ID");
                long oldRefId = data.getExtras().getLong("OLD_REF_ID");
                if (newRefId != oldRefId)     //if ref id has been changed
                {
                    RefreshRelationTask refreshRelationTask = new RefreshRelationTask();
                    refreshRelationTask.execute(new Long[]{newRefId});
                }
            }
        }
    }

    /**
     * Copies the database file to external storage.
     *
     * @return boolean value indicating whether the backup was successful or not.
     */
    private boolean backupDatabase() {
        FileInputStream fis = null;
        OutputStream outputStream = null;
        try {
            // The file is copied byte for byte to the app folder on external storage. DbMainUpload
            // is started only if this returns true.
            File dbFile = getDatabasePath("myfamily.db");
            fis = new FileInputStream(dbFile);

            //Check again for permission before backing up the database
            requestStoragePermission();

            String outFileName = Environment.getExternalStorageDirectory() + "/com.evveria.myfamily/myfamily.db";

            // Open the empty db as the output stream
            outputStream = new FileOutputStream(outFileName);

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file. The loop also stops on 0, which does not occur for a
            // blocking file stream with a non-empty buffer.
            while ((length = fis.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            // Close the streams
            outputStream.flush();
            outputStream.close();
            fis.close();

        } catch (Exception e) {
            // close the streams opened before the failure
            try {
                if (outputStream != null) outputStream.close();
                if (fis != null) fis.close();
            } catch (Exception closeFailure) {
            }
            return false;
        }
        return true;
    }

    /**
     * Shows contact details in a dialog.
     *
     * @param contactId The ID of the contact whose details will be shown.
     */
    private void showContactDetails(long contactId) {
        // The ID is kept in a field because the dialog callbacks and the call-permission result
        // run later and read it from there.
        MainActivity.this.contactId = contactId;
        Cursor cursor = database.queryContactDetails(contactId);
        // The cursor is read without moving it, so queryContactDetails must return it already
        // positioned on the row.
        String name = cursor.getString(0);
        String hp = cursor.getString(1);
        String gender = cursor.getString(2);
        String hasPhoto = cursor.getString(3);
        String photoPath = FamilyTreeUtils.familyPath + cursor.getString(4);
        String hasRemarks = cursor.getString(5);
        cursor.close();
        // true means the call button is offered: the contact has a non-blank number and the device
        // can make calls.
        boolean hasPhone = !(hp.trim().isEmpty()) && deviceHasPhone;
        ContactDialog dialog = new ContactDialog(this, name, hasPhone, false,false, gender, hasPhoto, photoPath, hasRemarks , new ContactDialog.ContactDialogListener() {
            @Override
            public void onActionSelected(int resId) {
                switch (resId) {
                    case R.id.ib_picture: //check if a photo is in db for this contact
                        Cursor pictureCursor = database.queryPhotos(MainActivity.this.contactId);
                        int pictureCount = pictureCursor.getCount();
                        // Photo rows whose file is missing are deleted first and the count is
                        // taken again. This way the viewer opens only when real files remain, and
                        // otherwise the add screen opens.
                        if (pictureCount > 0) {
                            //remove entries whose file no longer exists
                            for (int index = 0; index < pictureCount; index++) {
                                pictureCursor.moveToPosition(index);
                                String filepathname = pictureCursor.getString(1);
                                File file = new File(filepathname);
                                if (!(file.exists())) {
                                    database.deletePhoto(pictureCursor.getLong(0));
                                }
                            }
                            pictureCursor.close();
                            pictureCursor = database.queryPhotos(MainActivity.this.contactId);
                            pictureCount = pictureCursor.getCount();
                        }
                        pictureCursor.close();
                        Intent intent;
                        if (pictureCount > 0) {
                            intent = new Intent(MainActivity.this, PhotoShow.class);
                        } else {
                            intent = new Intent(MainActivity.this, PhotoAdd.class);
                            intent.putExtra("FROM_ACTIVITY", "mainActivity");
                        }
                        intent.putExtra("CONTACT_ID", MainActivity.this.contactId);
                        startActivity(intent);
                        break;
                    case R.id.ib_family_tree:
                        intent = new Intent(MainActivity.this, FamilyTree.class);
                        intent.putExtra("CONTACT_ID", MainActivity.this.contactId);
                        intent.putExtra("PARENT_ACTIVITY", "MainActivity");
                        startActivity(intent);
                        break;
                    case R.id.ib_camera:
                        intent = new Intent(MainActivity.this, CreateThumbnail.class);
                        intent.putExtra("CONTACT_ID", MainActivity.this.contactId);
                        startActivity(intent);
                        break;
                    case R.id.ib_phone:
                        try {
                            //runtime permission check on Android 6.0 and above
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                int hasCallPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
                                if (hasCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
                                    // Calling directly needs CALL_PHONE. Without it the permission
                                    // is requested with code 10, and the call is placed from
                                    // onRequestPermissionsResult using the stored contactId.
                                    String number = "tel:" + database.getHp(MainActivity.this.contactId);
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                                    MainActivity.this.startActivity(callIntent);
                                } else {
                                    android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 10);
                                }
                            } else {
                                String number = "tel:" + database.getHp(MainActivity.this.contactId);
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                                MainActivity.this.startActivity(callIntent);
                            }
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.phone_warning_on_tablet), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.ib_edit: //submenu with contact edit & delete
                        showContactEditMenu(MainActivity.this.contactId);
                        break;
                    case R.id.ib_remarks:
                        intent = new Intent(MainActivity.this, Remarks.class);
                        intent.putExtra("CONTACT_ID", MainActivity.this.contactId);
                        startActivity(intent);
                        break;
                    case R.id.ib_timeline:
                        //check if there are timelines of this contact
                        boolean check = database.hasTlines(MainActivity.this.contactId);
                        if (check) {
                            // The timeline view style is a stored preference, and the detailed
                            // view is the default.
                            boolean fullDetail = prefs.getBoolean("isMainDetail",true);
                            if (fullDetail) {
                                intent = new Intent(MainActivity.this, TlineMainDetail.class);
                            }
                            else {
                                intent = new Intent(MainActivity.this, TlineMainSummary.class);
                            }
                            intent.putExtra("CONTACT_ID", MainActivity.this.contactId);
                        } else {
                            intent = new Intent(MainActivity.this, TlineAddEdit.class);
                            intent.putExtra("FROM_ACTIVITY", "mainActivity");
                            intent.putExtra("ADD_EDIT", "Add");
                            intent.putExtra("CONTACT_ID", MainActivity.this.contactId);
                            intent.putExtra("TLINE_ID", 0);
                        }
                        startActivity(intent);
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Called when the user responds to a permission request.
     * A granted call permission places the pending phone call; a granted storage permission creates the folders,
     * a denied one offers to open the application detail settings or closes the app.
     *
     * @param requestCode The request code passed in the request call.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions which is either [PERMISSION_GRANTED] or [PERMISSION_DENIED].
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10: { //request for call phone permission in contact base menu
                // An empty grant array means the request was cancelled and is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hasCallPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
                        if (hasCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
                            // contactId is the one remembered when the details dialog was opened,
                            // because the permission result carries no contact.
                            String number = "tel:" + database.getHp(contactId);
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                            MainActivity.this.startActivity(callIntent);
                        }
                    }
                }
                break;
            }
            case 20: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(FamilyTreeUtils.familyPath + "/");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    folder = new File(FamilyTreeUtils.timelinePath + "/");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                } else {
                    // Storage is required, so a denial leaves only two choices: open the app's
                    // settings page or close the app. Both finish this activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.go_to_application_detail_setting, (ViewGroup) findViewById(R.id.layout_root));
                    builder.setView(layout);
                    builder.setPositiveButton(R.string.case_upper_setting, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                            // NEW_TASK lets the settings screen outlive this
                                            // activity, which finishes right after.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            MainActivity.this.finish();
                                        }
                    }
                    );
                    builder.setNegativeButton(R.string.case_upper_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            MainActivity.this.finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            }
        }
    }

    /**
     * Displays a menu with options to edit or delete a contact.
     *
     * @param contactId the ID of the contact to be edited or deleted
     */
    private void showContactEditMenu(long contactId) {
        MainActivity.this.contactId = contactId;
        String contactName = database.getContactName(contactId);

        OptionDialog optionDialog = new OptionDialog(this, "MainContactEditOption",contactName, getString(R.string.opt_dia_text_edit_contact_data), getString(R.string.opt_dia_text_delete_contact), new OptionDialog.OptionDialogListener() {
            @Override
            public void onOptionSelected(int optionScreen) {
                switch (optionScreen) {
                    case 1: //edit
                        Intent intent = new Intent(MainActivity.this, ContactEdit.class);
                        intent.putExtra("CONTACT_ID",MainActivity.this.contactId);
                        startActivity(intent);
                        break;
                    case 2: //delete
                        confirmDeleteContact(MainActivity.this.contactId);
                        break;
                }
            }
        });
        optionDialog.show();
    }

    /**
     * Displays a confirmation dialog asking the user if they want to delete a contact.
     * This method checks if the contact has any timeline records, photos, or relationships with other contacts,
     * and lists them in the message shown to the user.
     *
     * @param contactId the ID of the contact to delete
     */
    private void confirmDeleteContact(long contactId) {
        String contactName = database.getContactName(contactId);
        boolean deleteTimeline = database.hasTlines(contactId);
        boolean deletePhoto = database.hasPhotos(contactId);
        long deleteRelation = 0L;
        // These lookups use the contactId field, not the parameter. The two match because
        // showContactEditMenu sets the field before this is called.
        long mumId = database.getMumId(MainActivity.this.contactId);
        long wifeId = database.getWifeId(MainActivity.this.contactId);
        long hubbyId = database.getHubbyId(MainActivity.this.contactId);
        boolean hasChild = database.hasChildren(MainActivity.this.contactId);
        // Any mother, wife, husband or child link counts as a relation, and the delete task must
        // then detach the contact and mark relationships stale.
        if (mumId!=0 || wifeId!=0 || hubbyId!=0 || hasChild) deleteRelation = 1;
        AlertDialog.Builder builder3 = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog_cancel_action, (ViewGroup) findViewById(R.id.layout_root));
        builder3.setView(layout);
        TextView tvTitle = layout.findViewById(R.id.title);
        tvTitle.setText(contactName);
        TextView tvQuestion = layout.findViewById(R.id.dialog_question);
        String message1 = getString(R.string.contact_has_set_with);
        // The list lines are numbered in order of appearance. For example, timelines and relations
        // without photos are listed as 1 and 2.
        if (deleteTimeline){
            message1 += "\n" + 1 + getString(R.string.timeline_entries);
        }
        if (deletePhoto){
            message1 += "\n" + (deleteTimeline ? 2 : 1) + getString(R.string.slideshow_entries);
        }
        if (deleteRelation!=0){
            message1 += "\n" + ((deleteTimeline && deletePhoto) ? 3 : (deleteTimeline || deletePhoto) ? 2 : 1) + getString(R.string.relationship_with_other_contacts);
        }
        // With nothing dependent, the plain delete question replaces the list.
        if (!deleteTimeline && !deletePhoto && deleteRelation==0){
            message1 = getResources().getString(R.string.label_text_delete_contact);
        }
        else{
            message1 += "\n\n" + getString(R.string.proceed_to_delete);
        }
        tvQuestion.setText(message1);
        // The flags are passed as longs so all four task parameters fit one Long array: {contact,
        // timelines, photos, relation}.
        final long timelineFlag = deleteTimeline ? 1 : 0;
        final long photoFlag = deletePhoto ? 1 : 0;
        final long relationFlag = deleteRelation;
        builder3.setPositiveButton(getResources().getString(R.string.alert_text_delete), new DialogInterface.OnClickListener() {	//delete
            public void onClick(DialogInterface dialog, int which) {
                DeleteContactTask deleteContactTask = new DeleteContactTask();
                deleteContactTask.execute(new Long[]{contactId, timelineFlag, photoFlag, relationFlag});
            }
        });
        builder3.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case), new DialogInterface.OnClickListener() { //cancel
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog3 = builder3.create();
        alertDialog3.show();
    }

    /**
     * Shows a dialog offering the upgrade to the premium version of the app.
     *
     * @param text The text to display in the upgrade dialog.
     */
    private void showUpgradeDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.premium_upgrade, (ViewGroup) findViewById(R.id.layout_root));
        TextView tvUpgrade = layout.findViewById(R.id.upgrade_text);
        tvUpgrade.setText(text);
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.upgrade_now), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                //open the key app's store page
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The upgrade means installing the key app, and its presence is what the licence
                // check looks for.
                intent.setData(Uri.parse("market://details?id=com.evveria.myfamilykey"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.upgrade_later), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog2 = builder.create();
        alertDialog2.show();
    }

    /**
     * Shows a dialog for uploading the data to Dropbox.
     *
     * If the user selects 'Next', the database is backed up and the DbMainUpload activity is started.
     * If the user selects 'Cancel', the dialog is dismissed.
     */
    private void showUploadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.db_alert_upload, (ViewGroup) findViewById(R.id.layout_root));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.alert_text_next), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The backup runs on the UI thread before the upload screen opens, so the upload
                // sees a fresh copy.
                boolean backupSuccess = backupDatabase();
                if (backupSuccess) {
                    Intent intent = new Intent(MainActivity.this, DbMainUpload.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_database_backup_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Displays a warning dialog asking the user to confirm the download of data from Dropbox.
     *
     * @see DbMainDownload for downloading data from the Dropbox server.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.db_alert_download1, (ViewGroup) findViewById(R.id.layout_root));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.alert_text_next), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showDownloadConfirm();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Displays the second download dialog, which starts the download or opens the app's store page to check for updates.
     *
     * @see #showDownloadDialog()
     */
    private void showDownloadConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.db_alert_download2, (ViewGroup) findViewById(R.id.layout_root));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.alert_text_next), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(MainActivity.this, DbMainDownload.class);
                startActivity(intent);
            }
        });
        builder.setNeutralButton(R.string.alert_text_check_update, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // This opens the store page of this app itself, so the user can update before
                // downloading data.
                intent.setData(Uri.parse("market://details?id=com.evveria.myfamily"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.text_cancel_proper_case), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The loader reads the "device_id" column from the key app's content provider. Its result
     * arrives in onLoadFinished, which hands it to checkLicense.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"device_id"};
        CursorLoader loader = new CursorLoader(MainActivity.this, Uri.parse("content://com.evveria.myfamilykey.provider/device"), projection, null, null, null);
        return loader;
    }

    /**
     * Checks the licence by comparing the masked device ID with the one supplied by the key app
     * and by checking that both apps share the same signature.
     * If the licence is valid, hides the ad view and destroys it; otherwise loads the banner.
     *
     * @param loader The loader that was used to load the cursor.
     * @param dataCursor The cursor containing the device ID stored by the key app.
     */
    public void checkLicense(Loader <Cursor> loader, Cursor dataCursor) {
        String deviceId;
        try {
            // ANDROID_ID can be null or the lookup can throw. Either way a fixed fallback string
            // is masked in its place, so the comparison below always has a non-null string.
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                deviceId = "myfamilyezysoftsolution";
            }
        } catch (Exception e) {
            deviceId = "myfamilyezysoftsolution";
        }
        String deviceID = FamilyTreeUtils.maskString(deviceId);
        boolean validSignature = getPackageManager().checkSignatures(getPackageName(), "com.evveria.myfamilykey") == PackageManager.SIGNATURE_MATCH;
        String dbDeviceID;
        // The key app's provider is expected to return at most one row with the stored device ID.
        // An empty cursor leaves isAfterLast true right after moveToFirst, so it is treated as
        // unlicensed rather than read.
        dataCursor.moveToFirst();
        if (!(dataCursor.isAfterLast())) {
            dbDeviceID = dataCursor.getString(0);
            // Both checks must pass. The masked device ID must equal the key app's value, and both
            // packages must be signed with the same certificate. A matching ID from a differently
            // signed package still gives false.
            licensed = deviceID.equals(dbDeviceID) && validSignature;
        } else {
            //cursor is empty
            licensed = false;
        }
        // The result is persisted so onCreate can tell on the next start whether to skip the
        // consent request for licensed users.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sharePrefLicence", licensed);
        editor.apply();
        //hide ads and remove
        if (licensed && adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
        } else {
            loadBannerAd();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Adapter class for displaying a list of contacts in a ListView.
     *
     */
    class ContactListAdapter extends CursorAdapter {

        /**
         * Constructor for the ContactListAdapter class
         *
         * @param context the context of the application
         * @param c the cursor that contains the data to be displayed in the ListView
         */
        ContactListAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        /**
         * Called when a new view is required to represent an item in the list.
         * Inflates the main_activity_list_row layout with the layout parameters of the parent ViewGroup.
         *
         * @param context the context of the application
         * @param cursor the cursor that contains the data to be displayed in the ListView
         * @param parent the parent ViewGroup in which the new view will be added
         * @return the new view that will be used to represent the current item in the list
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.main_activity_list_row, parent, false);
        }

        /**
         * Called when a view is being displayed for an item in the list.
         * Sets the background color depending on whether the current item is odd
         *
         * @param view the view that will represent the current item
         * @param context the context of the application
         * @param cursor the cursor that contains the data to be displayed in the ListView
         */
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            // Odd rows get a light grey background and even rows white, giving alternating
            // stripes.
            if ((cursor.getPosition() % 2) == 1)
            {
                view.setBackgroundColor(Color.rgb(238, 233, 233));
            }
            else
            {
                view.setBackgroundColor(Color.rgb(255, 255, 255));
            }
            TextView tvName = view.findViewById(R.id.name);
            TextView tvRelationship = view.findViewById(R.id.relationship);
            RoundedImageView ivThumbnail = view.findViewById(R.id.thumbnail);
            ImageView ivFavorite = view.findViewById(R.id.ivStar);
            // The column order of the favourite queries is fixed by these indexes: id, full name,
            // show-age flag, favourite, gender, thumbnailed, birthday, thumbnail file,
            // relationship, death day.
            final long contactId = cursor.getLong(0);
            final String fullName = cursor.getString(1);
            String showAge = cursor.getString(2);
            final String favorite = cursor.getString(3);
            final String gender = cursor.getString(4);
            final String thumbnailed = cursor.getString(5);
            long birthday = cursor.getLong(6);
            final String thumbnailFile = cursor.getString(7);
            String relationshipString = cursor.getString(8);
            long deathday = cursor.getLong(9);
            tvName.setText(FamilyTreeUtils.appendAge(showAge, fullName, birthday, deathday));
            if (favorite.equals("Y")) {
                ivFavorite.setImageResource(R.drawable.ic_star);
            }
            else {
                ivFavorite.setImageResource(R.drawable.ic_star_plain);
            }

            ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // favorite is captured when the row is bound. The refresh after the toggle
                    // rebinds rows, so the next tap sees the new value.
                    if (favorite.equals("Y")) {
                        database.setFavorite("N",contactId);
                    }
                    else {
                        database.setFavorite("Y",contactId);
                    }
                    refreshList();
                }
            });

            tvRelationship.setText(relationshipString);

            ImageButton familyRight = view.findViewById(R.id.family_right);
            familyRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, FamilyUnit.class);
                    intent.putExtra("CONTACT_ID", contactId);
                    startActivity(intent);
                }
            });

            // A thumbnail flagged "Y" whose file is gone has its flag cleared in the database and
            // falls back to the gender icon. Any gender other than "M" shows the female icon.
            if (thumbnailed.equals("Y")) {
                final String myfile = FamilyTreeUtils.familyPath + thumbnailFile;
                final File file = new File(myfile);
                if (file.exists()) {
                    try {
                        ivThumbnail.setImageURI(Uri.fromFile(file));
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    //thumbnail file is missing
                    database.clearThumbnail(contactId);
                    if (gender.equals("M")) {
                        ivThumbnail.setImageResource(R.drawable.male);
                    }
                    else {
                        ivThumbnail.setImageResource(R.drawable.female);
                    }
                }
            }
            else {
                if (gender.equals("M")) {
                    ivThumbnail.setImageResource(R.drawable.male);
                } else {
                    ivThumbnail.setImageResource(R.drawable.female);
                }
            }

            ivThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDetails(contactId);
                }
            });
        }
    }

    /**
     * Deletes a contact from the database
     *
     */
    class DeleteContactTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteContact((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onContactDeleted((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work starts, so clicks arriving while it runs are refused.
            ready = false; //no other operation is allowed until this operation finishes
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String deleteContact(Long... contactInfo) {
            long contactToDelete = contactInfo[0];
            long timelineFlag = contactInfo[1];
            long photoFlag = contactInfo[2];
            long relationFlag = contactInfo[3];
            String thumbnailFile;
            File file;
            Cursor c;
            try {
                //delete timeline photo files and timelines of this contact
                if (timelineFlag == 1) {
                    c = database.queryTlinePhotoFileNames(contactToDelete);
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        for (int k = 0; k < c.getCount(); k++) {
                            thumbnailFile = c.getString(0);
                            if (!(thumbnailFile.isEmpty())) {
                                file = new File(FamilyTreeUtils.timelinePath + thumbnailFile);
                                if (file.exists()) {
                                    file.delete();
                                }
                                c.moveToNext();
                            }
                        }
                    }
                    c.close();
                    database.deleteTlinesByContact(contactToDelete);   //delete all tlines of this contact
                }

                //delete photo entries of this contact
                if (photoFlag == 1) {
                    database.deletePhotosByContact(contactToDelete);
                }
                //delete relationships of this contact
                if (relationFlag == 1) {
                    // Detaching changes the family graph, so relationships are marked stale.
                    // refreshList then restarts RefreshRelationTask.
                    database.detachContact(contactToDelete);
                    database.setRChanged("Y");
                }

                //delete thumbnail file if there is one and delete contact entry
                thumbnailFile = database.getThumbnailFile(contactToDelete);
                if (!(thumbnailFile.isEmpty())) {
                    file = new File(FamilyTreeUtils.familyPath + thumbnailFile);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                database.deleteContact(contactToDelete);
            } catch (Exception e) {
            }
            return null;
        }

        protected void onContactDeleted(String dummy) {
            // Runs on the UI thread after the work finishes, re-enables actions and reloads the
            // list.
            ready = true; //operation finished
            progressBar.setVisibility(View.INVISIBLE);
            refreshList();
        }
    }

    /**
     * An AsyncTask that refreshes the relation for a given contact ID.
     * The task is executed in the background and the result is posted to the UI thread.
     *
     */
    class RefreshRelationTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return refreshRelationship((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRelationshipRefreshed((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            ready = false;
        }

        /**
         * Recomputes every contact's relationship relative to the given reference contact. Errors
         * are swallowed, so the toast shows even if the refresh did not finish.
         */
        protected String refreshRelationship(Long... contactInfo) {
            long refContact = contactInfo[0];
            try {
                FamilyTreeUtils.populateRelatives(MainActivity.this, refContact);
            } catch (Exception e) {
            }
            return null;
        }

        protected void onRelationshipRefreshed(String s) {
            ready = true;
            progressBar.setVisibility(View.INVISIBLE);
            refreshList();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.relationship_refreshed), Toast.LENGTH_SHORT).show();
        }
    }
}
