/*
 * Lets the user attach photos to one family contact, either by taking a new picture with the
 * camera or by picking existing images from the device's photo folders. onCreate reads the contact
 * id and calling screen from the intent extras and shows the contact's name, thumbnail and photo
 * count. onResume lists image folders from MediaStore; tapping a folder switches to a grid that
 * FolderPhotoLoader fills in the background. A successful capture, a tapped grid image or an "Add"
 * in PictureDialog inserts the path into the database and appends it to the horizontal gallery.
 * The path field carries the capture target across the camera round trip, and takingPhoto keeps
 * onPause from leaving for PhotoShow while the camera or permission prompt is in front.
 */
package com.evveria.myfamily;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhotoAdd extends Activity implements View.OnClickListener {

	/**
	 * Created with the activity as its context, opened in onCreate and closed in onDestroy; every
	 * query in between depends on that order.
	 */
	private final FamilyDatabase database = new FamilyDatabase(this);
	/**
	 * Folder that receives new captures; onCreate creates it if it does not exist yet.
	 */
	private final String cameraDir = Environment.getExternalStorageDirectory()+"/DCIM/Camera/";
	private ImageView btnFolderSelect;
	private TextView txtInstruct;
	private ListView listView;
	private GridView gridView;
	private long contactId;
	private MyHorizontalLayout gallery;
	/**
	 * Absolute path of the latest capture target, chosen when the camera button is pressed and
	 * read again by onActivityResult and onRequestPermissionsResult.
	 */
	private String path;
	/**
	 * Value of the FROM_ACTIVITY extra; onPause only redirects when it equals "mainActivity".
	 */
	private String calledFrom;
	private boolean takingPhoto;	// the camera or its permission prompt is in front, not a leave
	/**
	 * Identifies camera results in onActivityResult; permission requests use the separate code 2.
	 */
	private final int rCode =100;	//request Code

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_add);
		database.open();

		FamilyTreeUtils.makeStatusBarTransparent(this);

		// The camera app writes into this folder, so it must exist before a capture; the result of
		// mkdirs is not checked.
		File file = new File(cameraDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		gallery = findViewById(R.id.horizontal_gallery);

		TextView txtPhotoAdd = findViewById(R.id.photo_story_count);
		Bundle bundle = getIntent().getExtras();
		contactId = bundle.getLong("CONTACT_ID");
		calledFrom = bundle.getString("FROM_ACTIVITY");
		// A capture's target file outlives the activity being recreated while the camera is open.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
		}

		// Builds the header from two string resources around the current photo count, e.g. 3
		// stored photos puts "3" between the opening text and the add-photo text.
		Cursor cursor = database.queryPhotos(contactId);
		String txtPhotoCount = getString(R.string.text_photo_story_open_bracket) + String.valueOf(cursor.getCount()) + getString(R.string.text_add_photo);
		cursor.close();

		txtPhotoAdd.setText(txtPhotoCount);

		Cursor cur = database.queryContactSummary(contactId);
		// Columns 7 and 8 are read as the photo flag and gender, 5 as the photo path relative to
		// familyPath, 0 as the name; any gender value other than "M" gets the female icon.
		String photoFound = cur.getString(7);
		String gender = cur.getString(8);

		ImageView imageview = findViewById(R.id.thumbnail); //set drawable icon
		TextView txtName = findViewById(R.id.name);
		txtName.setText(cur.getString(0));

		// The stored picture is shown only when the flag is "Y" and the file is still on disk; a
		// missing file falls back to the gender icon just like a missing flag.
		if (photoFound.equals("Y"))
		{
			File imgFile = new  File(FamilyTreeUtils.familyPath + cur.getString(5));
			if(imgFile.exists()) {

			    Uri myImageUri = Uri.fromFile(imgFile);
			 	imageview.setImageURI(myImageUri);
			}
			else {
				if (gender.equals("M")) {
					imageview.setImageResource(R.drawable.male);
				} else {
					imageview.setImageResource(R.drawable.female);
				}

			}
		}
		else {
			if (gender.equals("M")) {
				imageview.setImageResource(R.drawable.male);
			} else {
				imageview.setImageResource(R.drawable.female);
			}

		}
		cur.close();

		ImageView btnCamera = findViewById(R.id.btn_camera);
		btnCamera.setOnClickListener(this);

		btnFolderSelect = findViewById(R.id.folder_select);
		btnFolderSelect.setOnClickListener(this);
		// Hidden while the folder list is shown; showFolder makes it visible and pressing it hides
		// it again.
		btnFolderSelect.setVisibility(View.GONE);

		txtInstruct = findViewById(R.id.folder_instruct);
		listView = findViewById(R.id.folder_list_view);
		gridView = findViewById(R.id.item_grid_view);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every resume, including the return from the camera, resets the screen to the folder list
		// and re-queries the folders.
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);

		txtInstruct.setText(R.string.click_to_select_photo_folder);

		ArrayList<String> folderPath = new ArrayList<>();
		ArrayList<String> innerCount = new ArrayList<>();
		ArrayList<String> folderName = new ArrayList<>();

		final Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Column order matters: index 0 is one image path per folder (used as the folder
		// thumbnail), 1 the image count, 2 the folder name.
		final String[] projection = {MediaStore.Images.Media.DATA,
				"Count(*) AS folder_total_images",
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		// Closes the WHERE clause early so that the rows are grouped by folder
		String selectionClause = "1) GROUP BY (3";

		// Sorted by folder name; a null cursor leaves the three lists empty, so the list simply
		// shows no rows.
		Cursor cursor = getContentResolver().query(uri, projection, selectionClause, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// The three lists are filled in step, so index i in each refers to the same
				// folder.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					folderPath.add(cursor.getString(0));
					innerCount.add(cursor.getString(1));
					folderName.add(cursor.getString(2));

				}
			}
			cursor.close();
		}
		// The adapter keeps these lists, so their shared indexing must hold for getView.
		FolderListAdapter adapter = new FolderListAdapter(folderPath, innerCount, folderName);
		listView.setAdapter(adapter);
	}

		@Override
		protected void onPause()
		{
			super.onPause();

			// Only when opened from the main screen: once the contact has at least one photo,
			// leaving this screen for any reason other than taking a photo replaces it with
			// PhotoShow and finishes it.
			if (calledFrom.equals("mainActivity") && !takingPhoto) {
				Cursor c = database.queryPhotos(contactId);
				int count = c.getCount();
				c.close();
				// The count is re-read here, so photos added during this visit count; a contact
				// that started with none and gained one is sent to PhotoShow.
				if (count > 0) {
					Intent intent = new Intent(this, PhotoShow.class);
					intent.putExtra("CONTACT_ID", contactId);
					startActivity(intent);

					// Finishing removes this screen from the back stack, so Back from PhotoShow
					// does not land here.
					this.finish();
				}
			}
		}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If the system recreates the activity while the camera is open, onCreate restores this
		// path so the result can still be stored.
		outState.putString("path", path);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
			case R.id.btn_camera:
				// Set before the camera or the permission dialog comes up, since both pause this
				// activity; without it onPause could finish the screen mid-capture.
				takingPhoto = true;
				SimpleDateFormat outdate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
				Date date = new Date();
				String outTime= "p"+ outdate.format(date);
				// Math.random()*900000 gives 0 to 899999 after the cast, so adding 100000 always
				// yields six digits, e.g. 0.5 gives 550000.
				int randomPIN = (int)(Math.random()*900000)+100000;

				// File name is "p", the formatted time, an underscore and the six-digit number,
				// which keeps two captures in the same second apart.
				String newPath = "/"+outTime+"_"+String.valueOf(randomPIN);
				newPath = newPath+".jpg";
				path = cameraDir + newPath;

				// Wraps the not-yet-existing file in a content URI under the app's FileProvider
				// authority, so the camera app can write to it.
				Uri photoURI = FileProvider.getUriForFile(this, "com.evveria.myfamily.provider", new File(path));

					// Runtime camera permission is only checked from Android M on; older versions
					// launch the camera directly.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						int cameraPermissionCheck = this.checkSelfPermission(android.Manifest.permission.CAMERA);

						if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
							//Permission is granted
							Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
							startActivityForResult(intent, rCode);
						} else {
							//Permission is not granted
							//Show dialog for permission request
							String[] permissions = new String[1];

							permissions[0] = android.Manifest.permission.CAMERA;

							// Request code 2 is matched in onRequestPermissionsResult, which then
							// launches the camera with the path chosen above.
							ActivityCompat.requestPermissions(this, permissions, 2);
						}
					}
					else
					{
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						startActivityForResult(intent, rCode);
					}
				break;

			case R.id.folder_select:
				// Returns from the grid to the folder list; the list adapter set in onResume is
				// still attached.
				btnFolderSelect.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				txtInstruct.setText(R.string.click_to_select_photo_folder);
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result so later pauses redirect to PhotoShow again.
		takingPhoto = false;
		// Only a completed capture with this request code is stored; a cancelled one leaves path
		// unused.
		if ((requestCode == rCode) && (resultCode == RESULT_OK))
		{
			database.insertPhoto(contactId, path);
			// Re-queries the contact's paths and takes the last row as the one just inserted,
			// passing its columns 1 and 0 to the gallery.
			Cursor cur = database.queryPhotoPaths(contactId);
			if (cur.moveToLast()) {
				gallery.addItem(cur.getString(1), cur.getInt(0));
			}
			cur.close();

			final HorizontalScrollView scrollView = findViewById(R.id.horizontal_scroll);
			// The 100 ms delay lets the gallery lay out the new item before scrolling to its right
			// end.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			}, 100L);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode ==2)
		{
			// Stays true only when permission is granted, because the camera follows; a denial or
			// an empty result (a dismissed dialog) clears it so onPause acts normally.
			takingPhoto = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//Permission is granted
					//Do corresponding operation
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						// Reuses the path chosen when the camera button was pressed, restored from
						// saved state if the activity was recreated during the dialog.
						Uri photoURI = FileProvider.getUriForFile(this, "com.evveria.myfamily.provider", new File(path));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						startActivityForResult(intent, rCode);
					}
				}
			}


		}
	}

	public void showFolder(String folderName) {
		btnFolderSelect.setVisibility(View.VISIBLE);
		txtInstruct.setText(R.string.click_photo_to_add);

		// A fresh adapter per folder drops the previous folder's paths before the loader refills
		// them.
		PhotoGridAdapter adapter = new PhotoGridAdapter();
		gridView.setAdapter(adapter);

		FolderPhotoLoader loader = new FolderPhotoLoader(adapter);
		loader.execute(folderName);
	}

	/**
	 * Static so it keeps no reference to the activity; decodes a thumbnail sampled to about
	 * 200x200 off the UI thread.
	 */
	private static class FolderThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

		private int position;
		private String path;
		private FolderListAdapter.FolderViewHolder holder;

		FolderThumbnailTask(int position, String path, FolderListAdapter.FolderViewHolder holder) {
			super();
			this.position = position;
			this.path = path;
			this.holder = holder;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			return decodeThumbnail(voids);
		}

		protected Bitmap decodeThumbnail(Void... voids) {
			return FamilyTreeUtils.decodeSampledBitmap(path, 200, 200);
		}

		@Override
		protected void onPostExecute(Bitmap thumb) {
			showThumbnail(thumb);
		}

		protected void showThumbnail(Bitmap thumb) {
			// Rows are recycled and holder.position is overwritten on reuse, so a late result is
			// dropped; e.g. a row bound to 2 then reused for 9 ignores the bitmap for 2.
			if (holder.position == position) {
				holder.thumbnail.setImageBitmap(thumb);
			}
		}
	}


	/**
	 * Same as the folder task but for grid cells.
	 */
	private static class PhotoThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

		private int position;
		private String path;
		private PhotoGridAdapter.PhotoGridViewHolder holder;

		PhotoThumbnailTask(int position, String path, PhotoGridAdapter.PhotoGridViewHolder holder) {
			super();
			this.position = position;
			this.path = path;
			this.holder = holder;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			return decodeThumbnail(voids);
		}

		protected Bitmap decodeThumbnail(Void... voids) {
			return FamilyTreeUtils.decodeSampledBitmap(path, 200, 200);
		}

		@Override
		protected void onPostExecute(Bitmap thumb) {
			showThumbnail(thumb);
		}

		protected void showThumbnail(Bitmap thumb) {
			// Drops the bitmap if the cell was rebound to another position before decoding
			// finished.
			if (holder.position == position) {
				holder.imageView.setImageBitmap(thumb);
			}
		}
	}

	public class FolderListAdapter extends BaseAdapter {

		private ArrayList<String> folderPaths;
		private ArrayList<String> photoCounts;
		private ArrayList<String> folderNames;

		FolderListAdapter(ArrayList<String> folderPath, ArrayList<String> innerCount,
						  ArrayList<String> folderName) {

			this.folderPaths = folderPath;
			this.photoCounts = innerCount;
			this.folderNames = folderName;
		}

		@Override
		public int getCount() {
			return folderPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return folderPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the rows are opened through their own click listeners.
			return 0;
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {
			FolderViewHolder holder;
			if (rowView == null) {
				rowView = View.inflate(PhotoAdd.this, R.layout.photo_add_list_row, null);

				holder = new FolderViewHolder();
				holder.thumbnail = rowView.findViewById(R.id.thumbnail);
				holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.nameView = rowView.findViewById(R.id.folder_name);
				holder.countView = rowView.findViewById(R.id.total_item);

				rowView.setTag(holder);
			}
			else {
				holder = (FolderViewHolder)rowView.getTag();
			}

			final String name = folderNames.get(position);
			holder.nameView.setText(name);
			holder.countView.setText(photoCounts.get(position));
			// The listener is replaced on every bind, so a recycled row opens the folder it
			// currently shows.
			rowView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					showFolder(name);
				}
			});

			// Set before the task starts so showThumbnail can compare against it.
			holder.position = position;
			FolderThumbnailTask task = new FolderThumbnailTask(
					position, folderPaths.get(position), holder);
			// Runs on the thread pool so several thumbnails decode in parallel instead of one
			// after another.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			return rowView;
		}

		class FolderViewHolder {
			ImageView thumbnail;
			TextView nameView;
			TextView countView;
			int position;
		};
	}

	public class PhotoGridAdapter extends BaseAdapter {

		/**
		 * Filled one path at a time by FolderPhotoLoader; notifyDataSetChanged is only called once
		 * loading ends.
		 */
		private ArrayList<String> paths;
		private Map<String, Drawable> drawableCache;

		PhotoGridAdapter() {
			paths = new ArrayList<>();
			drawableCache = new HashMap<>();
		}

		void addPath(String filePath) {
			paths.add(filePath);
		}

		void clear() {
			paths.clear();
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			PhotoGridViewHolder holder;

			if (view == null) {
				view = View.inflate(PhotoAdd.this, R.layout.grid_item, null);
				holder = new PhotoGridViewHolder();
				holder.imageView = view.findViewById(R.id.grid_item_image);
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.magniView = view.findViewById(R.id.magni_image);
				view.setTag(holder);
			}
			else {
				holder = (PhotoGridViewHolder) view.getTag();
			}

			// Tapping an image attaches it the same way a camera capture does: insert, take the
			// last stored row, add it to the gallery and scroll to it.
			holder.imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					database.insertPhoto(contactId, paths.get(position));
					Cursor cur = database.queryPhotoPaths(contactId);
					if (cur.moveToLast()) {
						gallery.addItem(cur.getString(1), cur.getInt(0));
					}
					cur.close();

					final HorizontalScrollView scrollView = findViewById(R.id.horizontal_scroll);
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					}, 100L);

				}
			});

			// The magnifier opens PictureDialog in "Add" mode; only the add-or-remove action
			// attaches the photo, any other action does nothing.
			holder.magniView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					PictureDialog pictureDialog = new PictureDialog(PhotoAdd.this, paths.get(position), "Add",
							new PictureDialog.PictureDialogListener() {
						@Override
						public void onPictureActionSelected(int action) {
							switch (action) {

								case R.id.img_add_or_remove:
									database.insertPhoto(contactId, paths.get(position));
									Cursor cur = database.queryPhotoPaths(contactId);
									if (cur.moveToLast()) {
										gallery.addItem(cur.getString(1), cur.getInt(0));
									}
									cur.close();

									final HorizontalScrollView scrollView = findViewById(R.id.horizontal_scroll);
									scrollView.postDelayed(new Runnable() {
										@Override
										public void run() {
											scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
										}
									}, 100L);
									break;

								default:
									break;
							}
						}
					});
					pictureDialog.show();

				}
			});

			if (drawableCache.get(paths.get(position)) != null) {
				holder.imageView.setImageDrawable(drawableCache.get(paths.get(position)));
			}
			else {
				// Shows the placeholder until decoding finishes, so a recycled cell does not keep
				// the previous image.
				holder.position = position;
				holder.imageView.setImageResource(R.drawable.ic_picture);
				PhotoThumbnailTask task = new PhotoThumbnailTask(
						position, paths.get(position), holder);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return view;
		}

		class PhotoGridViewHolder {
			ImageView imageView;
			ImageView magniView;
			int position;
		};
	}

	/**
	 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread, so the adapter's list
	 * is only changed there while the query runs in the background.
	 */
	public class FolderPhotoLoader extends AsyncTask<String, String, Void> {

		PhotoGridAdapter adapter;

		FolderPhotoLoader(PhotoGridAdapter adptr) {
			super();
			adapter = adptr;
		}

		@Override
		protected void onPreExecute() {
			// Empties the list before loading begins.
			adapter.clear();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... path) {
			return loadFolderPaths(path);
		}

		@Override
		protected void onProgressUpdate(String... path) {
			addPathProgress(path);
		}

		protected Void loadFolderPaths(String... path) {

			// Only the first argument, the folder's display name, is used.
			String folderName = path[0];
			final Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			final String[] projection = {MediaStore.Images.Media.DATA};
			// The folder name is passed as a selection argument rather than spliced into the
			// clause, so names with quotes do not change the query.
			String selectionClause = "bucket_display_name = ?";
			String[] selectionArgs = {folderName};

			Cursor cursor = getContentResolver().query(uri, projection, selectionClause, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						// Each path goes through publishProgress so addPath runs on the UI thread;
						// cancellation is checked after every row.
						publishProgress(cursor.getString(0));
						if (this.isCancelled()) break;
					}
				}
				cursor.close();
			}
			return null;
		}

		protected void addPathProgress(String... path) {
			adapter.addPath(path[0]);
			super.onProgressUpdate(path);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		protected void onLoadFinished(Void result) {
			// Tells the grid to redraw once every path has been added.
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
}
