/*
 * Drives the account screens end to end under Robolectric against the stub app server. Each test
 * starts a new process with the deployment and first-run flags already cleared. It then types and
 * taps as a user would and waits for the next screen, dialog or toast. Finally it checks the
 * stored credentials and what the server received. The static helpers are package-visible, and tap
 * runs the main looper after each click so debounced buttons take the next tap.
 */
package za.co.lannelor.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.ui.AttachGoogleAccountActivity;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ForgotPasswordActivity;
import za.co.lannelor.ui.RegisterActivity;
import za.co.lannelor.ui.SettingsActivity;
import za.co.lannelor.ui.SignInActivity;
import za.co.lannelor.ui.SplashActivity;
import za.co.lannelor.ui.StartupLoadActivity;
import za.co.lannelor.ui.WebSignInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, registering, a new password, the web sign-in and attaching a Google account, against the app server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // The settings are written after newProcess, so the flags hold in the process this test
        // runs in.
        TestHost.newProcess();
        // The deployment screen was closed and the first-run load done on earlier launches.
        LannelorApplication.one().getSettings().edit().putBoolean("run_app_deploy", false).putBoolean("run_startup_load", false).commit();
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    /** The signed-out landing, where the launcher goes after a sign-out. */
    static SplashActivity landing() {
        // The main activity is started with flag_show_login. The landing is whatever it starts
        // next, and startNext checks that this is a SplashActivity.
        TestHost.start(LannelorMainActivity.class, new Intent().putExtra("flag_show_login", true));
        return TestHost.startNext(SplashActivity.class);
    }

    /**
     * setText fires the field's text watchers, so a bound screen sees the change as if it were
     * typed.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Taps a button; a button takes the next tap only once the screen has drawn a frame (ButterKnife's debouncing). */
    static void tap(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Running everything queued on the main looper lets the work the click posted finish
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's first-run load, once a sign-in has sent the app there. */
    private static StartupLoadActivity awaitFirstRunLoad() {
        // The two steps are awaited in this order: a sign-in first returns to the main activity,
        // and the first-run load is the screen that activity starts next.
        TestHost.awaitNext(LannelorMainActivity.class);
        return TestHost.startNext(StartupLoadActivity.class);
    }

    static AlertDialog awaitDialog() {
        // A ProgressDialog is also an AlertDialog, so it is excluded. The wait ends only on a
        // showing, non-progress dialog, or fails at the 30000 limit.
        TestHost.waitFor("the dialog", 30000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        // The dialog is fetched again after the wait, because the one found inside the lambda does
        // not leave it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // The text of an AlertDialog's message sits in the platform's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void registeringSignsTheNewUserInAndRunsTheFirstRunLoadAsThatUser() {
        // Goes from the landing's register button to the register screen, fills all five fields
        // and submits.
        tap(landing(), R.id.splashRegisterBtn);
        RegisterActivity register = TestHost.startNext(RegisterActivity.class);
        type(register, R.id.registerFirstNameText, "Thandi");
        type(register, R.id.registerLastNameText, "Walker");
        type(register, R.id.registerEmailText, "thandi@example.test");
        type(register, R.id.registerUsernameText, "thandi");
        type(register, R.id.registerPasswordText, "walk.99");
        tap(register, R.id.registerBtn);

        StartupLoadActivity load = awaitFirstRunLoad();
        AuthCredentials user = LannelorApplication.getAuthCredentials();
        assertTrue(user.isAuthenticated());
        assertEquals("thandi", user.getUsername());
        // The signed-in id must be the one the stub server assigned to the new email, which proves
        // the account was created on the server.
        assertEquals((int) AppServer.userIdOf("thandi@example.test"), user.getUserId());
        // The password and the device token travel in the request body, not in its URL.
        assertFalse(AppServer.lastQuery("/auth/RegisterUser").matches(".*(password|deviceToken).*"));
        TextView status = load.findViewById(R.id.text1);
        // The load signals it is done by setting text1 to the success summary. The username is
        // checked again afterwards, so the load must neither switch nor clear the session.
        TestHost.waitFor("the first-run load", 30000, () -> status.getText().toString().equals(load.getString(R.string.first_time_load_success_thanks_summary)));
        assertEquals("thandi", LannelorApplication.getAuthCredentials().getUsername());
    }

    @Test
    public void registeringRefusesATakenUsernameAndFlagsAnInvalidEmail() {
        // Started directly, without going through the landing.
        RegisterActivity register = TestHost.start(RegisterActivity.class, new Intent());
        type(register, R.id.registerFirstNameText, "Another");
        type(register, R.id.registerLastNameText, "Reader");
        type(register, R.id.registerEmailText, "another@example.test");
        // This username already belongs to an account on the stub server, so the server refuses
        // the registration.
        type(register, R.id.registerUsernameText, "reader");
        type(register, R.id.registerPasswordText, "other.1");
        tap(register, R.id.registerBtn);
        // A refusal shows the dialog, leaves nobody signed in and creates no account under the new
        // email.
        assertEquals(register.getString(R.string.alert_dialog_register_unsuccessful), message(awaitDialog()));
        assertFalse(LannelorApplication.isAuthenticated());
        assertNull(AppServer.userIdOf("another@example.test"));

        EditText email = register.findViewById(R.id.registerEmailText);
        // An address without an @ gets a field error as soon as the text changes, before any tap;
        // the error text is built from the field's hint.
        email.setText("another.example.test");
        assertEquals(register.getString(R.string.validation_field_invalid, email.getHint()), email.getError().toString());
        type(register, R.id.registerUsernameText, "another");
        // While the email is still invalid, submitting only shows the required-fields toast.
        tap(register, R.id.registerBtn);
        assertEquals(register.getString(R.string.validation_form_enter_required), ShadowToast.getTextOfLatestToast());
        // settle lets pending work run, so the server having no user under the new username shows
        // that no request went out.
        TestHost.settle();
        assertNull(AppServer.userIdOf("another"));
    }

    @Test
    public void signingInTakesAUsernameOrAnEmailAndAWrongPasswordGivesTheDialog() {
        tap(landing(), R.id.splashSignInBtn);
        SignInActivity signIn = TestHost.startNext(SignInActivity.class);
        type(signIn, R.id.signInUsernameText, "reader");
        // The password is one character off the one that works below, so the server refuses.
        type(signIn, R.id.signInPasswordText, "reader124");
        tap(signIn, R.id.signInBtn);
        AlertDialog refused = awaitDialog();
        assertEquals(signIn.getString(R.string.alert_dialog_sign_in_unsuccessful), message(refused));
        assertFalse(LannelorApplication.isAuthenticated());

        // The dialog is dismissed before the retry, so a later awaitDialog cannot return this one
        // while it is still showing.
        refused.dismiss();
        type(signIn, R.id.signInPasswordText, "reader123");
        tap(signIn, R.id.signInBtn);
        // The right password reaches the first-run load as user 1.
        awaitFirstRunLoad();
        assertEquals(1, LannelorApplication.getAuthCredentials().getUserId());

        // A fresh sign-in screen, this time with an email instead of a username, must sign in user
        // 2, whose username is traveller.
        signIn = TestHost.start(SignInActivity.class, new Intent());
        type(signIn, R.id.signInUsernameText, "traveller@example.test");
        type(signIn, R.id.signInPasswordText, "travel#42");
        tap(signIn, R.id.signInBtn);
        awaitFirstRunLoad();
        AuthCredentials user = LannelorApplication.getAuthCredentials();
        assertEquals(2, user.getUserId());
        assertEquals("traveller", user.getUsername());
        assertTrue(user.isAuthenticated());
        // The password and device token must not appear in the sign-in request's URL either.
        assertFalse(AppServer.lastQuery("/auth/AuthenticateUser").matches(".*(password|deviceToken).*"));
    }

    @Test
    public void forgotPasswordSendsANewPasswordToAKnownAddressAndReturnsToSignIn() {
        SignInActivity signIn = TestHost.start(SignInActivity.class, new Intent());
        tap(signIn, R.id.forgotPasswordBtn);
        ForgotPasswordActivity forgot = TestHost.startNext(ForgotPasswordActivity.class);
        // An address the server does not know makes it refuse to send a password.
        type(forgot, R.id.forgotPasswordEmailText, "nobody@example.test");
        tap(forgot, R.id.resetPasswordBtn);
        AlertDialog refused = awaitDialog();
        assertEquals(forgot.getString(R.string.unable_to_send_new_password), message(refused));

        refused.dismiss();
        type(forgot, R.id.forgotPasswordEmailText, "reader@example.test");
        tap(forgot, R.id.resetPasswordBtn);
        // On success the screen finishes, sign-in is the next screen, and a toast confirms the new
        // password.
        TestHost.awaitNext(SignInActivity.class);
        assertTrue(forgot.isFinishing());
        assertEquals(forgot.getString(R.string.new_password_sent), ShadowToast.getTextOfLatestToast());
        // Both the refused and the accepted request reached the server; index 1 is the second one,
        // which carries the known address.
        assertEquals(2, AppServer.forgotPasswordRequests().size());
        assertEquals("reader@example.test", AppServer.forgotPasswordRequests().get(1).get("email").getAsString());
    }

    @Test
    public void theWebSignInHandsItsSnapUrlToTheLandingWhichSignsTheUserIn() throws IOException {
        tap(landing(), R.id.splashWebSignInBtn);
        WebSignInActivity web = TestHost.startNext(WebSignInActivity.class);
        WebView webView = web.findViewById(R.id.webview);
        // The web view's first page must be the app-connect endpoint.
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals(web.getString(R.string.API_ENDPOINT_APPCONNECT), page);

        // What the web view does with the page: the user fills in its form, the server redirects.
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        // A plain GET of the page must succeed before the form is posted.
        assertEquals(200, form.getResponseCode());
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302's Location header, which holds the snap hand-off
        // URL, can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The body is URL-encoded, so %23 here is the # in the password.
            out.write("username=traveller&password=travel%2342".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String snapUrl = post.getHeaderField("Location");
        // The web view client must claim the snap URL by returning true, and the web sign-in
        // screen must finish.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, snapUrl));
        assertTrue(web.isFinishing());

        // The client also started an intent with the snap URL as its data, and the package manager
        // must resolve that intent to the landing.
        Intent handOff = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(snapUrl, handOff.getDataString());
        ResolveInfo receiver = web.getPackageManager().resolveActivity(handOff, 0);
        assertEquals(SplashActivity.class.getName(), receiver.activityInfo.name);
        // Blanking the token in the hand-off must leave the landing open and nobody signed in.
        SplashActivity refused = TestHost.start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(snapUrl.replaceAll("token=[^&]*", "token="))));
        assertFalse(refused.isFinishing());
        assertFalse(LannelorApplication.isAuthenticated());
        // The untouched hand-off signs user 2 in and leads to the first-run load, with the email
        // taken from the hand-off.
        TestHost.start(SplashActivity.class, handOff);
        awaitFirstRunLoad();
        AuthCredentials user = LannelorApplication.getAuthCredentials();
        assertTrue(user.isAuthenticated());
        assertEquals(2, user.getUserId());
        assertEquals("traveller@example.test", user.getEmail());
    }

    @Test
    public void aGoogleAccountAttachesToTheSignedInUserWhoLandsOnTheBrowseScreen() {
        Downloads.signIn();
        SettingsActivity settings = TestHost.start(SettingsActivity.class, new Intent());
        // Clicking the Google preference closes settings and starts the attach screen. That screen
        // asks for the Google sign-in screen and passes the server client id as an extra.
        SettingsTest.click(settings, R.string.pref_sign_in_with_google_key);
        assertTrue(settings.isFinishing());
        AttachGoogleAccountActivity attach = TestHost.startNext(AttachGoogleAccountActivity.class);
        Intent signInScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(attach.getString(R.string.OAUTH_CLIENT_ID), signInScreen.getStringExtra("serverClientId"));

        // A fake account with an id and a server auth code comes back as a successful result, as
        // the sign-in screen would return it.
        GoogleSignInAccount account = new GoogleSignInAccount("g-4242", "4/auth-code-4242");
        shadowOf(attach).receiveResult(signInScreen, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        TestHost.awaitNext(BrowseActivity.class);
        AuthCredentials user = LannelorApplication.getAuthCredentials();
        assertEquals(1, user.getUserId());
        assertEquals("GOOGLE", user.getAuthProvider());
        assertEquals(attach.getString(R.string.alert_google_sign_in_successful), ShadowToast.getTextOfLatestToast());
        // Attached to user 1 rather than signed in as a new user of that Google account.
        assertNull(AppServer.userIdOf("google-g-4242"));
    }

    @Test
    public void aFailedGoogleSignInShowsItsStatusCode() {
        Downloads.signIn();
        AttachGoogleAccountActivity attach = TestHost.start(AttachGoogleAccountActivity.class, new Intent());
        Intent signInScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A cancelled result carrying status code 13 must put the code in a toast and finish the
        // screen. The signed-in user keeps the LANNELOR provider.
        shadowOf(attach).receiveResult(signInScreen, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", 13));
        assertEquals(attach.getString(R.string.alert_dialog_google_connect_failed, 13), ShadowToast.getTextOfLatestToast());
        assertTrue(attach.isFinishing());
        assertEquals("LANNELOR", LannelorApplication.getAuthCredentials().getAuthProvider());
    }
}
