/*
 * Walks a store-mode first launch through the app's screens in the order they open: the deployment
 * screen, left by its toolbar's navigation button, then the main activity again, the first-run
 * load until its success text shows, and the browse screen with its refresh and product list. Each
 * TestHost.startNext call names the class of the next screen the app opens, so the steps must keep
 * the app's order. Show records a screen only when startRun is set, numbering screens through the
 * screen field.
 */
package za.co.lannelor.startui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestHost;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.ui.AppDeployment;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.StartupLoadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user's first launch, from the launcher to the browse screen; also the README's start run
 * (-DstartRun=true, with -Drobolectric.graphicsMode=NATIVE), which prints what each screen shows and
 * saves a PNG of it under target/startrun. The graphics mode is not set here: a second Robolectric
 * sandbox in the suite would load the app server a second time, on the port the first one holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunTest {
    /**
     * Boolean.getBoolean reads a system property and is true only for the text "true" (any case),
     * so without -DstartRun=true show returns at once.
     */
    private static final boolean START_RUN = Boolean.getBoolean("startRun");
    /**
     * Counts show calls within one test and prefixes each saved file, so the first call gives
     * target/startrun/1-deployment.png.
     */
    private int screen;

    @Before
    public void setUp() {
        TestHost.newProcess();
        // These are static fields, so each test sets them again after newProcess rather than
        // relying on values left from earlier code.
        LannelorApplication.READER_MODE = LannelorApplication.READER_MODES.STORE;
        LannelorApplication.IS_STORE_MODE = true;
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    @Test
    public void firstLaunchEndsOnTheBrowseScreenListingTheStore() throws Exception {
        // A MAIN intent with the LAUNCHER category is what tapping the app's icon sends.
        TestHost.start(LannelorMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AppDeployment deployment = TestHost.startNext(AppDeployment.class);
        show(deployment, "deployment");
        clickNavigationIcon(deployment.findViewById(R.id.app_bar));

        TestHost.startNext(LannelorMainActivity.class);
        StartupLoadActivity load = TestHost.startNext(StartupLoadActivity.class);
        show(load, "first-run-load");
        TextView status = load.findViewById(R.id.text1);
        // Compares against getString of the resource, so the wait follows the app's own text for
        // the success summary in any locale; it gives up after 30 seconds.
        TestHost.waitFor("the first-run load", 30000, () -> status.getText().toString().equals(load.getString(R.string.first_time_load_success_thanks_summary)));
        show(load, "first-run-load-ready");
        load.findViewById(R.id.button1).performClick();

        BrowseActivity browse = TestHost.startNext(BrowseActivity.class);
        View refresh = browse.findViewById(R.id.refresh_button);
        TestHost.waitFor("the empty store list", 10000, refresh::isShown);
        show(browse, "browse-empty");
        refresh.performClick();

        RecyclerView list = browse.findViewById(R.id.list_view);
        TestHost.waitFor("the store's products and their jackets", 20000, () -> {
            // Each poll advances the main looper by 50 ms, so tasks posted or delayed on the main
            // thread run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The getChildCount() > 0 check matters because jacketsLoaded is true for a list with
            // no rows. The adapter must hold six items, but only the rows laid out as children are
            // read below.
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0 && jacketsLoaded(list);
        });
        show(browse, "browse-store");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        // The first-run load's own timer must not start a second browse screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // A start of the browse screen after this point would be recorded here; null or an intent
        // without a component counts as none.
        Intent again = shadowOf(browse.getApplication()).getNextStartedActivity();
        assertTrue(again == null || again.getComponent() == null);
        assertEquals(List.of("Winelands Weekend", "The Coastal Route", "Karoo Atlas", "Birdsong at Dawn"), titles);
    }

    /** Whether every row shows its jacket rather than the placeholder. */
    static boolean jacketsLoaded(RecyclerView list) {
        // A row fails if its image has no drawable or any drawable but Picasso's, compared by
        // simple class name; with zero children the loop is skipped and the result is true.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView image = list.getChildAt(i).findViewById(R.id.product_list_item_image);
            if (image.getDrawable() == null || !image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) return false;
        }
        return true;
    }

    static void clickNavigationIcon(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Toolbar makes its navigation button an ImageButton child; any other ImageButton
            // child would be clicked too.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    /** In the start run: prints the screen's texts and saves it as a PNG. */
    private void show(Activity activity, String name) throws IOException, InterruptedException {
        if (!START_RUN) return;
        // Five rounds give 500 ms of main-looper time and about 100 ms of real time for other
        // threads before the screen is read.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        // Pre-increment, so screens are numbered from 1.
        System.out.println("== " + ++screen + " " + activity.getClass().getSimpleName() + ":" + texts);
        // The decor view must already be laid out, since createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/startrun/" + screen + "-" + name + ".png");
        // Relative to the working directory; mkdirs returns false for a folder that already
        // exists, and that result is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden view's whole
        // subtree is skipped; texts are gathered depth first, parent before children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
