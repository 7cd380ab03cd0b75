/*
 * Shows one family unit from FamilyDatabase: a mum and a dad in the header and, below them, a
 * drag-sortable list of the mum's children, or a single member when there is no mum. Header
 * buttons, list rows and the contact dialog start other activities for a result to add, pick, edit
 * or unlink members. onActivityResult then updates mumId, dadId and related fields, sets the
 * string viewState and calls onResume, which maps viewState to a targeted redraw. Data binding
 * waits for the first onResume: initPending makes it run setupViews, and refreshPending then makes
 * it call showFamilyOf once. When the database's rChanged flag reads "Y", onResume starts
 * RefreshTask, which recomputes relatives off the main thread and then redraws.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evveria.myfamily.dslv.DragSortCursorAdapter;
import com.evveria.myfamily.dslv.DragSortListView;

import java.io.File;

public class FamilyUnit extends AppCompatActivity implements View.OnClickListener {
    /**
     * REQUEST_PERMISSION is used only for the CALL_PHONE runtime request. The other codes tag
     * startActivityForResult calls so onActivityResult can tell which screen returned, and their
     * values matter only in that each must be distinct.
     */
    private static final int REQUEST_PERMISSION = 100;
    private static final int ADD_DAD_HASDAD = 101;
    private static final int ADD_MUM_NODAD = 102;
    private static final int ADD_MUM_HASDAD = 103;
    private static final int ADD_WIVE = 104;
    private static final int ADD_SON_OR_DAUGHTER = 105;
    private static final int SELECT_DAD = 106;
    private static final int SELECT_MUM_NODAD = 107;
    private static final int SELECT_WIFE = 108;
    private static final int SELECT_SON_OR_DAUGHTER = 109;
    private static final int EDIT_SIBLING = 110;
    private static final int EDIT_MUM = 111;
    private static final int EDIT_DAD = 112;
    private static final int EDIT_CONTACT = 113;
    private static final int EDIT_WIFE_SEQUENCE = 114;
    private static final int REF_RELATIONSHIP = 115;

    /**
     * Opened in onCreate; it is read there for the licence flag and later for "isMainDetail" when
     * the timeline action picks which screen to open.
     */
    private SharedPreferences prefs;

    /**
     * Built with this activity as context when the instance is constructed, opened in onCreate and
     * closed in onDestroy. Every query in this class runs between those two calls, which is why
     * RefreshTask checks isDestroyed before redrawing.
     */
    private final FamilyDatabase db = new FamilyDatabase(this);
    /**
     * Member whose family is on screen. It is first taken from the launching intent, then replaced
     * by showMember (the member's mum, or the member when it has no mum), by a row's up button,
     * and by the EDIT_CONTACT and EDIT_WIFE_SEQUENCE results when they return RESULT_OK.
     */
    private long contactId;
    private DragSortListView siblingListView;
    /**
     * One-shot instruction for onResume: callers set it and then call onResume, which maps it to a
     * redraw, and "noView" or any unknown value such as "noRefresh" redraws nothing specific.
     * onResume does not reset it, so a value left set (for example by the camera action) is acted
     * on again when the activity next resumes.
     */
    private String viewState = "noView";

    /**
     * Zero means no mum. It decides whether the list holds her children or one lone member,
     * whether the add-child buttons and the mum's down arrow show, and which header text appears.
     */
    private long mumId;
    /**
     * Zero means no dad. A dad is looked up through the mum with getHubbyId, or set directly by an
     * add, a select or showFamilyOf.
     */
    private long dadId;
    /**
     * Relatives of the mum, filled only when the empty dad slot is tapped; each stays 0 when the
     * link above it is missing. All four go to queryMaleCandidates and, on the select path, to
     * AddMemberFromList.
     */
    private long mumMumId;
    private long mumDadId;
    private long mumMumMumId;
    private long mumDadMumId;

    /**
     * Member shown alone when there is no mum; setupViews and showMember set it, and the add-mum
     * flow passes it to queryFemales and as ONE_SIBLING_ID.
     */
    private long oneSiblingId = 0;
    /**
     * Row member to redraw for "oneSiblingView" and "refreshSiblingsButton"; set by the edit and
     * camera actions on a sibling and by REF_RELATIONSHIP when only one row is shown.
     */
    private long siblingId;
    /**
     * Number of rows for the current mum. updateHeaders and onResume use it to choose between the
     * two add-husband header strings: 0 rows gives set_text_hubby, and 3 rows gives
     * set_text_hubby_dad.
     */
    private int siblingCount;

    private TextView mumName;
    private TextView dadName;
    private TextView refLang;
    /**
     * Column key chosen from the language code in setupViews and onResume. It is passed to every
     * query and getDisplayName call that reads relationship text, so those calls follow a language
     * change on the next resume.
     */
    private String refTextKey;
    private ImageView mumView;
    private ImageView dadView;
    private ImageView dadDownButton;
    private ImageView mumDownButton;
    private ImageView wivesButton;
    private ImageView addSonButton;
    private ImageView addDaughterButton;

    /**
     * Set by SiblingAdapter.drop; saveSiblingOrder writes the list order back and clears it. It is
     * checked in onPause and before each animation that replaces the list.
     */
    private boolean siblingOrderChanged = false;
    /**
     * Device can place calls, per FamilyTreeUtils.hasPhone; the phone action is offered only when
     * this is true and the member's number is not blank.
     */
    private boolean canCall;
    /**
     * Member to dial once the CALL_PHONE request returns. It must be stored before
     * requestPermissions because the answer arrives later, in onRequestPermissionsResult.
     */
    private long callMemberId;
    /**
     * 70dp converted to pixels in onCreate and used as both target dimensions when decoding
     * thumbnails for the header slots and list rows.
     */
    private int thumbSize;

    /**
     * Position in wifeIds of the mum on screen; the wives button advances it and wraps to 0 past
     * the last wife.
     */
    private int wifeIndex;
    /**
     * Ids of the dad's wives in query order. updateWivesButton fills it when there are at least
     * two, and the EDIT_WIFE_SEQUENCE result fills it too.
     */
    private int[] wifeIds;
    private View lineBottom;
    /**
     * Overlay that carries a copy of a thumbnail across the screen during the down-arrow and
     * up-button transitions; it is made visible only while an animation runs.
     */
    private ImageView animView;

    /**
     * Placeholder images decoded once in onCreate: femaleBitmap stands for the mum and any row
     * whose gender is not "M", and maleBitmap for the dad and "M" rows.
     */
    private Bitmap femaleBitmap;
    private Bitmap maleBitmap;
    private ImageView longShortView;
    private ImageView refSettingButton;
    private TextView refName;
    /**
     * Read from shared preferences; when false, the add actions are refused once there are more
     * than 100 contacts.
     */
    private boolean licensed = false;
    /**
     * True until setupViews runs; the EDIT_CONTACT and EDIT_WIFE_SEQUENCE results set it again so
     * the next onResume rebuilds the whole screen.
     */
    private boolean initPending = true;
    /**
     * When true, onResume ends with showFamilyOf(contactId), which shows contactId as a parent. It
     * is cleared before that call so the nested onResume does not repeat it.
     */
    private boolean refreshPending = true;

    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was captured. Always followed by onStart().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only views that hold no data are found here; all database-driven binding waits for
        // setupViews in the first onResume.
        setContentView(R.layout.family_unit);

        // Must precede any db call in this class; onDestroy closes it.
        db.open();

        FamilyTreeUtils.makeStatusBarTransparent(this);

        // Private preferences file shared with other screens through its name; the licence flag
        // defaults to false when absent.
        prefs = getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);
        licensed = prefs.getBoolean("sharePrefLicence", false);

        thumbSize = FamilyTreeUtils.dpToPx(this, 70);
        // The casts expect the female and male drawables to be bitmap drawables; both bitmaps are
        // reused as placeholders by the header images and the list rows.
        femaleBitmap = (((BitmapDrawable) ContextCompat.getDrawable(FamilyUnit.this, R.drawable.female)).getBitmap());
        maleBitmap = (((BitmapDrawable) ContextCompat.getDrawable(FamilyUnit.this, R.drawable.male)).getBitmap());
        animView = findViewById(R.id.anim_view);
        lineBottom = findViewById(R.id.line_bottom);

        canCall = FamilyTreeUtils.hasPhone(this);

        // The launching intent must carry a CONTACT_ID extra, because getExtras returns null when
        // the intent has no extras at all.
        Bundle extras = getIntent().getExtras();
        contactId = extras.getLong("CONTACT_ID");

        // Screen width in pixels limits refName so the name and the settings button fit on one
        // row. For example, if the width is 1080 and dpToPx(104) returns 312, refName may grow to
        // 768 pixels.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        refName = findViewById(R.id.ref_name);
        refName.setMaxWidth(screenWidth - FamilyTreeUtils.dpToPx(this, 104));

        longShortView = findViewById(R.id.long_short);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Proceeds only for this activity's CALL_PHONE request with the first result granted. A
        // denial, or an empty result array as when the request is interrupted, does nothing.
        if ((requestCode == REQUEST_PERMISSION) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Checked again on API 23 and later before calling. The number is read afresh for
                // callMemberId, which was stored when the request was made.
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                    String hp = "tel:" + db.getHp(callMemberId);
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(hp));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Binds all database-driven views for contactId: reference label, mum, dad, child list, wives
     * stack and add buttons. It runs from onResume whenever initPending is true.
     */
    @SuppressLint("SetTextI18n")
    private void setupViews() {
        // Cleared first because this method calls onResume below, and onResume calls setupViews
        // while initPending is true; leaving it set would recurse.
        initPending = false;
        addSonButton = findViewById(R.id.add_son);
        addDaughterButton = findViewById(R.id.add_daughter);
        wivesButton = findViewById(R.id.wives_view);

        addSonButton.setOnClickListener(FamilyUnit.this);
        addDaughterButton.setOnClickListener(FamilyUnit.this);

        mumId = db.getMumId(contactId);

        dadName = findViewById(R.id.dad_name);
        mumName = findViewById(R.id.mum_name);
        refLang = findViewById(R.id.ref_lang);
        String langCode = db.getLanguage();
        String refNameString = db.getContactName(db.getRefId());

        // Each language code picks a column key and a label; any other code leaves refTextKey and
        // the label unchanged, so on the very first run refTextKey would stay null.
        switch (langCode) {
            case "1":
                refTextKey = "rCnText";
                refLang.setText("我");
                break;
            case "2":
                refTextKey = "rEnText";
                refLang.setText("me");
                break;
            case "3":
                refTextKey = "rMsText";
                refLang.setText("saya");
                break;
        }

        // With no reference contact name, both the name and its label are removed from the layout
        // rather than shown empty.
        if (!refNameString.isEmpty() ) {
            refName.setText(refNameString);
            refName.setVisibility(View.VISIBLE);
            refLang.setVisibility(View.VISIBLE);
        } else {
            refName.setVisibility(View.GONE);
            refLang.setVisibility(View.GONE);
        }

        Cursor cursor;
        // No mum: the contact is listed alone with no dad, and siblingCount is overwritten by the
        // cursor's row count. With a mum, the dad is her husband, the list holds her children and
        // the wives stack is set up.
        if (mumId == 0) {
            dadId = 0;
            siblingCount = 1;
            oneSiblingId = contactId;
            cursor = db.queryContactWithField(contactId, refTextKey);
            siblingCount = cursor.getCount();
        } else {
            dadId = db.getHubbyId(mumId);
            cursor = db.queryChildren(mumId, refTextKey);
            siblingCount = cursor.getCount();
            updateWivesButton();
        }
        // setSiblingAdapter closes any cursor the list held before, so each new cursor is owned by
        // the list from here on.
        SiblingAdapter siblingAdapter = new SiblingAdapter(FamilyUnit.this, cursor);
        siblingListView = findViewById(R.id.sibling_list_view);
        setSiblingAdapter(siblingAdapter);

        // These views must be found before the nested onResume calls below, which set their
        // visibility and images.
        dadView = findViewById(R.id.dad_view);
        mumView = findViewById(R.id.mum_view);
        dadDownButton = findViewById(R.id.dad_down);
        mumDownButton = findViewById(R.id.mum_down);
        refSettingButton = findViewById(R.id.ref_setting);

        dadView.setOnClickListener(FamilyUnit.this);
        mumView.setOnClickListener(FamilyUnit.this);
        refName.setOnClickListener(FamilyUnit.this);
        dadDownButton.setOnClickListener(FamilyUnit.this);
        mumDownButton.setOnClickListener(FamilyUnit.this);
        refSettingButton.setOnClickListener(FamilyUnit.this);

        if (dadId == 0) {
            dadView.setVisibility(View.INVISIBLE);
        }
        // Each parent image is drawn by setting viewState, running onResume and resetting to
        // "noView". While refreshPending is true, the first nested call also consumes it and runs
        // showFamilyOf(contactId) before this method goes on.
        if (mumId != 0) {
            viewState = "mumView";
            onResume();
            viewState = "noView";
            dadView.setVisibility(View.VISIBLE);
            // A mum with no dad shows the add-dad icon in the dad slot.
            if (dadId == 0)
                dadView.setImageResource(R.drawable.ic_add_dad);
        } else {
            // No mum: the mum slot shows the add-mum icon instead of a photo.
            mumView.setImageResource(R.drawable.ic_add_mum);
        }
        if (dadId != 0) {
            viewState = "dadView";
            onResume();
            viewState = "noView";
        }
        updateHeaders(mumId, dadId, siblingCount);
        // A long press on the wives stack opens RearrangeWives through onCreateContextMenu instead
        // of showing a menu.
        registerForContextMenu(wivesButton);

        updateAddButtons();
    }

    /**
     * Called when the activity will start interacting with the user. At this point your activity is at
     * the top of the activity stack, with user input going to it. Always followed by onPause().
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        // Runs both on real resumes and whenever this class calls onResume itself to redraw.
        super.onResume();

        // On the first resume, or after an EDIT_CONTACT or EDIT_WIFE_SEQUENCE result, everything
        // is rebuilt before the targeted redraw below.
        if(initPending) {
           setupViews();
        }

        Cursor cursor;
        final String refNameString = db.getContactName(db.getRefId());
        String langCode = db.getLanguage();

        boolean rChangedPending = (db.getRChanged()).equals("Y");

        // The flag is reset to "N" at once so later resumes do not start another task. The task
        // starts only when a reference contact is set (id not 0), and it calls onResume again when
        // it finishes.
        if (rChangedPending) {
            long refId = db.getRefId();
            if (refId != 0) {
                RefreshTask refreshTask = new RefreshTask();
                refreshTask.execute(refId);
            }
            db.setRChanged("N");
        }

        // Read again on each resume so a language change made in SetRelationship takes effect on
        // return.
        switch (langCode) {
            case "1":
                refTextKey = "rCnText";
                refLang.setText("我");
                break;
            case "2":
                refTextKey = "rEnText";
                refLang.setText("me");
                break;
            case "3":
                refTextKey = "rMsText";
                refLang.setText("saya");
                break;
        }

        if (!refNameString.isEmpty() ) {
            refName.setText(refNameString);
            refName.setVisibility(View.VISIBLE);
            refLang.setVisibility(View.VISIBLE);
        } else {
            refName.setVisibility(View.GONE);
            refLang.setVisibility(View.GONE);
        }

        // Restores the views that hideFamilyViews blanked: the mum slot in every case, and each
        // down arrow only when that parent exists.
        mumView.setVisibility(View.VISIBLE);
        if (mumId == 0) {
            mumDownButton.setVisibility(View.INVISIBLE);
        } else {
            mumDownButton.setVisibility(View.VISIBLE);
        }
        if (dadId == 0) {
            dadDownButton.setVisibility(View.INVISIBLE);
        } else {
            dadDownButton.setVisibility(View.VISIBLE);
        }

        // viewState is mapped to a number and the number to the work. For example,
        // "refreshSiblingsButton" gives 5, which reloads the row for siblingId, recounts the
        // children of mumId and updates the add buttons. Unknown states give -1 and skip this
        // step.
        int updateType;
        switch (viewState) {
            case "mumView":
                updateType = 0;
                break;
            case "dadView":
                updateType = 1;
                break;
            case "mumDadView":
                updateType = 2;
                break;
            case "oneSiblingView":
                updateType = 3;
                break;
            case "allSiblingView":
                updateType = 4;
                break;
            case "refreshSiblingsButton":
                updateType = 5;
                break;
            case "refreshMumViewAndSiblingsButton":
                updateType = 6;
                break;
            case "refreshMumDadViewAndSiblingsButton":
                updateType = 7;
                break;
            case "addOrSelectSonOrDaughter":
                updateType = 8;
                break;
            default:
                updateType = -1;
                break;
        }
        switch (updateType) {
            case 0:
                updateMumImage();
                break;
            case 1:
                updateDadImage();
                break;
            case 2:
                updateMumImage();
                updateDadImage();
                break;
            // Case 3 shows only siblingId's row, used when there is no mum; case 4 reloads all of
            // the mum's children.
            case 3:
                loadSiblingsOf(siblingId); // get one sibling
                break;
            case 4:
                reloadSiblingList();        // get all siblings
                break;
            // The recount uses a separate cursor that is closed at once, because the list keeps
            // its own.
            case 5:
                loadSiblingsOf(siblingId);
                cursor = db.queryChildren(mumId, refTextKey);
                siblingCount = cursor.getCount();
                cursor.close();
                updateAddButtons();
                break;
            case 6:
                updateMumImage();
                updateAddButtons();
                break;
            case 7:
                updateMumImage();
                updateDadImage();
                updateAddButtons();
                break;
            // Case 8 follows a child being added, picked or unlinked. The list and count are
            // refreshed, and when there is no dad the header text is chosen by the new count.
            case 8:
                reloadSiblingList();
                cursor = db.queryChildren(mumId, refTextKey);
                siblingCount = cursor.getCount();
                cursor.close();
                if (dadId == 0) {
                    if (siblingCount == 0) {
                        dadName.setText(getResources().getString(R.string.set_text_hubby));
                    } else {
                        dadName.setText(getResources().getString(R.string.set_text_hubby_dad));
                    }
                }
                updateAddButtons();
                break;
            default:
                break;
        }

        // Header names are refreshed on every resume so edits made elsewhere show up. The dad's
        // name is set only when his slot is visible and he exists; otherwise the text from
        // updateHeaders stays.
        if (mumId != 0) {
            mumName.setText(db.getDisplayName(mumId, refTextKey));
        }
        if ((dadView.getVisibility() == View.VISIBLE) && (dadId != 0))
            dadName.setText(db.getDisplayName(dadId, refTextKey));

        // Cleared before showFamilyOf because showFamilyOf calls onResume again; the cleared flag
        // makes that inner call skip this block.
        if (refreshPending) {
            refreshPending = false;
            showFamilyOf(contactId);
        }
    }

    /**
     * Chooses the mum slot image: the thumbnail file when the thumbnail flag is "Y" and the file
     * exists, else the female placeholder, and the add-mum icon when there is no mum. Each choice
     * is rounded before it is set.
     */
    private void updateMumImage() {
        if (mumId != 0) {
            if ((db.getWThumbnail(mumId)).equals("Y")) {
                // The path joins FamilyTreeUtils.familyPath with the stored file name; a flag of
                // "Y" with a missing file still falls back to the placeholder.
                String pathFile = FamilyTreeUtils.familyPath + db.getThumbnailFile(mumId);
                File f = new File(pathFile);
                if (f.exists()) { // thumbnail file exists
                    Bitmap bitmap = FamilyTreeUtils.decodeSampledBitmap(pathFile, thumbSize, thumbSize);
                    mumView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, bitmap));
                } else {
                    mumView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, femaleBitmap));
                }
            } else {
                mumView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, femaleBitmap));
            }
        } else {
            Bitmap addMumIcon = ((BitmapDrawable) ContextCompat.getDrawable(FamilyUnit.this, R.drawable.ic_add_mum)).getBitmap();
            mumView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, addMumIcon));
        }

    }

    /**
     * Same choice for the dad slot with the male placeholder. With no dad, the add-dad icon is set
     * only when the slot is visible, so a hidden slot keeps its old image.
     */
    private void updateDadImage() {
        if (dadId != 0) {
            if ((db.getWThumbnail(dadId)).equals("Y")) {
                String pathFile = FamilyTreeUtils.familyPath + db.getThumbnailFile(dadId);
                File f = new File(pathFile);
                if (f.exists()) { // thumbnail file exists
                    Bitmap bitmap = FamilyTreeUtils.decodeSampledBitmap(pathFile, thumbSize, thumbSize);
                    dadView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, bitmap));
                } else {
                    dadView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, maleBitmap));
                }
            } else {
                dadView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, maleBitmap));
            }
        } else {
            if (dadView.getVisibility() == View.VISIBLE) {
                Bitmap addDadIcon = ((BitmapDrawable) ContextCompat.getDrawable(FamilyUnit.this, R.drawable.ic_add_dad)).getBitmap();
                dadView.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, addDadIcon));
            }
        }
    }

    /**
     * Leaving the screen writes any drag reordering back before the adapter is lost.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (siblingOrderChanged) { // save sibling order changed
            saveSiblingOrder();
        }
    }

    /**
     * Writes each row's position as its sequence, counted from 1, in the adapter's order after
     * drops. For example, rows with ids 42, 17 and 8 get sequences 1, 2 and 3.
     */
    private void saveSiblingOrder() {
        int sequence;
        int listSize = siblingListView.getAdapter().getCount();
        for (int i = 0; i < listSize; i++) {
            sequence = i + 1; // new position + 1
            db.setSiblingSeq(siblingListView.getAdapter().getItemId(i), sequence);
            siblingOrderChanged = false;
        }
    }

    /**
     * Called when the activity is ready to be destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends database access for this instance; RefreshTask.refreshView checks isDestroyed so a
        // late result does not redraw after this.
        db.close();
    }

    /**
     * Dispatches taps on the header, reference and add buttons. The add paths first check the
     * contact limit, then open ContactCreate directly when no candidates exist, or an OptionDialog
     * offering create or pick otherwise.
     */
    @Override
    public void onClick(View view) {
        Cursor cursor;
        Intent intent;
        // Counted once per tap; only the licence checks below use it.
        int noOfContacts = db.countContacts();
        switch (view.getId()) {
            case R.id.add_son:
                // Unlicensed users with more than 100 contacts get the upgrade dialog, and the
                // break leaves the switch: 101 contacts is refused, 100 is allowed.
                if (!licensed) {
                    if (noOfContacts > 100) {
                        showUpgradeDialog(getResources().getString(R.string.upgrade_message_reminder));
                        break;
                    }
                }
                // Candidate sons are counted against dadId. With none, the picker is skipped and
                // ContactCreate opens at once with the mum's id, and the result returns as
                // ADD_SON_OR_DAUGHTER.
                cursor = db.queryRootMales(dadId, refTextKey);
                int noOfSons = cursor.getCount();
                cursor.close();
                if (noOfSons == 0) {
                    intent = new Intent(FamilyUnit.this, ContactCreate.class);
                    intent.putExtra("MUM_ID", mumId);
                    intent.putExtra("MEMBER_TO_ADD", "addSon");
                    intent.putExtra("ACTIVITY_TITLE", getString(R.string.opt_dia_text_plus_son));
                    startActivityForResult(intent, ADD_SON_OR_DAUGHTER);
                } else {
                    // Option 1 creates a new contact and option 2 picks an existing one; any other
                    // value does nothing. Both results come back through onActivityResult.
                    OptionDialog addDialog = new OptionDialog(FamilyUnit.this, "FamilyUnitAddContactOption", getString(R.string.opt_dia_text_plus_son),
                            getString(R.string.opt_dia_text_add_contact), getString(R.string.opt_dia_text_choose_existing_contact),
                            new OptionDialog.OptionDialogListener() {
                                @Override
                                public void onOptionSelected(int selected_option) {
                                    Intent intent;
                                    switch (selected_option) {
                                        case 1:
                                            intent = new Intent(FamilyUnit.this, ContactCreate.class);
                                            intent.putExtra("MUM_ID", mumId);
                                            intent.putExtra("MEMBER_TO_ADD", "addSon");
                                            intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_son));
                                            startActivityForResult(intent, ADD_SON_OR_DAUGHTER);
                                            break;
                                        case 2:
                                            // Picking a son passes DAD_ID while picking a daughter
                                            // passes MUM_ID, matching the ids used to count
                                            // candidates.
                                            intent = new Intent(FamilyUnit.this, AddMemberFromList.class);
                                            intent.putExtra("MEMBER_TO_ADD", "selectSon");
                                            intent.putExtra("DAD_ID", dadId);
                                            intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_son));
                                            startActivityForResult(intent, SELECT_SON_OR_DAUGHTER);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                    addDialog.show();
                }
                break;
            case R.id.add_daughter:
                if (!licensed) {
                    if (noOfContacts > 100) {
                        showUpgradeDialog(getResources().getString(R.string.upgrade_message_reminder));
                        break;
                    }
                }
                // Candidate daughters are counted against mumId rather than dadId.
                cursor = db.queryRootFemales(mumId, refTextKey);
                int noOfDaughters = cursor.getCount();
                cursor.close();
                if (noOfDaughters == 0) {
                    intent = new Intent(FamilyUnit.this, ContactCreate.class);
                    intent.putExtra("MUM_ID", mumId);
                    intent.putExtra("MEMBER_TO_ADD", "addDaughter");
                    intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_daughter));
                    startActivityForResult(intent, ADD_SON_OR_DAUGHTER);
                } else {
                    OptionDialog addDialog = new OptionDialog(FamilyUnit.this, "FamilyUnitAddContactOption",
                            getString(R.string.opt_dia_text_plus_daughter),
                            getString(R.string.opt_dia_text_add_contact), getString(R.string.opt_dia_text_choose_existing_contact),
                            new OptionDialog.OptionDialogListener() {
                                @Override
                                public void onOptionSelected(int selected_option) {
                                    Intent intent;
                                    switch (selected_option) {
                                        case 1:
                                            intent = new Intent(FamilyUnit.this, ContactCreate.class);
                                            intent.putExtra("MUM_ID", mumId);
                                            intent.putExtra("MEMBER_TO_ADD", "addDaughter");
                                            intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_daughter));
                                            startActivityForResult(intent, ADD_SON_OR_DAUGHTER);
                                            break;
                                        case 2:
                                            intent = new Intent(FamilyUnit.this, AddMemberFromList.class);
                                            intent.putExtra("MEMBER_TO_ADD", "selectDaughter");
                                            intent.putExtra("MUM_ID", mumId);
                                            intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_daughter));
                                            startActivityForResult(intent, SELECT_SON_OR_DAUGHTER);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                    addDialog.show();
                }
                break;
            // SetRelationship's result comes back as REF_RELATIONSHIP, which redraws only when the
            // reference contact or the language changed.
            case R.id.ref_setting:
                intent = new Intent(FamilyUnit.this, SetRelationship.class);
                startActivityForResult(intent, REF_RELATIONSHIP);
                break;
            // Jumps to the reference contact's family through showMember; nothing happens when no
            // reference contact is set.
            case R.id.ref_name:
                long refId = db.getRefId();
                if (refId != 0) {
                    showMember(refId);
                }
                break;
            case R.id.wives_view:
                // cycle to the next wife of the dad
                if (wifeIndex < wifeIds.length) {
                    wifeIndex++;
                    // With three wives, index 2 becomes 3, which equals the length and wraps to 0,
                    // so wifeIds[0] is shown. The add buttons then follow the new mum.
                    if (wifeIndex == wifeIds.length) {
                        wifeIndex = 0;
                    }
                    switchWife(wifeIds[wifeIndex]);
                    updateAddButtons();
                }
                break;
            case R.id.dad_view:
                // With a dad, this shows his contact dialog; otherwise it starts adding one for
                // the current mum.
                if (dadId != 0) {
                    showMemberOptions(dadId, "DadView");
                } else {  //-- add dad
                    if (!licensed) {
                        if (noOfContacts > 100) {
                            showUpgradeDialog(getResources().getString(R.string.upgrade_message_reminder));
                            break;
                        }
                    }
                    // Collects the mum's mum, that woman's husband, and each of their mums for the
                    // candidate query. When the mum has no mum of her own, all four stay 0.
                    mumMumId = db.getMumId(mumId);
                    mumDadId = 0;
                    mumMumMumId = 0;
                    mumDadMumId = 0;
                    if (mumMumId != 0) {
                        mumDadId = db.getHubbyId(mumMumId);
                        if (mumDadId != 0)
                            mumDadMumId = db.getMumId(mumDadId);
                        mumMumMumId = db.getMumId(mumMumId);
                    }
                    Cursor cursor12 = db.queryMaleCandidates(mumId, mumMumId, mumMumMumId, mumDadMumId, mumDadId, refTextKey);
                    int noOfDads = cursor12.getCount();
                    cursor12.close();
                    // No candidate men: go straight to ContactCreate, titled with the current dad
                    // header text.
                    if (noOfDads == 0) {
                        intent = new Intent(FamilyUnit.this, ContactCreate.class);
                        intent.putExtra("MUM_ID", mumId);
                        intent.putExtra("MEMBER_TO_ADD", "addDad");
                        intent.putExtra("ACTIVITY_TITLE", dadName.getText());
                        startActivityForResult(intent, ADD_DAD_HASDAD);
                    } else {
                        OptionDialog addDialog = new OptionDialog(FamilyUnit.this, "FamilyUnitAddContactOption",
                                (dadName.getText()).toString(),
                                getString(R.string.opt_dia_text_add_contact), getString(R.string.opt_dia_text_choose_existing_contact),
                                new OptionDialog.OptionDialogListener() {
                                    @Override
                                    public void onOptionSelected(int selected_option) {
                                        Intent intent;
                                        switch (selected_option) {
                                            case 1:
                                                intent = new Intent(FamilyUnit.this, ContactCreate.class);
                                                intent.putExtra("MUM_ID", mumId);
                                                intent.putExtra("MEMBER_TO_ADD", "addDad");
                                                intent.putExtra("ACTIVITY_TITLE", dadName.getText());
                                                startActivityForResult(intent, ADD_DAD_HASDAD);
                                                break;
                                            case 2:
                                                intent = new Intent(FamilyUnit.this, AddMemberFromList.class);
                                                intent.putExtra("MEMBER_TO_ADD", "selectDad");
                                                intent.putExtra("MUM_ID", mumId);
                                                intent.putExtra("MUM_S_MUM_ID", mumMumId);
                                                intent.putExtra("MUM_S_MUM_S_MUM_ID", mumMumMumId);
                                                intent.putExtra("MUM_S_DAD_S_MUM_ID", mumDadMumId);
                                                intent.putExtra("MUM_S_DAD_ID", mumDadId);
                                                intent.putExtra("ACTIVITY_TITLE", dadName.getText());
                                                startActivityForResult(intent, SELECT_DAD);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } );
                        addDialog.show();
                    }
                }
                break;
            case R.id.mum_view:
                // With a mum, this shows her contact dialog; otherwise it starts adding one,
                // choosing candidates by whether a dad is already set.
                if (mumId != 0) {
                    showMemberOptions(mumId, "MumView");
                } else {  //-- add mum
                    if (!licensed) {
                        if (noOfContacts > 100) {
                            showUpgradeDialog(getResources().getString(R.string.upgrade_message_reminder));
                            break;
                        }
                    }
                    // No dad: women are counted against the lone member, and the result returns as
                    // ADD_MUM_NODAD or SELECT_MUM_NODAD, both of which link that member to the new
                    // mum.
                    if (dadId == 0) {
                        Cursor cursor1 = db.queryFemales(oneSiblingId, refTextKey);
                        int noOfMums = cursor1.getCount();
                        cursor1.close();
                        if (noOfMums == 0) {
                            intent = new Intent(FamilyUnit.this, ContactCreate.class);
                            intent.putExtra("MEMBER_TO_ADD", "addMum1NoDad");
                            intent.putExtra("ACTIVITY_TITLE", mumName.getText());
                            startActivityForResult(intent, ADD_MUM_NODAD);
                        } else {
                            OptionDialog addDialog = new OptionDialog(FamilyUnit.this, "FamilyUnitAddContactOption", (mumName.getText()).toString(),
                                    getString(R.string.opt_dia_text_add_contact), getString(R.string.opt_dia_text_choose_existing_contact),
                                    new OptionDialog.OptionDialogListener() {
                                        @Override
                                        public void onOptionSelected(int selected_option) {
                                            Intent intent;
                                            switch (selected_option) {
                                                case 1:
                                                    intent = new Intent(FamilyUnit.this, ContactCreate.class);
                                                    intent.putExtra("MEMBER_TO_ADD", "addMum1NoDad");
                                                    intent.putExtra("ACTIVITY_TITLE", mumName.getText());
                                                    startActivityForResult(intent, ADD_MUM_NODAD);
                                                    break;
                                                case 2:
                                                    intent = new Intent(FamilyUnit.this, AddMemberFromList.class);
                                                    intent.putExtra("MEMBER_TO_ADD", "selectMum1NoDad");
                                                    intent.putExtra("ONE_SIBLING_ID", oneSiblingId);
                                                    intent.putExtra("ACTIVITY_TITLE", mumName.getText());
                                                    startActivityForResult(intent, SELECT_MUM_NODAD);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                            addDialog.show();
                        }
                    } else {   //-- add mum when dad exists
                        // A dad exists: candidate wives are counted against him, and the result
                        // returns as ADD_MUM_HASDAD or SELECT_WIFE, which add the spouse link.
                        Cursor cursor2 = db.queryFemaleSpouseCandidates(dadId, refTextKey);
                        int noOfWives = cursor2.getCount();
                        cursor2.close();
                        if (noOfWives == 0) {
                            intent = new Intent(FamilyUnit.this, ContactCreate.class);
                            intent.putExtra("MEMBER_TO_ADD", "addMum1WithDad");
                            intent.putExtra("ACTIVITY_TITLE", mumName.getText());
                            startActivityForResult(intent, ADD_MUM_HASDAD);
                        } else {
                            OptionDialog addDialog = new OptionDialog(FamilyUnit.this, "FamilyUnitAddContactOption", (mumName.getText()).toString(),
                                    getString(R.string.opt_dia_text_add_contact), getString(R.string.opt_dia_text_choose_existing_contact),
                                    new OptionDialog.OptionDialogListener() {
                                        @Override
                                        public void onOptionSelected(int selected_option) {
                                            Intent intent;
                                            switch (selected_option) {
                                                case 1:
                                                    intent = new Intent(FamilyUnit.this, ContactCreate.class);
                                                    intent.putExtra("MEMBER_TO_ADD", "addMum1WithDad");
                                                    intent.putExtra("ACTIVITY_TITLE", mumName.getText());
                                                    startActivityForResult(intent, ADD_MUM_HASDAD);
                                                    break;
                                                case 2:
                                                    // The dad's own mum id goes to the picker as
                                                    // DAD_S_MUM_ID.
                                                    long dadsMumId = db.getMumId(dadId);
                                                    intent = new Intent(FamilyUnit.this, AddMemberFromList.class);
                                                    intent.putExtra("MEMBER_TO_ADD", "selectMum1WithDad");
                                                    intent.putExtra("DAD_S_MUM_ID", dadsMumId);
                                                    intent.putExtra("ACTIVITY_TITLE", mumName.getText());
                                                    startActivityForResult(intent, SELECT_WIFE);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                            addDialog.show();
                        }
                    }
                }
                break;
            // Mum's down arrow blanks the header and saves any reordering. It then flies the mum's
            // image from her slot to the bottom line and calls showMember(mumId), which shows the
            // family in which she is a child.
            case R.id.mum_down:
                hideFamilyViews();
                if (siblingOrderChanged) {
                    saveSiblingOrder();
                }

                View parentLayout1 = mumView.getRootView().
                        findViewById(android.R.id.content);
                int[] offset1 = new int[2];
                parentLayout1.getLocationInWindow(offset1);
                int[] imagePos1 = new int[2];
                mumView.getLocationInWindow(imagePos1);

                // Window positions minus the content view's window position give positions inside
                // the content area, which serve as translation values for animView.
                int dxFrom1 = imagePos1[0] - offset1[0];
                int dyFrom1 = imagePos1[1] - offset1[1];

                View parentLayout2 = lineBottom.getRootView().
                        findViewById(android.R.id.content);
                int[] offset2 = new int[2];
                parentLayout2.getLocationInWindow(offset2);
                int[] imagePos2 = new int[2];
                lineBottom.getLocationInWindow(imagePos2);

                int px2 = FamilyTreeUtils.dpToPx(FamilyUnit.this, 5);
                // The target sits 5dp left of and 3dp above the bottom line. If lineBottom is at
                // (40, 828) inside the content area and dpToPx gives 10 and 6, the image ends at
                // (30, 822).
                int dxTo1 = (imagePos2[0] - offset2[0] - px2);
                int px3 = FamilyTreeUtils.dpToPx(FamilyUnit.this, 3);
                int dyTo1 = (imagePos2[1] - offset2[1] - px3);

                // Both axes run for 1000 ms together, so the image moves in a straight line.
                ObjectAnimator XAnimator1 = ObjectAnimator.ofFloat(animView, "translationX", dxFrom1, dxTo1);
                XAnimator1.setDuration(1000);
                ObjectAnimator YAnimator1 = ObjectAnimator.ofFloat(animView, "translationY", dyFrom1, dyTo1);
                YAnimator1.setDuration(1000);

                final AnimatorSet animSet1 = new AnimatorSet();
                animSet1.play(XAnimator1).with(YAnimator1);
                animSet1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The cast expects mumView to hold a BitmapDrawable, which updateMumImage
                        // sets through setImageBitmap.
                        Bitmap thumbBitmap1 = ((BitmapDrawable) mumView.getDrawable()).getBitmap();
                        animView.setVisibility(View.VISIBLE);
                        animView.setImageBitmap(thumbBitmap1);
                        // The reference name and settings button are disabled while the image
                        // flies, and are enabled again once the new family is shown.
                        setNameButtonsEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animView.setVisibility(View.INVISIBLE);
                        // mumId is read when the animation ends, 1000 ms after the tap.
                        showMember(mumId);
                        setNameButtonsEnabled(true);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animSet1.start();
                break;
            // Dad's down arrow follows the same sequence with the dad's image, ending in
            // showMember(dadId).
            case R.id.dad_down:
                hideFamilyViews();
                if (siblingOrderChanged) {
                    saveSiblingOrder();
                }

                View parentLayout3 = dadView.getRootView().
                        findViewById(android.R.id.content);
                int[] offset3 = new int[2];
                parentLayout3.getLocationInWindow(offset3);
                int[] imagePos3 = new int[2];
                dadView.getLocationInWindow(imagePos3);

                int dxFrom2 = imagePos3[0] - offset3[0];
                int dyFrom2 = imagePos3[1] - offset3[1];

                View parentLayout4 = lineBottom.getRootView().
                        findViewById(android.R.id.content);
                int[] offset4 = new int[2];
                parentLayout4.getLocationInWindow(offset4);
                int[] imagePos4 = new int[2];
                lineBottom.getLocationInWindow(imagePos4);

                int px4 = FamilyTreeUtils.dpToPx(FamilyUnit.this, 5);
                int dxTo2 = (imagePos4[0] - offset4[0] - px4);
                int px5 = FamilyTreeUtils.dpToPx(FamilyUnit.this, 3);
                int dyTo2 = (imagePos4[1] - offset4[1] - px5);

                ObjectAnimator XAnimator2 = ObjectAnimator.ofFloat(animView, "translationX", dxFrom2, dxTo2);
                XAnimator2.setDuration(1000);
                ObjectAnimator YAnimator2 = ObjectAnimator.ofFloat(animView, "translationY", dyFrom2, dyTo2);
                YAnimator2.setDuration(1000);

                final AnimatorSet animSet2 = new AnimatorSet();
                animSet2.play(XAnimator2).with(YAnimator2);
                animSet2.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The cast expects dadView to hold a BitmapDrawable, which updateDadImage
                        // sets through setImageBitmap.
                        Bitmap thumbBitmap = ((BitmapDrawable) dadView.getDrawable()).getBitmap();
                        animView.setVisibility(View.VISIBLE);
                        animView.setImageBitmap(thumbBitmap);
                        setNameButtonsEnabled(false);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animView.setVisibility(View.INVISIBLE);
                        showMember(dadId);
                        setNameButtonsEnabled(true);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animSet2.start();
                break;
        }
    }

    /**
     * Toggles the two controls on the reference row that lead elsewhere; each transition animation
     * turns them off at its start and back on at its end.
     */
    private void setNameButtonsEnabled(boolean enabled) {
        refName.setEnabled(enabled);
        refSettingButton.setEnabled(enabled);
    }

    /**
     * Registered only for the wives stack in setupViews. No menu items are added: the long press
     * opens RearrangeWives for the dad, and its result returns as EDIT_WIFE_SEQUENCE.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (view.getId() == R.id.wives_view) {         // onLongClick of wives
            Intent intent = new Intent(FamilyUnit.this, RearrangeWives.class);
            intent.putExtra("DAD_ID", dadId);
            startActivityForResult(intent, EDIT_WIFE_SEQUENCE);
        }
    }

    /**
     * Runs before the activity's own resume, so a viewState or flag set here without calling
     * onResume is acted on when the activity resumes; most branches call onResume at once anyway.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Cursor cursor;
        switch (requestCode) {
            // The new contact becomes the dad. Setting rChanged to "Y" before onResume makes that
            // same onResume start RefreshTask.
            case ADD_DAD_HASDAD:
                if (resultCode == RESULT_OK) {
                    dadId = intent.getExtras().getLong("CONTACT_ID");
                    db.setRChanged("Y");
                    dadView.setVisibility(View.VISIBLE);
                    viewState = "dadView";
                    onResume();
                }
                break;
            // The first row is the lone member, who becomes a child of the new mum, and her
            // husband, if any, becomes the dad. "refreshMumDadViewAndSiblingsButton" redraws both
            // images before the list, headers and wives stack are reloaded.
            case ADD_MUM_NODAD:
                if (resultCode == RESULT_OK) {
                    mumId = intent.getExtras().getLong("CONTACT_ID");
                    long siblingId = (siblingListView.getItemIdAtPosition(0));
                    try {
                        db.setRChanged("Y");
                        db.setMumAndSiblingSeq(mumId, siblingId);
                        cursor = db.queryChildren(mumId, refTextKey);
                        siblingCount = cursor.getCount();
                        cursor.close();
                        dadId = db.getHubbyId(mumId);
                        dadView.setVisibility(View.VISIBLE);
                        viewState = "refreshMumDadViewAndSiblingsButton";
                        onResume();
                        reloadSiblingList();
                        updateHeaders(mumId, dadId, siblingCount);
                        updateWivesButton();
                        wifeIndex = 1;
                    } catch (Exception ex) {
                    }
                }
                break;
            // The new contact becomes the dad's wife and the mum on screen; her image is redrawn,
            // then the list is reloaded for her children.
            case ADD_MUM_HASDAD:
                if (resultCode == RESULT_OK) {
                    mumId = intent.getExtras().getLong("CONTACT_ID");
                    try {
                        db.setRChanged("Y");
                        db.insertSpouse(mumId, dadId);
                        viewState = "refreshMumViewAndSiblingsButton";
                        onResume();
                        reloadSiblingList();
                        updateWivesButton();
                        wifeIndex = 1;
                    } catch (Exception ex) {
                    }
                }
                break;
            // Both add-wife routes return here. The returned contact becomes the mum and the dad's
            // spouse, and rChanged is set only when the dad's RCode is "1001".
            case ADD_WIVE:
                if (resultCode == RESULT_OK) {  // Add wife
                    mumId = intent.getExtras().getLong("CONTACT_ID");
                    try {
                        db.insertSpouse(mumId, dadId);

                        if ((db.getRCode(dadId)).equals("1001")) {
                            db.setRChanged("Y");
                        }
                        mumName.setText(db.getDisplayName(mumId, refTextKey));
                        viewState = "refreshMumViewAndSiblingsButton";
                        onResume();
                        reloadSiblingList();
                        updateWivesButton();
                        wifeIndex = 1;
                    } catch (Exception e) {
                        Log.i("FamilyUnit", e.getMessage());
                    }
                }
                break;
            // Runs whatever the result code, so cancelling ContactCreate still reloads the list
            // and count.
            case ADD_SON_OR_DAUGHTER:
                db.setRChanged("Y");
                viewState = "addOrSelectSonOrDaughter";
                onResume();
                break;
            // After an edit only the header name is refreshed; the image waits for a later
            // targeted redraw.
            case EDIT_DAD:
                dadName.setText(db.getDisplayName(dadId, refTextKey));
                break;
            case EDIT_MUM:
                mumName.setText(db.getDisplayName(mumId, refTextKey));
                break;
            // With a mum, all her children are reloaded; without one, siblingId, set when the edit
            // was chosen, is reloaded alone.
            case EDIT_SIBLING:
                if (mumId != 0) {
                    reloadSiblingList();
                }
                if (mumId == 0) {
                    viewState = "oneSiblingView";
                    onResume();
                }

                break;
            // The FamilyTree screen may change the focus member: on RESULT_OK contactId is
            // replaced. In either case both flags make the following resume rebuild the screen and
            // call showFamilyOf.
            case EDIT_CONTACT:
                if (resultCode == RESULT_OK) {
                    contactId = intent.getExtras().getLong("CONTACT_ID");
                    initPending = true;
                    refreshPending = true;
                } else {
                    initPending = true;
                    refreshPending = true;
                }
                break;
            // Reads the wives again in their new order and finds where the current mum now sits.
            // For example, wives 7, 3 and 9 with mum 3 give wifeIndex 1. The screen is then
            // rebuilt on the next resume.
            case EDIT_WIFE_SEQUENCE:
                Cursor cursor1 = db.queryWives(dadId);
                wifeIds = new int[cursor1.getCount()];
                cursor1.moveToFirst();
                for (int i = 0; i < wifeIds.length; i++) {
                    wifeIds[i] = cursor1.getInt(0);
                    if (cursor1.getInt(0) == mumId)
                        wifeIndex = i;
                    cursor1.moveToNext();
                }
                cursor1.close();

                if (resultCode == RESULT_OK) {
                    contactId = intent.getExtras().getLong("CONTACT_ID");
                    initPending = true;
                    refreshPending = true;
                } else {
                    initPending = true;
                    refreshPending = true;
                }
                break;
            // Redraws only when the reference contact or the language changed. Without a mum, a
            // single row is reloaded as "oneSiblingView"; any other row count uses "noRefresh",
            // which onResume maps to no targeted step.
            case REF_RELATIONSHIP:      // settings of relationship to ref
                if (resultCode == RESULT_OK) {

                    Bundle bundle = intent.getExtras();
                    long refId = bundle.getLong("REF_ID");
                    long oldRefId = bundle.getLong("OLD_REF_ID");
                    boolean changeLang = bundle.getBoolean("LANG_CODE_CHANGED");

                    boolean changeRef = refId != oldRefId;
                    if (changeRef || changeLang) {
                        db.setRChanged("Y");
                        if (mumId == 0) { // only one sibling
                            if ((siblingListView.getAdapter().getCount()) == 1) {
                                viewState = "oneSiblingView";
                                siblingId = siblingListView.getAdapter().getItemId(0);
                            } else {
                                viewState = "noRefresh";
                            }
                        } else {
                            viewState = "addOrSelectSonOrDaughter";
                        }
                        onResume();     // refresh records
                    }

                }
                break;
            // A returned id of 0 clears the dad slot. Otherwise the dad is linked to the mum, a
            // RefreshTask starts when a reference contact is set, and the dad image is redrawn.
            case SELECT_DAD:
                if (resultCode == RESULT_OK) {
                    dadId = intent.getExtras().getLong("CONTACT_ID");
                    if (dadId == 0) {
                        dadName.setText("");
                        dadView.setVisibility(View.INVISIBLE);
                    } else {
                        db.insertSpouse(mumId, dadId);
                        db.setRChanged("Y");
                        dadView.setVisibility(View.VISIBLE);
                        long refId = db.getRefId();
                        if (refId != 0) {
                            RefreshTask refreshTask = new RefreshTask();
                            refreshTask.execute(refId);
                        }
                        viewState = "dadView";
                        onResume();
                    }
                    updateWivesButton();
                }
                break;
            // Same linking as ADD_MUM_NODAD, but the mum is an existing contact; the add buttons
            // are updated before "mumDadView" redraws both images.
            case SELECT_MUM_NODAD:
                if (resultCode == RESULT_OK) {
                    mumId = intent.getExtras().getLong("CONTACT_ID");
                    long siblingId = (siblingListView.getItemIdAtPosition(0));
                    db.setRChanged("Y");
                    db.setMumAndSiblingSeq(mumId, siblingId);
                    cursor = db.queryChildren(mumId, refTextKey);
                    siblingCount = cursor.getCount();
                    cursor.close();
                    updateAddButtons();
                    dadId = db.getHubbyId(mumId);
                    reloadSiblingList();
                    updateHeaders(mumId, dadId, siblingCount); // set names of mum and dad
                    viewState = "mumDadView";
                    onResume();
                }
                break;
            // An existing contact becomes the dad's wife and the mum on screen, then her image,
            // the list and the wives stack are refreshed.
            case SELECT_WIFE:
                if (resultCode == RESULT_OK) {
                    mumId = intent.getExtras().getLong("CONTACT_ID");
                    db.insertSpouse(mumId, dadId);
                    db.setRChanged("Y");
                    mumName.setText(db.getDisplayName(mumId, refTextKey));
                    viewState = "refreshMumViewAndSiblingsButton";
                    onResume();
                    reloadSiblingList();
                    updateWivesButton();
                    wifeIndex = 1;
                }
                break;
            // The picked child is linked to the current mum, then case 8 reloads the list and
            // count.
            case SELECT_SON_OR_DAUGHTER:
                if (resultCode == RESULT_OK) {
                    long childId = intent.getExtras().getLong("CONTACT_ID");
                    db.setMumAndSiblingSeq(mumId, childId);
                    db.setRChanged("Y");
                    viewState = "addOrSelectSonOrDaughter";
                    onResume();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called to show the wives stack when the dad has more than one wife, loading the ids of the wives.
     */
    private void updateWivesButton() {
        // The stack shows only for a dad with at least two wives; wifeIds is then refilled in
        // query order and wifeIndex reset to 0. With one wife, none, or no dad, both stack views
        // are hidden and wifeIds keeps its earlier contents.
        ImageView wivesButton = findViewById(R.id.wives_view);

        if (dadId != 0) {
            Cursor cursor = db.queryWives(dadId);
            int noOfWives = cursor.getCount();
            if (noOfWives > 1) {
                wifeIds = new int[noOfWives];
                cursor.moveToFirst();
                for (int i = 0; i < wifeIds.length; i++) {
                    wifeIds[i] = cursor.getInt(0);
                    cursor.moveToNext();
                }
                wivesButton.setVisibility(View.VISIBLE);
                longShortView.setVisibility(View.VISIBLE);
                // The click listener is attached only when the stack is shown, so taps reach the
                // wife-cycling code in onClick.
                wivesButton.setOnClickListener(FamilyUnit.this);
                wifeIndex = 0;
            } else {
                wivesButton.setVisibility(View.INVISIBLE);
                longShortView.setVisibility(View.INVISIBLE);
            }
            cursor.close();
        } else {
            wivesButton.setVisibility(View.INVISIBLE);
            longShortView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called to show a selected contact in the Family Unit screen.
     *
     * @param memberId of the selected contact.
     */
    private void showMember(long memberId) {
        // Shows memberId as a child: contactId becomes the member's mum and the list her children.
        // For example, member 12 whose mum is 5 gives contactId 5; a member with no mum is listed
        // alone with no parents.
        mumId = db.getMumId(memberId);

        if (mumId != 0) {
            contactId = mumId;
        } else {
            contactId = memberId;
        }
        Cursor cursor;
        if (mumId == 0) {
            dadId = 0;
            siblingCount = 1;
            oneSiblingId = memberId;
            cursor = db.queryContactWithField(memberId, refTextKey);
        } else {
            dadId = db.getHubbyId(mumId);
            cursor = db.queryChildren(mumId, refTextKey);
            siblingCount = cursor.getCount();
        }
        updateHeaders(mumId, dadId, siblingCount);
        SiblingAdapter siblingAdapter = new SiblingAdapter(FamilyUnit.this, cursor);
        setSiblingAdapter(siblingAdapter);
        // "mumDadView" draws both header images, and the reset to "noView" keeps a later resume
        // from redrawing them again.
        viewState = "mumDadView";
        onResume();
        viewState = "noView";
        updateWivesButton();
        updateAddButtons();
    }

    /**
     * Called to show the mum and dad of a selected child/sibling in the Family Unit screen.
     *
     * @param memberId of the selected contact.
     */
    private void showFamilyOf(long memberId) {
        // Shows memberId as a parent: a male becomes the dad with getWifeId's answer as mum, and
        // anyone else becomes the mum with her husband as dad. The dad slot is made visible first,
        // and updateHeaders hides it again when neither parent is set.
        dadView.setVisibility(View.VISIBLE);
        if (db.isMale(memberId)) {
            dadId = memberId;
            mumId = db.getWifeId(memberId);
        } else {
            mumId = memberId;
            dadId = db.getHubbyId(memberId);
        }
        Cursor cursor;
        if (mumId == 0) {
            // With no mum, queryChildren receives Integer.MAX_VALUE as the mum id instead of 0.
            cursor = db.queryChildren(Integer.MAX_VALUE, refTextKey);
        } else {
            cursor = db.queryChildren(mumId, refTextKey);
            siblingCount = cursor.getCount();
        }
        updateHeaders(mumId, dadId, siblingCount);
        SiblingAdapter siblingAdapter = new SiblingAdapter(FamilyUnit.this, cursor);
        setSiblingAdapter(siblingAdapter);
        viewState = "mumDadView";
        onResume();
        viewState = "noView";
        updateWivesButton();
        updateAddButtons();
    }

    /**
     * Called to display the appropriate headers (including links for adding or selecting) of the mum and dad.
     *
     * @param mumId        of the mum, 0 if none.
     * @param dadId        of the dad, 0 if none.
     * @param siblingCount is the number of rows in the siblings list.
     */
    private void updateHeaders(long mumId, long dadId, int siblingCount) {
        // update headers
        String relation;
        // Four cases. No parents shows the add-mum text and hides the dad slot; a dad alone shows
        // the add-wife text and his name. A mum alone picks an add-husband text by siblingCount;
        // both parents show their display names.
        if (mumId == 0) {
            if (dadId == 0) {
                mumName.setText(getResources().getString(R.string.set_text_mum));
                dadView.setVisibility(View.INVISIBLE);
                dadName.setText("");
            } else {
                mumName.setText(getResources().getString(R.string.set_text_wife));
                dadView.setVisibility(View.VISIBLE);
                // A blank relation field shows the bare name; otherwise the relation follows it in
                // brackets, so name N with relation R shows "N (R)".
                relation = db.getContactField(dadId, refTextKey);
                if (relation.equals("")) { // dad may have no relation to ref contact, thus getting blank field entry
                    dadName.setText(db.getContactName(dadId));
                } else {
                    relation = db.getContactName(dadId) + " (" + relation + ")";
                    dadName.setText(relation);
                }
            }
        } else {
            mumName.setText(db.getDisplayName(mumId, refTextKey));
            dadView.setVisibility(View.VISIBLE);
            if (dadId == 0) { // need to plus a dad

                if (siblingCount == 0) {
                    dadName.setText(getResources().getString(R.string.set_text_hubby));
                } else {
                    dadName.setText(getResources().getString(R.string.set_text_hubby_dad));
                }
            } else {
                dadName.setText(db.getDisplayName(dadId, refTextKey));
            }
        }
    }

    /**
     * Called to hide views ready for the animation of the icons when the family unit changes.
     */
    private void hideFamilyViews() {
        // Blanks the header and buttons while an image flies. onResume, updateHeaders,
        // updateWivesButton and updateAddButtons show them again after the new family loads.
        addSonButton.setVisibility(View.INVISIBLE);
        addDaughterButton.setVisibility(View.INVISIBLE);
        wivesButton.setVisibility(View.INVISIBLE);
        longShortView.setVisibility(View.INVISIBLE);
        mumDownButton.setVisibility(View.INVISIBLE);
        dadDownButton.setVisibility(View.INVISIBLE);
        mumView.setVisibility(View.INVISIBLE);
        dadView.setVisibility(View.INVISIBLE);
        mumName.setText(null);
        dadName.setText(null);
    }

    /**
     * Called to show the appropriate options for the selected contact.
     *
     * @param memberId of the contact.
     * @param viewType - either "DadView", "MumView" or "SiblingView".
     */
    private void showMemberOptions(final long memberId, final String viewType) {

        // Only the dad slot reports wives, and that flag is passed to the dialog for its wife
        // option.
        Boolean hasWives;
        if (viewType.equals("DadView")) {
            Cursor cursor = db.queryWives(memberId);
            int numberWives = cursor.getCount();
            cursor.close();
            hasWives = numberWives > 0;
        } else {
            hasWives = false;
        }
        // called when a particular contact is displayed (by clicking on thumbnail)
        Cursor cursor2 = db.queryContactDetails(memberId);
        // Columns 0 to 5 are name, phone, gender, photo flag, thumbnail file name and remarks; the
        // cursor is closed before the dialog opens.
        String name = cursor2.getString(0);
        String hp = cursor2.getString(1);
        String gender = cursor2.getString(2);

        String hasPhoto = cursor2.getString(3);
        String pathFile = FamilyTreeUtils.familyPath + cursor2.getString(4);
        String remarks = cursor2.getString(5);
        cursor2.close();

        // A blank or whitespace-only number, or a device that cannot call, hides the phone action.
        Boolean hasPhone = (!(hp.trim().isEmpty())) && canCall;
        ContactDialog contactDialog = new ContactDialog(FamilyUnit.this, name, hasPhone, hasWives,
                false, gender, hasPhoto, pathFile, remarks, new ContactDialog.ContactDialogListener() {
            @Override
            public void onActionSelected(int option) {
                Intent intent;
                switch (option) {
                    // Members with timelines open the detail or summary screen according to
                    // "isMainDetail", which defaults to detail; others open the add screen with
                    // TLINE_ID 0.
                    case R.id.ib_timeline:
                        boolean hasTlines = db.hasTlines(memberId);
                        if (hasTlines) {
                            if(prefs.getBoolean("isMainDetail", true)) {
                                intent = new Intent(FamilyUnit.this, TlineMainDetail.class);
                            } else {
                                intent = new Intent(FamilyUnit.this, TlineMainSummary.class);
                            }
                            intent.putExtra("CONTACT_ID", memberId);
                        } else {    // open new tline
                            intent = new Intent(FamilyUnit.this, TlineAddEdit.class);
                            intent.putExtra("FROM_ACTIVITY", "familyUnit");
                            intent.putExtra("ADD_EDIT", "Add");
                            intent.putExtra("CONTACT_ID", memberId);
                            intent.putExtra("TLINE_ID", 0);
                        }
                        startActivity(intent);
                        break;
                    case R.id.ib_remarks:
                        intent = new Intent(FamilyUnit.this, Remarks.class);
                        intent.putExtra("CONTACT_ID", memberId);
                        startActivity(intent);
                        break;
                    case R.id.ib_picture:
                        Cursor cursor = db.queryPhotos(memberId);
                        int noOfPhotos = cursor.getCount();
                        // Rows whose file is gone are deleted and the photos queried again, so the
                        // count reflects only files that exist. Three rows with one missing file
                        // leave two, and PhotoShow opens; none left opens PhotoAdd.
                        if (noOfPhotos > 0) { // first check files exist and db records for them
                            for (int i = 0; i < noOfPhotos; i++) { // check for records
                                cursor.moveToPosition(i);
                                File f = new File(cursor.getString(1)); // photoPath
                                if (!f.exists()) {
                                    db.deletePhoto(cursor.getLong(0));
                                }
                            }
                            cursor.close();
                            cursor = db.queryPhotos(memberId); // refresh
                            noOfPhotos = cursor.getCount();
                        }
                        cursor.close();
                        if (noOfPhotos > 0) {
                            intent = new Intent(FamilyUnit.this, PhotoShow.class);
                            intent.putExtra("CONTACT_ID", memberId);
                            startActivity(intent);
                        } else {
                            intent = new Intent(FamilyUnit.this, PhotoAdd.class);
                            intent.putExtra("CONTACT_ID", memberId);
                            intent.putExtra("FROM_ACTIVITY", "mainActivity");
                            startActivity(intent);
                        }
                        break;
                    // CreateThumbnail starts without a result, so viewState is set here for the
                    // resume that follows its return. That resume redraws the slot or row whose
                    // image may have changed.
                    case R.id.ib_camera:
                        intent = new Intent (FamilyUnit.this, CreateThumbnail.class);
                        intent.putExtra("CONTACT_ID", memberId);
                        startActivity(intent);
                        switch (viewType) {
                            case "MumView":
                                viewState = "mumView";
                                break;
                            case "DadView":
                                viewState = "dadView";
                                break;
                            case "SiblingView":
                                siblingId = memberId;
                                if (mumId != 0) {
                                    viewState = "allSiblingView";
                                } else {
                                    viewState = "oneSiblingView";
                                }
                                break;
                            default:
                                break;
                        }

                        break;
                    // Returns as EDIT_CONTACT, which rebuilds the screen on the next resume.
                    case R.id.ib_family_tree:
                        intent = new Intent (FamilyUnit.this, FamilyTree.class);
                        intent.putExtra("CONTACT_ID", memberId);
                        intent.putExtra("PARENT_ACTIVITY", "FamilyUnit");
                        startActivityForResult(intent, EDIT_CONTACT);
                        break;
                    case R.id.ib_edit:
                        showEditOptions(memberId, viewType);
                        break;
                    // Same contact limit as the other add actions before the wife options open.
                    case R.id.ib_add_mum2:  //-- contact already has wife, add/select wife
                        int noOfContacts = db.countContacts();
                        if (!licensed) {
                            if (noOfContacts > 100) {
                                showUpgradeDialog(getResources().getString(R.string.upgrade_message_reminder));
                                break;
                            }
                        }
                        showAddWifeOptions(memberId);
                        break;
                    case R.id.ib_phone:
                        try {
                            // From API 23 the call needs a runtime permission; when it is missing,
                            // the member is remembered and the call is made once the request is
                            // answered. Any exception on either path shows the phone warning toast
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                int hasPermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
                                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                                    String hp = "tel:" + db.getHp(memberId);
                                    intent = new Intent(Intent.ACTION_CALL, Uri.parse(hp));
                                    startActivity(intent);
                                } else {
                                    callMemberId = memberId;
                                    ActivityCompat.requestPermissions(FamilyUnit.this,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            REQUEST_PERMISSION
                                    );
                                }
                            } else {    // SDK less than 23
                                // Below API 23 the permission is granted at install, so the call
                                // starts directly.
                                String hp = "tel:" + db.getHp(memberId);
                                intent = new Intent(Intent.ACTION_CALL, Uri.parse(hp));
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            Toast.makeText(FamilyUnit.this,
                                    getResources().getString(R.string.phone_warning_on_tablet),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }
        );
        contactDialog.show();
    }

    /**
     * Called to show the required edit options for the selected contact.
     *
     * @param memberId of the contact.
     * @param viewType - either "DadView", "MumView" or "SiblingView".
     */
    private void showEditOptions(final long memberId, final String viewType) {
        // Option 1 opens ContactEdit; the sibling path sends memberId, while the mum and dad paths
        // send the current mumId or dadId. Option 2 removes the member's link in this family.
        final String memberName = db.getContactName(memberId);
        OptionDialog editDialog = new OptionDialog(FamilyUnit.this, "FamilyUnitContactEditOption", memberName, getString(R.string.opt_dia_text_edit_contact_data),
                getString(R.string.opt_dia_text_remove_member), new OptionDialog.OptionDialogListener() {
            @Override
            public void onOptionSelected(int selected_option) {
                Intent intent;
                Cursor cursor;
                switch (selected_option) {
                    case 1:
                        switch (viewType) {
                            case "SiblingView":
                                intent = new Intent(FamilyUnit.this, ContactEdit.class);
                                intent.putExtra("CONTACT_ID", memberId);
                                siblingId = memberId;
                                startActivityForResult(intent, EDIT_SIBLING);
                                break;
                            case "MumView":
                                intent = new Intent(FamilyUnit.this, ContactEdit.class);
                                intent.putExtra("CONTACT_ID", mumId);
                                startActivityForResult(intent, EDIT_MUM);
                                break;
                            case "DadView":
                                intent = new Intent(FamilyUnit.this, ContactEdit.class);
                                intent.putExtra("CONTACT_ID", dadId);
                                startActivityForResult(intent, EDIT_DAD);
                                break;
                        }
                        break;
                    case 2:
                        switch (viewType) {
                            // Removing the dad deletes the current mum's spouse link, and rChanged
                            // is set unless the dad's RCode is "0000". dadId is reset to 0 after
                            // the try block, then headers and images are redrawn.
                            case "DadView":
                                try {
                                    db.deleteSpouseByWife(mumId);   // delete 'dad-wife'
                                    if (!(db.getRCode(dadId)).equals("0000")) {
                                        db.setRChanged("Y");
                                    }
                                    cursor = db.queryChildren(mumId, refTextKey);
                                    siblingCount = cursor.getCount();
                                    cursor.close();
                                    dadName.setText("");
                                } catch (Exception ex) {
                                    Log.i("FamilyUnit", ex.getMessage());
                                }

                                dadId = 0;
                                updateWivesButton();
                                updateHeaders(mumId, dadId, siblingCount);
                                viewState = "mumDadView";
                                onResume();
                                break;
                            // Removing the mum deletes her link to the dad, then the dad's first
                            // remaining wife, if any, becomes the mum. With none, the list is
                            // emptied and siblingCount set to 0.
                            case "MumView":
                                try {
                                    db.deleteSpouse(mumId, dadId);   // delete husband-'mum'
                                    if (!(db.getRCode(mumId)).equals("0000")) {
                                        db.setRChanged("Y");
                                    }
                                    mumId = db.getFirstWifeId(dadId);
                                    if (mumId != 0) {
                                        reloadSiblingList();
                                        cursor = db.queryChildren(mumId, refTextKey);
                                        siblingCount = cursor.getCount();
                                        cursor.close();
                                    } else {
                                        clearSiblingList();
                                        siblingCount = 0;
                                    }
                                    viewState = "mumView";
                                    onResume();
                                    updateHeaders(mumId, dadId, siblingCount);
                                    updateAddButtons();
                                    updateWivesButton();
                                } catch (Exception ex) {
                                }
                                break;
                            // Removing a sibling clears its mum link; rChanged is set unless its
                            // RCode is "0000", then case 8 reloads the list and count.
                            case "SiblingView":
                                db.clearMum(memberId);
                                if (!(db.getRCode(memberId)).equals("0000")) {
                                    db.setRChanged("Y");
                                }
                                viewState = "addOrSelectSonOrDaughter";
                                onResume();
                                break;
                        }
                        break;
                }
            }
        });
        editDialog.show();
    }

    /**
     * Called to show the options to add or select a wife for the given member.
     *
     * @param memberId of the intended dad.
     */
    private void showAddWifeOptions(final long memberId) {

        // Both options return as ADD_WIVE; the pick option passes the dad's mum and the current
        // mum to the picker.
        String contactName = db.getContactName(memberId);
        String title = contactName + getString(R.string.opt_dia_text_colon_plus_wife);
        OptionDialog addDialog = new OptionDialog(FamilyUnit.this, "FamilyUnitAddContactOption",
                title, getString(R.string.opt_dia_text_add_contact),
                getString(R.string.opt_dia_text_choose_existing_contact),
                new OptionDialog.OptionDialogListener() {
                    @Override
                    public void onOptionSelected(int selected_option) {
                        Intent intent;
                        switch (selected_option) {
                            case 1:
                                intent = new Intent(FamilyUnit.this, ContactCreate.class);
                                intent.putExtra("MEMBER_TO_ADD", "addMum2");
                                intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_wife));
                                startActivityForResult(intent, ADD_WIVE);
                                break;
                            case 2:
                                long dadsMumId = db.getMumId(memberId);
                                intent = new Intent(FamilyUnit.this, AddMemberFromList.class);
                                intent.putExtra("MEMBER_TO_ADD", "selectMum2");
                                intent.putExtra("DAD_S_MUM_ID", dadsMumId);
                                intent.putExtra("MUM_ID", mumId);
                                intent.putExtra("ACTIVITY_TITLE", getResources().getString(R.string.set_text_wife));
                                startActivityForResult(intent, ADD_WIVE);
                                break;
                            default:
                                break;
                        }
                    }
                });
        addDialog.show();
    }

    /**
     * Called to reload the sibling list with the children of the current mum.
     */
    private void reloadSiblingList() {
        // Reads mumId and refTextKey at call time, so callers set mumId first.
        Cursor cursor = db.queryChildren(mumId, refTextKey);
        SiblingAdapter siblingAdapter = new SiblingAdapter(FamilyUnit.this, cursor);
        setSiblingAdapter(siblingAdapter);
    }

    /**
     * Called to load a single sibling into the list.
     */
    private void loadSiblingsOf(long memberId) {
        // Used when there is no mum, to list memberId on its own.
        Cursor cursor = db.queryContactWithField(memberId, refTextKey);
        SiblingAdapter siblingAdapter = new SiblingAdapter(FamilyUnit.this, cursor);
        setSiblingAdapter(siblingAdapter);
    }

    /**
     * Called to remove the sibling list (if the mum has just been removed).
     */
    private void clearSiblingList() {
        // A null adapter leaves the list empty, and the old cursor is still closed.
        setSiblingAdapter(null);
    }

    /**
     * Sets the sibling list's adapter; the cursor of the adapter it replaces is closed.
     */
    private void setSiblingAdapter(SiblingAdapter siblingAdapter) {
        // The new adapter is attached before the old cursor is closed, so the list never binds a
        // closed cursor.
        SiblingAdapter oldAdapter = (SiblingAdapter) siblingListView.getAdapter();
        siblingListView.setAdapter(siblingAdapter);
        if (oldAdapter != null) oldAdapter.getCursor().close();
    }

	/**
	 * The add-child buttons need a mum, because new children are linked to mumId.
	 */
	private void updateAddButtons() {
        if (mumId != 0) {
            addSonButton.setVisibility(View.VISIBLE);
            addDaughterButton.setVisibility(View.VISIBLE);
        } else {
            addSonButton.setVisibility(View.INVISIBLE);
            addDaughterButton.setVisibility(View.INVISIBLE);
        }
	}

    /**
     * Called to switch the wife (when has more than one) on the header display.
     */
	private void switchWife(long wifeId) {
        // Makes wifeId the mum on screen and lists her children; onResume with "mumView" then
        // redraws her image through updateMumImage.
        mumId = wifeId;
        mumName.setText(db.getDisplayName(mumId, refTextKey));
        Cursor cursor = db.queryChildren(mumId, refTextKey);
        siblingCount = cursor.getCount();
        SiblingAdapter siblingAdapter = new SiblingAdapter(FamilyUnit.this, cursor);
        setSiblingAdapter(siblingAdapter);
        if (mumId != 0) {
            mumView.setImageURI(Uri.fromFile(new File(FamilyTreeUtils.familyPath + db.getThumbnailFile(mumId))));
        }
        viewState = "mumView";
        onResume();
	}

    /**
     * Called to show the upgrade dialog.
     * @param reminder - the upgrade message.
     */
    private void showUpgradeDialog(String reminder) {
        // The positive button opens the upgrade listing through a market URI, and the negative
        // button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.premium_upgrade, (ViewGroup)findViewById(R.id.layout_root));
        TextView upgradeText = view.findViewById(R.id.upgrade_text);
        upgradeText.setText(reminder);
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.upgrade_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.evveria.myfamilykey"));
                startActivity(intent);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.upgrade_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Cursor adapter for the child list. Dragging reorders rows and flags the order for saving,
     * and each row offers an up button and a tappable thumbnail.
     */
    class SiblingAdapter extends DragSortCursorAdapter {

        SiblingAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void drop(int which, int newPosition) {
            // A drop back at the starting position changes nothing and does not flag the order.
            if (which != newPosition) {
                super.drop(which, newPosition);
                siblingOrderChanged = true;
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater rowInflater = LayoutInflater.from(context);
            return rowInflater.inflate(R.layout.family_unit_list_row, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {

            // Alternates two row colours: odd positions get the first and even ones the second, so
            // position 0 takes the second.
            if ((cursor.getPosition() % 2) == 1) {
                view.setBackgroundColor(Color.rgb(206, 240, 227));
            } else {
                view.setBackgroundColor(Color.rgb(248, 249, 184));
            }

            TextView name = view.findViewById(R.id.name);
            TextView relationship = view.findViewById(R.id.relationship);
            final ImageView thumbnail = view.findViewById(R.id.thumbnail);

            // Columns by index: 1 name, 2 show-age flag, 3 gender, 4 thumbnail flag, 5 birthday, 6
            // thumbnail file, 7 relationship text, and 8, which goes to appendAge with the
            // birthday.
            String memberName = cursor.getString(1);
            String showAge = cursor.getString(2);
            final String gender = cursor.getString(3);
            String thumbnailFlag = cursor.getString(4);
            long birthday = cursor.getLong(5);
            String thumbnailFileName = cursor.getString(6);
            String relationshipText = cursor.getString(7);
            name.setText(FamilyTreeUtils.appendAge(showAge, memberName, birthday, cursor.getLong(8)));

            // add an empty view which has a listener which does nothing - this means that a click on an empty space on
            // on the row will not be accepted by the following click listener
            View emptyView = view.findViewById(R.id.empty_view);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            relationship.setText(relationshipText);

            // Captured per row for the click listeners. It hides the activity's contactId field,
            // which the up button sets explicitly.
            final int contactId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

            // The up button blanks the header and saves any reordering. It flies this row's image
            // to the dad slot for gender "M" or the mum slot otherwise, then showFamilyOf shows
            // this member as a parent.
            final ImageButton upButton = view.findViewById(R.id.sibling_up);
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideFamilyViews();
                    upButton.setVisibility(View.INVISIBLE);
                    thumbnail.setVisibility(View.INVISIBLE);
                    FamilyUnit.this.contactId = contactId;
                    if (siblingOrderChanged) {
                        saveSiblingOrder();
                    }

                    View parentLayout1 = thumbnail.getRootView().
                            findViewById(android.R.id.content);
                    int[] offset1 = new int[2];
                    parentLayout1.getLocationInWindow(offset1);
                    int[] imagePos1 = new int[2];
                    thumbnail.getLocationInWindow(imagePos1);

                    // The start point is 4dp left of and above the row thumbnail's position inside
                    // the content area.
                    int px1 = FamilyTreeUtils.dpToPx(FamilyUnit.this, 4);
                    int dxFrom1 = (imagePos1[0] - offset1[0] - px1);
                    int py1 = FamilyTreeUtils.dpToPx(FamilyUnit.this, 4);
                    int dyFrom1 = (imagePos1[1] - offset1[1] - py1);

                    View parentLayout2 = FamilyUnit.this.dadView.getRootView().
                            findViewById(android.R.id.content);
                    int[] offset2 = new int[2];
                    parentLayout2.getLocationInWindow(offset2);
                    int[] imagePos2 = new int[2];
                    FamilyUnit.this.dadView.getLocationInWindow(imagePos2);
                    int dxTo2 = imagePos2[0] - offset2[0];
                    int dyTo2 = imagePos2[1] - offset2[1];

                    View parentLayout3 = FamilyUnit.this.mumView.getRootView().
                            findViewById(android.R.id.content);
                    int[] offset3 = new int[2];
                    parentLayout3.getLocationInWindow(offset3);
                    int[] imagePos3 = new int[2];
                    FamilyUnit.this.mumView.getLocationInWindow(imagePos3);
                    int dxTo3 = imagePos3[0] - offset3[0];
                    int dyTo3 = imagePos3[1] - offset3[1];

                    int dxTo;
                    int dyTo;
                    // Any gender other than "M" takes the mum slot as the target.
                    if (gender.equals("M")) {
                        dxTo = dxTo2;
                        dyTo = dyTo2;
                    } else {
                        dxTo = dxTo3;
                        dyTo = dyTo3;
                    }

                    ObjectAnimator XAnimator1 = ObjectAnimator.ofFloat(animView, "translationX", dxFrom1, dxTo);
                    XAnimator1.setDuration(1000);
                    ObjectAnimator YAnimator1 = ObjectAnimator.ofFloat(animView, "translationY", dyFrom1, dyTo);
                    YAnimator1.setDuration(1000);

                    final AnimatorSet animSet1 = new AnimatorSet();
                    animSet1.play(XAnimator1).with(YAnimator1);
                    animSet1.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // The cast expects the thumbnail to hold a BitmapDrawable, which
                            // bindView sets through setImageBitmap.
                            Bitmap thumbBitmap1 = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
                            animView.setVisibility(View.VISIBLE);
                            animView.setImageBitmap(thumbBitmap1);
                            setNameButtonsEnabled(false);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            animView.setVisibility(View.INVISIBLE);
                            showFamilyOf(contactId);
                            setNameButtonsEnabled(true);


                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    animSet1.start();
                }
            });

            // Same image choice as the header slots, with the placeholder picked by gender.
            if (thumbnailFlag.equals("Y")) {
                String pathFile = FamilyTreeUtils.familyPath + thumbnailFileName;
                File f = new File(pathFile);
                if (f.exists()) { // thumbnail file exists
                    Bitmap bitmap = FamilyTreeUtils.decodeSampledBitmap(pathFile, thumbSize, thumbSize);
                    thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, bitmap));
                } else {
                    if (gender.equals("M")) {
                        thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, maleBitmap));
                    } else {
                        thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, femaleBitmap));
                    }
                }
            } else {
                if (gender.equals("M")) {
                    thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, maleBitmap));
                } else {
                    thumbnail.setImageBitmap(FamilyTreeUtils.toRoundedBitmap(FamilyUnit.this, femaleBitmap));
                }
            }
            // Tapping the thumbnail opens the contact dialog for this row as a sibling.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMemberOptions(contactId, "SiblingView");   // pass the contactId of the sibling to show
                }
            });
        }
    }

    /**
     * Recomputes relatives for a reference contact on a background thread, then redraws on the
     * main thread.
     */
    class RefreshTask extends AsyncTask<Long, Integer, String> {

        @Override
        protected String doInBackground(Long... params) {
            // Runs off the main thread; the single parameter is the reference contact id.
            return syncRecords(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the background work, so it can touch views.
            refreshView(result);
        }

        /**
         * params[0] is the reference id. Exceptions from populateRelatives are caught and the task
         * still redraws; it returns null, which refreshView receives.
         */
        protected String syncRecords(Long... params) {
            long refId = params[0];
            try {
                FamilyTreeUtils.populateRelatives(FamilyUnit.this, refId);
            } catch (Exception ex) {
            }
            return null;
        }

        /**
         * Redraws by the current viewState through onResume, then reloads the child list when
         * there is a mum.
         */
        protected void refreshView(String msg) {
            // Left (and its database closed) while the relatives were recomputed: nothing to redraw.
            if (isDestroyed()) return;
            onResume();
            if (mumId != 0)
                reloadSiblingList();
        }
    }
}
