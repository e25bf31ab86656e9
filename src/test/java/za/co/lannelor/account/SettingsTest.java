/*
 * Robolectric tests drive the settings screen, the voucher screen and the navigation drawer
 * through their real views. They check the preferences, content-provider rows, toasts, dialogs and
 * started intents that result. Each test starts from a fresh process made by TestHost.newProcess
 * with two startup flags turned off, and TestHost.finish closes it afterwards. The helpers find a
 * preference in the PreferenceFragment held in R.id.container and tap it by matching that object
 * against the settings ListView's adapter items. Background work, such as restoring purchases or
 * checking a SnappBox address against the stub AppServer, is awaited with TestHost.waitFor on a
 * condition instead of fixed pauses.
 */
package za.co.lannelor.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.SnappboxRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.SnappboxService;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.DownloadsActivity;
import za.co.lannelor.ui.RedeemVoucherActivity;
import za.co.lannelor.ui.SettingsActivity;
import za.co.lannelor.ui.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (sign out, version, restore purchases, SnappBox), the voucher and the drawer's entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The identifier under which the manual entry's box is stored in the Snappboxes table. The
     * stored-row assertion and the SnappboxRepo lookup in the rotation test both expect this
     * identifier.
     */
    private static final String MANUAL_BOX = "za.co.lannelor.getawaymagazine.snappbox.manual";

    @Before
    public void setUp() {
        TestHost.newProcess();
        // Both flags are written false before any screen starts, so no test depends on what the
        // application does when they are set. commit writes them synchronously, so the first
        // activity already reads the new values.
        LannelorApplication.one().getSettings().edit().putBoolean("run_app_deploy", false).putBoolean("run_startup_load", false).commit();
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    /**
     * Looks the preference up by the string resource that holds its key. It returns null if the
     * fragment has no preference with that key. A ClassCastException follows if R.id.container
     * holds some other kind of fragment.
     */
    private static Preference preference(SettingsActivity settings, int key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        return fragment.findPreference(settings.getString(key));
    }

    /** Taps a preference's row in the settings list. */
    static void click(SettingsActivity settings, int key) {
        Preference preference = preference(settings, key);
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Items are compared by identity, so only the row bound to this exact Preference object is
        // clicked. If no row matches, nothing happens and no error is raised here; the later
        // assertions then fail instead.
        for (int i = 0; i < adapter.getCount(); i++) {
            // performItemClick goes through the list's item-click path, which android.preference
            // uses to dispatch a preference click. As a result, the preference's own handling
            // (opening its dialog, toggling, calling its listener) runs as it would on a real tap.
            if (adapter.getItem(i) == preference) list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        }
    }

    private static Intent nextStarted() {
        // Takes the next activity intent recorded on the application's shadow. Once every started
        // intent has been taken it returns null, and the drawer test relies on that.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void signingOutFromSettingsLeavesTheAnonymousUsersDataOnTheDevice() {
        // The item has user id 0, the id that getAuthCredentials reports after sign-out. It is
        // inserted before signing in, and the final count checks that sign-out leaves it on the
        // device.
        UserLibraryItem anonymous = new UserLibraryItem();
        anonymous.setUserId(0);
        anonymous.setEntityId(104);
        anonymous.setLabel("Birdsong at Dawn");
        anonymous.setStatus(UserLibraryItem.STATUS.COMPLETE);
        anonymous.setDocumentType(Product.DOCUMENT_TYPE.AUDIO);
        LannelorApplication.one().getContentResolver().insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                LannelorContract.UserLibraryItems.toValues(anonymous));
        Downloads.signIn();

        SettingsActivity settings = TestHost.start(SettingsActivity.class, new Intent());
        click(settings, R.string.pref_sign_out_key);
        // The confirmation dialog's message must match sign_out_dialog_confirm. Its confirming
        // action is on the neutral button, not the positive one.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.sign_out_dialog_confirm), AccountTest.message(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the work the button click posted, so sign-out has finished
        // before the started activities and stored credentials are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // After sign-out the main activity is expected to start, followed by the splash screen;
        // startNext takes them in that order.
        TestHost.startNext(LannelorMainActivity.class);
        TestHost.startNext(SplashActivity.class);
        assertFalse(LannelorApplication.isAuthenticated());
        assertEquals(0, LannelorApplication.getAuthCredentials().getUserId());
        // The auth token key must be removed from the settings altogether, not merely cleared.
        assertFalse(LannelorApplication.one().getSettings().contains("auth_token"));
        // Exactly one item remains for user id 0, and that item is the one inserted before signing
        // in.
        assertEquals(1, UserLibraryItemRepo.findAllByUserId(0).size());
    }

    @Test
    public void settingsShowTheVersionAndRestorePurchasesRunsAndEnablesItselfAgain() {
        Downloads.signIn();
        SettingsActivity settings = TestHost.start(SettingsActivity.class, new Intent());
        // The version row's summary is APP_VERSION followed by APP_BUILD in parentheses and
        // separated by one space, so a version V and build B read "V (B)".
        assertEquals(LannelorApplication.APP_VERSION + " (" + LannelorApplication.APP_BUILD + ")",
                preference(settings, R.string.pref_app_version_key).getSummary().toString());

        Preference restore = preference(settings, R.string.pref_restore_purchases_key);
        click(settings, R.string.pref_restore_purchases_key);
        // The row is disabled and the start toast is shown right after the click, before any
        // result arrives. The wait below then treats the row becoming enabled again as the sign
        // that restoring has ended.
        assertFalse(restore.isEnabled());
        assertEquals(settings.getString(R.string.pref_restoring_purchases), ShadowToast.getTextOfLatestToast());
        TestHost.waitFor("restore purchases", 30000, restore::isEnabled);
        // The done toast replaces the start toast as the latest one, which is why it can be read
        // the same way.
        assertEquals(settings.getString(R.string.pref_restore_purchases_done), ShadowToast.getTextOfLatestToast());
    }

    /** Types an address into the manual SnappBox entry's dialog and waits for the box's check. */
    private static void enterBoxAddress(SettingsActivity settings, String address) {
        EditTextPreference manual = (EditTextPreference) preference(settings, R.string.pref_snappbox_manual_key);
        click(settings, R.string.pref_snappbox_manual_key);
        // Setting the EditText and then pressing the dialog's positive button is how an
        // EditTextPreference saves a typed value, so the preference's change handling runs as it
        // would for a user.
        manual.getEditText().setText(address);
        ((AlertDialog) manual.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check counts as finished once the latest dialog is a ProgressDialog that is no
        // longer showing. This relies on the check showing a ProgressDialog while it runs.
        TestHost.waitFor("the box's check", 30000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog instanceof ProgressDialog && !dialog.isShowing();
        });
    }

    @Test
    public void aManualSnappboxAddressIsCheckedAndKeptAndSnappboxTurnsOffAndOn() {
        SettingsActivity settings = TestHost.start(SettingsActivity.class, new Intent());
        Context app = RuntimeEnvironment.getApplication();
        Preference manual = preference(settings, R.string.pref_snappbox_manual_key);
        // The stub AppServer on the loopback address answers as the box, so the check finds it and
        // the manual row's summary names the address.
        enterBoxAddress(settings, "127.0.0.1:" + AppServer.PORT);
        assertEquals(settings.getString(R.string.snappbox_manual_connected_to, "127.0.0.1:" + AppServer.PORT), manual.getSummary().toString());
        assertEquals(settings.getString(R.string.snappbox_toast_found), ShadowToast.getTextOfLatestToast());
        // A second address for the same server replaces the first. The service's box, the address
        // row and the single stored row under MANUAL_BOX all carry the new address, so the manual
        // entry keeps one row instead of adding another.
        enterBoxAddress(settings, "localhost:" + AppServer.PORT);
        assertEquals("localhost:" + AppServer.PORT, SnappboxService.getSnappbox().getAddress());
        assertEquals("localhost:" + AppServer.PORT, preference(settings, R.string.pref_snappbox_address_key).getSummary().toString());
        Cursor boxes = app.getContentResolver().query(LannelorContract.Snappboxes.buildSnappboxUri(), null, null, null, null);
        // Exactly one box row exists after two successful entries, which shows the second entry
        // updated the first row.
        assertEquals(1, boxes.getCount());
        boxes.moveToFirst();
        assertEquals(MANUAL_BOX, LannelorContract.Snappboxes.fromCursor(boxes).getIdentifier());
        assertEquals("localhost:" + AppServer.PORT, LannelorContract.Snappboxes.fromCursor(boxes).getAddress());
        boxes.close();

        // Nothing answers at this address. The toast then reports no box, the manual summary
        // returns to its default text, and the saved preference value becomes an empty string.
        enterBoxAddress(settings, "127.0.0.1:9");
        assertEquals(settings.getString(R.string.snappbox_toast_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.pref_snappbox_manual_summary), manual.getSummary().toString());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString(manual.getKey(), null));

        String enabledKey = settings.getString(R.string.pref_snappbox_enabled_key);
        // The first tap turns the enabled switch off. The value is saved as false, the activity
        // stops SnappboxService, and the address row is disabled along with it.
        click(settings, R.string.pref_snappbox_enabled_key);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(enabledKey, true));
        // The default passed to getBoolean is the opposite of the expected value, so the check
        // fails if the key was never written.
        assertEquals(SnappboxService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertFalse(preference(settings, R.string.pref_snappbox_address_key).isEnabled());
        // The second tap turns the switch back on and saves true. The wait passes once TestHost
        // finds a running SnappboxService again.
        click(settings, R.string.pref_snappbox_enabled_key);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(enabledKey, false));
        TestHost.waitFor("the SnappBox service", 10000, () -> TestHost.service(SnappboxService.class) != null);
    }

    @Test
    public void theScreenTurningWhileTheBoxIsCheckedStillKeepsTheBox() {
        // The activity is built through an ActivityController instead of TestHost.start so the
        // test can call recreate, which destroys and rebuilds the activity the way a screen
        // rotation does.
        ActivityController<SettingsActivity> settings = TestHost.opened(Robolectric.buildActivity(SettingsActivity.class).setup());
        EditTextPreference manual = (EditTextPreference) preference(settings.get(), R.string.pref_snappbox_manual_key);
        click(settings.get(), R.string.pref_snappbox_manual_key);
        manual.getEditText().setText("127.0.0.1:" + AppServer.PORT);
        synchronized (AppServer.class) { // the box answers once the screen has turned
            ((AlertDialog) manual.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click's posted work is run before recreate, so the check has already begun in
            // the old activity when it is replaced.
            shadowOf(Looper.getMainLooper()).idle();
            settings.recreate();
        }
        // The latest dialog, taken after the rebuild, must close. The box row must then exist, so
        // a check begun by the old activity still reaches storage.
        TestHost.waitFor("the box's check", 30000, () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(SnappboxRepo.findOneBy("identifier = ?", new String[] {MANUAL_BOX}) != null);
    }

    @Test
    public void aVoucherFromTheDrawerPutsItsProductsInTheLibraryAndAUsedOrEmptyCodeIsRefused() {
        Downloads.signIn();
        BrowseActivity browse = TestHost.start(BrowseActivity.class, new Intent());
        ((NavigationView) browse.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_voucher_item, 0);
        RedeemVoucherActivity voucher = TestHost.startNext(RedeemVoucherActivity.class);

        // Tapping with the code field empty gives the invalid-input toast, whose text names the
        // voucher code field through the validation_invalid_input format.
        AccountTest.tap(voucher, R.id.redeemVoucherBtn);
        assertEquals(voucher.getString(R.string.validation_invalid_input, voucher.getString(R.string.voucher_code)), ShadowToast.getTextOfLatestToast());
        AccountTest.type(voucher, R.id.redeemVoucherCodeText, "USED2023");
        AccountTest.tap(voucher, R.id.redeemVoucherBtn);
        // This code is refused, and the refusal text is shown in a dialog that AccountTest waits
        // for and reads.
        assertEquals("Voucher already used", AccountTest.message(AccountTest.awaitDialog()));

        AccountTest.type(voucher, R.id.redeemVoucherCodeText, "FREEPLANS");
        AccountTest.tap(voucher, R.id.redeemVoucherBtn);
        // A valid code grants two products, entity ids 105 and 106, to user 1. The wait needs both
        // entitlements stored, and after that the screen is finishing and shows the success toast.
        TestHost.waitFor("the voucher's products in the library", 30000,
                () -> EntitlementRepo.findOneByUserIdAndEntityId(1, 105) != null && EntitlementRepo.findOneByUserIdAndEntityId(1, 106) != null);
        assertTrue(voucher.isFinishing());
        assertEquals(voucher.getString(R.string.redeeming_voucher_success_summary), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawerOpensTheAccountScreensSettingsHelpAndTheLinks() {
        BrowseActivity browse = TestHost.start(BrowseActivity.class, new Intent());
        NavigationView drawer = browse.findViewById(R.id.nav_view);
        // While signed out, the voucher entry is hidden, and a tap on the drawer header starts the
        // splash screen.
        assertFalse(drawer.getMenu().findItem(R.id.drawer_voucher_item).isVisible());
        drawer.getHeaderView(0).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());

        Downloads.signIn();
        // A new BrowseActivity is started after signing in so its drawer is built for the
        // signed-in state; the old screen's menu is not reused.
        browse = TestHost.start(BrowseActivity.class, new Intent());
        Menu menu = ((NavigationView) browse.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.drawer_voucher_item).isVisible());
        menu.performIdentifierAction(R.id.drawer_voucher_item, 0);
        assertEquals(RedeemVoucherActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu.performIdentifierAction(R.id.drawer_download_items, 0);
        assertEquals(DownloadsActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu.performIdentifierAction(R.id.drawer_settings_item, 0);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        menu.performIdentifierAction(R.id.drawer_help_item, 0);
        // Help opens a chooser that wraps a SENDTO mail intent. The intent is addressed to
        // APP_SUPPORT_EMAIL and carries a subject formatted with APP_TITLE.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + browse.getString(R.string.APP_SUPPORT_EMAIL), mail.getDataString());
        assertEquals(browse.getString(R.string.support_query_subject, browse.getString(R.string.APP_TITLE)), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        menu.performIdentifierAction(R.id.drawer_store_link_item, 0);
        // Both links are started before either is checked, and each started intent's data is the
        // configured URL. The host checks below require both URLs to point at the loopback
        // address.
        Uri store = nextStarted().getData();
        menu.performIdentifierAction(R.id.drawer_library_link_item, 0);
        Uri freeBooks = nextStarted().getData();
        assertEquals(Uri.parse(browse.getString(R.string.STORE_URL)), store);
        assertEquals(Uri.parse(browse.getString(R.string.FREE_BOOKS_URL)), freeBooks);
        assertEquals("127.0.0.1", store.getHost());
        assertEquals("127.0.0.1", freeBooks.getHost());
        // No activity is left untaken, so the drawer actions above started no more than the
        // intents read here.
        assertNull(nextStarted());
    }
}
