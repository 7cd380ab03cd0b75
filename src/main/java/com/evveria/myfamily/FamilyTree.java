/*
 * Draws a three-generation family tree for one contact: a root column (a man and his wives, or a
 * husband and all his wives), a level-2 column of each wife's children with their own spouses, and
 * a level-3 column of those couples' children, with thin side strips of coloured markers and
 * vertical lines linking each row to its parents. onCreate reads the contact id, sets up the
 * banner and the saved zoom, then calls drawTree, which clears every column and rebuilds it from
 * the database through loadRootNodes, loadFamilyNodes, collectChildIds and loadNodesForIds. These
 * loaders pass results back through shared fields (id lists, parallel colour-index lists and row
 * counters) that drawTree reads straight after each call, so their order matters. Arrow taps on an
 * item re-root the tree one generation up or down. A thumbnail tap opens a contact dialog whose
 * actions start other screens. The two zoom buttons step the drawing's scale between 0.30 and
 * 1.00.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity that also listens for the two zoom buttons; every layout size is recomputed from scale
 * on each drawTree call, so a zoom change needs a full redraw.
 */
public class FamilyTree extends Activity implements View.OnClickListener{
	/**
	 * Always null; it is passed as nodeView to createItemView so each call inflates a fresh item
	 * view.
	 */
	private final View emptyView = null;
	private LinearLayout rootColumn;
	/**
	 * level2Column and level3Column hold item views; each has Left, Middle and Right strips beside
	 * it, where the left and right strips get one marker cell per row and the middle strip gets
	 * the vertical line joining a family's rows.
	 */
	private LinearLayout level2Column,level3Column;
	private LinearLayout level2LeftColumn, level2MiddleColumn, level2RightColumn;
	private LinearLayout level3LeftColumn, level3MiddleColumn, level3RightColumn;
	private HorizontalScrollView scrollView;
	/**
	 * Root-column nodes from loadRootNodes; rootColors holds one marker index per entry, in the
	 * same order.
	 */
	private ArrayList<TreeNode> treeNodes;
	/**
	 * childIds holds the ids whose children make up level 2 (the root wives, or a root woman with
	 * no husband); spouseIds plays the same role for level 3 and is rebuilt by loadFamilyNodes for
	 * each level-2 unit.
	 */
	private ArrayList<Long> childIds, spouseIds;
	/**
	 * parentIndexes runs parallel to the ids returned by collectChildIds and gives each id's
	 * position in spouseIds.
	 */
	private ArrayList<Integer> rootColors, parentIndexes;
	/**
	 * Marker indexes parallel to the node lists from loadFamilyNodes and loadNodesForIds; 0 marks
	 * a spouse row, any other value marks a blood descendant and picks its colour.
	 */
	private ArrayList<Integer> level2Colors, level3Colors;
	/**
	 * One marker index per node of the current level-2 unit, later drawn in level3LeftColumn to
	 * show which level-3 rows hang off that node.
	 */
	private ArrayList<Integer> rowSpans;
	private View connectorView;
	/**
	 * Colour index 1 in colorForIndex, and the colour of the vertical linking lines.
	 */
	private final String lightColor = "#cef4f4";
	private final String blackColor = "#000000";
	/**
	 * Colour of the connectors between root nodes and after any level-2 or level-3 node flagged
	 * connected.
	 */
	private final String highlightColor = "#37d8da";
	private int columnWidth, dividerHeight, lineWidth, lineHeight;
	/**
	 * rowCount counts level-2 rows down to the latest blood child; extraRows holds the spouse rows
	 * below the blood member of the unit just loaded; maxRows is the same measure as rowCount for
	 * one level-3 block.
	 */
	private int rowHeight, rowCount, extraRows, maxRows;
	private int itemWidth, itemHeight;
	/**
	 * Opened in onCreate and closed in onDestroy; every loader and click handler queries through
	 * it.
	 */
	private final FamilyDatabase database = new FamilyDatabase(this);
	private long contactId;
	/**
	 * canCall comes from FamilyTreeUtils.hasPhone; hasMultipleWives is set by loadFamilyNodes for
	 * the current level-2 unit and chooses the level-3 colouring.
	 */
	private boolean canCall, hasMultipleWives;
	private View spacerView;
	/**
	 * Taken from the PARENT_ACTIVITY extra; it decides how the dialog's family-tree action leaves
	 * this screen.
	 */
	private String parentActivity;
	private ImageView scaleUpButton, scaleDownButton;
	/**
	 * Zoom factor that multiplies every size; onClick keeps it between 0.30 and 1.00 and saves it
	 * to the database.
	 */
	private float scale;
	/**
	 * Spouse rows below the last blood member of the level-3 block, carried from one
	 * loadNodesForIds iteration into the next.
	 */
	private int spareRows;
	private int thumbnailSize, arrowWidth, arrowHeight;
	private int arrowPaddingStart, arrowPaddingEnd, arrowPaddingVertical;
	private int nameWidth, nameHeight, nameTextSize, nameTopPadding, nameEndPadding;
	private int itemPadding;
	private AdView adView;
	/**
	 * Contact to call once the CALL_PHONE request with code 1 is answered in
	 * onRequestPermissionsResult.
	 */
	private long callContactId;
	private SharedPreferences prefs;

