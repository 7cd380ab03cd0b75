/*
 * Runs the app's launch path under Robolectric and checks what the launch leaves behind. The first
 * test follows the splash's started intent into MainActivity, checks the seeded row count through
 * its own FamilyDatabase handle, lets delayed main-thread work run, then dumps and renders the
 * visible screen. The second pre-fills a partial table, rotates the splash mid-start and drains
 * every started intent to count main-screen launches. MainThread.waitFor covers work that finishes
 * after setup returns.
 */
package com.evveria.myfamily;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Starts the app as its launcher does (the README's start command): SplashScreen seeds the relationship
// table and opens MainActivity; prints what the main screen shows and writes target/main-screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherSeedsRelationshipsThenShowsMainScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // The main-screen intent may not be queued yet when setup returns, so this polls for it;
        // peek leaves it in the queue for the get below.
        MainThread.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so later peeks on this shadow see
        // only newer starts.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A separate helper on the splash's context reads the same table; 274 is the full row
        // count after seeding.
        FamilyDatabase db = new FamilyDatabase(splash);
        db.open();
        assertEquals(274, db.countRelationships());
        db.close();

        // Built from the intent the splash sent, so MainActivity receives whatever extras the
        // splash attached.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Advances the paused main looper's clock by four seconds so delayed posted work runs
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View root = main.getWindow().getDecorView();
        System.out.println("Main screen shows:");
        print(root);
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_female_contact).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu).getVisibility());

        // createBitmap rejects a zero width or height, so this needs the decor view laid out by
        // setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void halfSeededTableIsCompletedAndARotationOpensTheMainScreenOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FamilyDatabase db = new FamilyDatabase(app);
        db.open();
        // what a first launch killed while seeding leaves behind
        db.insertRelationship("0000", "", "", "");
        db.insertRelationship("1001", "\u6211 w\u01d2", "Me", "Saya");
        db.close();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        SplashScreen splash = controller.get();
        // Adds landscape to the current qualifiers; configurationChange then destroys and
        // recreates the splash, so controller.get() returns the new instance while splash still
        // holds the old one.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Both the old and the recreated splash must have finished before the started intents are
        // counted.
        MainThread.waitFor(() -> splash.isFinishing() && controller.get().isFinishing());
        MainThread.idle();
        int mainScreens = 0;
        // Drains every intent started in the app, not just those from one activity, so a second
        // MainActivity start from either splash instance would be counted.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (MainActivity.class.getName().equals(next.getComponent().getClassName())) mainScreens++;
        }
        assertEquals(1, mainScreens);
        db.open();
        // The table ends at exactly 274, neither left at 2 nor seeded twice.
        assertEquals(274, db.countRelationships());
        db.close();
    }

    /**
     * Depth-first dump of the view tree. A hidden or fully transparent view returns before its
     * children are visited, so its whole subtree is skipped. A SearchView prints only its hint and
     * is not descended. A TextView with text prints that text. Any other clickable view with an id
     * prints its resource entry name. For example, an unlabeled clickable button with id main_menu
     * prints "[main_menu]". Group children are then visited in child order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) return;
        if (view instanceof SearchView) {
            System.out.println("  [search: " + ((SearchView) view).getQueryHint() + "]");
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println("  [" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
