/*
 * Signs the user in with Google on behalf of the RSGoogleLoginManager named in the extras.
 * onCreate builds a One Tap request and launches its pending intent. If One Tap cannot start,
 * returns a saved password, or fails with anything other than a cancel, OnOneTapFailed starts the
 * classic GoogleSignIn intent instead. onActivityResult tells the two flows apart by request code.
 * A One Tap ID token is stored in the manager and in shared preferences, and a classic result is
 * handed to the manager's handleSignInResult. The activity finishes after each final outcome and
 * stays open while a fallback is still running.
 */
package com.calnolin.rsplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

public class GoogleLoginActivity extends Activity
{
	private static final String TAG = "GoogleLoginActivity";
	/**
	 * This request code and REQ_ONE_TAP must differ, because onActivityResult switches on them to
	 * choose the flow.
	 */
	final int RC_SIGN_IN = 7;

	RSGoogleLoginManager loginManager = null;

	String pluginName = "";

	private static final int REQ_ONE_TAP = 2;

	private BeginSignInRequest signInRequest;
	private BeginSignInRequest signUpRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		pluginName = extras.getString("pluginName");

		loginManager = (RSGoogleLoginManager) RSPluginManager.getInstance().GetPlugin(pluginName);

		// Kept on the manager so onActivityResult can use the same client to extract the
		// credential.
		loginManager.oneTapClient = Identity.getSignInClient(this);

		// With filterByAuthorizedAccounts false, any Google account on the device can be offered.
		// Password options are also enabled, so a saved password can come back instead of a token.
		signInRequest = BeginSignInRequest.builder()
				.setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
						.setSupported(true)
						.build())
				.setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
						.setSupported(true)
						// Your server's client ID, not your Android client ID.
						.setServerClientId(getString(R.string.default_web_client_id))
						.setFilterByAuthorizedAccounts(false)
						.build())
				// Automatically sign in when exactly one credential is retrieved.
				.setAutoSelectEnabled(true)
				.build();

		loginManager.oneTapClient.beginSignIn(signInRequest)
				.addOnSuccessListener(this, new OnSuccessListener<BeginSignInResult>() {
					@Override
					public void onSuccess(BeginSignInResult result) {
						try {
							// The result returns to onActivityResult under REQ_ONE_TAP.
							startIntentSenderForResult(
									result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
									null, 0, 0, 0);
						} catch (IntentSender.SendIntentException e)
						{
							OnOneTapFailed();
						}
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// Fall back to the standard Google sign-in flow.
						OnOneTapFailed();
					}
				});
	}

	// fallback to no accounts in device
	public void OnOneTapFailed()
	{
		// Cleared so that a token from an earlier attempt is not left behind during the fallback.
		loginManager.userId = "";

		// The client is built on Unity's activity, but startActivityForResult is this activity's
		// own method, so the result still comes back here as RC_SIGN_IN.
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						loginManager.googleSignInOptions = new GoogleSignInOptions
								.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
								.requestEmail()
								.requestProfile()
								.build();
						loginManager.mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, loginManager.googleSignInOptions);
						Intent signInIntent = loginManager.mGoogleSignInClient.getSignInIntent();
						startActivityForResult(signInIntent, RC_SIGN_IN);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_ONE_TAP:
				try {
					SignInCredential credential = loginManager.oneTapClient.getSignInCredentialFromIntent(data);
					// With a null credential, or with neither a token nor a password, nothing is
					// reported and the activity simply finishes.
					if (credential != null) {
						String idToken = credential.getGoogleIdToken();
						String username = credential.getId();
						String password = credential.getPassword();
						String profilePictureUrl = "";
						if (credential.getProfilePictureUri() != null)
						{
							profilePictureUrl = credential.getProfilePictureUri().toString();
						}

						if (idToken != null) {
							loginManager.userId = idToken;
							loginManager.email = username;
							loginManager.profilePicUrl = profilePictureUrl;

							//Save Google signin ID
							SharedPreferences loginPreferences = getSharedPreferences(loginManager.loginPreferencesGoogle, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = loginPreferences.edit();
							editor.putString(loginManager.google_LoginIDToken, loginManager.userId);
							editor.commit();

							loginManager.isSignIn = true;
							loginManager.LoginSuccess();

						} else if (password != null) {
							// A saved password is not used; fall back to the standard flow.
							OnOneTapFailed();
							return;
						}
					}
				} catch (ApiException e) {
					// Only CANCELED reports a failure and closes. Network and other errors return
					// before finish, so the activity stays open for the classic fallback.
					switch (e.getStatusCode()) {
						case CommonStatusCodes.CANCELED:
							loginManager.LoginFailed("User Cancelled");
							break;
						case CommonStatusCodes.NETWORK_ERROR:
							OnOneTapFailed();
							return;
						default:
							OnOneTapFailed();
							return;
					}
				}

				finish();
				break;
			case RC_SIGN_IN:
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				// The manager interprets the task; this activity closes whatever the result.
				loginManager.handleSignInResult(task);
				finish();
				break;
		}
	}


}
