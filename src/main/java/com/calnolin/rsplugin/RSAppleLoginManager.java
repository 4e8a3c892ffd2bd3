/*
 * Holds Apple sign-in state for Unity and sends its results back as JSON callbacks. init restores
 * a stored Apple ID from shared preferences and reports whether it exists. DoAppleLogin launches
 * AppleLoginActivity with this plugin's name, client id and redirect URL. That activity writes
 * appleLoginID, email and isSignIn back into this object and then calls OnAppleLoginSuccess or
 * OnAppleLoginFailed. DoAppleLogout clears the fields and the stored ID.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class RSAppleLoginManager extends RSPlugin
{
    String kRSS_Native_DoAppleLogin = "kDoAppleLogin";
    String kRSS_Native_DoAppleLoginInit = "kDoAppleLoginInit";
    String kRSS_Native_DoAppleLoginSuccess = "kDoAppleLoginSuccess";
    String kRSS_Native_DoAppleLoginFail = "kDoAppleLoginFail";

    String kRSS_Native_DoAppleLogout = "kDoAppleLogout";
    String kRSS_Native_DoAppleLogoutSuccess = "kDoAppleLogoutSuccess";

    public String clientId;
    public String redirectUrl;

    /**
     * False until init finds a stored ID or AppleLoginActivity sets it; DoAppleLogout clears it.
     */
    public  boolean isSignIn;
    public String email = "";
    public String userId;

    //shared preferences storage of the Apple sign-in ID
    public final String loginPreferences = "LoginPreferences";
    /**
     * AppleLoginActivity writes under this same file name and key, so init can read back what it
     * saved.
     */
    public final String apple_LoginID = "appleLoginID";

    public String profilePicUrl;

    /**
     * Package-private so AppleLoginActivity can write it; an empty string means no stored login.
     */
    String appleLoginID = "";

    @Override
    public void init()
    {
        // Uses UnityPlayer.currentActivity, so init must run while a Unity activity exists.
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(loginPreferences, Context.MODE_PRIVATE);

        appleLoginID = prefs.getString(apple_LoginID, "");

        // Any non-empty stored value counts as signed in; the ID is not checked with Apple here.
        if (appleLoginID.equals("") == false)
            isSignIn = true;


        JSONObject data = new JSONObject();
        try
        {
            data.put("userId", appleLoginID);
            data.put("isLoggedIn", isSignIn);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Sent on every init, even when there is no ID: userId "" and isLoggedIn false.
        InvokeNativeCallback(kRSS_Native_DoAppleLoginInit, data);
    }

    @Override
    public void onCreate(Application application)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void InvokeNativeMethod(String methodName, String jsonDataString)
    {
        try
        {
            if (methodName.equals(kRSS_Native_DoAppleLogin))
            {
                JSONObject jsonObject = new JSONObject(jsonDataString);
                // Both keys are required; if one is missing, the exception is printed and no
                // activity starts, so Unity gets no callback.
                String clientId = jsonObject.getString("ClientId");
                String redirectUrl = jsonObject.getString("RedirectUrl");

                DoAppleLogin(clientId, redirectUrl);
            }
            else if (methodName.equals(kRSS_Native_DoAppleLogout))
            {
                DoAppleLogout();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void Destroy()
    {

    }

    @Override
    public String FetchDataFromNative(String fetchName, String dataSaveToUnity)
    {
        return "";
    }

    public void OnAppleLoginSuccess()
    {
        JSONObject data = new JSONObject();

        try
        {
            data.put("userId", appleLoginID);
            data.put("isLoggedIn", isSignIn);

            // The activity can assign null when the URL has no email parameter; the field is
            // normalized so Unity always receives a string.
            if (email == null) email = "";

            data.put("email",email);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        InvokeNativeCallback(kRSS_Native_DoAppleLoginSuccess, data);
    }

    public void OnAppleLoginFailed(String errorCode)
    {
        JSONObject data = new JSONObject();

        try
        {
            // Reflects the current state, so a cancel while already signed in reports isLoggedIn
            // true together with the error.
            data.put("isLoggedIn",isSignIn);
            data.put("error", errorCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        InvokeNativeCallback(kRSS_Native_DoAppleLoginFail, data);
    }

    public void DoAppleLogin(String clientId, String redirectUrl)
    {
        // startActivity runs on Unity's UI thread; the Runnable captures this call's parameters.
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent appleLoginIntent = new Intent(UnityPlayer.currentActivity, AppleLoginActivity.class);
                        // AppleLoginActivity uses this name to look up this same instance through
                        // RSPluginManager.
                        appleLoginIntent.putExtra("pluginName", pluginName);
                        appleLoginIntent.putExtra("clientId", clientId);
                        appleLoginIntent.putExtra("redirectUrl", redirectUrl);
                        UnityPlayer.currentActivity.startActivity(appleLoginIntent);
                    }
                });
    }

    public void DoAppleLogout()
    {
        email = "";
        isSignIn = false;
        appleLoginID = "";

        //Remove Apple signin ID from shared preferences
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(loginPreferences, Context.MODE_PRIVATE).edit();
        editor.remove(apple_LoginID);
        // commit is synchronous, so the ID is removed before Unity hears of the logout.
        editor.commit();

        JSONObject data = new JSONObject();

        try
        {
            data.put("isLoggedIn", isSignIn);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Logout is always reported as a success; it only clears local state.
        InvokeNativeCallback(kRSS_Native_DoAppleLogoutSuccess, data);
    }
}
