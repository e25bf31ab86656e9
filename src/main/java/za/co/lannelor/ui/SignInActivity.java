/*
 * Collects a username and password, checks each field against a fixed pattern as the user types,
 * and on the sign-in button posts the credentials to the authentication endpoint from a background
 * task. The task starts from unauthenticated credentials, fills them from the JSON response and
 * hands them back on the main thread. A successful result goes to SignInUtil together with an
 * intent that restarts the main activity in a fresh task, and a failure or cancellation shows an
 * error dialog.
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

import java.util.regex.Matcher;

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

public class SignInActivity extends BaseActivity {
  @BindView(R.id.signInUsernameText) EditText usernameText;
  @BindView(R.id.signInPasswordText) EditText passwordText;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sign_in);

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Asks for the soft keyboard to be visible when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  @OnClick(R.id.signInBtn) void onSignIn() {
    String username = usernameText.getText().toString();
    String password = passwordText.getText().toString();

    // The check relies only on the error texts set by the two text-change handlers; a field that
    // has never been edited carries no error.
    if(!(TextUtils.isEmpty(usernameText.getError()) && TextUtils.isEmpty(passwordText.getError()))) {
      Toast.makeText(this, R.string.validation_form_enter_required, Toast.LENGTH_SHORT).show();
      return;
    }

    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    // The keyboard is hidden before the progress dialog appears.
    imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);

    SignInTask signIn = new SignInTask(username, password);

    // The thread-pool executor lets sign-in run alongside other tasks instead of waiting behind
    // the default serial executor.
    signIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @OnTextChanged(R.id.signInUsernameText) void onUsernameChanged(CharSequence userName) {
    Matcher usernameMatcher = Const.PATTERN_USERNAME.matcher(userName);

    // matches() requires the whole input to fit the pattern; a null error clears the field's error
    // mark.
    usernameText.setError(usernameMatcher.matches()?null:getString(R.string.validation_username_invalid));
  }

  @OnTextChanged(R.id.signInPasswordText) void onPasswordChanged(CharSequence password) {
    Matcher passwordMatcher = Const.PATTERN_PASSWORD.matcher(password);

    passwordText.setError(passwordMatcher.matches()?null:getString(R.string.validation_password_invalid));
  }

  @OnClick(R.id.forgotPasswordBtn) void onForgotPassword() {
    startActivity(new Intent(this, ForgotPasswordActivity.class));
  }

  /**
   * Runs on the main thread from onPostExecute. NEW_TASK with CLEAR_TASK starts the main activity
   * in a fresh task and drops this and earlier screens; the extra requests the startup load.
   */
  public void onTaskCompleted(AuthCredentials authCredentials) {
    if(authCredentials.isAuthenticated()) {
      Toast.makeText(this, R.string.account_successful_signin, Toast.LENGTH_SHORT).show();

      Intent returnIntent = new Intent(this, LannelorMainActivity.class);

      returnIntent.putExtra("flag_show_startup_load", true);

      returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      SignInUtil.one().onSuccessSignIn(this, authCredentials, returnIntent);
    } else {
      UIUtil.showActivityDialog(
          new AlertDialog.Builder(this)
              .setTitle(R.string.user_signing_in_error_title)
              .setMessage(R.string.alert_dialog_sign_in_unsuccessful)
              .setNeutralButton(R.string.alert_dialog_ok, null)
              .create(), this);
    }
  }

  /**
   * Shown when the sign-in task is cancelled instead of completing.
   */
  public void onTaskCancelled() {
    UIUtil.showActivityDialog(
        new AlertDialog.Builder(this)
            .setTitle(R.string.user_signing_in_error_title)
            .setMessage(R.string.alert_dialog_cannot_signin)
            .setNeutralButton(R.string.alert_dialog_ok, null)
            .create(), this);
  }

  /**
   * Credentials arrive through the constructor; the task is executed without arguments.
   */
  private class SignInTask extends AsyncTask<String, Void, AuthCredentials> {
    @Nullable private ProgressDialog dialog;
    private final String username;
    private final String password;

    SignInTask(String username, String password) {
      this.username = username;
      this.password = password;
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
      this.dialog = new ProgressDialog(SignInActivity.this);
      this.dialog.setOwnerActivity(SignInActivity.this);
      this.dialog.setCancelable(false);
      this.dialog.setMessage(getString(R.string.user_signing_in_message));
      this.dialog.show();
    }

    @Override protected AuthCredentials doInBackground(String... urls) {
      SharedPreferences settings = LannelorApplication.one().getSettings();

      AuthCredentials authCredentials = new AuthCredentials();

      // These defaults hold unless buildFromAuthResponse overwrites them, in which case
      // onTaskCompleted shows the failure dialog.
      authCredentials.setAuthenticated(false);
      authCredentials.setUserId(0);

      // Username and device details travel as encoded query parameters; device settings that are
      // missing become empty strings. The password and device token go in the JSON body instead.
      Uri.Builder builtUri = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint()).buildUpon()
          .appendPath("AuthenticateUser")
          .appendQueryParameter("appId", LannelorApplication.APP_ID)
          .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
          .appendQueryParameter("userId", this.username)
          .appendQueryParameter("provider", "LANNELOR")
          .appendQueryParameter("deviceId", settings.getString("device_id", ""))
          .appendQueryParameter("deviceDetail", settings.getString("device_detail", ""));

      JsonObject body = new JsonObject();
      body.addProperty("password", this.password);
      body.addProperty("deviceToken", settings.getString("device_authtoken", ""));

      JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(getApplicationContext(),
          builtUri.toString(), body);

      LannelorApiUtil.buildFromAuthResponse(authCredentials, jsonResponse);

      return authCredentials;
    }

    @Override protected void onPostExecute(AuthCredentials user) {
      super.onPostExecute(user);
      // The progress dialog is dismissed before the result is handled, so the result dialog or the
      // navigation is not covered by it.
      UIUtil.dismissActivityDialog(this.dialog, SignInActivity.this);

      onTaskCompleted(user);
    }

    @Override protected void onCancelled() {
      super.onCancelled();
      // The same dismissal applies on cancellation, before the error dialog is shown.
      UIUtil.dismissActivityDialog(this.dialog, SignInActivity.this);

      onTaskCancelled();
    }
  }
}
