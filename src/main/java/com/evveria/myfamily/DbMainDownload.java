/*
 * Links a Dropbox account, lets the user pick a backup folder whose name fits a fixed timestamped
 * pattern, and copies that folder's photo files and database into the local family directory.
 * onResume reads a saved token, or the one returned by the OAuth flow, initialises the shared
 * client factory and switches the layout between its unlinked and linked states. The download
 * button works in two stages chosen by its own label: first it lists the top-level folders, then,
 * once a name is in the selected-name view, it lists that folder and hands the entries to
 * DownloadTask. DownloadTask writes the matching files on a background thread and reports an
 * integer result code. On success it copies the downloaded database over the app's database file.
 */
package com.evveria.myfamily;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.evveria.myfamily.dropbox.DropboxClientFactory;
import com.evveria.myfamily.dropbox.ListFolderTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The view fields are bound once in onCreate and are then shown, hidden or relabelled by
 * updateLinkState, the two listing callbacks, FolderAdapter's click handler and DownloadTask's
 * result handler.
 */
public class DbMainDownload extends AppCompatActivity {
	private Button authButton;
	private LinearLayout folderNameContainer;
	private TextView dropboxFolderNameView;
	private TextView selectedFolderNameView;
	private TextView folderNameHintView;
	private ListView folderListView;
	private LinearLayout messageContainer;
	private TextView messageTextView;
	private TextView messageTitleView;

	private LinearLayout buttonContainer;
	
