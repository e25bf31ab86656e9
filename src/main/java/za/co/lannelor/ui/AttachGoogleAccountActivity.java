/*
 * Attaches a Google account to the user already signed in to Lannelor. onCreate checks Google Play
 * services, builds a sign-in client and opens the Google sign-in screen at once. onActivityResult
 * passes the result to handleSignInResult, which on success runs SignInTask off the main thread.
 * The task sends the account and the stored Lannelor auth token through GoogleAuthUtils, then
 * reports back on the main thread to onTaskCompleted or onTaskCancelled. Failures show a toast or
 * dialog, and most then finish the activity; success hands an intent for BrowseActivity to
 * SignInUtil.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.util.GoogleAuthResponse;
import za.co.lannelor.util.GoogleAuthUtils;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.UIUtil;

/**
 * Attach Google account to the logged in Lannelor User.
 *
 */
public class AttachGoogleAccountActivity
extends BaseActivity
implements GoogleApiClient.OnConnectionFailedListener {
	/**
	 * onActivityResult tells results apart by these request codes, but only REQ_GOOGLE_SIGN_IN is
	 * acted on there.
	 */
	private static final int REQ_GOOGLE_SIGN_IN = 9001;
	private static final int REQ_GOOGLE_PLAY_SERVICES = 9002;

	/**
	 * Null when Play services were unavailable or setup threw, which is why onDestroy checks it.
	 */
	@Nullable
	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup gets the same no-code toast and ends the activity.
		try {
			GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
			int resultCode = gapi.isGooglePlayServicesAvailable(this);
			// Resolvable errors get Google's own dialog and the activity stays open. Other errors
			// finish it at once.
			if (resultCode != ConnectionResult.SUCCESS) {
				if (gapi.isUserResolvableError(resultCode)) {
					Dialog dialog = gapi.getErrorDialog(this, resultCode, REQ_GOOGLE_PLAY_SERVICES);
					UIUtil.showActivityDialog(dialog, this);
				} else {
					Toast.makeText(this, R.string.alert_dialog_google_connect_nocode, Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// Configure sign-in to request the user's ID, email address, and basic
				// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
				// A server auth code for OAUTH_CLIENT_ID is requested as well.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestServerAuthCode(getString(R.string.OAUTH_CLIENT_ID), false)
						.requestEmail()
						.build();

				// Build a GoogleApiClient with access to the Google Sign-In API and the
				// options specified by gso.
				mGoogleApiClient = new GoogleApiClient.Builder(this)
						.enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
						.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
						.build();

				// enableAutoManage ties the client's connection to this activity's lifecycle.
				// Sign-in starts straight away, with no button to press.
				startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), REQ_GOOGLE_SIGN_IN);
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.alert_dialog_google_connect_nocode, Toast.LENGTH_LONG).show();
			Timber.e(e, "Error during gms sign in.");
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Disconnects only while the client is still connecting or connected.
		if (mGoogleApiClient != null && (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected())) {
			mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Toast.makeText(this, getString(R.string.alert_dialog_cannot_signin), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_GOOGLE_SIGN_IN) {
			// resultCode is not checked, so the parsed result's status alone decides success.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
	}

	private void handleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			// Signed in with Google, attach the account on the server.
			GoogleSignInAccount acct = result.getSignInAccount();
			// A successful result can still carry no account, and that case is treated as a failed
			// sign-in.
			if (acct != null)  {
				SignInTask signIn = new SignInTask(acct);
				// THREAD_POOL_EXECUTOR runs the network call in parallel rather than queueing it
				// behind other AsyncTasks on the default serial executor.
				signIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Toast.makeText(this, getString(R.string.alert_dialog_cannot_signin), Toast.LENGTH_SHORT).show();
				this.finish();
			}
		} else {
			// The Google status code fills the format argument of the failure message.
			Toast.makeText(this, getString(R.string.alert_dialog_google_connect_failed, result.getStatus().getStatusCode()), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 *
	 * @param response The response from the remote server request and response process through the
	 * async task.
	 */
	public void onTaskCompleted(GoogleAuthResponse response) {
		// Called on the main thread from SignInTask.onPostExecute.
		AuthCredentials authCredentials = response.getAuthCredentials();
		if (authCredentials.isAuthenticated()) {
			Toast.makeText(this, R.string.alert_google_sign_in_successful, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, BrowseActivity.class);
			// These flags make BrowseActivity, when it is started, replace the whole existing
			// task, so Back does not return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			SignInUtil.one().onSuccessSignIn(this, authCredentials, intent);
		} else {
			// The server's error_message is preferred. A null object, a missing field or a parse
			// exception falls back to the generic unsuccessful message.
			String msg = null;
			try {
				JsonObject jsonObject = response.getJsonResponse().getJsonObject();
				if (jsonObject != null && jsonObject.has("error_message")) {
					msg = jsonObject.get("error_message").getAsString();
				}
			} catch (Exception e) {
				Timber.e(e);
			}
			if (msg == null || StringUtils.isEmpty(msg)) {
				msg = getString(R.string.alert_dialog_sign_in_unsuccessful);
			}
			// The dialog's only button finishes the activity.
			UIUtil.showActivityDialog(
					new AlertDialog.Builder(this)
							.setTitle(R.string.user_signing_in_error_title)
							.setMessage(msg)
							.setNeutralButton(R.string.alert_dialog_ok, (dialogInterface, whichButton) -> finish())
							.create()
					, this);

		}
	}

	/**
	 * Runs when SignInTask is cancelled and shows the same kind of error dialog, with a fixed
	 * message.
	 */
	public void onTaskCancelled() {
		UIUtil.showActivityDialog(
				new AlertDialog.Builder(this)
						.setTitle(R.string.user_signing_in_error_title)
						.setMessage(R.string.alert_dialog_cannot_signin)
						.setNeutralButton(R.string.alert_dialog_ok, (dialogInterface, whichButton) -> finish())
						.create()
				, this);

	}

	/**
	 * Nested class to perform auth login asynchronously to enforce remote call off Main (UI) Thread
	 */
	private class SignInTask extends AsyncTask<String, Void, GoogleAuthResponse> {
		/**
		 * Created in onPreExecute and dismissed both on completion and on cancellation.
		 */
		@Nullable private ProgressDialog dialog;
		@NonNull private final GoogleSignInAccount acct;
		SignInTask(@NonNull GoogleSignInAccount account) {
			acct = account;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(AttachGoogleAccountActivity.this);
			dialog.setOwnerActivity(AttachGoogleAccountActivity.this);
			// Not cancelable, so the user cannot dismiss it while the request is in flight.
			dialog.setCancelable(false);
			dialog.setMessage(AttachGoogleAccountActivity.this.getString(R.string.user_signing_in_message));
			dialog.show();
		}

		@Override
		protected GoogleAuthResponse doInBackground(String... url) {
			// Runs on a worker thread. The activity is passed to doAuth as its context.
			AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();
			// Sends the current Lannelor auth token with the Google account so the server
			// attaches it to the signed-in user; assumes stored credentials are present.
			return GoogleAuthUtils.doAuth(AttachGoogleAccountActivity.this, acct, authCredentials.getAuthToken());
		}

		@Override
		protected void onPostExecute(GoogleAuthResponse response) {
			super.onPostExecute(response);
			// The dialog is dismissed before onTaskCompleted, which may show another dialog or
			// leave the activity.
			UIUtil.dismissActivityDialog(dialog, AttachGoogleAccountActivity.this);
			onTaskCompleted(response);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			UIUtil.dismissActivityDialog(dialog, AttachGoogleAccountActivity.this);
			onTaskCancelled();
		}
	}
}
