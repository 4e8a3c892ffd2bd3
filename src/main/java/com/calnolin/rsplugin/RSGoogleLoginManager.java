/*
 * Handles Google sign-in for Unity. init restores a previous login, from GoogleSignIn's last
 * signed-in account or else from an ID kept in the loginPreferencesGoogle preferences, and reports
 * it through kDoGoogleLoginInit. Login itself is handed to GoogleLoginActivity. handleSignInResult
 * turns the returned task into a kDoGoogleLoginSuccess or kDoGoogleLoginFail callback built from
 * the userId, email, profilePicUrl and isSignIn fields. Logout clears those fields and the stored
 * ID, then signs out of Google on the UI thread.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class RSGoogleLoginManager extends RSPlugin
{


    public final String loginPreferencesGoogle = "loginPreferencesGoogle";
    public final String google_LoginIDToken = "googleLoginIDToken";

    public String userId = "";
    public String email = "";
    public boolean isSignIn = false;
    public String profilePicUrl = "";
    /**
     * Set to this object in the constructor, so GetInstance returns the same object it is called
     * on.
     */
    private RSGoogleLoginManager instance;


    /**
     * Built lazily by DoGoogleLogout and reused on later logouts.
     */
    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInOptions googleSignInOptions;

    public SignInClient oneTapClient;

    // Unity calls kRSS_Native_DoGoogleLogin to fire events
    String kRSS_Native_DoGoogleLogin = "kDoGoogleLogin";
    String kRSS_Native_DoGoogleLoginInit = "kDoGoogleLoginInit";
    String kRSS_Native_DoGoogleLoginSuccess = "kDoGoogleLoginSuccess";
    String kRSS_Native_DoGoogleLoginFail = "kDoGoogleLoginFail";

    String kRSS_Native_DoGoogleLogout = "kDoGoogleLogout";
    String kRSS_Native_DoGoogleLogoutSuccess = "kDoGoogleLogoutSuccess";


    RSGoogleLoginManager() {
        instance = this;
    }

    public RSGoogleLoginManager GetInstance() {
        return instance;
    }


    @Override
    public void init() {

        try {
            // Prefers a live Google account and uses the stored ID only as a fallback; on that
            // fallback path email and profilePicUrl stay empty.
            final GoogleSignInAccount alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
            if (alreadyloggedAccount != null) {
                UpdateAccount(alreadyloggedAccount);
            } else {
                SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(loginPreferencesGoogle, Context.MODE_PRIVATE);
                userId = preferences.getString(google_LoginIDToken, "");
                if (!userId.equals("")) {
                    isSignIn = true;
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("email",email);
                params.put("userId",userId);
                params.put("profilePicUrl",profilePicUrl);
                params.put("isLoggedIn",isSignIn);

            } catch (JSONException e) {

            }

            // Sent on both paths, with isLoggedIn false and empty strings when neither source has
            // an account; any exception earlier in the try suppresses the callback.
            InvokeNativeCallback(kRSS_Native_DoGoogleLoginInit, params);

        } catch (Exception exception) {
        }
    }

    @Override
    public void InvokeNativeMethod(String methodName, String param) {

        try {
            if (methodName.equals(kRSS_Native_DoGoogleLogin)) {
                DoGoogleLogin();
            } else if (methodName.equals(kRSS_Native_DoGoogleLogout)) {
                DoGoogleLogout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Application application) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void Destroy() {

    }

    /**
     * A missing photo URL leaves profilePicUrl as an empty string rather than null.
     */
    public void UpdateAccount(GoogleSignInAccount acct) {
        isSignIn = true;
        userId = acct.getId();
        profilePicUrl = "";
        if (acct.getPhotoUrl() != null) {
            profilePicUrl = acct.getPhotoUrl().toString();
        }
        email = acct.getEmail();
    }

    public void DoGoogleLogin() {
        Intent intent = new Intent(UnityPlayer.currentActivity, GoogleLoginActivity.class);
        intent.putExtra("pluginName", pluginName);
        UnityPlayer.currentActivity.startActivity(intent);
    }


    public void DoGoogleLogout() {

        // Local state and the stored ID are cleared synchronously, with commit, before the Google
        // sign-out is requested. The preference fallback in init therefore finds nothing, even if
        // the sign-out has not finished.
        isSignIn = false;

        SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(loginPreferencesGoogle, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(google_LoginIDToken);
        editor.commit();

        email = "";
        userId = "";
        profilePicUrl = "";

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(googleSignInOptions == null) {
                    googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestProfile()
                            .build();
                }

                if(mGoogleSignInClient == null) {
                    mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, googleSignInOptions);
                }

                // onComplete runs whether the sign-out task succeeded or failed, so Unity receives
                // kDoGoogleLogoutSuccess once the task finishes.
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {


                                InvokeNativeCallback(kRSS_Native_DoGoogleLogoutSuccess);
                            }
                        });

                // Shown right after the sign-out is requested, without waiting for it to complete.
                Toast.makeText(UnityPlayer.currentActivity,"SignOut Completed",Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, which routes to LoginFailed with
            // its message. A null account still reports success with whatever fields are already
            // set.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if(account != null)
            {
                UpdateAccount(account);
            }
            LoginSuccess();

        } catch (ApiException e) {
           LoginFailed(e.getLocalizedMessage());
        }
    }

    public void LoginSuccess() {

        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("userId", userId);
            params.put("profilePicUrl",profilePicUrl);
            params.put("isLoggedIn",isSignIn);

        } catch (JSONException e) {

        }


        InvokeNativeCallback(kRSS_Native_DoGoogleLoginSuccess, params);

    }

    public void LoginFailed(String error) {

        JSONObject params = new JSONObject();
        try {
            // isLoggedIn reflects the current fields, so it can be true if an earlier login is
            // still recorded.
            params.put("isLoggedIn",isSignIn);
            params.put("error",error);
        } catch (JSONException e) {

        }

        InvokeNativeCallback(kRSS_Native_DoGoogleLoginFail, params);

    }

    @Override
    public String FetchDataFromNative(String methodName, String param) {

        // This plugin exposes no fetchable data; every method name returns an empty string.
        return "";
    }
}
