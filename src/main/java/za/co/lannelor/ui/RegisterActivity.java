/*
 * Collects first name, last name, email, username and password for a new account, validating each
 * field as it is edited and marking it with an error hint. The register button reads those error
 * marks together with each field's text, hides the keyboard and starts a background task. That
 * task posts the details to the authentication endpoint while a non-cancelable progress dialog is
 * shown. Back on the UI thread, an authenticated result is passed to the sign-in helper with a
 * landing intent. A failed or cancelled task instead raises one of two alerts.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.util.Const;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.UIUtil;

public class RegisterActivity extends BaseActivity {

    @BindView(R.id.registerFirstNameText)
    EditText firstNameText;

    @BindView(R.id.registerLastNameText)
    EditText lastNameText;

    @BindView(R.id.registerEmailText)
    EditText emailText;

    @BindView(R.id.registerUsernameText)
    EditText usernameText;

    @BindView(R.id.registerPasswordText)
    EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Asks for the keyboard as soon as the screen opens, so the user can type into the form
        // without tapping a field first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @OnClick(R.id.registerBtn)
    void onCreateAccount() {
        // Error text is set only by the text-change handlers, so a field that was never edited has
        // no error; the empty-text checks catch those. For example, with every field untouched no
        // field has an error, but all five texts are empty, so hasErrors is true.
        final boolean hasErrors = !TextUtils.isEmpty(firstNameText.getError()) ||
                !TextUtils.isEmpty(lastNameText.getError()) ||
                !TextUtils.isEmpty(emailText.getError()) ||
                !TextUtils.isEmpty(usernameText.getError()) ||
                !TextUtils.isEmpty(passwordText.getError()) ||
                TextUtils.isEmpty(firstNameText.getText()) || TextUtils.isEmpty(lastNameText.getText()) ||
                TextUtils.isEmpty(emailText.getText()) || TextUtils.isEmpty(usernameText.getText()) ||
                TextUtils.isEmpty(passwordText.getText());

        if (hasErrors) {
            Toast.makeText(this, R.string.validation_form_enter_required,
                    Toast.LENGTH_SHORT).show();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The first name field's window token serves for the whole form, since all five fields
            // sit in this activity's window; the keyboard goes away before the progress dialog
            // appears.
            imm.hideSoftInputFromWindow(firstNameText.getWindowToken(), 0);
            // The constructor takes username first, then first name, last name, password and
            // email; all are Strings, so a swapped argument still compiles.
            RegisterTask task = new RegisterTask(
                    usernameText.getText().toString(),
                    firstNameText.getText().toString(),
                    lastNameText.getText().toString(),
                    passwordText.getText().toString(),
                    emailText.getText().toString());
            // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @OnTextChanged(R.id.registerFirstNameText)
    void onFirstNameTextChanged(CharSequence text) {
        // Any non-empty first name is accepted with no format check; an empty one gets an error
        // message built from the field's hint.
        firstNameText.setError(TextUtils.isEmpty(text) ?
                getString(R.string.validation_field_invalid, firstNameText.getHint()) : null);
    }

    @OnTextChanged(R.id.registerLastNameText)
    void onLastNameTextChanged(CharSequence text) {
        lastNameText.setError(TextUtils.isEmpty(text) ?
                getString(R.string.validation_field_invalid, lastNameText.getHint()) : null);
    }

    @OnTextChanged(R.id.registerEmailText)
    void onEmailTextChanged(CharSequence text) {
        Pattern validatePattern = Const.PATTERN_EMAIL;
        // matches() requires the whole text to fit the pattern, so a valid address followed by
        // extra characters still fails.
        emailText.setError(!validatePattern.matcher(text).matches() ?
                getString(R.string.validation_field_invalid, emailText.getHint()) : null);
    }

    @OnTextChanged(R.id.registerUsernameText)
    void onUsernameChanged(CharSequence text) {
        Pattern validatePattern = Const.PATTERN_USERNAME;
        // Same whole-text rule as the email field, using the username pattern.
        usernameText.setError(!validatePattern.matcher(text).matches() ?
                getString(R.string.validation_field_invalid, usernameText.getHint()) : null);
    }

    @OnTextChanged(R.id.registerPasswordText)
    void onPasswordChanged(CharSequence text) {
        Pattern validatePattern = Const.PATTERN_PASSWORD;
        // Same whole-text rule, using the password pattern.
        passwordText.setError(!validatePattern.matcher(text).matches() ?
                getString(R.string.validation_field_invalid, passwordText.getHint()) : null);
    }

    @OnClick(R.id.cancel_button)
    void onCancelActivity() {
        finish();
    }

    /**
     * Copies the form values on the UI thread when it is built, so doInBackground reads only these
     * final fields and never the views.
     */
    private class RegisterTask extends AsyncTask<String, Void, AuthCredentials> {

        private final String first_name;
        private final String last_name;
        private final String email;
        private final String username;
        private final String password;

        @Nullable
        private ProgressDialog dialog;

        RegisterTask(String username, String first_name, String last_name,
                     String password, String email) {
            this.first_name = first_name;
            this.last_name = last_name;
            this.username = username;
            this.password = password;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by the user; it is closed only by onPostExecute or
            // onCancelled.
            dialog = new ProgressDialog(RegisterActivity.this);
            dialog.setOwnerActivity(RegisterActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.user_register_message));
            dialog.show();
        }

        @Override
        protected AuthCredentials doInBackground(String... params) {
            SharedPreferences settings = LannelorApplication.one().getSettings();
            // These defaults are what the method returns unless buildFromAuthResponse changes
            // them, and onTaskCompleted treats an unauthenticated result as a failed registration.
            AuthCredentials authCredentials = new AuthCredentials();
            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            // Uri.Builder encodes each query value; device id and detail fall back to an empty
            // string when they are missing from settings.
            Uri.Builder uriBuilder = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint())
                    .buildUpon()
                    .appendPath("RegisterUser")
                    .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
                    .appendQueryParameter("forename", first_name)
                    .appendQueryParameter("lastname", last_name)
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("provider", "LANNELOR")
                    .appendQueryParameter("deviceId", settings.getString("device_id", ""))
                    .appendQueryParameter("deviceDetail", settings.getString("device_detail", ""));

            // The password and device token travel in the JSON body rather than in the URL query.
            JsonObject body = new JsonObject();
            body.addProperty("password", password);
            body.addProperty("deviceToken", settings.getString("device_authtoken", ""));

            JsonResponse response = LannelorApiUtil
                    .postAsJsonObjectWithJsonResponse(getApplicationContext(), uriBuilder.toString(), body);

            // The same credentials object is filled from the response and returned, so
            // onPostExecute receives it.
            LannelorApiUtil.buildFromAuthResponse(authCredentials, response);
            return authCredentials;
        }

        @Override
        protected void onPostExecute(AuthCredentials authCredentials) {
            super.onPostExecute(authCredentials);
            UIUtil.dismissActivityDialog(dialog, RegisterActivity.this);
            onTaskCompleted(authCredentials);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            UIUtil.dismissActivityDialog(dialog, RegisterActivity.this);
            onTaskCancelled();
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts the main activity in a fresh task, removing this
     * screen and any earlier ones from the back stack; the sign-in helper receives that intent
     * with the credentials.
     */
    public void onTaskCompleted(AuthCredentials authCredentials) {
        if (authCredentials.isAuthenticated()) {
            Toast.makeText(this, R.string.account_successful_register, Toast.LENGTH_SHORT).show();

            Intent landingIntent = new Intent(this, LannelorMainActivity.class);
            landingIntent.putExtra("flag_show_startup_load", true);
            landingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            SignInUtil.one().onSuccessSignIn(this, authCredentials, landingIntent);
        } else {
            // A rejected registration gets its own title and message, and the OK button has no
            // listener, so it only closes the dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.user_registration_in_error_title)
                    .setMessage(R.string.alert_dialog_register_unsuccessful)
                    .setNeutralButton(R.string.alert_dialog_ok, null)
                    .create();

            UIUtil.showActivityDialog(alertDialog, this);
        }
    }

    /**
     * Uses a different title and message from the rejected-registration alert, so the user can
     * tell a cancelled request from a refused one.
     */
    public void onTaskCancelled() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.user_registration_error_title)
                .setMessage(R.string.alert_dialog_cannot_register)
                .setNeutralButton(R.string.alert_dialog_ok, null)
                .create();

        UIUtil.showActivityDialog(alertDialog, this);
    }
}
