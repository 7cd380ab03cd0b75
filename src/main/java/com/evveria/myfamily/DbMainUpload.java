/*
 * Lets the user link a Dropbox account and upload the local family database, plus any thumbnail
 * files still on disk, into a new Dropbox folder. The folder name joins a typed prefix with a
 * timestamp that is fixed once, when the screen is created. onResume takes an access token from
 * shared preferences, or from the finished OAuth flow, then initialises the shared Dropbox client
 * and switches the screen between its linked and unlinked layouts. The upload button checks
 * connectivity and requires a non-empty prefix before it starts UploadTask with the folder path
 * shown on screen. UploadTask collects file paths on the UI thread and uploads them in the
 * background, then turns a numeric result code into an on-screen message.
 */
package com.evveria.myfamily;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.evveria.myfamily.dropbox.DropboxClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DbMainUpload extends AppCompatActivity {
    /**
     * Shown only while no account is linked; updateLinkState hides it once the client is
     * initialised.
     */
    private Button authButton;
    private EditText folderPrefixInput;
    private TextView folderFullNameText;
    private TextView folderNameHintText;
    /**
     * loggedInDisplay holds the name input and message area; uploadMessageLayout is the view the
     * bounce animation in showMessage moves.
     */
    private LinearLayout loggedInDisplay,uploadMessageLayout;
    private TextView messageText,messageTitleText;
    /**
     * Computed once per activity instance, so every preview and the uploaded folder path share the
     * same timestamp however often the prefix is edited.
     */
    private String timestamp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.db_main_upload);

        folderPrefixInput = findViewById(R.id.db_folder_starts_with);
        folderFullNameText = findViewById(R.id.db_folder_full_name);
        folderNameHintText = findViewById(R.id.db_folder_name_hint);

        loggedInDisplay = findViewById(R.id.logged_in_display);
        uploadMessageLayout = findViewById(R.id.upload_message);
        messageText = findViewById(R.id.text_message);
        messageTitleText = findViewById(R.id.text_message_title);

        // Locale.ENGLISH keeps the 15-character yyyyMMdd_HHmmss text in ASCII digits whatever the
        // device locale.
        timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // The input starts empty, so the first preview has no prefix.
        String initialText = ".MyFamily"+timestamp;
        folderFullNameText.setText(initialText);
        // The hint shows the name pattern rather than the real time.
        folderNameHintText.setText(".MyFamily yyyymmdd_hhmmss");

        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field instead of using the change arguments, so both labels are
                // rebuilt from scratch on every edit.
                String text = folderPrefixInput.getText().toString();
                folderFullNameText.setText(buildFolderName(text,timestamp));
                folderNameHintText.setText(buildHintName(text));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        folderPrefixInput.addTextChangedListener(watcher);

        // This is where a user authorizes the app
        authButton = findViewById(R.id.btn_auth);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Starts the Dropbox OAuth flow; the token is picked up by Auth.getOAuth2Token
                    // when this activity resumes, in onResume. Any exception is shown as a toast.
                    Auth.startOAuth2Authentication(DbMainUpload.this, "YOUR_DROPBOX_APP_KEY");
                } catch(Exception e) {
                    Toast.makeText(DbMainUpload.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button uploadButton = findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FamilyTreeUtils.isOnline(DbMainUpload.this)) {
                    // The keyboard is hidden in both branches so it does not cover the message
                    // area or progress.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(folderPrefixInput.getWindowToken(), 0);
                    }
                    // An empty prefix blocks the upload; without it the folder name would begin
                    // with ".MyFamily".
                    if (folderPrefixInput.length() == 0) {
                        Toast.makeText(DbMainUpload.this,R.string.toast_folder_starting_name,Toast.LENGTH_SHORT).show();
                        folderPrefixInput.requestFocus();
                        return;
                    }
                    // Built from the displayed text, which the watcher keeps in step with the
                    // input: prefix "ab" gives "/abxxxx.MyFamily" followed by the timestamp.
                    String folderPath = "/"+folderFullNameText.getText();
                    // The UploadTask constructor runs here on the UI thread, gathering paths and
                    // showing the progress dialog, before execute moves uploadFiles to a
                    // background thread.
                    new UploadTask(DbMainUpload.this, DropboxClientFactory.getClient()).execute(folderPath);
                }//end isOnline condition
                else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(folderPrefixInput.getWindowToken(), 0);
                    }
                    showMessage(getString(R.string.no_internet_connection),getString(R.string.internet_connection_is_required),R.color.yellow);
                }//end else
            }
        });
        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }//end onCreate method

    /**
     * Makes the message area visible even when not linked, colours the title from a colour
     * resource, and runs the bounce animation for 2000 ms, overriding any duration set in the
     * animator resource.
     */
    private void showMessage(String title,String msg,int colorId) {
        loggedInDisplay.setVisibility(View.VISIBLE);
        messageTitleText.setText(title);
        messageTitleText.setTextColor(ContextCompat.getColor(this,colorId));
        messageText.setText(msg);
        AnimatorSet s = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.message_bounce);
        s.setTarget(uploadMessageLayout);
        s.setDuration(2000);
        s.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts from the unlinked layout so the link button stays on screen until a token is
        // confirmed.
        updateLinkState(false);
        SharedPreferences prefs = getSharedPreferences("account_prefs", Context.MODE_PRIVATE);
        // A stored token takes precedence; Auth.getOAuth2Token is consulted only when none is
        // stored. A token returned from OAuth is saved, so later resumes skip the OAuth step.
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
            else {
                // This can happen if the user's Dropbox account is not linked to the app
                updateLinkState(false);
            }
        }
        else {
            initAndLoadData(accessToken);
        }
    }

    /**
     * If client initialisation throws, the screen stays unlinked; the stored token is left in
     * preferences.
     */
    private void initAndLoadData(String accessToken) {
        try {
            DropboxClientFactory.init(accessToken);
            updateLinkState(true);
        } catch(Exception e) {
            updateLinkState(false);
        }
    }

    // This function hides or shows the dialog elements, depending on the login state of the user.
    private void updateLinkState(boolean linked) {
        if (linked) {
            authButton.setVisibility(View.GONE);
            loggedInDisplay.setVisibility(View.VISIBLE);
            messageTitleText.setText(R.string.set_text_create_folder_and_upload);
            messageTitleText.setTextColor(ContextCompat.getColor(this,R.color.white));
            messageText.setText(R.string.set_text_enter_dropbox_folder_starting_name);
        } else {
            authButton.setVisibility(View.VISIBLE);
            loggedInDisplay.setVisibility(View.GONE);
            messageTitleText.setText(R.string.set_btn_text_link_with_dropbox);
            messageTitleText.setTextColor(ContextCompat.getColor(this,R.color.white));
            messageText.setText(R.string.set_text_click_the_button_above);
        }
    }//end updateLinkState method

    /**
     * Pads a 1 to 5 character prefix with 'x' up to six characters, while an empty or longer
     * prefix is left as is; "abc" becomes "abcxxx.MyFamily" plus the timestamp.
     */
    private String buildFolderName(String name,String timestamp) {
        switch (name.length()) {
            case 1:
                name += "xxxxx";
                break;
            case 2:
                name += "xxxx";
                break;
            case 3:
                name += "xxx";
                break;
            case 4:
                name += "xx";
                break;
            case 5:
                name += "x";
                break;
            default:
                break;
        }
        return name + ".MyFamily" + timestamp;
    }

    /**
     * Applies the same padding as buildFolderName but appends the literal pattern, so "abc" shows
     * "abcxxx.MyFamily yyyymmdd_hhmmss".
     */
    private String buildHintName(String name) {
        switch (name.length()) {
            case 1:
                name += "xxxxx";
                break;
            case 2:
                name += "xxxx";
                break;
            case 3:
                name += "xxx";
                break;
            case 4:
                name += "xx";
                break;
            case 5:
                name += "x";
                break;
            default:
                break;
        }
        return name + ".MyFamily yyyymmdd_hhmmss";
    }

    /**
     * Result codes: 0 cancelled by the user, 1 database file absent, 2 success, 3 network failure,
     * 4 DownloadErrorException, 5 other Dropbox error, 6 I/O error, 7 any other exception. As an
     * inner class it uses the activity's getString, getWindow and showMessage.
     */
    public class UploadTask extends AsyncTask<String,Integer,Integer> {
        private String folderPath;
        private Context context;
        private DbxClientV2 dropboxClient;
        private ProgressDialog progressDialog;
        private ArrayList<String> filePaths;
        /**
         * Set by the constructor or the dialog's button and checked before each file, so a cancel
         * takes effect only once the current upload ends.
         */
        private boolean cancelled;
        private int resultCode = 2;//default to ok
        UploadTask(Context context, DbxClientV2 dropboxClient) {
            // The database uses the application context, while the progress dialog below is built
            // from the constructor argument, the activity, since a dialog needs an activity
            // window.
            this.context = context.getApplicationContext();
            this.dropboxClient = dropboxClient;
            cancelled = false;
            // The database comes first, so the progress count always calls it file 1.
            filePaths = new ArrayList<String>();//myfamily.db at index 0
            filePaths.add("/myfamily.db");
            File file = new File(FamilyTreeUtils.familyPath+"/myfamily.db");
            // With no database the loop in uploadFiles never runs and code 1 is returned, yet the
            // dialog is still shown and later dismissed by showResult.
            if (!file.exists()) {
                resultCode = 1;
                cancelled = true;//nothing is done
            }
            else {
                FamilyDatabase db = new FamilyDatabase(this.context);
                db.open();
                // Column 0 holds paths relative to FamilyTreeUtils.familyPath; only those that
                // exist on disk are queued, and an empty cursor adds nothing.
                Cursor cursor = db.queryThumbnailFiles();
                db.close();
                cursor.moveToFirst();
                for (int idx = 0;idx < cursor.getCount();idx++) {
                    file = new File(FamilyTreeUtils.familyPath+cursor.getString(0));
                    if (file.exists()) {
                        filePaths.add(cursor.getString(0));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.set_text_uploading_files));
            progressDialog.setCancelable(false);
            // setCancelable(false) stops the back key from closing the dialog, so this button is
            // the only way to stop. It sets code 0, which is returned unless a later exception
            // replaces it, even if every file had already been sent.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_cancel_proper_case),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resultCode = 0;
                        cancelled = true;
                    }
                }
            );
            progressDialog.show();
        }//end UploadTask constructor

        @Override
        protected Integer doInBackground(String... params) {
            return uploadFiles(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * Skips files deleted since the constructor ran and uploads each one to folderPath plus
         * its bare file name with OVERWRITE. Files with the same name in different local folders
         * therefore land on the same Dropbox path. The first exception sets its code and ends the
         * loop; files already sent stay uploaded.
         */
        protected Integer uploadFiles(String...params) {
            folderPath = params[0];
            try {
                for (int j = 0;j < filePaths.size() && !cancelled;j++) {
                    File localFile = new File(FamilyTreeUtils.familyPath+filePaths.get(j));
                    if (!localFile.exists()) {
                        continue;
                    }
                    // One-based: with three queued paths the first message reads 1/3. Skipped
                    // files still count in the total that updateProgress shows.
                    publishProgress(j+1);
                    String fileName = localFile.getName();
                    try (FileInputStream in = new FileInputStream(localFile)) {
                        dropboxClient.files().uploadBuilder(params[0]+"/"+fileName)
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(in);
                    }
                }//end for
                //no error
            }//end try
            catch (NetworkIOException e) {
                // Unable to access a user's account
                resultCode = 3;
                cancelled = true;
            }
            catch (DownloadErrorException e) {
                resultCode = 4;
                cancelled = true;
            }
            catch (DbxException e) {
                resultCode = 5;
                cancelled = true;
            }
            catch (IOException e) {
                resultCode = 6;
                cancelled = true;
            }
            catch (Exception e) {
                resultCode = 7;
                cancelled = true;
            }
            // Stays 2 when no exception or cancel changed it.
            return resultCode;
        }

        /**
         * Runs on the UI thread; folderPath is always set in uploadFiles before the first
         * publishProgress.
         */
        protected void updateProgress(Integer... values) {
            progressDialog.setMessage(getString(R.string.text_uploading_file)+values[0]+
                "/"+filePaths.size()+getString(R.string.text_to_folder) + folderPath);
        }

        /**
         * Runs on the UI thread after the background work returns, so views can be touched here.
         */
        protected void showResult(Integer result) {
            // Release lock to let screen turn off
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Dismiss the progress dialog
            progressDialog.dismiss();
            // Codes 3 and 5 show the same message; any code outside 0 to 7 shows nothing.
            switch (result) {
                case 0://interrupted
                    showMessage(getString(R.string.set_text_download_interrupted),
                        getString(R.string.set_text_some_files_have_not_been_downloaded),R.color.yellow);
                    break;
                case 1:
                    showMessage(getString(R.string.database_file_missing),
                        getString(R.string.database_file_not_in_local_storage),R.color.yellow);
                    break;
                case 2:
                    showMessage(getString(R.string.set_text_files_successfully_uploaded),
                        getString(R.string.set_text_you_may_run_dropbox),R.color.green);
                    break;
                case 3:
                    showMessage(getString(R.string.failed_accessing_dropbox),
                        getString(R.string.fail_to_access_your_dropbox_account),R.color.yellow);
                    break;
                case 4:
                    showMessage(getString(R.string.failed_uploading_file),
                        getString(R.string.fail_toUpload_some_of_my_family_files),R.color.yellow);
                    break;
                case 5:
                    showMessage(getString(R.string.failed_accessing_dropbox),
                        getString(R.string.fail_to_access_your_dropbox_account),R.color.yellow);
                    break;
                case 6:
                    showMessage(getString(R.string.input_output_error),
                        getString(R.string.general_error_in_input_output),R.color.yellow);
                    break;
                case 7:
                    showMessage(getString(R.string.upload_error),
                        getString(R.string.set_text_some_files_have_not_been_uploaded),R.color.yellow);
                    break;
                default:
                    break;
            }//end switch
        }
    }//end UploadTask

}//end DbMainUpload class