	private Button downloadButton;
	/**
	 * Backs the FolderAdapter list, so it is cleared and refilled in place on each listing rather
	 * than replaced.
	 */
	private ArrayList<String> folderNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.db_main_download);
		folderNames = new ArrayList<String>();
		
		// Start authorization.
		authButton = findViewById(R.id.btn_auth);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The OAuth flow leaves this activity; the token it yields is picked up later
					// in onResume through Auth.getOAuth2Token. Any exception from starting the
					// flow is shown as a toast.
					Auth.startOAuth2Authentication(DbMainDownload.this, "YOUR_DROPBOX_APP_KEY");
				} catch (Exception exp) {						
					Toast.makeText(DbMainDownload.this, exp.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		folderNameContainer = findViewById(R.id.folder_name_container);
		dropboxFolderNameView = findViewById(R.id.dropbox_folder_name);
		selectedFolderNameView = findViewById(R.id.folder_name_selected);
		folderNameHintView = findViewById(R.id.folder_name_hint);
		
		folderListView = findViewById(R.id.db_folder_list_view);
		folderListView.setVisibility(View.GONE);
		messageContainer = findViewById(R.id.message_container);
		messageTextView = findViewById(R.id.text_message);
		messageTitleView = findViewById(R.id.text_message_title);
		buttonContainer = findViewById(R.id.button_container);
		
		Button cancelButton = findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				finish();		
			}
		});

		downloadButton = findViewById(R.id.btn_download);
		// The button's label doubles as its state: this label means "list the folders" and the
		// download-files label means "download the selected folder". The click handler compares
		// the current text with this string to pick the branch.
		downloadButton.setText(R.string.set_btn_text_download_folder_name);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both stages need the network, so the connectivity check runs before either
				// branch.
				if (!FamilyTreeUtils.isOnline(DbMainDownload.this)) {
					showMessage(getString(R.string.no_internet_connection),
								getString(R.string.internet_connection_is_required),
								R.color.yellow);
					return;
				}
				
				if (downloadButton.getText().toString().equals(
					getString(R.string.set_btn_text_download_folder_name))) {
					// Lists entries under the empty path; the result fills the folder choices in
					// loadDropboxFolders and relabels this button.
					loadDropboxFolders("");					
				} else {
					// The selected-name view is filled either by the single-folder case of the
					// listing or by a radio button click, so empty text means no choice has been
					// made yet.
					if (selectedFolderNameView.getText().length() > 0) {
						// The local family directory must exist before DownloadTask opens output
						// files in it; if it cannot be created the screen closes instead of
						// downloading.
						File Dir = new File(FamilyTreeUtils.familyPath + "/");
						if (!Dir.exists()){
							if (!Dir.mkdirs()) {
								Toast.makeText(DbMainDownload.this, R.string.failed_to_create_directory,Toast.LENGTH_SHORT).show();	
								finish();
								return;
							}	
							
						}

						downloadSelectedFolder();
					} else {
						showMessage(getString(R.string.set_text_folder_not_selected),
									getString(R.string.set_text_click_at_radio_button),
									R.color.yellow);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Starts from the unlinked layout; connectWithToken switches to the linked layout only if
		// the client factory accepts the token.
		updateLinkState(false);
		
		SharedPreferences prefs = getSharedPreferences("account_prefs", Context.MODE_PRIVATE);
        // A saved token takes precedence. Only when none is saved is the token from a
        // just-finished OAuth flow read and persisted, so later resumes use the saved one
        // directly.
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                connectWithToken(accessToken);
            } else {
            	updateLinkState(false);
            }
        } else {
        	connectWithToken(accessToken);
        }
	}

    /**
     * Every warning and result path goes through here: the title takes the given color resource,
     * and the bounce animator from resources replays on the container for 2000 ms each time.
     */
    private void showMessage(String title, String message, int colorId) {
    	messageContainer.setVisibility(View.VISIBLE);
		messageTitleView.setText(title);
		messageTitleView.setTextColor(ContextCompat.getColor(this, colorId));
		messageTextView.setText(message);
		
		AnimatorSet set =
				(AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.message_bounce);
		set.setTarget(messageContainer);
		set.setDuration(2000);
		set.start();
    }

	/**
	 * Any exception from the factory leaves the screen in the unlinked layout, so a rejected token
	 * brings back the link button.
	 */
	private void connectWithToken(String accessToken) {
        try {
        	DropboxClientFactory.init(accessToken);
            updateLinkState(true);
        } catch (Exception ignored) {
        	updateLinkState(false);
        }
    }

	/**
	 * The length test runs first, so the later substrings never go out of range. Layout: six free
	 * characters, ".MyFamily" at 6–14, eight digits at 15–22, "_" at 23, six digits at 24–29. For
	 * example, if characters 19–20 read 13, the joined month is 13 and the name is rejected.
	 */
	private boolean isValidBackupFolderName(String folderName){
		// length = 30, ".MyFamily" at 6 and "_" at 23
        if (folderName.length() != 30 ||
        	!folderName.substring(6, 15).equals(".MyFamily") ||
        	!folderName.substring(23, 24).equals("_")) {
            return false;
        } else {
    		// The eight characters before the underscore and the six after are joined into one
    		// 14-character yyyymmddhhmmss string: the month comes from folder characters 19–20 and
    		// the hour from 24–25.
    		if (!isValidDateTimeName(folderName.substring(15, 23) +
    								 folderName.substring(24, 30))) {
    			return false;
    		}
        }

    	return true;
    }
	
    /**
     * Only upper bounds are compared: month below 13, day below 32, hour below 25, minute and
     * second below 61. The year digits are never parsed. A non-numeric field makes parseInt throw,
     * and the catch turns that into false.
     */
    private boolean isValidDateTimeName(String dateTimeName) {
		try {
			// yyyymmddhhmmss
			if(
			(Integer.parseInt(dateTimeName.substring(4, 6)) <13)&&
			(Integer.parseInt(dateTimeName.substring(4, 6)) <13)&&
			(Integer.parseInt(dateTimeName.substring(6, 8)) <32)&&
			(Integer.parseInt(dateTimeName.substring(8, 10)) <25)&&
			(Integer.parseInt(dateTimeName.substring(10, 12)) <61)&&
			(Integer.parseInt(dateTimeName.substring(12, 14)) <61)) {
				return true;
			} else {
				return false;
			}
		}catch (Exception exp) {
			return false;
		}
    }
	
	private void loadDropboxFolders(String folderPathName) {
		// The dialog's cancel button only dismisses it; the listing still runs and its callback
		// still updates the views.
		final ProgressDialog progressDialog = new ProgressDialog(this);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading");
		
		progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,getString(R.string.text_cancel_proper_case),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
		
		progressDialog.show();
		new ListFolderTask(DropboxClientFactory.getClient(),
				   new ListFolderTask.Callback() {
			@Override
            public void onComplete(ListFolderResult folderContents) {
				progressDialog.dismiss();
            	List<Metadata> entries = folderContents.getEntries();
				// Cleared first so that pressing the button again does not duplicate names from
				// the previous listing.
				folderNames.clear();				   
            	for (int i = 0; i < entries.size(); i++) {
            		String folderName = entries.get(i).getName();
        			if (isValidBackupFolderName(folderName)) {
        				// Only entries that pass the name check and are folders are kept as
        				// folder choices.
        				if (entries.get(i) instanceof FolderMetadata) {
        					folderNames.add(folderName);
        				}
        			}
            	}
            	// More than one valid folder shows the radio list and the user must pick one.
            	// Exactly one is auto-selected into the selected-name view, so the next press
            	// downloads it. None shows a warning and keeps the listing label so the user can
            	// try again.
            	if (folderNames.size() > 1) {
            		folderListView.setVisibility(View.VISIBLE);
            		FolderAdapter adapter = 
    						new FolderAdapter(DbMainDownload.this,
                        		R.layout.db_folder_list_view_item,
                        		folderNames);
            		folderListView.setAdapter(adapter);
            		folderListView.setVisibility(View.VISIBLE);
            		messageTitleView.setText(R.string.set_text_select_dropbox_folder);
            		messageTitleView.setVisibility(View.VISIBLE);
            		messageTextView.setText(R.string.set_text_click_at_radio_button);
            		buttonContainer.setVisibility(View.VISIBLE);
            		downloadButton.setVisibility(View.VISIBLE);
            		downloadButton.setText(R.string.set_btn_text_download_files);
            	} else if (folderNames.size() == 1){
            		dropboxFolderNameView.setVisibility(View.VISIBLE);
            		selectedFolderNameView.setText(folderNames.get(0));
            		// The hint keeps the first 15 characters, the free prefix plus ".MyFamily",
            		// and shows the timestamp pattern for the rest. The name already passed the
            		// 30-character check, so the substring is in range.
            		String hint = folderNames.get(0).substring(0,15) + " yyyymmdd_hhmmss";
            		folderNameHintView.setText(hint);
            		folderListView.setVisibility(View.GONE);
            		messageTitleView.setText(R.string.set_text_download_files);
            		messageTitleView.setTextColor(
            			ContextCompat.getColor(DbMainDownload.this, R.color.white));
            		messageTextView.setText(R.string.set_text_click_at_the_download_button);
            		buttonContainer.setVisibility(View.VISIBLE);
            		downloadButton.setVisibility(View.VISIBLE);
            		downloadButton.setText(R.string.set_btn_text_download_files);
            	} else {
            		folderListView.setVisibility(View.GONE);
            		showMessage(getString(R.string.set_text_no_folder),
	  							getString(R.string.set_text_no_my_family_folder),
	  							R.color.yellow);

            		buttonContainer.setVisibility(View.VISIBLE);
            		// Resetting the label keeps the next press in the listing stage.
            		downloadButton.setText(R.string.set_btn_text_download_folder_name);
            	}
            }

            @Override
            public void onError(Exception e) {
            	progressDialog.dismiss();
            	// On failure only a toast appears; the button label is left as it was, so the user
            	// can press it again.
            	Toast.makeText(DbMainDownload.this,
            		R.string.failed_to_get_folder_names,
            		Toast.LENGTH_SHORT)
                    .show();
            }
        }).execute(folderPathName);
	}
	
	/**
	 * A single-choice radio list. selectedPosition and selectedRadioButton track the one checked
	 * row across view recycling; -1 means nothing has been picked yet.
	 */
	private class FolderAdapter extends ArrayAdapter<String> {
		private int selectedPosition = -1;
		private RadioButton selectedRadioButton;
		private LayoutInflater inflater;

	    FolderAdapter(Context context, int layoutId, List<String> listItems){
	        super(context, layoutId, listItems);
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        // The holder caches the row's two child views in the view tag so a recycled row skips
	        // findViewById. The radio listener below is reattached on every call because it
	        // captures this call's position and holder.
	        final ViewHolder viewHolder;
	        // setup the view
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.db_folder_list_view_item,
	            							   parent, 
	            							   false);
	            viewHolder = new ViewHolder();
	        	viewHolder.folderNameView = convertView.findViewById(R.id.folder_name);
	            viewHolder.radioButton = convertView.findViewById(R.id.btn_radio);
	            convertView.setTag(viewHolder);
	        } else {
	        	viewHolder = (ViewHolder) convertView.getTag();
	        }
	        
	        // click action of the radio button
	        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View view) {
	            // check if this isn't already selected
	            if (position != selectedPosition && selectedRadioButton != null){
	              // uncheck the previous selected button
	              selectedRadioButton.setChecked(false);
	            }
	            // set as new selected
	            selectedPosition = position;
	            // Remembering the clicked button lets a later click on another row uncheck it
	            // directly.
	            selectedRadioButton = (RadioButton) view;
	            
	            // set visible download button and show hint
	            downloadButton.setVisibility(View.VISIBLE);
	            // Reads the name from the row's text view, which getView fills from
	            // getItem(position) at the end of each call, and makes it the download target.
	            String folderName = viewHolder.folderNameView.getText().toString();
	            dropboxFolderNameView.setVisibility(View.VISIBLE);
	            selectedFolderNameView.setText(folderName);
	            String hint = folderName.substring(0,15) + " yyyymmdd_hhmmss";
	    		folderNameHintView.setText(hint);
	    		messageTitleView.setText(R.string.set_text_download_files);
          		messageTitleView.setTextColor(
          				ContextCompat.getColor(DbMainDownload.this, R.color.white));
          		messageTextView.setText(R.string.set_text_click_at_the_download_button);
	    		buttonContainer.setVisibility(View.VISIBLE);
	    		downloadButton.setText(R.string.set_btn_text_download_files);
	          }
	        });
	        
	        // display list
	        if (selectedPosition != position) {
	          // A recycled row keeps the checked state of whatever row it showed before, so each
	          // row's check is reset from selectedPosition here.
	          viewHolder.radioButton.setChecked(false);
	        }else {
	          viewHolder.radioButton.setChecked(true);
	          // When the selected row is redrawn in a different view, the remembered button moves
	          // to that view, so a later click unchecks the button actually on screen.
	          if (selectedRadioButton != null && viewHolder.radioButton != selectedRadioButton){
	            selectedRadioButton = viewHolder.radioButton;
	          }
	        }
	        
	        viewHolder.folderNameView.setText(getItem(position));
	      
	        return convertView;
	    }
	    
	    private class ViewHolder {
	        TextView folderNameView;
	        RadioButton radioButton;
	      }
	    
	}
	
	/**
	 * Lists the chosen folder again under "/" plus its name and keeps only names that fit the
	 * photo pattern or equal "myfamily.db". DownloadTask starts only when that set includes the
	 * database.
	 */
	private void downloadSelectedFolder() {
			String selectedPathName = selectedFolderNameView.getText().toString();
			if (selectedPathName.isEmpty()) {
				Toast.makeText(DbMainDownload.this,
							   getString(R.string.set_text_folder_not_selected),
							   Toast.LENGTH_SHORT).show();
				return;
			}
		// The selected name came from a root-level listing, so prefixing "/" gives its full
		// Dropbox path.
		String folderPathName = "/" + selectedPathName;
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setCancelable(false);
		progressDialog.show();
		
		new ListFolderTask(DropboxClientFactory.getClient(),
				   new ListFolderTask.Callback() {
			@Override
            public void onComplete(ListFolderResult folderContents) {
				progressDialog.dismiss();

            	List<Metadata> entries = folderContents.getEntries();
            	ArrayList<String> fileNames = new ArrayList<String>();
	        	fileNames.clear();
            	for (int i = 0; i < entries.size(); i++) {
            		String fileName = entries.get(i).getName();
            		if (isBackupFileName(fileName) | fileName.equals("myfamily.db")) {
            			fileNames.add(fileName);
            		}
            	}

            	// The matching names are counted only to decide whether to download and to supply
            	// the progress total. The full entry list goes to DownloadTask, which repeats the
            	// same name test.
            	int backupCount = fileNames.size();
            	if (backupCount == 0) {
            				showMessage(getString(R.string.no_file_in_folder),
            						getString(R.string.no_file_in_folder_for_downloading),
            						R.color.yellow);
            	} else {
            		// Without the database the folder cannot restore anything, so no file is
            		// downloaded at all.
            		if (!fileNames.contains("myfamily.db")) {
     				showMessage(getString(R.string.database_file_not_in_folder),
     						getString(R.string.database_file_not_in_folder_cannot_download),
     						R.color.yellow);
     	
            		} else {
		            	DownloadTask task = new DownloadTask(DbMainDownload.this,
												   			 backupCount,
												   			 DropboxClientFactory.getClient(),
												   			 entries);
		        		task.execute();
            		}
            	}
            }

            @Override
            public void onError(Exception e) {
            	progressDialog.dismiss();
                Toast.makeText(DbMainDownload.this,
                		R.string.an_error_has_occurred,
                		Toast.LENGTH_SHORT)
                     .show();
            }
	    }).execute(folderPathName);
	}
	
	/**
	 * Result codes, as showResult reads them: 0 cancelled by the user, 1 nothing to download, 2
	 * success, 3 network failure, 4 download error, 5 other Dropbox error, 6 I/O error, 7 any
	 * other exception. Setting cancelled stops the loop before the next file.
	 */
	public class DownloadTask extends AsyncTask<Void, Integer, Integer> {

	    private Context context;
	    private final ProgressDialog progressDialog;
	    private DbxClientV2 dropboxClient;
	    private int totalFiles;
	    private int downloadedCount;
	    private List<Metadata> files;
	    
	   /**
	    * Starts at 2, so a loop that ends without an error or a cancel reports success.
	    */
	   private int resultCode = 2;
	   private boolean cancelled;

	    DownloadTask(Context context,
	    			int totalFiles,
	    			DbxClientV2 dropboxClient,
	    			List<Metadata> files) {
	        this.dropboxClient = dropboxClient;
	        cancelled = false;
	        // The application context is kept for the task's lifetime. The progress dialog below
	        // is built from the activity context that was passed in, because a dialog needs an
	        // activity window.
	        this.context = context.getApplicationContext();
	    	this.totalFiles = totalFiles;
	        // A private copy wrapped as unmodifiable, so the background loop iterates a list the
	        // caller cannot change.
	        this.files = Collections.unmodifiableList(new ArrayList<Metadata>(files));
	        downloadedCount = 0;
	        // A zero total marks the task as cancelled with code 1 before it starts, so the
	        // download loop never runs.
	        if (this.totalFiles == 0){
	        	resultCode = 1;
	        	cancelled = true;
	        }
	        
	        progressDialog = new ProgressDialog(context);
    		progressDialog.setCancelable(false);
    		progressDialog.setMessage(getString(R.string.set_text_downloading_files));
    		progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                    getString(R.string.text_cancel_proper_case),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	// The flag is checked only before each next file, so a file already
                        	// downloading finishes before the loop stops with code 0.
                        	resultCode = 0;
                            cancelled = true;
                        }
                    });
    		progressDialog.show();
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	// Builds text such as "<downloading> 3/12 <from> <folder>", where 3 is the running
	    	// downloadedCount and 12 is totalFiles.
	    	progressDialog.setMessage(getString(R.string.text_downloading_file) + 
	    							  progress[0].toString() +
	    							  "/" +
	    							  String.valueOf(totalFiles) +
	    							  getString(R.string.text_from_string) +
	    							  selectedFolderNameView.getText());
	    }

	    /**
	     * Trace: for entries [a folder, myfamily.db, a matching .jpg] the folder is skipped, the
	     * database makes the count 1 and the photo makes it 2. The catch blocks go from specific
	     * to general Dropbox types; the first failure sets a code and ends the loop.
	     */
	    protected Integer doInBackground(Void... params) {
        	for (int i = 0; i < files.size() && !cancelled; i++) {
        		try {
            		// Only file entries are downloaded; a subfolder or other entry is skipped.
            		if (!(files.get(i) instanceof FileMetadata)) continue;
            		FileMetadata remoteBackupFile = (FileMetadata) files.get(i);
            		String backupFileName = remoteBackupFile.getName();
            		String localBackupFile = FamilyTreeUtils.familyPath + "/" + remoteBackupFile.getName();
            		File backupFile = new File(localBackupFile);
            		if (isBackupFileName(backupFileName) || backupFileName.equals("myfamily.db")) {
            			// The count and progress are published before the request, so the shown
            			// number is the file now being fetched.
            			downloadedCount++;
            			publishProgress(downloadedCount);
            			// The local file is opened, which creates or overwrites it, before the
            			// request is made. The stream is closed whether or not the download
            			// throws.
            			try (OutputStream outputStream = 
		    					new FileOutputStream(backupFile)) {
            				// The download is pinned to the listed revision, so the bytes match
            				// the entry that passed the checks.
            				dropboxClient.files().download(remoteBackupFile.getPathLower(), remoteBackupFile.getRev())
            						.download(outputStream);
            			}
            		}
        		} catch (NetworkIOException e) {
        			resultCode = 3;
        			cancelled = true;
        			break;
        		} catch (DownloadErrorException e) {
        			resultCode = 4;
        			cancelled = true;
        			break;
        		} catch (DbxException e) {
        			resultCode = 5;
        			cancelled = true;
        			break;
        		} catch (IOException e) {
        			resultCode = 6;
        			cancelled = true;
        			break;
        		} catch (Exception e) {
        			resultCode = 7;
        			cancelled = true;
        			break;
        		}
        	}
	    	return resultCode;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	// Runs on the UI thread after the loop, so showResult can touch the views and dialogs
	    	// directly.
	    	showResult(result);
	    }
	    
	    private void showResult(int resultCode) {
	    	progressDialog.dismiss();
	    	// Clears the keep-screen-on window flag so the screen can time out again once the task
	    	// ends.
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			switch (resultCode) {
			case 0:
				showMessage(getString(R.string.set_text_download_interrupted),
							getString(R.string.set_text_some_files_have_not_been_downloaded),
							R.color.yellow);
				break;
			case 1:
				showMessage("No File in Dropbox Folder",
							"There isn't any My Family file in the Dropbox folder for Downloading",
							R.color.yellow);
				break;
			case 2:
				// Only a run ending with code 2 replaces the app database; a cancelled or failed
				// run leaves it untouched.
				restoreDatabase();
				showMessage(getString(R.string.set_text_files_successfully_downloaded),
						getString(R.string.set_text_you_may_click_the_cancel_button),
						R.color.green);
				break;
			case 3:
				showMessage(getString(R.string.failed_accessing_dropbox_file),
							getString(R.string.fail_to_accessm_some_of_dropbox_file_for_download),
							R.color.yellow);

				break;
			case 4:
				showMessage(getString(R.string.failed_downloading_dropbox_file),
						getString(R.string.fail_to_download_some_of_my_family_files),
						R.color.yellow);
				break;
			case 5:
				showMessage(getString(R.string.failed_accessing_dropbox),
						getString(R.string.fail_to_access_your_dropbox_account),
						R.color.yellow);
				break;
			case 6:
				showMessage(getString(R.string.input_output_error),
							getString(R.string.general_error_in_input_output),
							R.color.yellow);
				break;
			case 7:
				showMessage(getString(R.string.download_error),
		    				getString(R.string.set_text_some_files_have_not_been_downloaded),
		    				R.color.yellow);
				break;
			}
	    }
	    
	    /**
	     * Copies familyPath/myfamily.db onto the app's own database path in 1024-byte chunks. It
	     * is called from showResult on the UI thread. Any exception, including a missing
	     * downloaded file, becomes a failure toast.
	     */
	    void restoreDatabase() {
	    	
	    	try {
	    		
	    		String fileName = FamilyTreeUtils.familyPath + "/" + "myfamily.db";
	    					    // Open the downloaded db as the input stream
	    					    FileInputStream oInputStream = 
	    					    			new FileInputStream(new File(fileName));
	    					    // getDatabasePath gives the location of the app database named
	    					    // "myfamily.db", so the copy replaces that file in place.
	    					    String toFileName = context.getDatabasePath("myfamily.db").getPath();
	    					    // Transfer bytes from the input file to the output file
	    					    try (oInputStream; OutputStream oOutputStream = 
	    					    			new FileOutputStream(toFileName)) {
	    						
	    					    byte[] oBuffer = new byte[1024];
	    					    int iLength;
	    					    // read returns -1 at end of file, which ends the loop.
	    					    while ((iLength = oInputStream.read(oBuffer)) > 0) {
	    					    	oOutputStream.write(oBuffer, 0, iLength);
	    					    }
	    					    // Close the streams
	    					    oOutputStream.flush();
	    					    oOutputStream.close();
	    						oInputStream.close();    
	    					    }

	    	} catch (Exception ex) {
	    		Toast.makeText(DbMainDownload.this,
						   R.string.database_restored_failed,
						   Toast.LENGTH_SHORT).show();
	    	}
	    }
	}
	
	/**
	 * Linked: hides the auth button and shows the folder-name area and the buttons with a download
	 * prompt. Unlinked: shows the auth button and hides the folder area and the buttons, so
	 * nothing can be downloaded until an account is linked. Both states hide the folder list.
	 */
	private void updateLinkState(boolean boolLinked) {
		
		if (boolLinked) {
			authButton.setVisibility(View.GONE);
			folderNameContainer.setVisibility(View.VISIBLE);
			folderListView.setVisibility(View.GONE);
			messageContainer.setVisibility(View.VISIBLE);
			messageTitleView.setText(R.string.set_text_download_folder_name);
			messageTitleView.setTextColor(ContextCompat.getColor(this, R.color.white));
			messageTextView.setText(R.string.set_text_click_the_download_button);
			buttonContainer.setVisibility(View.VISIBLE);
		} else {
			authButton.setVisibility(View.VISIBLE);
			folderNameContainer.setVisibility(View.GONE);
			folderListView.setVisibility(View.GONE);
			messageContainer.setVisibility(View.VISIBLE);
			messageTitleView.setText(R.string.set_btn_text_link_with_dropbox);
			messageTitleView.setTextColor(ContextCompat.getColor(this, R.color.white));
			messageTextView.setText(R.string.set_text_click_the_button_above);
			buttonContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The Dropbox OAuth result is not handled here; onResume reads it through Auth.getOAuth2Token.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Layout: 27 characters, "t" at 0, eight digits at 1–8, "_" at 9, six digits at 10–15, "_" at
	 * 16, six characters at 17–22, ".jpg" at 23–26. Every condition is evaluated even when the
	 * length is wrong, so a short name throws from substring and the catch returns false.
	 */
	private boolean isBackupFileName(String fileName){
    	try {
    		// length = 27 and starts with t
            if (fileName.length() != 27 |
            	!fileName.substring(0, 1).equals("t") |
            	!fileName.substring(9, 10).equals("_") |
            	!fileName.substring(16, 17).equals("_") |
            	!fileName.substring(23, 27).equals(".jpg")) {
                return false;
            } else {
        		// The three runs join into 20 characters, but isValidTimestamp parses only the
        		// first 14. The hour comes from characters 10–11 and the second from 14–15, while
        		// characters 17–22 only need to be present.
        		if (!isValidTimestamp(fileName.substring(1, 9) +
        								fileName.substring(10, 16) + 
        								fileName.substring(17, 23))){
        			return false;
        		}
            }
    	} catch (Exception exp) {
    		return false;
    	}

    	return true;
    }
    
    /**
     * Reads only the first 14 characters, so longer input is accepted. Like isValidDateTimeName,
     * it checks only the upper bounds of month, day, hour, minute and second, and maps a parse
     * failure to false.
     */
    private boolean isValidTimestamp(String imageDateTime) {
		try {
			// yyyymmddhhmmss
			if(
			(Integer.parseInt(imageDateTime.substring(4, 6)) <13)&&
			(Integer.parseInt(imageDateTime.substring(6, 8)) <32)&&
			(Integer.parseInt(imageDateTime.substring(8, 10)) <25)&&
			(Integer.parseInt(imageDateTime.substring(10, 12)) <61)&&
			(Integer.parseInt(imageDateTime.substring(12, 14)) <61)) {
				return true;
			} else {
				return false;
			}
		}catch (Exception exp) {
			return false;
		}
    }
}
