/*
 * Robolectric tests for the family screens and the job that assigns relationship codes and labels.
 * Each test seeds the shared FamilyDatabase directly, starts activities through Robolectric
 * controllers, and drives real views: clicks, the dialogs those clicks open, list drags and search
 * queries. Robolectric does not deliver activity results on its own, so each test takes the
 * started intent with nextForResult and passes the child's result back to the parent with
 * receiveResult. The main looper is paused, so each interaction is followed by idle or a waitFor
 * poll before any assertion reads the screen or the database.
 */
package com.evveria.myfamily;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evveria.myfamily.MainThread.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Family screens and the reference-and-language job, driven through the views.
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    /**
     * Passed as both long arguments of insertContact in person and withPhone; born puts a real
     * birth time in the first one.
     */
    private static final long UNKNOWN = -9876987654321L;
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own database
     * object over the Robolectric application context.
     */
    private final FamilyDatabase db = new FamilyDatabase(RuntimeEnvironment.getApplication());

    @Before
    public void open() {
        // Every helper and test reads and writes through db, so it must be open before any
        // seeding.
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Inserts a parentless-by-default member and returns its new id; a mumId of 0 means no mother,
     * which is also what getMumId reports after a child is unlinked.
     */
    private long person(String name, String gender, long mumId) {
        return db.insertContact(mumId, "", gender, name, "", "", UNKNOWN, UNKNOWN, "Y", "N");
    }

    /**
     * Same as person, but with a real birth time, so the relationship job can compare ages.
     */
    private long born(String name, String gender, long mumId, long birth) {
        return db.insertContact(mumId, "", gender, name, "", "", birth, UNKNOWN, "Y", "N");
    }

    /**
     * Advances the paused main looper by simulated time, running every posted task and animation
     * frame due in that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible; the 100
        // ms idle then runs what those steps posted, such as list layout, before a test reads
        // views.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(100);
        return controller;
    }

    private static Intent unitIntent(long contactId) {
        return new Intent(RuntimeEnvironment.getApplication(), FamilyUnit.class).putExtra("CONTACT_ID", contactId);
    }

    /**
     * Drops the controller, so callers cannot pause or restart this activity; tests that need
     * lifecycle control call start themselves.
     */
    private static FamilyUnit unit(long contactId) {
        return start(FamilyUnit.class, unitIntent(contactId)).get();
    }

    /**
     * Reads only the rows the ListView has laid out as children, not the adapter's full count; the
     * tests' short lists fit on screen, so every row is read.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        // The idle lets a dialog or activity opened by the click appear before the next lookup
        // with ShadowDialog.getLatestDialog.
        dialog.findViewById(id).performClick();
        idle(100);
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // Returns null when nothing was started for a result, which the upgrade-dialog test relies
        // on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    // long press on a row, move to another row, release: the list's own default drag
    private static void drag(ListView list, int from, int to) {
        // Both rows are read before any event, because their positions shift once the drag starts.
        View a = list.getChildAt(from);
        View b = list.getChildAt(to);
        float x = a.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press lands at the centre of the source row; every event shares the down time t, as
        // a single gesture requires.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f, 0));
        // Waiting 50 ms past the long-press timeout makes the list treat the press as a long press
        // before the move arrives.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        float y = b.getTop() + b.getHeight() / 2f;
        // The move and the release both land at the centre of the target row, so the dragged row
        // drops there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    private static void seedRelationships() throws InterruptedException {
        // Runs the splash activity and blocks until it finishes; the relationship tests call this
        // first and only read labels and codes after it.
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> splash.isFinishing());
    }

    @Test
    public void familyUnitShowsParentsAndChildrenAndMovesBetweenGenerations() {
        // Granny is Dad's mother; Mum is Dad's wife and mother of Son and Girl, whose sibling
        // sequence 1 and 2 fixes their order in the list.
        long granny = person("Granny", "F", 0);
        long dad = person("Dad", "M", granny);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        long son = person("Son", "M", mum);
        db.setSiblingSeq(son, 1);
        db.setSiblingSeq(person("Girl", "F", mum), 2);

        FamilyUnit fu = unit(dad);
        ListView list = fu.findViewById(R.id.sibling_list_view);
        assertEquals("Dad", text(fu, R.id.dad_name));
        assertEquals("Mum", text(fu, R.id.mum_name));
        assertEquals(Arrays.asList("Son", "Girl"), names(list));

        // The 1200 ms idle covers the move animation; afterwards the unit is Granny's, with Dad as
        // her only child.
        fu.findViewById(R.id.dad_down).performClick();      // dad flies down among his siblings
        idle(1200);
        assertEquals("Granny", text(fu, R.id.mum_name));
        assertEquals(Arrays.asList("Dad"), names(list));

        // The first row is now Dad, and his up button makes him the father of the unit again.
        list.getChildAt(0).findViewById(R.id.sibling_up).performClick();   // and back up as a father
        idle(1200);
        assertEquals("Dad", text(fu, R.id.dad_name));
        assertEquals(Arrays.asList("Son", "Girl"), names(list));
    }

    @Test
    public void addDadAndSonAsNewMembersThroughContactCreate() {
        long mum = person("Mum", "F", 0);
        FamilyUnit fu = unit(mum);
        // The father slot is shown even when Mum has no husband, so it can be tapped to add one.
        assertEquals(View.VISIBLE, fu.findViewById(R.id.dad_view).getVisibility());

        fu.findViewById(R.id.dad_view).performClick();     // no male candidates: straight to ContactCreate
        create(fu, "Dan");
        // getHubbyId(mum) now finds the created contact, so saving also linked him as her husband.
        assertEquals("Dan", db.getContactName(db.getHubbyId(mum)));
        // Only the start of the name is checked, because the slot can show more text after the
        // name.
        assertTrue(text(fu, R.id.dad_name).startsWith("Dan"));

        fu.findViewById(R.id.add_son).performClick();
        create(fu, "Sam");
        assertEquals("Sam", db.getContactName(db.getChildId(mum)));
        assertEquals(Arrays.asList("Sam"), names(fu.findViewById(R.id.sibling_list_view)));
    }

    private void create(FamilyUnit fu, String name) {
        // The click must have started ContactCreate for a result; that same intent is used to
        // launch it and later to route its result back.
        ShadowActivity.IntentForResult started = nextForResult(fu);
        assertEquals(ContactCreate.class.getName(), started.intent.getComponent().getClassName());
        ContactCreate cc = start(ContactCreate.class, started.intent).get();
        ((EditText) cc.findViewById(R.id.editName)).setText(name);
        cc.findViewById(R.id.button_save).performClick();
        // Saving finishes ContactCreate; its result code and intent are then handed to the unit,
        // which does the linking and redraws.
        assertTrue(cc.isFinishing());
        shadowOf(fu).receiveResult(started.intent, shadowOf(cc).getResultCode(), shadowOf(cc).getResultIntent());
        idle(100);
    }

    @Test
    public void chooseExistingSonFromCandidatesWithSearch() {
        // Among the members, only Sid and Bob are male and have no mum; Wendy is female, Kid
        // already has a mum, and Dad, who heads the unit, is not offered either.
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        long sid = person("Sid", "M", 0);
        person("Bob", "M", 0);
        person("Wendy", "F", 0);                  // not a son
        person("Kid", "M", person("Other", "F", 0)); // already has a mum
        FamilyUnit fu = unit(dad);

        fu.findViewById(R.id.add_son).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_option2);     // choose existing contact
        ShadowActivity.IntentForResult started = nextForResult(fu);
        assertEquals("selectSon", started.intent.getStringExtra("MEMBER_TO_ADD"));
        AddMemberFromList aml = start(AddMemberFromList.class, started.intent).get();
        ListView candidates = aml.findViewById(R.id.sibling_list_view);
        // Candidates are listed by name, Bob before Sid, whatever their insertion order.
        assertEquals(Arrays.asList("Bob", "Sid"), names(candidates));

        ((SearchView) aml.findViewById(R.id.searchView)).setQuery("Si", false);
        idle(100);
        candidates = aml.findViewById(R.id.sibling_list_view);
        assertEquals(Arrays.asList("Sid"), names(candidates));
        // Picking the row selects Sid and finishes the picker with him as the result.
        candidates.performItemClick(candidates.getChildAt(0), 0, candidates.getItemIdAtPosition(0));
        assertTrue(aml.isFinishing());

        shadowOf(fu).receiveResult(started.intent, shadowOf(aml).getResultCode(), shadowOf(aml).getResultIntent());
        idle(100);
        // The chosen son gets the unit's mother as his mum; Dad is linked only through Mum.
        assertEquals(mum, db.getMumId(sid));
        assertEquals(Arrays.asList("Sid"), names(fu.findViewById(R.id.sibling_list_view)));
    }

    @Test
    public void removeChildAndDadFromTheUnitUnlinksOnly() {
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        long kid = person("Kid", "M", mum);
        FamilyUnit fu = unit(dad);
        ListView list = fu.findViewById(R.id.sibling_list_view);

        // The thumbnail opens the member dialog, ib_edit opens the options dialog, and btn_option2
        // removes the member from this family.
        list.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ib_edit);
        click(ShadowDialog.getLatestDialog(), R.id.btn_option2);    // remove from family
        // Removal only clears the link: Kid's mum becomes 0 and the row leaves the list.
        assertEquals(0, db.getMumId(kid));
        assertEquals(0, names(list).size());

        fu.findViewById(R.id.dad_view).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ib_edit);
        click(ShadowDialog.getLatestDialog(), R.id.btn_option2);
        // Removing Dad clears Mum's husband link but keeps his contact, and the slot falls back to
        // its placeholder text.
        assertEquals(0, db.getHubbyId(mum));
        assertEquals("Dad", db.getContactName(dad));
        assertEquals(fu.getString(R.string.set_text_hubby), text(fu, R.id.dad_name));
    }

    @Test
    public void dragReordersSiblingsAndTheOrderIsSavedOnPause() {
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        for (String name : new String[]{"A", "B", "C"}) {
            // Sequence comes from the letter, so A=1, B=2, C=3; for B, 'B' - 'A' + 1 = 2.
            db.setSiblingSeq(person(name, "M", mum), name.charAt(0) - 'A' + 1);
        }
        ActivityController<FamilyUnit> controller = start(FamilyUnit.class, unitIntent(dad));
        ListView list = controller.get().findViewById(R.id.sibling_list_view);
        // Dragging row 0 (A) onto row 2 (C) leaves A last and moves B and C up one.
        drag(list, 0, 2);
        assertEquals(Arrays.asList("B", "C", "A"), names(list));
        // Tearing down the activity, with the pause in between, saves the new order; a fresh unit
        // for Dad then reads B, C, A back.
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList("B", "C", "A"), names(unit(dad).findViewById(R.id.sibling_list_view)));
    }

    @Test
    public void rearrangeWivesFromTheWivesStackSavesTheNewOrder() {
        long dad = person("Dad", "M", 0);
        long first = person("First", "F", 0);
        long second = person("Second", "F", 0);
        db.insertSpouse(first, dad);
        // Wife sequence 1 and 2 makes First the first wife and Second the next one.
        db.setWifeSeq(first, 1);
        db.insertSpouse(second, dad);
        db.setWifeSeq(second, 2);
        ActivityController<FamilyUnit> controller = start(FamilyUnit.class, unitIntent(dad));
        FamilyUnit fu = controller.get();
        View wives = fu.findViewById(R.id.wives_view);
        // With two wives married to Dad, the wives stack is shown.
        assertEquals(View.VISIBLE, wives.getVisibility());

        wives.performLongClick();                 // context menu hook opens RearrangeWives
        ShadowActivity.IntentForResult started = nextForResult(fu);
        assertEquals(RearrangeWives.class.getName(), started.intent.getComponent().getClassName());
        // The unit is paused and stopped the way a covered activity would be while RearrangeWives
        // is in front.
        controller.pause().stop();
        ActivityController<RearrangeWives> rw = start(RearrangeWives.class, started.intent);
        ListView list = rw.get().findViewById(R.id.wives_list_view);
        assertEquals(Arrays.asList("First", "Second"), names(list));
        // Dragging row 1 (Second) onto row 0 swaps them; tearing down RearrangeWives saves the
        // order, so getWifeId(dad) now returns Second.
        drag(list, 1, 0);
        rw.pause().stop().destroy();
        assertEquals(second, db.getWifeId(dad));

        // Even with a cancelled result and no data, the resumed unit shows Second as mother, so it
        // takes the new order from the database and not from the result.
        shadowOf(fu).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        idle(100);
        assertEquals("Second", text(fu, R.id.mum_name));
        list = start(RearrangeWives.class, started.intent).get().findViewById(R.id.wives_list_view);
        assertEquals(Arrays.asList("Second", "First"), names(list));
    }

    @Test
    public void familyTreeDrawsGenerationsAndItsUnitButtonOpensFamilyUnit() {
        long granny = person("Granny", "F", 0);
        long dad = person("Dad", "M", granny);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        // Four generations: Granny, Dad with Mum, Kid, then Kid's son Grandkid; the tree opened on
        // Dad shows Dad's generation and the two below it.
        long kid = person("Kid", "F", mum);
        person("Grandkid", "M", kid);
        FamilyTree ft = start(FamilyTree.class, new Intent(RuntimeEnvironment.getApplication(), FamilyTree.class)
                .putExtra("CONTACT_ID", dad).putExtra("PARENT_ACTIVITY", "MainActivity")).get();
        List<String> shown = new ArrayList<>();
        View kidNode = null;
        // The three columns are read left to right, and children without a contactName view are
        // skipped.
        for (int column : new int[]{R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3}) {
            android.view.ViewGroup group = ft.findViewById(column);
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView name = group.getChildAt(i).findViewById(R.id.contactName);
                if (name != null) {
                    shown.add(name.getText().toString());
                    if (name.getText().toString().equals("Kid")) kidNode = group.getChildAt(i);
                }
            }
        }
        // Granny, Dad's mother, is not drawn in the tree opened on Dad.
        assertEquals(Arrays.asList("Dad", "Mum", "Kid", "Grandkid"), shown);

        kidNode.findViewById(R.id.thumbnail).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ib_family_tree);
        Intent next = shadowOf(ft).getNextStartedActivity();
        assertEquals(FamilyUnit.class.getName(), next.getComponent().getClassName());
        assertEquals(kid, next.getLongExtra("CONTACT_ID", 0));
        // Opened with a parent activity and not for a result, the tree starts FamilyUnit for Kid
        // and finishes itself.
        assertTrue(ft.isFinishing());
    }

    @Test
    public void unlicensedCapShowsUpgradeDialogInsteadOfAdding() {
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        // Two parents plus 98 others make 100 contacts, which is still under the cap.
        for (int i = 0; i < 98; i++) person("Member " + i, "F", 0);
        FamilyUnit fu = unit(dad);                          // 100 contacts: adding still allowed
        fu.findViewById(R.id.add_daughter).performClick();
        // This null check and the one below rely on Robolectric clearing its latest-dialog records
        // between tests.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptionDialog);

        // One more member makes 101 contacts.
        person("Member 101", "F", 0);
        // The open option dialog is dismissed so the next click works on a clean screen.
        ShadowDialog.getLatestDialog().dismiss();
        fu.findViewById(R.id.add_daughter).performClick();   // 101: the upgrade dialog
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fu.getString(R.string.upgrade_message_reminder),
                ((TextView) upgrade.findViewById(R.id.upgrade_text)).getText().toString());
        // No screen is started: the upgrade dialog replaces the add flow.
        assertNull(nextForResult(fu));
    }

    @Test
    public void referenceAndLanguageRelabelEveryMemberFromTheMainScreen() throws InterruptedException {
        seedRelationships();
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        long son = person("Son", "M", mum);
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        // The 4000 ms idle lets the main screen finish what it posted on start before it is used.
        idle(4000);

        main.findViewById(R.id.ref_setting).performClick();
        ShadowActivity.IntentForResult started = nextForResult(main);
        SetRelationship sr = start(SetRelationship.class, started.intent).get();
        ListView members = sr.findViewById(R.id.sibling_list_view);
        assertEquals(Arrays.asList("Dad", "Mum", "Son"), names(members));
        // Picking Dad makes him reference A, shown in refNameA.
        members.performItemClick(members.getChildAt(0), 0, members.getItemIdAtPosition(0));
        assertEquals("Dad", text(sr, R.id.refNameA));
        ((RadioGroup) sr.findViewById(R.id.radioLangGroup)).check(R.id.radioEn2);
        sr.findViewById(R.id.button_save).performClick();
        assertTrue(sr.isFinishing());
        assertEquals(dad, db.getRefId());
        // The second language button is stored as language "2".
        assertEquals("2", db.getLanguage());

        shadowOf(main).receiveResult(started.intent, shadowOf(sr).getResultCode(), shadowOf(sr).getResultIntent());
        ListView list = main.findViewById(R.id.sibling_list_view);
        List<String> labels = new ArrayList<>();
        // Relabelling runs in the background, so this polls until the son's label has appeared;
        // the labels are cleared on each pass so only the latest reading is kept.
        waitFor(() -> {
            labels.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                labels.add(((TextView) list.getChildAt(i).findViewById(R.id.relationship)).getText().toString());
            }
            return labels.contains("Son");
        });
        // With Dad as reference, Son gets code "1101" and the rows read Me, Wife, Son.
        assertEquals("1101", db.getRCode(son));
        assertEquals(Arrays.asList("Me", "Wife", "Son"), labels);
    }

    /**
     * The phone number goes in the fifth argument; the call test expects it back as the tel: data,
     * such as "tel:222".
     */
    private long withPhone(String name, String gender, long mumId, String hp) {
        return db.insertContact(mumId, "", gender, name, hp, "", UNKNOWN, UNKNOWN, "Y", "N");
    }

    /**
     * Returns the first node whose contactName matches, searching the columns left to right, or
     * null when no node has that name.
     */
    private static View node(Activity tree, String name) {
        for (int column : new int[]{R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3}) {
            android.view.ViewGroup group = tree.findViewById(column);
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = group.getChildAt(i).findViewById(R.id.contactName);
                if (text != null && text.getText().toString().equals(name)) return group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void treeOpenedFromTheUnitHandsTheChosenMemberBack() {
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        long kid = person("Kid", "F", mum);
        ActivityController<FamilyUnit> controller = start(FamilyUnit.class, unitIntent(dad));
        FamilyUnit fu = controller.get();
        fu.findViewById(R.id.dad_view).performClick();
        // Opened from the unit, the tree is started for a result and the unit stays open, unlike
        // when it is opened from the main screen.
        click(ShadowDialog.getLatestDialog(), R.id.ib_family_tree);
        assertFalse(fu.isFinishing());
        ShadowActivity.IntentForResult started = nextForResult(fu);
        controller.pause().stop();

        FamilyTree ft = start(FamilyTree.class, started.intent).get();
        node(ft, "Kid").findViewById(R.id.thumbnail).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ib_family_tree);
        assertTrue(ft.isFinishing());
        // The tree finishes and hands Kid back as CONTACT_ID.
        assertEquals(kid, shadowOf(ft).getResultIntent().getLongExtra("CONTACT_ID", 0));
        shadowOf(fu).receiveResult(started.intent, shadowOf(ft).getResultCode(), shadowOf(ft).getResultIntent());
        controller.restart().resume();
        idle(100);
        // The unit then redraws around Kid, who is female, so she fills the mother slot.
        assertEquals("Kid", text(fu, R.id.mum_name));
    }

    @Test
    public void callAfterPermissionGrantDialsTheTappedMember() {
        long dad = withPhone("Dad", "M", 0, "111");
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        withPhone("Kid", "M", mum, "222");
        String[] call = {Manifest.permission.CALL_PHONE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        FamilyUnit fu = unit(dad);
        ((ListView) fu.findViewById(R.id.sibling_list_view)).getChildAt(0).findViewById(R.id.thumbnail).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ib_phone);
        // Permission is not granted yet, so the tap asks for it with request code 100 and does not
        // dial.
        assertEquals(100, shadowOf(fu).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not call back by itself, so the grant and the callback are simulated;
        // the unit then dials the member tapped before the request.
        fu.onRequestPermissionsResult(100, call, granted);
        assertEquals("tel:222", shadowOf(fu).getNextStartedActivity().getDataString());

        // Denied again so that the tree's tap also goes through the request path, not the grant
        // given above; the tree uses request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        FamilyTree ft = start(FamilyTree.class, new Intent(RuntimeEnvironment.getApplication(), FamilyTree.class)
                .putExtra("CONTACT_ID", dad).putExtra("PARENT_ACTIVITY", "MainActivity")).get();
        node(ft, "Kid").findViewById(R.id.thumbnail).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ib_phone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ft.onRequestPermissionsResult(1, call, granted);
        assertEquals("tel:222", shadowOf(ft).getNextStartedActivity().getDataString());
    }

    @Test
    public void treeTimelineButtonOpensTheTappedPersonsTimeline() {
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        long kid = person("Kid", "M", mum);
        FamilyTree ft = start(FamilyTree.class, new Intent(RuntimeEnvironment.getApplication(), FamilyTree.class)
                .putExtra("CONTACT_ID", dad).putExtra("PARENT_ACTIVITY", "MainActivity")).get();
        node(ft, "Kid").findViewById(R.id.thumbnail).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ib_timeline);
        Intent next = shadowOf(ft).getNextStartedActivity();
        // The timeline button opens TlineAddEdit for the tapped member, not for Dad, the tree's
        // root.
        assertEquals(TlineAddEdit.class.getName(), next.getComponent().getClassName());
        assertEquals(kid, next.getLongExtra("CONTACT_ID", 0));
    }

    @Test
    public void choosingAMumAfterMovingToAnotherMemberLeavesThatMemberOut() {
        long al = person("Al", "M", 0);
        long bea = person("Bea", "F", 0);
        person("Cat", "F", 0);
        // Bea becomes the reference member; the blank relationship row lets unrelated members be
        // looked up.
        db.setRefId(bea);
        db.insertRelationship("0000", "", "", "");     // the seed's blank row for members with no relationship
        FamilyUnit fu = unit(al);
        // Tapping the reference name moves the unit to Bea, so she is listed as its only child.
        fu.findViewById(R.id.ref_name).performClick();          // move to the reference member
        idle(100);
        assertEquals(Arrays.asList("Bea"), names(fu.findViewById(R.id.sibling_list_view)));
        fu.findViewById(R.id.mum_view).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_option2);
        ShadowActivity.IntentForResult started = nextForResult(fu);
        // The mother picker is told about Bea, the member the unit is on now, not Al, with whom it
        // was opened.
        assertEquals(bea, started.intent.getLongExtra("ONE_SIBLING_ID", 0));
        AddMemberFromList aml = start(AddMemberFromList.class, started.intent).get();
        // Only Cat is offered: Bea is the child the new mum is for, and Al is male.
        assertEquals(Arrays.asList("Cat"), names(aml.findViewById(R.id.sibling_list_view)));
    }

    @Test
    public void choosingAnExistingWifeRefreshesHerRelationship() throws InterruptedException {
        seedRelationships();
        long dad = person("Dad", "M", 0);
        long wendy = person("Wendy", "F", 0);
        db.setRefId(dad);
        db.setRCode("1001", dad);
        ActivityController<FamilyUnit> controller = start(FamilyUnit.class, unitIntent(dad));
        FamilyUnit fu = controller.get();
        fu.findViewById(R.id.mum_view).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_option2);
        ShadowActivity.IntentForResult started = nextForResult(fu);
        // Dad has no wife yet, so picking a mum is the "with dad" variant.
        assertEquals("selectMum1WithDad", started.intent.getStringExtra("MEMBER_TO_ADD"));
        controller.pause().stop();
        // The picker is skipped: a result naming Wendy is handed straight to the paused unit, as
        // AddMemberFromList would return it.
        Intent chosen = new Intent().putExtra("CONTACT_ID", wendy);
        shadowOf(fu).receiveResult(started.intent, Activity.RESULT_OK, chosen);
        controller.restart().resume();
        // the refresh codes her in the background, then redraws the unit
        waitFor(() -> "Wendy (老婆 lǎo pó)".equals(text(fu, R.id.mum_name)));
        // With Dad as reference coded "1001", his new wife is coded "1002".
        assertEquals("1002", db.getRCode(wendy));
    }

    @Test
    public void populateRelativesCodesSecondCousinsAndHusbandsCousinsByTheRightPerson() {
        // second cousin through a father's cousin of unknown birth order (wife coded 4133)
        long ggm = person("GGm", "F", 0);
        // Gf and Gu are brothers with no sibling sequence; Fa is Gf's son and Cu is Gu's son,
        // which makes Cu Fa's cousin and Sc a second cousin of Me.
        long gf = person("Gf", "M", ggm);
        long gu = person("Gu", "M", ggm);
        long gw = person("Gw", "F", 0);
        db.insertSpouse(gw, gu);
        long gm = person("Gm", "F", 0);
        db.insertSpouse(gm, gf);
        long fa = person("Fa", "M", gm);
        long mo = person("Mo", "F", 0);
        db.insertSpouse(mo, fa);
        long me = person("Me", "M", mo);
        long cu = person("Cu", "M", gw);
        long cw = person("Cw", "F", 0);
        db.insertSpouse(cw, cu);
        long secondCousin = person("Sc", "M", cw);
        FamilyTreeUtils.populateRelatives(RuntimeEnvironment.getApplication(), me);
        // The database is opened again after populateRelatives before any codes are read.
        db.open();
        assertEquals("4133", db.getRCode(cw));
        assertEquals("1073", db.getRCode(secondCousin));

        // a wife's view: her husband's cousins are elder or younger than her husband
        long y1980 = 315532800000L, y1985 = 473385600000L, y1990 = 631152000000L;
        long hgm = person("Hgm", "F", 0);
        long hd = person("Hd", "M", hgm);
        long hm = person("Hm", "F", 0);
        db.insertSpouse(hm, hd);
        long husband = born("H", "M", hm, y1980);
        long wife = born("W", "F", 0, y1990);
        db.insertSpouse(wife, husband);
        // Aunt and Uncle are Hd's siblings; Ac is the aunt's son and Uc is the uncle's son, both
        // cousins of the husband.
        long aunt = person("Aunt", "F", hgm);
        long uncle = person("Uncle", "M", hgm);
        long uncleWife = person("Uw", "F", 0);
        db.insertSpouse(uncleWife, uncle);
        long auntSon = born("Ac", "M", aunt, y1985);
        long uncleSon = born("Uc", "M", uncleWife, y1985);
        // The same database still holds the first family; this run codes relatives as seen from
        // the wife.
        FamilyTreeUtils.populateRelatives(RuntimeEnvironment.getApplication(), wife);
        db.open();
        // Both cousins are younger than the husband, yet the uncle's son and the aunt's son get
        // different codes.
        assertEquals("10A7", db.getRCode(uncleSon));     // younger than the husband
        assertEquals("10B7", db.getRCode(auntSon));
    }

    @Test
    public void refreshEndingAfterTheUnitIsLeftStillCodesTheRelatives() {
        long dad = person("Dad", "M", 0);
        long mum = person("Mum", "F", 0);
        db.insertSpouse(mum, dad);
        db.setRefId(dad);
        // Marking the relationships as changed makes resuming the unit start a refresh.
        db.setRChanged("Y");
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected here instead of run, so the test decides when the refresh
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<FamilyUnit> controller = start(FamilyUnit.class, unitIntent(dad));   // the resume starts the refresh
        assertEquals(1, background.size());
        controller.pause().stop().destroy();                  // back, before the refresh ends
        // The queued refresh runs only after the unit is destroyed, and the idle delivers its
        // main-thread completion; Mum is coded "1002" all the same.
        background.get(0).run();
        idle(100);
        assertEquals("1002", db.getRCode(mum));
    }
}
