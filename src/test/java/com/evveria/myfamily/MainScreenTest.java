/*
 * Robolectric tests that start MainActivity over a real FamilyDatabase and check its list, contact
 * dialog, menu, consent form, licence check and relationship refresh. setUp opens the database,
 * seeds four relationship codes and stores an earlier consent answer. Each test then adds contacts
 * through contact(), starts the activity with start(), and drives views with performClick followed
 * by idle(), so posted work runs before the assertions. Work the app finishes off the main thread
 * is awaited with waitFor on the toast or preference it ends with. The dialog helpers read
 * Robolectric's latest-dialog shadows, so they act on whichever dialog was shown last.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.evveria.myfamily.MainThread.waitFor;
import static com.evveria.myfamily.MainThread.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs of the main screen (MainActivity and its dialogs), each started as the launcher's MainActivity.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Passed as a contact's date where none is meant to be set; the first test shows that such a
     * contact's row carries no age after the name.
     */
    private static final long NO_DATE = -9876987654321L;
    /**
     * The L suffixes keep the product a long: 365 * 86400000 is about 3.15e10, past the int range.
     * One YEAR is 31,536,000,000 ms, a 365-day year with no leap days.
     */
    private static final long YEAR = 365L * 86400000L;

    private Application app;
    private FamilyDatabase db;
    /**
     * The app's own preference file; tests read and write its consent, region and licence keys
     * directly.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the storage writes and the direct phone call the
        // tests trigger run with these permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        prefs = app.getSharedPreferences("com.evveria.myfamily.shared_pref", Context.MODE_PRIVATE);
        // consent already given on an earlier start, unless a test clears it
        prefs.edit().putString("sharePrefConsentStatus", "PERSONALIZED").apply();
        // Tests insert through this handle before start(), so the activity's first query already
        // sees those rows.
        db = new FamilyDatabase(app);
        db.open();
        // Each relationship code gets a label in three language columns. With setLanguage("2"),
        // rows show the column passed third here, for example "Wife" for 1002. The 0000 row holds
        // empty labels.
        db.insertRelationship("0000", "", "", "");
        db.insertRelationship("1001", "\u6211", "Self", "Saya");
        db.insertRelationship("1002", "\u59bb\u5b50", "Wife", "Isteri");
        db.insertRelationship("1009", "\u513f\u5b50", "Son", "Anak lelaki");
    }

    @After
    public void tearDown() {
        // Closes the handle setUp opened; the seeded-labels test closes and reopens it, so it is
        // open again by this point.
        db.close();
    }

    /**
     * Adds a contact with mother mumId (0 for none), phone hp, the given birth date and favourite
     * "Y" or "N", and passes NO_DATE for the second date. Returns the new row's id, which tests
     * pass on to setRCode, setRefId and insertSpouse.
     */
    private long contact(String name, String gender, long mumId, String hp, long birth, String favourite) {
        return db.insertContact(mumId, "", gender, name, hp, "", birth, NO_DATE, "Y", favourite);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume to visible; idle() then runs
        // what those callbacks posted, before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static ListView list(MainActivity activity) {
        ListView listView = activity.findViewById(R.id.sibling_list_view);
        // A Robolectric ListView has no child views until laid out; populateItems builds them so
        // getChildAt(position) returns a row. It is called on every use because the data can
        // change between calls.
        shadowOf(listView).populateItems();
        return listView;
    }

    private static String rowText(MainActivity activity, int position, int id) {
        return ((TextView) list(activity).getChildAt(position).findViewById(id)).getText().toString();
    }

    private static Dialog openContactDialog(MainActivity activity, int position) {
        // The contact dialog opens from the row's thumbnail, not from the row itself. The helper
        // returns whatever dialog ShadowDialog saw last after idle().
        list(activity).getChildAt(position).findViewById(R.id.thumbnail).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void clickButton(int which) {
        // which is an AlertDialog button constant such as BUTTON_POSITIVE. The helper always
        // targets the latest AlertDialog, so a chain of prompts, like the restore's two, is
        // answered by calling it once per prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    private static boolean progressDialogShowing() {
        // Scans every dialog shown during the test rather than only the latest, since another
        // dialog may follow the progress dialog; a dismissed one reports isShowing() false and
        // does not count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void listShowsFavouritesFirstWithAgeAndLabelAndSearchFilters() {
        // Adam's birth lies 30 YEARs and 5 days before now, and his row reads "Adam (30)". Zoe and
        // Bella get NO_DATE and show a bare name.
        long adam = contact("Adam", "M", 0, "", System.currentTimeMillis() - 30 * YEAR - 5 * 86400000L, "N");
        long zoe = contact("Zoe", "F", 0, "", NO_DATE, "Y");
        contact("Bella", "F", 0, "", NO_DATE, "N");
        // Codes tie contacts to labels: Adam gets 1001 (Self) and Zoe 1002 (Wife). Bella gets no
        // code, and her relationship text is "".
        db.setRCode("1001", adam);
        db.setRCode("1002", zoe);
        // Adam becomes the reference person shown in ref_name; language "2" picks the English
        // label column.
        db.setRefId(adam);
        db.setLanguage("2");

        MainActivity activity = start();

        // Rows put favourites first (Zoe is "Y"), then the rest by name, so Adam comes before
        // Bella.
        assertEquals(3, list(activity).getCount());
        assertEquals("Zoe", rowText(activity, 0, R.id.name));
        assertEquals("Wife", rowText(activity, 0, R.id.relationship));
        assertEquals("Adam (30)", rowText(activity, 1, R.id.name));
        assertEquals("Bella", rowText(activity, 2, R.id.name));
        assertEquals("", rowText(activity, 2, R.id.relationship));
        assertEquals("Adam", ((TextView) activity.findViewById(R.id.ref_name)).getText().toString());
        assertEquals("me", ((TextView) activity.findViewById(R.id.ref_lang)).getText().toString());
        SearchView searchView = activity.findViewById(R.id.searchView);
        // The search field's hint carries the contact count.
        assertEquals("3 contacts", searchView.getQueryHint().toString());

        // The filter matches any part of a name, so "ell" leaves only Bella.
        searchView.setQuery("ell", false);
        idle();
        assertEquals(1, list(activity).getCount());
        assertEquals("Bella", rowText(activity, 0, R.id.name));
    }

    @Test
    public void starMarksAndUnmarksFavourite() {
        contact("Adam", "M", 0, "", NO_DATE, "N");
        long zoe = contact("Zoe", "F", 0, "", NO_DATE, "N");
        MainActivity activity = start();
        assertEquals("Adam", rowText(activity, 0, R.id.name));

        // Before the click, row 1 is Zoe; starring her moves her above Adam, and her database row
        // reads "Y". The second click, on row 0 (now Zoe), unstars her and restores plain name
        // order.
        list(activity).getChildAt(1).findViewById(R.id.ivStar).performClick();
        idle();
        assertEquals("Zoe", rowText(activity, 0, R.id.name));
        // Reads the query's first row: column 0 is the contact id and column 3 the favourite flag.
        Cursor cursor = db.queryContactsByFavorite("rEnText");
        assertEquals(zoe, cursor.getLong(0));
        assertEquals("Y", cursor.getString(3));
        cursor.close();

        list(activity).getChildAt(0).findViewById(R.id.ivStar).performClick();
        idle();
        assertEquals("Adam", rowText(activity, 0, R.id.name));
    }

    @Test
    public void contactDialogRoutesItsButtons() {
        long adam = contact("Adam", "M", 0, "12345", NO_DATE, "N");
        // The photo row points at a file that is never created.
        db.insertPhoto(adam, new File(FamilyTreeUtils.familyPath, "gone.jpg").getPath());
        MainActivity activity = start();

        Dialog dialog = openContactDialog(activity, 0);
        assertEquals("Adam", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The phone button shows because Adam has a number; ib_add_mum2 stays hidden for this
        // contact.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ib_phone).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ib_add_mum2).getVisibility());
        // the only photo's file is missing: its row is dropped and the add screen opens
        click(dialog, R.id.ib_picture);
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoAdd.class.getName(), intent.getComponent().getClassName());
        assertEquals("mainActivity", intent.getStringExtra("FROM_ACTIVITY"));
        assertEquals(adam, intent.getLongExtra("CONTACT_ID", 0));
        assertFalse(db.hasPhotos(adam));

        // Each button closes the dialog (checked above for the picture), so the dialog is reopened
        // from the thumbnail before every click.
        click(openContactDialog(activity, 0), R.id.ib_family_tree);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FamilyTree.class.getName(), intent.getComponent().getClassName());
        assertEquals("MainActivity", intent.getStringExtra("PARENT_ACTIVITY"));

        click(openContactDialog(activity, 0), R.id.ib_camera);
        assertEquals(CreateThumbnail.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(openContactDialog(activity, 0), R.id.ib_remarks);
        assertEquals(Remarks.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(openContactDialog(activity, 0), R.id.ib_phone);
        intent = shadowOf(activity).getNextStartedActivity();
        // The phone button places a direct ACTION_CALL to the stored number, which is why
        // CALL_PHONE is granted in setUp.
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:12345", intent.getDataString());

        // no timeline yet: the add screen opens; with one, the detailed list
        click(openContactDialog(activity, 0), R.id.ib_timeline);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TlineAddEdit.class.getName(), intent.getComponent().getClassName());
        assertEquals("Add", intent.getStringExtra("ADD_EDIT"));
        // A single timeline row is enough to switch this button from the add screen to the detail
        // list.
        db.insertTline(adam, 0L, "born", "#000000", 14, 3, false, false, "");
        click(openContactDialog(activity, 0), R.id.ib_timeline);
        assertEquals(TlineMainDetail.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(openContactDialog(activity, 0), R.id.ib_edit);
        // Edit opens a second dialog of options titled with the contact's name. Option 1 leads to
        // ContactEdit; option 2 leads to deletion, covered by the next test.
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Adam", ((TextView) options.findViewById(R.id.option_dia_title)).getText().toString());
        click(options, R.id.btn_option1);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactEdit.class.getName(), intent.getComponent().getClassName());
        assertEquals(adam, intent.getLongExtra("CONTACT_ID", 0));
    }

    @Test
    public void deleteListsWhatGoesWithTheMemberThenRemovesItAndRefreshesRelations() throws Exception {
        // Tom's mother is Mary, and Tom is the reference person, so deleting Mary must clear Tom's
        // mother link and recompute relations around him.
        long mum = contact("Mary", "F", 0, "", NO_DATE, "N");
        long son = contact("Tom", "M", mum, "", NO_DATE, "N");
        db.setRefId(son);
        // The file sits under timelinePath. The timeline row stores it relative ("/t1.jpg") and
        // the photo row stores it absolute; both rows point at it, and the delete must remove the
        // file itself.
        File tlinePhoto = new File(FamilyTreeUtils.timelinePath + "/t1.jpg");
        tlinePhoto.getParentFile().mkdirs();
        assertTrue(tlinePhoto.createNewFile());
        db.insertTline(mum, 0L, "wedding", "#000000", 14, 3, false, false, "/t1.jpg");
        db.insertPhoto(mum, tlinePhoto.getPath());
        MainActivity activity = start();

        click(openContactDialog(activity, 0), R.id.ib_edit);
        click(ShadowDialog.getLatestDialog(), R.id.btn_option2);
        // The confirmation lists each kind of data tied to Mary: timeline entries, slideshow
        // photos and relationships (her son).
        assertEquals("Mary", dialogText(R.id.title));
        assertEquals("This contact has:\n1. Timeline entries\n2. Slideshow photos\n3. Relationships with other contacts\n\nProceed to delete?",
                dialogText(R.id.dialog_question));
        clickButton(AlertDialog.BUTTON_POSITIVE);

        // Deletion and the relationship refresh finish off the main thread. waitFor idles the
        // looper until the refresh toast appears, or fails after 30 s.
        waitFor(() -> app.getString(R.string.relationship_refreshed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", db.getContactName(mum));
        assertFalse(db.hasTlines(mum));
        assertFalse(db.hasPhotos(mum));
        assertFalse(tlinePhoto.exists());
        // Tom's mother link is reset to 0 and the changed flag returns to "N". Tom, still the
        // reference person, keeps code 1001 (Self).
        assertEquals(0, db.getMumId(son));
        assertEquals("N", db.getRChanged());
        assertEquals("1001", db.getRCode(son));
        assertEquals(1, list(activity).getCount());
        assertEquals("Tom", rowText(activity, 0, R.id.name));
    }

    @Test
    public void mainMenuRowsReachBackupRestoreAndUpgrade() {
        contact("Adam", "M", 0, "", NO_DATE, "N");
        // FamilyTreeUtils.familyPath was fixed by the first test of this JVM; the copy goes to this test's storage
        File backup = new File(Environment.getExternalStorageDirectory(), "com.evveria.myfamily/myfamily.db");
        // The target folder exists before the upload; after its confirmation, the copy's length
        // equals the live database file's.
        backup.getParentFile().mkdirs();
        MainActivity activity = start();

        activity.findViewById(R.id.main_menu).performClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The premium upgrade row is shown because no licence is recorded.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.premium_upgrade).getVisibility());
        click(menu, R.id.upload_to_dropbox);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DbMainUpload.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getDatabasePath("myfamily.db").length(), backup.length());

        activity.findViewById(R.id.main_menu).performClick();
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.download_from_dropbox);
        // Restore asks for two confirmations before DbMainDownload opens.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DbMainDownload.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.main_menu).performClick();
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.premium_upgrade);
        assertEquals(app.getString(R.string.upgrade_message_info), dialogText(R.id.upgrade_text));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // The upgrade opens the store page of the key app, the package the last test installs.
        assertEquals("market://details?id=com.evveria.myfamilykey", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unlicensedShowsBannerAndRefusesAddingPast100Members() {
        // Exactly 100 members exist before start; the add buttons are gated on this count.
        for (int i = 0; i < 100; i++) contact("Member " + i, "F", 0, "", NO_DATE, "N");
        MainActivity activity = start();
        AdView adView = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("Advertisement", adView.getText().toString());
        // The default passed here is true, so reading false shows the start stored an unlicensed
        // state.
        assertFalse(prefs.getBoolean("sharePrefLicence", true));

        // the 101st member may still be added
        activity.findViewById(R.id.add_male_contact).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactCreate.class.getName(), intent.getComponent().getClassName());
        assertEquals("addMale", intent.getStringExtra("MEMBER_TO_ADD"));
        assertEquals("Add male contact", intent.getStringExtra("ACTIVITY_TITLE"));

        // Member 100 brings the total to 101, and adding is now refused: no screen opens, and the
        // reminder dialog shows instead.
        contact("Member 100", "M", 0, "", NO_DATE, "N");
        activity.findViewById(R.id.add_female_contact).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.upgrade_message_reminder), dialogText(R.id.upgrade_text));
    }

    @Test
    public void consentFormChoiceIsStoredAndSelectsTheAdsAsked() {
        // With no stored answer, start shows the consent form.
        prefs.edit().remove("sharePrefConsentStatus").apply();
        contact("Adam", "M", 0, "", NO_DATE, "N");
        MainActivity activity = start();

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form offers three choices. Item 1 picks non-personalised ads; item 2, used below,
        // picks no ads and leads to the upgrade offer.
        assertEquals(3, form.getListView().getCount());
        // No wait dialog is still showing once the form is up.
        assertFalse(progressDialogShowing());
        shadowOf(form).clickOnItem(1);
        idle();
        assertEquals("NON_PERSONALIZED", prefs.getString("sharePrefConsentStatus", ""));
        assertTrue(prefs.getBoolean("sharePrefIsInEeaOrUnknown", false));
        assertEquals(app.getString(R.string.set_to_see_ads_that_are_less_relevant), ShadowToast.getTextOfLatestToast());

        // the next start asks no more and requests non-personalised ads
        activity.finish();
        MainActivity next = start();
        // The banner text reflects the consent answer stored by the previous start.
        assertEquals("Advertisement (non-personalised)", ((AdView) next.findViewById(R.id.ad_view)).getText().toString());

        // the consent row of the menu asks again; preferring no ads offers the upgrade
        next.findViewById(R.id.main_menu).performClick();
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.consent_update);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(app.getString(R.string.upgrade_message_info), dialogText(R.id.upgrade_text));
    }

    @Test
    public void failedConsentUpdateClosesTheWaitDialog() {
        // A true region flag makes the consent row appear in the menu.
        prefs.edit().putBoolean("sharePrefIsInEeaOrUnknown", true).apply();
        contact("Adam", "M", 0, "", NO_DATE, "N");
        MainActivity activity = start();
        activity.findViewById(R.id.main_menu).performClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.consent_update).getVisibility());

        // the connection drops before the row is tapped
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(menu, R.id.consent_update);
        // Without a network, no wait dialog is left showing, and both messages are toasted
        // together, joined by a blank line.
        assertFalse(progressDialogShowing());
        assertEquals(app.getString(R.string.no_internet_connection) + "\n\n" + app.getString(R.string.internet_connection_is_required),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seededLabelsNameInLawsByTheirOwnSex() throws Exception {
        // Deleting the database file and running SplashScreen rebuilds it with the app's own
        // relationship labels instead of setUp's four rows. waitFor idles until the splash is
        // finishing, and the handle is then reopened.
        db.close();
        app.deleteDatabase("myfamily.db");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> splash.isFinishing());
        db.open();
        // The tree: Vera and Vic are parents of Tim; Tim and Tess are parents of Adam; Adam and
        // Eve are parents of Seth; Seth and Sara are parents of Gina; Gina is married to Gus.
        // Tim's mumId is Vera, and every insertSpouse passes the wife first.
        long grandmother = contact("Vera", "F", 0, "", NO_DATE, "N");
        long grandfather = contact("Vic", "M", 0, "", NO_DATE, "N");
        db.insertSpouse(grandmother, grandfather);
        long mother = contact("Tess", "F", 0, "", NO_DATE, "N");
        long father = contact("Tim", "M", grandmother, "", NO_DATE, "N");
        db.insertSpouse(mother, father);
        long me = contact("Adam", "M", mother, "", NO_DATE, "N");
        long wife = contact("Eve", "F", 0, "", NO_DATE, "N");
        db.insertSpouse(wife, me);
        long son = contact("Seth", "M", wife, "", NO_DATE, "N");
        long sonWife = contact("Sara", "F", 0, "", NO_DATE, "N");
        db.insertSpouse(sonWife, son);
        long granddaughter = contact("Gina", "F", sonWife, "", NO_DATE, "N");
        long grandsonInLaw = contact("Gus", "M", 0, "", NO_DATE, "N");
        db.insertSpouse(granddaughter, grandsonInLaw);
        db.setLanguage("2");
        // Eve's: her husband's grandparents are her in-laws too
        db.setRefId(wife);
        // A "Y" flag makes the start refresh the labels against the reference person, ending with
        // the refresh toast awaited below.
        db.setRChanged("Y");
        MainActivity activity = start();

        waitFor(() -> app.getString(R.string.relationship_refreshed).equals(ShadowToast.getTextOfLatestToast()));
        // rows by name: Adam, Eve, Gina, Gus, Sara, Seth, Tess, Tim, Vera, Vic
        assertEquals("Grandson-in-law", rowText(activity, 3, R.id.relationship));
        assertEquals("Daughter-in-law", rowText(activity, 4, R.id.relationship));
        // Vera and Vic land at rows 8 and 9, past the visible rows, so they are read from the
        // database. Column 8 holds the English label, and each grandparent's form follows that
        // person's own gender.
        Cursor rows = db.queryContactsByFavorite("rEnText");
        assertTrue(rows.moveToPosition(8));
        assertEquals(grandmother, rows.getLong(0));
        assertEquals("Grandmother-in-law", rows.getString(8));
        assertTrue(rows.moveToNext());
        assertEquals(grandfather, rows.getLong(0));
        assertEquals("Grandfather-in-law", rows.getString(8));
        rows.close();
    }

    @Test
    public void refreshedListsCloseTheCursorsTheyReplace() {
        contact("Adam", "M", 0, "", NO_DATE, "N");
        MainActivity activity = start();
        // This is the adapter's cursor before the search. A new query swaps in a fresh cursor, and
        // the replaced one must end up closed.
        Cursor replaced = ((CursorAdapter) list(activity).getAdapter()).getCursor();
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("Ad", false);
        idle();
        assertTrue(replaced.isClosed());

        // the reference screen opened from the main screen
        activity.findViewById(R.id.ref_setting).performClick();
        // The started intent is replayed into a new SetRelationship, so the same check runs on
        // that screen's list.
        SetRelationship setting = Robolectric.buildActivity(SetRelationship.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        replaced = ((CursorAdapter) ((ListView) setting.findViewById(R.id.sibling_list_view)).getAdapter()).getCursor();
        ((SearchView) setting.findViewById(R.id.searchView)).setQuery("Ad", false);
        idle();
        assertTrue(replaced.isClosed());
    }

    // The key app's licence provider answering with another device's id.
    public static class OtherDeviceKeyProvider extends DeviceProvider {
        /**
         * Answers any query, whatever the uri or selection, with one row whose device_id is not
         * this device's.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"device_id"});
            cursor.addRow(new Object[]{"another device"});
            return cursor;
        }
    }

    @Test
    public void keyAppWithoutValidLicenceStaysUnlicensedWithBanner() throws Exception {
        PackageInfo keyApp = new PackageInfo();
        keyApp.packageName = "com.evveria.myfamilykey";
        shadowOf(app.getPackageManager()).installPackage(keyApp);
        // Registered under the key app's provider authority after that package is installed, so
        // the licence check finds the key app and reads this provider.
        Robolectric.setupContentProvider(OtherDeviceKeyProvider.class, "com.evveria.myfamilykey.provider");
        prefs.edit().putBoolean("sharePrefLicence", true).apply();
        contact("Adam", "M", 0, "", NO_DATE, "N");
        MainActivity activity = start();

        // The flag starts true; the check runs off the main thread and turns it false, which is
        // awaited here before the banner is checked.
        waitFor(() -> !prefs.getBoolean("sharePrefLicence", true));
        AdView adView = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("Advertisement", adView.getText().toString());
    }
}