	/**
	 * Sets up the screen, the banner and the zoom controls, then draws the first tree; the
	 * launching intent must carry extras with CONTACT_ID.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.family_tree);
		scrollView = findViewById(R.id.hScrollView);
		database.open();

		Bundle extras = getIntent().getExtras();
		contactId = extras.getLong("CONTACT_ID");
		FamilyTreeUtils.makeStatusBarTransparent(FamilyTree.this);

		// shared preference
		prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);
		// The banner is loaded only when the device is online and no licence purchase is stored in
		// the shared preferences.
		boolean isPurchase = prefs.getBoolean("sharePrefLicence", false);
		adView = findViewById(R.id.ad_view);
		if (FamilyTreeUtils.isOnline(this)&& !isPurchase){
			MobileAds.initialize(this, getString(R.string.mf_banner_family_tree));
			adView.setVisibility(AdView.VISIBLE);
			boolean isEeaOrUnknown = prefs.getBoolean("sharePrefIsInEeaOrUnknown",false );
			String adConsent = prefs.getString("sharePrefConsentStatus","");
			AdRequest adRequest;
			// For a user in the EEA or of unknown location who consented only to non-personalized
			// ads, the npa=1 network extra asks AdMob for non-personalized ads.
			if (isEeaOrUnknown&&adConsent.equals("NON_PERSONALIZED")){
				Bundle extra = new Bundle();
				extra.putString("npa", "1");
				adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extra).build();
			}else {
				adRequest = new AdRequest.Builder().build();
			}
			adView.loadAd(adRequest);
		}else {
			adView.setVisibility(AdView.GONE);
		}

		canCall = FamilyTreeUtils.hasPhone(this);

		// May be null; showContactDialog handles that case by starting FamilyUnit.
		parentActivity = extras.getString("PARENT_ACTIVITY");

		LinearLayout container = findViewById(R.id.familytree_container);
		rootColumn = findViewById(R.id.linearLayout1);
		level2Column = findViewById(R.id.linearLayout2);
		level3Column = findViewById(R.id.linearLayout3);
		level2LeftColumn = findViewById(R.id.linearLayout2L);
		level2MiddleColumn = findViewById(R.id.linearLayout2M);
		level2RightColumn = findViewById(R.id.linearLayout2R);
		level3LeftColumn = findViewById(R.id.linearLayout3L);
		level3MiddleColumn = findViewById(R.id.linearLayout3M);
		level3RightColumn = findViewById(R.id.linearLayout3R);
		scaleUpButton = findViewById(R.id.scaleUp);
		scaleDownButton = findViewById(R.id.scaleDown);

		scaleUpButton.setOnClickListener(this);
		scaleDownButton.setOnClickListener(this);

		// Restore the saved zoom and hide whichever button sits at its limit, using the same
		// bounds as onClick.
		scale = database.getScale();          
		if (scale <= 0.30){
			scaleDownButton.setVisibility(View.INVISIBLE);
		}else{
			scaleDownButton.setVisibility(View.VISIBLE);
		}
		if (scale >= 1.00){
			scaleUpButton.setVisibility(View.INVISIBLE);
		}else{
			scaleUpButton.setVisibility(View.VISIBLE);
		}

		// The root column is at least screen-high and the container at least screen-wide, so a
		// small tree still fills the display.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		rootColumn.setMinimumHeight(size.y);
		container.setMinimumWidth(size.x);

		drawTree(contactId);

	}
	/**
	 * Keeps the banner's lifecycle in step with the activity's.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null){
			adView.resume();
		}

	}

	@Override
	protected void onPause() {
		if (adView != null){
			adView.pause();
		}

		super.onPause();
	}

	/**
	 * Destroys the banner first and closes the database last.
	 */
	@Override
	public void onDestroy(){
		if (adView != null){
			adView.destroy();
		}

		super.onDestroy();
		database.close();
	}

  
	/**
	 * Each tap moves scale by 0.05, clamps it, updates both buttons and redraws. Example: at 0.35,
	 * down gives 0.30 and hides the down button; at 0.96, up gives 1.01, which is clamped to 1.00
	 * and hides the up button.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.scaleDown:
				if (scale >= 0.34f){
					scale -= 0.05f;
					if (scale <= 0.30f){
						scale = 0.30f;
						scaleDownButton.setVisibility(View.INVISIBLE);
					}else{
						scaleDownButton.setVisibility(View.VISIBLE);
					}
					scaleUpButton.setVisibility(View.VISIBLE);
					drawTree(contactId);
				}
				break;
			case R.id.scaleUp:
				if (scale <= 0.96f){
					scale += 0.05f;
					if (scale >= 1.00f){
						scale = 1.00f;
						scaleUpButton.setVisibility(View.INVISIBLE);
					}else{
						scaleUpButton.setVisibility(View.VISIBLE);
					}
					scaleDownButton.setVisibility(View.VISIBLE);
					drawTree(contactId);
				}           
				break;       
		}
		// Saved on every tap, including taps where the guard skipped the change.
		database.setScale(scale);		
	}
    
	/**
	 * Code 1 is the CALL_PHONE request made by the dialog's phone action. On a grant it re-checks
	 * the permission and dials callContactId with ACTION_CALL.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1){
			if ((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED)){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if (checkSelfPermission(Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED){									
						String phonenoUri = "tel:" + database.getHp(callContactId);
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phonenoUri));
						startActivity(intent);	
					}
				}
			}
		}
	}


	/**
	 * Rebuilds the whole tree around contactId. It recomputes sizes, empties every column, then
	 * appends root, level-2 and level-3 rows in order, so each thin strip stays in step, one
	 * rowHeight per row, with the item column beside it.
	 */
	private void drawTree(long contactId){
		// Every size is a dp base converted by FamilyTreeUtils.dpToPx, multiplied by scale and
		// truncated to int.
		columnWidth = (int)(FamilyTreeUtils.dpToPx(this, 8) * scale);
		dividerHeight = (int)(FamilyTreeUtils.dpToPx(this, 4) * scale);
		lineWidth = (int)(FamilyTreeUtils.dpToPx(this, 170) * scale);
		lineHeight = (int)(FamilyTreeUtils.dpToPx(this, 10) * scale);
		int lineWidthLevel2and3 = (int)(FamilyTreeUtils.dpToPx(this, 2) * scale);
		// Row pitch: an item (80 dp) plus its connector line (10 dp) makes 90 dp, so the marker
		// strips advance one rowHeight per item row.
		rowHeight = (int)(FamilyTreeUtils.dpToPx(this, 90) * scale);
		itemWidth = (int)(FamilyTreeUtils.dpToPx(this, 200) * scale);
		itemHeight = (int)(FamilyTreeUtils.dpToPx(this, 80) * scale);

		int middleVerticalLineShort = (int)(FamilyTreeUtils.dpToPx(this, 4) * scale);
		int middleVerticalLineLong = (int)(FamilyTreeUtils.dpToPx(this, 10) * scale);

		thumbnailSize = (int)(FamilyTreeUtils.dpToPx(this, 70) * scale);
		arrowWidth = (int)(FamilyTreeUtils.dpToPx(this, 65) * scale);
		arrowHeight = (int)(FamilyTreeUtils.dpToPx(this, 30) * scale);
		arrowPaddingStart = (int)(FamilyTreeUtils.dpToPx(this, 37) * scale);
		arrowPaddingEnd = (int)(FamilyTreeUtils.dpToPx(this, 8) * scale);
		arrowPaddingVertical = (int)(FamilyTreeUtils.dpToPx(this, 3) * scale);

		nameWidth = (int)(FamilyTreeUtils.dpToPx(this, 130) * scale);
		nameHeight = (int)(FamilyTreeUtils.dpToPx(this, 40) * scale);
		// A plain number used as sp further down, not dp-converted; at scale 0.30 it truncates 4.2
		// to 4, and at 1.00 it is 14.
		nameTextSize = (int)(14 * scale);
		nameTopPadding = (int)(FamilyTreeUtils.dpToPx(this, 2) * scale);
		nameEndPadding = (int)(FamilyTreeUtils.dpToPx(this, 10) * scale);

		itemPadding = (int)(FamilyTreeUtils.dpToPx(this, 5) * scale);

		// colour markers for the level 3 left column
		ArrayList<Integer> level3LeftColors = new ArrayList<Integer>();

		// Reset the lists and remove old views so a redraw after zoom, re-rooting or a return from
		// editing starts from empty columns.
		if (treeNodes != null){
			treeNodes.clear();
		}
		if (childIds != null){
			childIds.clear();
		}		
		if (rootColumn.getChildCount() > 0){
			rootColumn.removeAllViews();
		}		
		if (level2Column.getChildCount() > 0){
			level2Column.removeAllViews();
		}
		if (level3Column.getChildCount() > 0){
			level3Column.removeAllViews();
		}
		if (level2LeftColumn.getChildCount() > 0){
			level2LeftColumn.removeAllViews();
		}
		if (level2MiddleColumn.getChildCount() > 0){
			level2MiddleColumn.removeAllViews();
		}
		if (level2RightColumn.getChildCount() > 0){
			level2RightColumn.removeAllViews();
		}
		if (level3LeftColumn.getChildCount() > 0){
			level3LeftColumn.removeAllViews();
		}
		if (level3MiddleColumn.getChildCount() > 0){
			level3MiddleColumn.removeAllViews();
		}
		if (level3RightColumn.getChildCount() > 0){
			level3RightColumn.removeAllViews();
		}

		// Item columns take the item width, side strips the column width and middle strips the 2
		// dp line width.
		rootColumn.getLayoutParams().width = itemWidth;
		level2Column.getLayoutParams().width = itemWidth;
		level3Column.getLayoutParams().width = itemWidth;
		level2LeftColumn.getLayoutParams().width = columnWidth;
		level2MiddleColumn.getLayoutParams().width = lineWidthLevel2and3;
		level2RightColumn.getLayoutParams().width = columnWidth;
		level3LeftColumn.getLayoutParams().width = columnWidth;
		level3MiddleColumn.getLayoutParams().width = lineWidthLevel2and3;
		level3RightColumn.getLayoutParams().width = columnWidth;

		// Black header spacers at the top of each thin strip; the right strips get 38 dp against
		// 32 for the left and middle strips, so their first marker sits lower.
		spacerView = new View(this);
		spacerView.setLayoutParams(new LayoutParams(columnWidth, (int)(FamilyTreeUtils.dpToPx(FamilyTree.this, 32) * scale)));
		spacerView.setBackgroundColor(Color.parseColor(blackColor));
		level2LeftColumn.addView(spacerView);

		spacerView = new View(this);
		spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, (int)(FamilyTreeUtils.dpToPx(FamilyTree.this, 32) * scale)));
		spacerView.setBackgroundColor(Color.parseColor(blackColor));
		level2MiddleColumn.addView(spacerView);

		spacerView = new View(this);
		spacerView.setLayoutParams(new LayoutParams(columnWidth, (int)(FamilyTreeUtils.dpToPx(FamilyTree.this, 38) * scale)));
		spacerView.setBackgroundColor(Color.parseColor(blackColor));
		level2RightColumn.addView(spacerView);

		spacerView = new View(this);
		spacerView.setLayoutParams(new LayoutParams(columnWidth, (int)(FamilyTreeUtils.dpToPx(FamilyTree.this, 32) * scale)));
		spacerView.setBackgroundColor(Color.parseColor(blackColor));
		level3LeftColumn.addView(spacerView);

		spacerView = new View(this);
		spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, (int)(FamilyTreeUtils.dpToPx(FamilyTree.this, 32) * scale)));
		spacerView.setBackgroundColor(Color.parseColor(blackColor));
		level3MiddleColumn.addView(spacerView);

		spacerView = new View(this);
		spacerView.setLayoutParams(new LayoutParams(columnWidth, (int)(FamilyTreeUtils.dpToPx(FamilyTree.this, 38) * scale)));
		spacerView.setBackgroundColor(Color.parseColor(blackColor));
		level3RightColumn.addView(spacerView);		

		// level2Rows keeps the extraRows of the most recently loaded level-2 unit; the two add
		// flags decide at the end which column groups are shown.
		int level2Rows = 0;
		boolean addLevel2Lines = false, addLevel3Lines = false;

		// Also refills childIds and rootColors, which the loops below read.
		treeNodes = loadRootNodes(contactId);

		// Each root row gets its item, a highlight connector unless it is the last row, and a
		// level2LeftColumn cell: a dividerHeight strip in the root colour, then black for the rest
		// of rowHeight.
		for (int i = 0; i < treeNodes.size(); i++){
			rootColumn.addView(createItemView(treeNodes.get(i).getPhotoPath(), treeNodes.get(i).getGender(), treeNodes.get(i).getName(), treeNodes.get(i).getId(), 1, emptyView, rootColumn, false));
			if (i != treeNodes.size() - 1){
				connectorView = new View(this);
				connectorView.setBackgroundColor(Color.parseColor(highlightColor));
				connectorView.setLayoutParams(new LayoutParams(lineWidth, lineHeight));
				rootColumn.addView(connectorView);
			}

			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(colorForIndex(rootColors.get(i))));
			level2LeftColumn.addView(spacerView);		

			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, rowHeight - dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(blackColor));
			level2LeftColumn.addView(spacerView);		
		}
		// Level 2 exists only when loadRootNodes found at least one id whose children can be
		// shown.
		if (childIds != null && childIds.size() > 0){
			boolean isLastRow = false;
			int level2LastRow = 0;
			ArrayList<Long> tempIds;
			boolean rootHasMultipleWives;
			// More than one entry means several wives, so the children are coloured per mother as
			// row + 2 instead of sharing 1.
			if (childIds.size() > 1){
				rootHasMultipleWives = true;
			}else{
				rootHasMultipleWives = false;
			}
			rowCount = 0;
			extraRows = 0;
			// Finds the last childIds entry that has any children; the last child of that entry is
			// the final unit, which needs no padding below it.
			for (int row = childIds.size() - 1; row >= 0 ; row--){
				tempIds = getChildIds(childIds.get(row));				
				if (tempIds.size() > 0){
					level2LastRow = row;
					break;
				}
			}			

			// For each mother in order, each child becomes a level-2 unit followed by its own
			// level-3 block; the strips are padded so the taller of the two blocks sets the height
			// of both.
			for (int row = 0; row < childIds.size(); row++){				
				tempIds = getChildIds(childIds.get(row));				
				if (tempIds.size() > 0){							
					for (int i = 0; i < tempIds.size(); i++){
						if ((row == level2LastRow)&&(i == tempIds.size() - 1)){
							isLastRow = true;
						}
						// loadFamilyNodes adds the rows up to the child's own row to rowCount and
						// leaves the spouse rows after it in extraRows. Adding them here makes
						// rowCount cover every row so far, and level2Rows keeps them for the
						// subtraction after the loop.
						ArrayList<TreeNode> nodes = loadFamilyNodes(tempIds.get(i), rootHasMultipleWives, row + 2);
						rowCount += extraRows;
						level2Rows = extraRows;
						extraRows = 0;	
						int nodeSize = nodes.size();						
						addLevel2Rows(nodes);
						// Level 3 is the children of every id in spouseIds, with parentIndexes
						// recording which spouse each came from; loadNodesForIds also sets maxRows
						// and spareRows for the line drawing below.
						nodes = loadNodesForIds(collectChildIds(spouseIds), hasMultipleWives, parentIndexes);
						// Number of level-3 nodes loaded for this unit.
						int nodeSpouses = nodes.size();	
						if (nodeSpouses > 0){
							addLevel3Lines = true;
						}

						addLevel3Rows(nodes);
						// With no level-3 rows, no line starts from this unit, so its
						// level3LeftColumn markers are all set to black.
						if (nodeSpouses == 0){
							for (int j = 0; j < rowSpans.size(); j++){
								rowSpans.set(j, 0);
							}
						}
						level3LeftColors.addAll(rowSpans);

						// Vertical line for this unit in level3MiddleColumn. If level 3 reaches at
						// least as far as the unit, a light line runs down to the last level-3
						// blood row (maxRows), then black fills the rest of that row and the
						// spareRows rows, maxRows + spareRows rows in all. Otherwise the line
						// covers the unit's nodeSize rows.
						if (nodeSpouses > 0){
							if (nodeSize <= maxRows){
								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight * (maxRows - 1)));
								spacerView.setBackgroundColor(Color.parseColor(lightColor));
								level3MiddleColumn.addView(spacerView);

								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, middleVerticalLineLong));
								spacerView.setBackgroundColor(Color.parseColor(lightColor));
								level3MiddleColumn.addView(spacerView);

								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight - middleVerticalLineLong));
								spacerView.setBackgroundColor(Color.parseColor(blackColor));
								level3MiddleColumn.addView(spacerView);

								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight * spareRows));
								spacerView.setBackgroundColor(Color.parseColor(blackColor));
								level3MiddleColumn.addView(spacerView);
							}else{
								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight * (nodeSize - 1)));
								spacerView.setBackgroundColor(Color.parseColor(lightColor));
								level3MiddleColumn.addView(spacerView);

								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, middleVerticalLineShort));
								spacerView.setBackgroundColor(Color.parseColor(lightColor));
								level3MiddleColumn.addView(spacerView);

								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight - middleVerticalLineShort));
								spacerView.setBackgroundColor(Color.parseColor(blackColor));
								level3MiddleColumn.addView(spacerView);
							}
						}

						// Level 3 is at least as tall as this unit, so level 2 is padded by the
						// difference, with black markers for those rows. The next unit then starts
						// level with its own level-3 block. The final unit gets no padding.
						if (nodeSize <= nodeSpouses){
							if (!isLastRow){
								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight * (nodeSpouses - nodeSize)));
								spacerView.setBackgroundColor(Color.parseColor(lightColor));
								level2MiddleColumn.addView(spacerView);

								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(columnWidth, rowHeight * (nodeSpouses - nodeSize)));
								spacerView.setBackgroundColor(Color.parseColor(blackColor));
								level2RightColumn.addView(spacerView);

								connectorView = new View(this);
								connectorView.setBackgroundColor(Color.parseColor(blackColor));
								connectorView.setLayoutParams(new LayoutParams(lineWidth, rowHeight * (nodeSpouses - nodeSize)));
								level2Column.addView(connectorView);

								for (int c = 0; c < (nodeSpouses - nodeSize); c++){
									level3LeftColors.add(0);							
								}
							}
						}

						// The unit is taller than its level-3 block, so level 3 is padded by the
						// difference. The middle strip needs black filler only when no line was
						// drawn above (nodeSpouses 0); otherwise the else branch of the line block
						// already spans nodeSize rows.
						if (nodeSize > nodeSpouses){
							// spacer view for vertical line
							if (nodeSpouses == 0){
								spacerView = new View(this);
								spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight * (nodeSize - nodeSpouses)));
								spacerView.setBackgroundColor(Color.parseColor(blackColor));
								level3MiddleColumn.addView(spacerView);
							}

							// spacer view for level 3 right column
							spacerView = new View(this);
							spacerView.setLayoutParams(new LayoutParams(columnWidth, rowHeight * (nodeSize - nodeSpouses)));
							spacerView.setBackgroundColor(Color.parseColor(blackColor));
							level3RightColumn.addView(spacerView);

							// connector view for level 3 column
							connectorView = new View(this);
							connectorView.setBackgroundColor(Color.parseColor(blackColor));
							connectorView.setLayoutParams(new LayoutParams(lineWidth, rowHeight * (nodeSize - nodeSpouses)));
							level3Column.addView(connectorView);
						}
					}
					// Set once any mother has children, whether or not level 3 has rows.
					addLevel2Lines = true;
				}		
			}

			// Draws every collected level-3 left marker, one rowHeight cell per entry, in the
			// order collected.
			addLeftRows(level3LeftColors);
			// Drops the trailing spouse rows of the last unit so rowCount ends on the last blood
			// child's row. Example: a man with two wives (1 + 2 = 3) followed by an unmarried son
			// (4, extra 0) leaves 4.
			rowCount -= level2Rows;

			// The level-2 linking line runs from the first row down to whichever is lower: the
			// last blood child's row (rowCount) or the last root row.
			if (treeNodes.size() <= rowCount){
				spacerView = new View(this);
				spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight * (rowCount - 1)));
				spacerView.setBackgroundColor(Color.parseColor(lightColor));
				level2MiddleColumn.addView(spacerView);

				spacerView = new View(this);
				spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, lineHeight));
				spacerView.setBackgroundColor(Color.parseColor(lightColor));
				level2MiddleColumn.addView(spacerView);
			}else{
				spacerView = new View(this);
				spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, rowHeight * (treeNodes.size() - 1)));
				spacerView.setBackgroundColor(Color.parseColor(lightColor));
				level2MiddleColumn.addView(spacerView);

				spacerView = new View(this);
				spacerView.setLayoutParams(new LayoutParams(lineWidthLevel2and3, middleVerticalLineShort));
				spacerView.setBackgroundColor(Color.parseColor(lightColor));
				level2MiddleColumn.addView(spacerView);

			}
		}

		// Hides column groups that have nothing to connect; level 3 can only be visible when level
		// 2 is.
		if (addLevel2Lines){
			level2LeftColumn.setVisibility(View.VISIBLE);
			level2MiddleColumn.setVisibility(View.VISIBLE);
			level2RightColumn.setVisibility(View.VISIBLE);
			level2Column.setVisibility(View.VISIBLE);

			if (addLevel3Lines){		
				level3LeftColumn.setVisibility(View.VISIBLE);
				level3MiddleColumn.setVisibility(View.VISIBLE);
				level3RightColumn.setVisibility(View.VISIBLE);
				level3Column.setVisibility(View.VISIBLE);
			}else{
				level3LeftColumn.setVisibility(View.GONE);
				level3MiddleColumn.setVisibility(View.GONE);
				level3RightColumn.setVisibility(View.GONE);
				level3Column.setVisibility(View.GONE);
			}
		}else {
			level2LeftColumn.setVisibility(View.GONE);
			level2MiddleColumn.setVisibility(View.GONE);
			level2RightColumn.setVisibility(View.GONE);
			level2Column.setVisibility(View.GONE);

			level3LeftColumn.setVisibility(View.GONE);
			level3MiddleColumn.setVisibility(View.GONE);
			level3RightColumn.setVisibility(View.GONE);
			level3Column.setVisibility(View.GONE);
		}
	}
  
	/**
	 * Draws one rowHeight-tall cell per entry in level3LeftColumn: a dividerHeight strip in
	 * colorForIndex of the entry, then black below it.
	 */
	private void addLeftRows(ArrayList<Integer> colors){
		for (int i = 0; i < colors.size(); i++){
			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(colorForIndex(colors.get(i))));
			level3LeftColumn.addView(spacerView);

			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, rowHeight - dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(blackColor));
			level3LeftColumn.addView(spacerView);			
		}
	}

	/**
	 * Appends one row per node to level2Column and to its right marker strip; it reads
	 * level2Colors by position, so that list must be parallel to nodes, which is how
	 * loadFamilyNodes leaves it.
	 */
	private void addLevel2Rows(ArrayList<TreeNode> nodes){
		for (int i = 0; i < nodes.size(); i++){
			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(colorForIndex(level2Colors.get(i))));
			level2RightColumn.addView(spacerView);

			boolean isChild;
			// A non-zero marker index marks the blood child, a zero marks a spouse, and
			// createItemView picks the background to match.
			if (level2Colors.get(i) != 0){
				isChild = true;
			}else{
				isChild = false;
			}

			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, rowHeight - dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(blackColor));
			level2RightColumn.addView(spacerView);

			View nodeView = createItemView(nodes.get(i).getPhotoPath(), nodes.get(i).getGender(), nodes.get(i).getName(), nodes.get(i).getId(), 2, emptyView, level2Column, isChild);
			level2Column.addView(nodeView);

			connectorView = new View(this);
			// A highlight connector joins this node to the next member of the same unit; a black
			// one closes the unit.
			if (nodes.get(i).isConnected()){
				connectorView.setBackgroundColor(Color.parseColor(highlightColor));
			}else{
				connectorView.setBackgroundColor(Color.parseColor(blackColor));
			}
			connectorView.setLayoutParams(new LayoutParams(lineWidth, lineHeight));
			level2Column.addView(connectorView);
		}
	}

	/**
	 * Same as addLevel2Rows but for level3Column, reading level3Colors from the last
	 * loadNodesForIds call.
	 */
	private void addLevel3Rows(ArrayList<TreeNode> nodes){
		for (int i = 0; i < nodes.size(); i++){
			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(colorForIndex(level3Colors.get(i))));
			level3RightColumn.addView(spacerView);

			boolean isChild;
			if (level3Colors.get(i) != 0){
				isChild = true;
			}else{
				isChild = false;
			}

			spacerView = new View(this);
			spacerView.setLayoutParams(new LayoutParams(columnWidth, rowHeight - dividerHeight));
			spacerView.setBackgroundColor(Color.parseColor(blackColor));
			level3RightColumn.addView(spacerView);

			View nodeView = createItemView(nodes.get(i).getPhotoPath(), nodes.get(i).getGender(), nodes.get(i).getName(), nodes.get(i).getId(), 3, emptyView, level3Column, isChild);
			level3Column.addView(nodeView);

			connectorView = new View(this);
			if (nodes.get(i).isConnected()){
				connectorView.setBackgroundColor(Color.parseColor(highlightColor));
			}else{
				connectorView.setBackgroundColor(Color.parseColor(blackColor));
			}
			connectorView.setLayoutParams(new LayoutParams(lineWidth, lineHeight));
			level3Column.addView(connectorView);
		}
	}

	/**
	 * Builds one level-2 unit around a child: the child and his wives, or her husband followed by
	 * all his wives with the child among them, or just the child. It also resets and fills
	 * level2Colors, rowSpans, spouseIds and hasMultipleWives, adds to rowCount and sets extraRows,
	 * all read by drawTree right after. row is the mother's index in childIds plus 2.
	 */
	private ArrayList<TreeNode> loadFamilyNodes(long contactId, boolean rootHasMultipleWives, int row){
		rowSpans = new ArrayList<Integer>();
		this.hasMultipleWives = false;
		spouseIds = new ArrayList<Long>(); 
		ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
		level2Colors = new ArrayList<Integer>();

		// Cursor columns as read here: 0 id, 1 gender, 2 photo path, 3 name; any gender value
		// other than M takes the female branch.
		Cursor contact = database.queryContactThumbnailPath(contactId);
		contact.moveToFirst();
		if (contact.getString(1).equals("M")){
			//CASE 1: row contains male
			Cursor wives = database.queryWifeIds(contactId);
			int wivesCount = wives.getCount();
			if (wivesCount > 0){
				if (wivesCount > 1){
					this.hasMultipleWives = true;
				}
				// The husband is connected to the wife row after him, and each wife but the last
				// is connected to the next wife.
				nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), true));
				if (!rootHasMultipleWives){
					level2Colors.add(1);
				}
				else {
					level2Colors.add(row);
				}
				// rowSpans gets 1 for the child's row, then per wife 1 when there is a single
				// wife, or wife + 2 when there are several; wife + 2 is the same index
				// loadNodesForIds gives that wife's children (parentIndexes + 2).
				rowSpans.add(1);
				rowCount += 1;				
				for (int wife = 0; wife < wivesCount; wife++){
					wives.moveToPosition(wife);
					long id = wives.getLong(0);
					this.spouseIds.add(id);
					level2Colors.add(0);
					if (wivesCount < 2){
						rowSpans.add(1);
					}
					else{
						rowSpans.add(wife + 2);
					}
					Cursor wife1 = database.queryContactThumbnailPath(id);
					wife1.moveToFirst();
					TreeNode node2;
					if (wife == wives.getCount() - 1){
						node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), false);
					}
					else{
						node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), true);
					}
					wife1.close();
					nodes.add(node2);
				}
				// Every wife row follows the child's row.
				extraRows = wives.getCount();
			}
			else {
				// CASE 2: male without wife
				nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));
				if (!rootHasMultipleWives){
					level2Colors.add(1);
				}
				else {
					level2Colors.add(row);
				}
				// spouseIds stays empty here, so collectChildIds finds nothing and this unit gets
				// no level-3 rows.
				rowSpans.add(0);
				rowCount += 1;			

			}

			wives.close();
		}
		else {
			// CASE 3: row contains female
			long hubbyId = database.getHubbyId(contactId);
			// A husband id of 0 from getHubbyId is taken to mean she has no husband.
			if (hubbyId == 0L){
				// CASE 4: female without hubby 
				spouseIds.add(contactId);
				nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));
				if (!rootHasMultipleWives){
					level2Colors.add(1);
				}
				else {
					level2Colors.add(row);
				}
				rowSpans.add(1);
				rowCount += 1;
			}
			else {
				// CASE 5: female with hubby
				Cursor hubby = database.queryContactThumbnailPath(hubbyId);
				hubby.moveToFirst();
				// The husband comes first with marker 0, since he is a spouse within this unit.
				nodes.add(new TreeNode(hubby.getInt(0), hubby.getString(1), hubby.getString(2),hubby.getString(3), true));
				hubby.close();
				rowCount += 1;
				level2Colors.add(0);
				rowSpans.add(1);

				Cursor wives = database.queryWifeIds(hubbyId);
				int wivesCount = wives.getCount();
				if (wivesCount > 1){
					this.hasMultipleWives = true;
				}
				for (int wife = 0; wife < wivesCount; wife++){
					wives.moveToPosition(wife);
					long id = wives.getLong(0);
					this.spouseIds.add(id);
					// The child's own row: rowCount gains her position after the husband row
					// counted above, and extraRows gets the wives after her. Example: as wife
					// index 1 of 3 she adds 1 + 2 to rowCount and leaves extraRows at 1.
					if (id == contactId){
						rowCount += (wife + 1);
						extraRows = wives.getCount() - 1 - wife;
						if (!rootHasMultipleWives){
							level2Colors.add(1);
						}else{
							level2Colors.add(row);
						}
					}else{
						level2Colors.add(0);
					}
					if (wivesCount < 2){
						rowSpans.add(1);
					}
					else{
						rowSpans.add(wife + 2);
					}
					Cursor wife1 = database.queryContactThumbnailPath(id);
					wife1.moveToFirst();
					TreeNode node2;
					if (wife == wives.getCount() - 1){
						node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), false);
					}
					else{
						node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), true);
					}
					wife1.close();
					nodes.add(node2);

				}
				wives.close();
			}
		}		
		contact.close();
		return nodes;
	}

	/**
	 * Builds the level-3 block by joining, for each id in order, that person's unit as
	 * loadFamilyNodes would build it. It resets and fills level3Colors, leaves maxRows at the row
	 * of the last blood member and spareRows at the spouse rows after it. A blood member gets
	 * colour 1, or parentIndexes + 2 when hasMultipleWives is true.
	 */
	private ArrayList<TreeNode> loadNodesForIds(ArrayList<Long> ids, boolean hasMultipleWives, ArrayList<Integer> parentIndexes){
		ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
		level3Colors = new ArrayList<Integer>();
		maxRows = 0;
		spareRows = 0;

		for (int i = 0; i < ids.size(); i++){
			long id = ids.get(i);
			Cursor contact = database.queryContactThumbnailPath(id);
			// spareRows still holds the previous unit's trailing rows, so adding it here moves
			// maxRows to the top of this unit, while the last unit's spare rows are left out.
			// Example: a man with 2 wives (maxRows 1, spareRows 2), then a woman without a
			// husband: 1 + 2 + 1 = 4.
			maxRows += spareRows;
			contact.moveToFirst();
			if (contact.getString(1).equals("M")){
				//CASE 1: row contains male 
				Cursor wives = database.queryWifeIds(id);
				int wivesCount = wives.getCount();
				if (wivesCount > 0){
					nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), true));
					maxRows += 1;
					spareRows = wivesCount;
					if (!hasMultipleWives){
						level3Colors.add(1);
					}
					else {
						level3Colors.add(parentIndexes.get(i) + 2);
					}
					for (int wife = 0; wife < wivesCount; wife++){
						wives.moveToPosition(wife);
						long wifeId = wives.getLong(0);

						Cursor wife1 = database.queryContactThumbnailPath(wifeId);
						wife1.moveToFirst();
						TreeNode node2;
						if (wife == wives.getCount() - 1){
							node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), false);
						}
						else{
							node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), true);
						}
						wife1.close();
						nodes.add(node2);
						level3Colors.add(0);
					}
				}
				else {
					// CASE 2: male without wife 
					nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));
					if (!hasMultipleWives){
						level3Colors.add(1);
					}
					else {
						level3Colors.add(parentIndexes.get(i) + 2);
					}
					maxRows += 1;
					spareRows = 0;
				}
				wives.close();
			}
			else {
				// CASE 3: row contains female
				long hubbyId = database.getHubbyId(id);
				if (hubbyId == 0L){
					// CASE 4: female without hubby 
					nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));
					if (!hasMultipleWives){
						level3Colors.add(1);
					}
					else {
						level3Colors.add(parentIndexes.get(i) + 2);
					}
					maxRows += 1;
					spareRows = 0;
				}
				else {
					// CASE 5: female with hubby
					Cursor hubby = database.queryContactThumbnailPath(hubbyId);
					hubby.moveToFirst();
					nodes.add(new TreeNode(hubby.getInt(0), hubby.getString(1), hubby.getString(2),hubby.getString(3), true));
					level3Colors.add(0);
					hubby.close();
					maxRows += 1;

					Cursor wives = database.queryWifeIds(hubbyId);
					if (wives.getCount() > 0){
						for (int wife = 0; wife < wives.getCount(); wife++){
							wives.moveToPosition(wife);
							long wifeId = wives.getLong(0);
							Cursor wife1 = database.queryContactThumbnailPath(wifeId);
							wife1.moveToFirst();
							// Finds the grandchild in her husband's wife list: maxRows adds the
							// rows up to hers, and spareRows becomes the wives after her.
							if (wifeId == id){
								maxRows += (wife + 1);
								spareRows = wives.getCount() - 1 - wife;
							}
							TreeNode node2;
							if (wife == wives.getCount() - 1){
								node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), false);
							}
							else{
								node2 = new TreeNode(wife1.getInt(0), wife1.getString(1), wife1.getString(2), wife1.getString(3), true);
							}
							wife1.close();
							nodes.add(node2);
							if (wifeId == id){
								if (!hasMultipleWives){
									level3Colors.add(1);
								}
								else {
									level3Colors.add(parentIndexes.get(i) + 2);
								}														
							}
							else{
								level3Colors.add(0);
							}
						}


					}
					wives.close();
				}
			}
			contact.close();
		}		
		return nodes;
	}

	/**
	 * Reads column 0 of each row of queryChildIds for one contact; the result is empty when there
	 * are none.
	 */
	private ArrayList<Long> getChildIds(Long contactId){
		ArrayList<Long> result = new ArrayList<Long>();
		Cursor children = database.queryChildIds(contactId);		
		if (children.getCount() > 0){
			for (int i = 0; i < children.getCount(); i++){
				children.moveToPosition(i);
				result.add(children.getLong(0));
			}
		}
		children.close();
		return result;
	}

	/**
	 * Joins the children of each id in order and rebuilds parentIndexes alongside. Example: ids
	 * [A, B], where A has two children and B has one, gives three ids and parentIndexes [0, 0, 1].
	 */
	private ArrayList<Long> collectChildIds(ArrayList<Long> ids){
		ArrayList<Long> result = new ArrayList<Long>();
		parentIndexes = new ArrayList<Integer>();

		for (int indexCounter = 0; indexCounter < ids.size(); indexCounter ++){
			Cursor children = database.queryChildIds(ids.get(indexCounter));
			if (children.getCount() > 0){
				for (int i = 0; i < children.getCount(); i++){
					children.moveToPosition(i);
					result.add(children.getLong(0));
					this.parentIndexes.add(indexCounter);
				}
			}
			children.close();
		}		
		return result;
	}

	/**
	 * Builds the root column and resets childIds and rootColors. A man gives him followed by his
	 * wives; a woman without a husband gives herself; a woman with one gives her husband followed
	 * by all his wives. The wives, or the lone woman, go into childIds so that their children form
	 * level 2.
	 */
	private ArrayList<TreeNode> loadRootNodes(long contactId){
		ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();

		childIds = new ArrayList<Long>();
		rootColors = new ArrayList<Integer>();

		Cursor contact = database.queryContactThumbnailPath(contactId);
		contact.moveToFirst();
		if (contact.getString(1).equals("M")){
			// CASE 1: root node male
			nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));
			rootColors.add(1);
			Cursor wives = database.queryWifeIds(contactId);
			int wivesCount = wives.getCount();
			if (wivesCount > 0){
				for (int wife = 0; wife < wivesCount; wife++){
					wives.moveToPosition(wife);
					long id = wives.getLong(0);
					this.childIds.add(id);
					contact.close();
					contact = database.queryContactThumbnailPath(id);
					contact.moveToFirst();
					nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));

					// A single wife shares marker 1 with her husband. With several, wife index i
					// gets i + 2 up to index 8, and every later wife also gets 10.
					if (wivesCount == 1){
						rootColors.add(1);
					}
					else if (wife < 9){
						rootColors.add(wife + 2);
					}
					else{
						rootColors.add(10);
					}
				}
			}

			wives.close();
		}
		else {
			// CASE 2: root node female
			long hubbyId = database.getHubbyId(contactId);
			if (hubbyId == 0L){
				//CASE 3: female without hubby
				childIds.add(contactId);
				nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));
				rootColors.add(1);
			}
			else {
				//CASE 4: female with hubby
				Cursor hubby = database.queryContactThumbnailPath(hubbyId);
				hubby.moveToFirst();
				nodes.add(new TreeNode(hubby.getInt(0), hubby.getString(1), hubby.getString(2),hubby.getString(3), false));
				hubby.close();
				rootColors.add(1);

				Cursor wives = database.queryWifeIds(hubbyId);
				int wivesCount = wives.getCount();
				if (wivesCount > 0){
					for (int wife = 0; wife < wivesCount; wife++){
						wives.moveToPosition(wife);
						long id = wives.getLong(0);
						this.childIds.add(id);
						contact.close();
						contact = database.queryContactThumbnailPath(id);
						contact.moveToFirst();
						nodes.add(new TreeNode(contact.getInt(0), contact.getString(1), contact.getString(2),contact.getString(3), false));

						if (wivesCount == 1){
							rootColors.add(1);
						}
						else if (wife < 9){
							rootColors.add(wife + 2);
						}
						else{
							rootColors.add(10);
						}
					}
				}

				wives.close();
			}
		}

		// The wife loops close each cursor before reassigning contact, so the last one is closed here.
		contact.close();
		return nodes;
	}

	/**
	 * Row data for one item; connected means the connector drawn after it in level 2 or 3 is
	 * highlighted, because the next node belongs to the same unit.
	 */
	class TreeNode{
		private final int id;
		private final String gender;
		private final String photoPath;
		private final String name;
		private final boolean connected;

		TreeNode(int id, String gender, String photoPath, String name, boolean connected) {
			this.id = id;
			this.gender = gender;
			this.photoPath = photoPath;
			this.name = name;
			this.connected = connected;
		}

		int getId() {
			return this.id;
		}

		String getGender() {
			return this.gender;
		}

		String getPhotoPath() {
			return this.photoPath;
		}

		String getName() { return this.name; }

		boolean isConnected() {
			return this.connected;
		}
	}

	/**
	 * View references of one inflated item, stored in the item's tag.
	 */
	private class ItemViewHolder{
		private LinearLayout container;
		private ImageView thumbnail, arrowLeft, arrowRight;
		private TextView nameText;
	}
  
	@Override
	public void onStart(){
		super.onStart();	
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	/**
	 * Inflates and sizes one tree item, sets its photo, arrows and background for its level, and
	 * wires the thumbnail and arrows. level 1 is the root column, 2 and 3 the lower columns;
	 * isChild picks the blood-child or in-law background.
	 */
	private View createItemView(String photoPath, final String gender, String name, final int contactId, final int level, View nodeView, final ViewGroup parent, boolean isChild){
		final ItemViewHolder holder;
		if (nodeView == null){			
			// attachToRoot is false because the caller adds the returned view itself.
			nodeView = LayoutInflater.from(this).inflate(R.layout.family_tree_item, parent, false);
			holder = new ItemViewHolder();
			
		holder.container = nodeView.findViewById(R.id.familytree_item);			
		holder.thumbnail = nodeView.findViewById(R.id.thumbnail);
		holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
		holder.arrowLeft = nodeView.findViewById(R.id.familyToLeft);
		holder.arrowRight = nodeView.findViewById(R.id.familyToRight);
		holder.nameText = nodeView.findViewById(R.id.contactName);

		holder.container.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
		// A fixed item size keeps rows one rowHeight apart once each row's connector is added.
		nodeView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize,thumbnailSize);
		holder.thumbnail.setLayoutParams(params);	
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showContactDialog(contactId);						
			}
		});

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(arrowWidth, arrowHeight);
		holder.arrowLeft.setPadding(arrowPaddingStart, arrowPaddingVertical, arrowPaddingEnd, arrowPaddingVertical);
		holder.arrowLeft.setLayoutParams(params2);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(arrowWidth, arrowHeight);
		holder.arrowRight.setPadding(arrowPaddingEnd, arrowPaddingVertical, arrowPaddingStart, arrowPaddingVertical);
		holder.arrowRight.setLayoutParams(params3);
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(nameWidth, nameHeight);
		holder.nameText.setPadding(nameTopPadding, nameTopPadding, nameEndPadding, nameTopPadding);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);
		holder.nameText.setLayoutParams(params4);

			nodeView.setTag(holder);
		} else {
			holder = (ItemViewHolder)nodeView.getTag();
		} 
	
		// Uses the stored photo when its file exists, decoded with sampling against 250 by 250,
		// and otherwise a default picture chosen by gender; either is rounded before display.
		if (new File(photoPath).exists()){
			Bitmap imgBitmap = FamilyTreeUtils.decodeSampledBitmap(photoPath, 250, 250);
			holder.thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(this, imgBitmap));
		}
		else{
			if (gender.equals("M")){
				Bitmap imgBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.male)).getBitmap();
				holder.thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(this, imgBitmap));
			}
			else{
				Bitmap imgBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.female)).getBitmap();
				holder.thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(this, imgBitmap));
			}
		}
		// The right arrow shows where a higher generation can be reached. Root: shown when the
		// person has a mother. Level 2: the normal arrow when a grandmother exists; otherwise a
		// yellow arrow for an in-law who has a mother; otherwise hidden.
		switch (level){
			case 1:
				holder.arrowLeft.setVisibility(View.INVISIBLE);
				Long motherId = database.getMumId(contactId);
				if (motherId != 0L){
					holder.arrowRight.setVisibility(View.VISIBLE);
				}
				else{
					holder.arrowRight.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				holder.arrowLeft.setVisibility(View.VISIBLE);
				Long mumId = database.getMumId(contactId);
				Long grandmaId;
				if (mumId != 0L){
					grandmaId = database.getMumId(mumId);
				}else{
					grandmaId = 0L;
				}
				if (grandmaId != 0L){
					holder.arrowRight.setVisibility(View.VISIBLE);
					holder.arrowRight.setImageResource(R.drawable.ic_family_to_right);
				}else{
					if (isChild&&(mumId != 0L)){
						holder.arrowRight.setVisibility(View.INVISIBLE);
					}else if(!isChild&&(mumId != 0L)){
						holder.arrowRight.setVisibility(View.VISIBLE);
						holder.arrowRight.setImageResource(R.drawable.ic_family_to_right_yellow);
					}else{
						holder.arrowRight.setVisibility(View.INVISIBLE);
					}
				}

				if (isChild){
					holder.container.setBackgroundResource(R.drawable.level2_child);
				}else{
					holder.container.setBackgroundResource(R.drawable.level2_inlaw);
				}

				break;
			case 3:
				holder.arrowLeft.setVisibility(View.VISIBLE);
				holder.arrowRight.setVisibility(View.INVISIBLE);

				if (isChild){
					holder.container.setBackgroundResource(R.drawable.level3_child);
				}else{
					holder.container.setBackgroundResource(R.drawable.level3_inlaw);
				}

				break;
		}

		// The left arrow re-roots lower: level 2 at that person, level 3 at their mother if any
		// and otherwise at themselves. contactId is updated too, so later zoom and return redraws
		// keep the same root.
		holder.arrowLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(level){
					case 1:
						break;
					case 2:
						FamilyTree.this.contactId = contactId;
						drawTree(contactId);
						break;
					case 3:
						Long mumId = database.getMumId(contactId);
						if (mumId != 0L){
							FamilyTree.this.contactId = mumId;
							drawTree(mumId);
						}
						else {
							FamilyTree.this.contactId = contactId;
							drawTree(contactId);
						}
						break;
				}
				// Posting with a 100 ms delay lets drawTree's new views be laid out before the
				// view scrolls back to the left edge.
				scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_LEFT);							
					}
				}, 100L);				
			}
		});

		// The right arrow re-roots higher. Root: at the mother, then scroll left. Level 2: at the
		// mother's mother and scroll right, or when she is 0, at the mother and scroll left. Level
		// 3 has no right action.
		holder.arrowRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (level){
					case 1:
						Long mumId = database.getMumId(contactId);
						FamilyTree.this.contactId = mumId;
						drawTree(mumId);
						scrollView.postDelayed(new Runnable() {
							
							@Override
							public void run() {								
								scrollView.fullScroll(ScrollView.FOCUS_LEFT);
								
							}
						}, 100L);
						break;
					case 2:
						Long wifeId = database.getMumId(contactId);
						Long grandmaId;
						grandmaId = database.getMumId(wifeId);
						if (grandmaId != 0L){
							FamilyTree.this.contactId = grandmaId;
							drawTree(grandmaId);
							scrollView.postDelayed(new Runnable() {
								
								@Override
								public void run() {									
									scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
								}
							}, 100L);
						}
						else {
							mumId = database.getMumId(contactId);
							FamilyTree.this.contactId = mumId;
							drawTree(mumId);
							scrollView.postDelayed(new Runnable() {
								
								@Override
								public void run() {									
									scrollView.fullScroll(ScrollView.FOCUS_LEFT);
								}
							}, 100L);
						}
						break;
				}
			}
		});

		holder.nameText.setText(name);
		return nodeView;
		
	}

	/**
	 * Request 200 returns from ContactEdit and 300 from CreateThumbnail; either can change names
	 * or photos, so an OK result redraws the current tree.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 200)&&(resultCode == Activity.RESULT_OK)){
			drawTree(contactId);
		}
		if ((requestCode == 300)&&(resultCode == Activity.RESULT_OK)){
			drawTree(contactId);
		}
	}

	/**
	 * Reads the contact's details (name, phone, gender, photo flag, photo file name, remarks) and
	 * opens ContactDialog; each action id in the listener routes to another screen for this
	 * contact.
	 */
	private void showContactDialog(final long contactId){
		Cursor cursor = database.queryContactDetails(contactId);
		String name = cursor.getString(0);
		String phoneNum = cursor.getString(1);
		final String gender = cursor.getString(2);
		String hasPhoto = cursor.getString(3);
		String photoPath = FamilyTreeUtils.familyPath + cursor.getString(4);
		String remarks = cursor.getString(5);
    
		cursor.close();

		final Boolean showPhone;
		// The phone action is offered only for a non-blank number on a device that can place
		// calls.
		if (!phoneNum.trim().isEmpty()&&canCall){
			showPhone = true;
		}else {
			showPhone = false;
		}
    
		new ContactDialog(this, name, showPhone, false, true, gender, hasPhoto, photoPath, remarks, 
				new ContactDialog.ContactDialogListener() {
					@Override
					public void onActionSelected(int action) {
						switch(action){
							case R.id.ib_camera:
								Intent intentCamera = new Intent(FamilyTree.this, CreateThumbnail.class);
								intentCamera.putExtra("CONTACT_ID", contactId);
								startActivityForResult(intentCamera,300);
								break;
							case R.id.ib_edit:
								Intent intentEdit = new Intent(FamilyTree.this, ContactEdit.class);
								intentEdit.putExtra("CONTACT_ID", contactId);
								intentEdit.putExtra("PARENT_ACTIVITY", "FamilyTree");
								startActivityForResult(intentEdit,200);
								break;
							case R.id.ib_family_tree:
								// When FamilyUnit or RearrangeWives is the parent, the chosen id
								// goes back as the result and this screen finishes. When
								// MainActivity or no parent is set, FamilyUnit is started
								// directly. Any other parent value does nothing.
								if (parentActivity != null){
									switch (parentActivity){
										case "FamilyUnit":
											Intent  intent = new Intent();
											intent.putExtra("CONTACT_ID", contactId);
											setResult(Activity.RESULT_OK, intent);
											finish();
											break;
										case "MainActivity":
											Intent  intent1 = new Intent(FamilyTree.this, FamilyUnit.class);
											intent1.putExtra("CONTACT_ID", contactId);
											startActivity(intent1);
											finish();
											break;
										case "RearrangeWives":
											Intent  intent2 = new Intent();
											intent2.putExtra("CONTACT_ID", contactId);
											setResult(Activity.RESULT_OK, intent2);
											finish();
											break;
									}
								}else{
									Intent  intent3 = new Intent(FamilyTree.this, FamilyUnit.class);
									intent3.putExtra("CONTACT_ID", contactId);
									startActivity(intent3);
									finish();
								}							
								break;
							case R.id.ib_phone:
              									
								// A runtime grant is needed only from Android M on; without it the
								// contact is kept and code 1 is requested, and
								// onRequestPermissionsResult places the call. Any exception shows
								// the tablet warning toast.
								try{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
										if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){									
											String phonenoUri = "tel:" + database.getHp(contactId);
											Intent intent7 = new Intent(Intent.ACTION_CALL, Uri.parse(phonenoUri));
											startActivity(intent7);										
										}else{
											callContactId = contactId;
											ActivityCompat.requestPermissions(FamilyTree.this, new String[] {Manifest.permission.CALL_PHONE}, 1);										
										}
									}else{
										String phonenoUri = "tel:" + database.getHp(contactId);
										Intent intent7 = new Intent(Intent.ACTION_CALL, Uri.parse(phonenoUri));
										startActivity(intent7);
									}
								}catch (Exception e){
									Toast toast = Toast.makeText(FamilyTree.this,
											getResources().getString(R.string.phone_warning_on_tablet), Toast.LENGTH_LONG);
									toast.show();
								}
								break;
							case R.id.ib_remarks:
								Intent intent8 = new Intent(FamilyTree.this,Remarks.class);
								intent8.putExtra("CONTACT_ID", contactId);
								startActivity(intent8);
								break;
							case R.id.ib_picture:
								// Deletes photo records whose file no longer exists, then
								// recounts, so the choice between PhotoShow and PhotoAdd counts
								// only existing files.
								Cursor photos = database.queryPhotos(contactId);
								int noOfPhotos = photos.getCount();
								if (noOfPhotos > 0){
									for (int i=0;i<noOfPhotos;i++){
										photos.moveToPosition(i);
										String photoPath = photos.getString(1);
										File file = new File(photoPath);
										if (!file.exists()){
											database.deletePhoto(photos.getLong(0));
										}
									}
									photos.close();
									photos = database.queryPhotos(contactId);
									noOfPhotos = photos.getCount();
								}
								photos.close();

								Intent pIntent;
								if (noOfPhotos > 0){
									pIntent = new Intent(FamilyTree.this, PhotoShow.class);
									pIntent.putExtra("CONTACT_ID", contactId);
								}else{
									pIntent = new Intent(FamilyTree.this, PhotoAdd.class);
									pIntent.putExtra("CONTACT_ID", contactId);
									pIntent.putExtra("FROM_ACTIVITY", "mainActivity");
								}
								startActivity(pIntent);
								break;
							case R.id.ib_timeline:
								// When timeline entries exist they open in the detail or summary
								// view according to the isMainDetail preference, which defaults to
								// detail; otherwise the add screen opens with TLINE_ID 0.
								boolean showTimeLine = database.hasTlines(contactId);
								Intent tIntent;
								if (showTimeLine){
									if (prefs.getBoolean("isMainDetail", true)){
										tIntent = new Intent(FamilyTree.this,TlineMainDetail.class);
									}else {
										tIntent = new Intent(FamilyTree.this,TlineMainSummary.class);
									}
									tIntent.putExtra("CONTACT_ID", contactId);
								}else{										
									tIntent = new Intent(FamilyTree.this,TlineAddEdit.class);
									tIntent.putExtra("FROM_ACTIVITY", "familyTree");
									tIntent.putExtra("ADD_EDIT", "Add");
									tIntent.putExtra("CONTACT_ID", contactId); 
									tIntent.putExtra("TLINE_ID",0);
								}
								startActivity(tIntent); 
								break;
                    
						}
					}  
				  }).show();
	}
  
	/**
	 * Maps a marker index to a colour: 0 black, 1 the light colour, 2 to 10 the per-mother
	 * colours. Every other index gets the same colour as 10, so uncapped indexes such as row + 2
	 * still resolve.
	 */
	private String colorForIndex(int index){
		switch(index){
			case 0:
				return blackColor;
			case 1:
				return lightColor;
			case 2:
				return "#f5a812";
			case 3:
				return "#1be258";
			case 4:
				return "#f73b22";
			case 5:
				return "#f4f708";
			case 6:
				return "#0af7fa";
			case 7:
				return "#f979fb";
			case 8:
				return "#9e08cf";
			case 9:
				return "#d4d3d4";
			case 10:
				return "#bd0345";
			default: 
				return "#bd0345";
		}
	}
}
