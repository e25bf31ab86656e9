package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.UIUtil;

/**
 * This activity allows users to redeem a voucher.
 */
public class RedeemVoucherActivity extends BaseActivity {
    @BindView(value=R.id.redeemVoucherCodeText)
    EditText voucherCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_voucher);

        ActionBar toolbar = getSupportActionBar();

        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @OnClick(R.id.redeemVoucherBtn)
    void onRedeemVoucher() {
        // Only an empty code is rejected here. Whitespace-only codes are sent to the server.
        boolean validationFailure = TextUtils.isEmpty(voucherCodeText.getText().toString());

        if(!validationFailure) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(voucherCodeText.getWindowToken(), 0);

            RedeemVoucherTask redeemVoucherTask = new RedeemVoucherTask(voucherCodeText.getText().toString());
            redeemVoucherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The field's hint becomes the field name in the error message.
            String userError = String.format(getString(R.string.validation_invalid_input), voucherCodeText.getHint());
            Toast.makeText(this, userError, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.cancel_button)
    void onCancelActivity() {
        finish();
    }

    /**
     * This task performs a voucher code redeem in a background thread.
     */
    private class RedeemVoucherTask extends AsyncTask<Void, Void, JsonResponse> {
        private final String voucherCode;

        @Nullable
        private ProgressDialog dialog;

        RedeemVoucherTask(String voucherCode) {
            this.voucherCode = voucherCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(RedeemVoucherActivity.this);
            dialog.setOwnerActivity(RedeemVoucherActivity.this);
            // Not cancellable, so the user can't start a second redeem while the request runs.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected JsonResponse doInBackground(Void... voids) {
            // Runs on a background thread. The redeem is a GET with the voucher code in the
            // endpoint.
            JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(getApplicationContext(), LannelorApiUtil.getRedeemVoucherEndpoint(voucherCode));
            JsonObject jsonObject = jsonResponse.getJsonObject();

            // Check for errors in JSON object of a successful response
            if(jsonObject != null && jsonResponse.getSuccess() && jsonObject.has("valid")) {
                boolean valid = jsonObject.get("valid").getAsBoolean();

                // If voucher code is invalid then flag this call as not successful and set error string
                if(!valid) {
                    jsonResponse.setSuccess(false);
                    // Expects "error_message" whenever "valid" is false. Without it, get() returns
                    // null and this throws.
                    jsonResponse.setErrorString(jsonObject.get("error_message").getAsString());
                }
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JsonResponse jsonResponse) {
            super.onPostExecute(jsonResponse);

            // Close progress dialog and hide it from window
            UIUtil.dismissActivityDialog(dialog, RedeemVoucherActivity.this);

            onTaskCompleted(jsonResponse);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Close progress dialog and hide it from window
            UIUtil.dismissActivityDialog(dialog, RedeemVoucherActivity.this);

            onTaskCancelled();
        }
    }

    /**
     * This method is fired up when the voucher redeem server request is completed and parsed. If it is successful
     * a Toast message is shown to user and app syncs with server to receive entitlement purchases. A failed request
     * triggers a simple Alert Dialog informing the user that an error has occurred and voucher redeem task was
     * unsuccessful.
     */
    public void onTaskCompleted(JsonResponse jsonResponse) {
        boolean success = jsonResponse.getSuccess();

        if(success) {
            // Show success message to user
            Toast.makeText(this, getString(R.string.redeeming_voucher_success_summary), Toast.LENGTH_LONG).show();

            // Create intent to sync user with entitlements
            Intent syncIntent = new Intent(RedeemVoucherActivity.this, AppContentService.class);
            // Asks the content service to fetch the entitlements granted by the voucher.
            syncIntent.putExtra("SYNC_ENTITLEMENTS", true);
            startService(syncIntent);
            finish();
        } else {
            // Show error as reported
            String errorText = jsonResponse.getErrorString();

            // Error is blank, use generic error instead
            if(TextUtils.isEmpty(errorText)) {
                // An empty server error falls back to the generic message.
                errorText = getString(R.string.redeeming_voucher_error_summary);
            }

            // Create dialog and display it within an activity
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.redeem_voucher_error)
                    .setMessage(errorText)
                    .setNeutralButton(R.string.alert_dialog_ok, null).create();
            UIUtil.showActivityDialog(alertDialog, RedeemVoucherActivity.this);
        }
    }

    /**
     * This method is called if the voucher redeem task is cancelled. A message dialog is displayed to indicate that
     * the voucher redeem failed.
     */
    public void onTaskCancelled() {
        // Create dialog and display it within an activity
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.redeem_voucher_error)
                .setMessage(R.string.redeeming_voucher_error_summary)
                .setNeutralButton(R.string.alert_dialog_ok, null).create();
        UIUtil.showActivityDialog(alertDialog, RedeemVoucherActivity.this);
    }
}
