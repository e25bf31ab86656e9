/*
 * Lets a user ask for a new password by email. Every edit to the email field is checked against an
 * email pattern and sets or clears the field's error. The reset button goes ahead only if that
 * error is clear and the field is not empty; it then hides the keyboard and starts a background
 * task. The task shows a progress dialog and calls the authenticated ForgotPassword endpoint with
 * the email and app details. It then dismisses the dialog and reports back through onTaskCompleted
 * or onTaskCancelled: success opens the sign-in screen, while failure or cancellation shows an
 * alert and leaves the user here.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.util.Const;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.UIUtil;

public class ForgotPasswordActivity extends BaseActivity {

    @BindView(R.id.forgotPasswordEmailText)
    EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Opens the soft keyboard on entry so the email can be typed at once;
        // onForgotPasswordReset hides it again before the request starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @OnClick(R.id.cancel_button)
    void onCancelActivity() {
        finish();
    }

    /**
     * Submission is gated on the field's error, which onEmailTextChanged sets, and on an empty
     * field, which an untouched field is without an error yet.
     */
    @OnClick(R.id.resetPasswordBtn)
    void onForgotPasswordReset() {

        if (!TextUtils.isEmpty(emailText.getError()) || TextUtils.isEmpty(emailText.getText())) {
            Toast.makeText(this, R.string.validation_form_enter_required, Toast.LENGTH_SHORT).show();
        } else {

            //hide keyboard
            InputMethodManager imm = (InputMethodManager)this.getSystemService(
                    INPUT_METHOD_SERVICE);
            // The window token comes from the email field, which is the view that holds input
            // focus on this screen.
            imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);

            // start task
            ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask(emailText.getText().toString());

            // THREAD_POOL_EXECUTOR lets this request run beside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            forgotPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @OnTextChanged(R.id.forgotPasswordEmailText)
    void onEmailTextChanged(CharSequence text) {
        // A null error marks the field valid and is what lets onForgotPasswordReset continue.
        // Otherwise the message is built from the field's hint, so the hint text names the field
        // in the error.
        emailText.setError(Const.PATTERN_EMAIL.matcher(text).matches() ? null : getString(R.string.validation_field_invalid, emailText.getHint()));
    }


    /**
     * Runs on the main thread with the success flag from the response; finish() after opening
     * SignInActivity keeps Back from returning to this screen.
     */
    public void onTaskCompleted(Boolean result) {

        if (result) {
            Toast.makeText(this, getString(R.string.new_password_sent), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.new_password_error_title)
                    .setMessage(R.string.unable_to_send_new_password)
                    .setNeutralButton(R.string.alert_dialog_ok, null)
                    .create();
            UIUtil.showActivityDialog(alert, this);
        }
    }

    /**
     * Called instead of onTaskCompleted when the task is cancelled, and shows the same alert as a
     * failed request.
     */
    public void onTaskCancelled() {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.new_password_error_title)
                .setMessage(R.string.unable_to_send_new_password)
                .setNeutralButton(R.string.alert_dialog_ok, null)
                .create();
        UIUtil.showActivityDialog(alert, this);
    }

    /**
     * Copies the email on the main thread when it is built, so the background work never reads the
     * EditText.
     */
    private class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {
        private final String email;
        /**
         * Created in onPreExecute, so it is still null if the task is cancelled before it starts.
         */
        private @Nullable ProgressDialog dialog;

        ForgotPasswordTask(String email) {
            this.email = email;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(ForgotPasswordActivity.this);
            dialog.setOwnerActivity(ForgotPasswordActivity.this);
            // The dialog cannot be dismissed while the request is running; only onPostExecute or
            // onCancelled closes it.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.user_forgot_password_task));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Uri.Builder encodes each query value, so an email containing characters such as + or
            // @ reaches the server intact.
            Uri.Builder builtUri = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint())
                    .buildUpon()
                    .appendPath("ForgotPassword")
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("appId", LannelorApplication.APP_ID)
                    .appendQueryParameter("appVersion", LannelorApplication.APP_VERSION)
                    .appendQueryParameter("appType", "android");


            JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(ForgotPasswordActivity.this.getApplicationContext(), builtUri.toString());

            return jsonResponse.getSuccess();
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the callback, so the alert or the next screen does
            // not open under it.
            UIUtil.dismissActivityDialog(dialog, ForgotPasswordActivity.this);

            ForgotPasswordActivity.this.onTaskCompleted(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On Android, onCancelled runs in place of onPostExecute, so each run takes exactly
            // one of these two paths.
            UIUtil.dismissActivityDialog(dialog, ForgotPasswordActivity.this);

            ForgotPasswordActivity.this.onTaskCancelled();
        }

    }


}
