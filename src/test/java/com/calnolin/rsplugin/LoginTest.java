/*
 * Drives the Google and Apple login plugins through RSPluginManager. A login command makes the
 * plugin start a login activity, and startRequested builds that activity from the recorded intent.
 * The test then feeds the activity the results that one-tap, the standard Google sign-in, or
 * Apple's redirect would return. Answers go to Unity as kDo messages, which the tests read with
 * answer, answers and data. Logins save ids in shared preferences; init reports a saved id and
 * logout removes it.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Google's sign-in and Apple's page can't be reached: tests deliver what they would send back. */
public class LoginTest extends PluginHost {
    static final String GOOGLE = RSGoogleLoginManager.class.getName();
    static final String APPLE = RSAppleLoginManager.class.getName();

    /** Starts the activity that the plugin asked for, as Android would. */
    <T extends Activity> T startRequested(Class<T> type) {
        // Robolectric records started activities instead of running them; this takes the next
        // recorded one, checks its class, and builds it with the same intent through setup
        // (create, start, resume).
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Builds the result intent one-tap would return, with the success status and the credential
     * serialized under the extras status and sign_in_credential. A credential with an id token is
     * taken as the login; one with only a password is not.
     */
    static Intent oneTapCredential(String idToken, String password) {
        SignInCredential credential = ReflectionHelpers.callConstructor(SignInCredential.class,
                ClassParameter.from(String.class, "player@mail.test"), ClassParameter.from(String.class, "Player"),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(Uri.class, Uri.parse("https://pics.test/p.png")), ClassParameter.from(String.class, password),
                ClassParameter.from(String.class, idToken), ClassParameter.from(String.class, null),
                ClassParameter.from(PublicKeyCredential.class, null));
        Intent data = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status");
        SafeParcelableSerializer.serializeToIntentExtra(credential, data, "sign_in_credential");
        return data;
    }

    @Test
    public void googleInitReportsTheSavedId() throws Exception {
        // The first init, with nothing saved, reports logged out. After an id is saved, the second
        // init reports it as userId; data(name, 1) reads the second answer of that name.
        manager.CreateNativePlugin(GOOGLE);
        assertFalse(answer("kDoGoogleLoginInit").getBoolean("isLoggedIn"));
        activity.getSharedPreferences("loginPreferencesGoogle", Context.MODE_PRIVATE).edit()
                .putString("googleLoginIDToken", "id-7").commit();
        manager.CreateNativePlugin(GOOGLE);
        JSONObject restored = data("kDoGoogleLoginInit", 1);
        assertTrue(restored.getBoolean("isLoggedIn"));
        assertEquals("id-7", restored.getString("userId"));
    }

    /** Opens the login activity: one-tap fails here without Play services, so the standard sign-in starts. */
    GoogleLoginActivity googleLogin() {
        manager.CreateNativePlugin(GOOGLE);
        manager.SendMessageToNative(GOOGLE, "kDoGoogleLogin", "");
        GoogleLoginActivity login = startRequested(GoogleLoginActivity.class);
        idle();
        return login;
    }

    @Test
    public void googleOneTapLoginSavesTheIdAndSucceeds() throws Exception {
        GoogleLoginActivity login = googleLogin();
        // One-tap fails without Play services, so the standard sign-in is started with request
        // code 7; one-tap's own result comes back with code 2.
        assertEquals(7, shadowOf(login).getNextStartedActivityForResult().requestCode);
        assertFalse(login.isFinishing());

        // The one-tap id token becomes userId and is saved, so the next init reports it.
        shadowOf(login).callOnActivityResult(2, Activity.RESULT_OK, oneTapCredential("token-1", null));
        JSONObject success = answer("kDoGoogleLoginSuccess");
        assertEquals("token-1", success.getString("userId"));
        assertEquals("player@mail.test", success.getString("email"));
        assertEquals("https://pics.test/p.png", success.getString("profilePicUrl"));
        assertTrue(success.getBoolean("isLoggedIn"));

        manager.CreateNativePlugin(GOOGLE);
        assertEquals("token-1", data("kDoGoogleLoginInit", 1).getString("userId"));
    }

    @Test
    public void googleCancelAndFailedSignInFail() throws Exception {
        GoogleLoginActivity login = googleLogin();
        // Cancelling one-tap fails with User Cancelled and finishes the activity. A cancelled
        // standard sign-in fails with an error that starts with status code 12501.
        shadowOf(login).callOnActivityResult(2, Activity.RESULT_CANCELED, new Intent());
        assertTrue(login.isFinishing());
        login = googleLogin();
        shadowOf(login).callOnActivityResult(7, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        idle();
        assertEquals(2, answers("kDoGoogleLoginFail").size());
        assertEquals("User Cancelled", data("kDoGoogleLoginFail", 0).getString("error"));
        assertTrue(data("kDoGoogleLoginFail", 1).getString("error").startsWith("12501"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleStandardSignInAnswersOnceItsResultIsBack() throws Exception {
        GoogleLoginActivity login = googleLogin();
        shadowOf(login).getNextStartedActivityForResult(); // the sign-in that one-tap's failure opened
        // A saved password is not used: the standard sign-in is opened and the activity waits.
        shadowOf(login).callOnActivityResult(2, Activity.RESULT_OK, oneTapCredential(null, "secret"));
        assertEquals(7, shadowOf(login).getNextStartedActivityForResult().requestCode);
        assertFalse(login.isFinishing());

        // The account is built by reflection; its id g-42 comes back as userId.
        GoogleSignInAccount account = ReflectionHelpers.callConstructor(GoogleSignInAccount.class,
                ClassParameter.from(int.class, 3), ClassParameter.from(String.class, "g-42"),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, "player@mail.test"),
                ClassParameter.from(String.class, "Player"), ClassParameter.from(Uri.class, null),
                ClassParameter.from(String.class, null), ClassParameter.from(long.class, 0L),
                ClassParameter.from(String.class, "g-42"), ClassParameter.from(List.class, List.of()),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null));
        shadowOf(login).callOnActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        JSONObject success = answer("kDoGoogleLoginSuccess");
        assertEquals("g-42", success.getString("userId"));
        assertEquals("player@mail.test", success.getString("email"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLogoutClearsTheSavedId() throws Exception {
        activity.getSharedPreferences("loginPreferencesGoogle", Context.MODE_PRIVATE).edit()
                .putString("googleLoginIDToken", "id-7").commit();
        manager.CreateNativePlugin(GOOGLE);
        manager.SendMessageToNative(GOOGLE, "kDoGoogleLogout", "");
        // Logout answers asynchronously, so the test waits for it, then checks that exactly one
        // success was sent.
        waitUntil(() -> !answers("kDoGoogleLogoutSuccess").isEmpty());
        assertEquals(1, answers("kDoGoogleLogoutSuccess").size());
        assertFalse(activity.getSharedPreferences("loginPreferencesGoogle", Context.MODE_PRIVATE).contains("googleLoginIDToken"));
        assertFalse(((RSGoogleLoginManager) manager.GetPlugin(GOOGLE)).isSignIn);
    }

    AppleLoginActivity appleLogin() {
        manager.CreateNativePlugin(APPLE);
        // ClientId and RedirectUrl are placed in the authorize URL that the activity's web view
        // loads.
        manager.SendMessageToNative(APPLE, "kDoAppleLogin", "{\"ClientId\":\"com.game.web\",\"RedirectUrl\":\"https://game.test/apple\"}");
        return startRequested(AppleLoginActivity.class);
    }

    /** Plays a navigation in the sign-in web view, such as Apple's redirect to the game's URL; true if the client handled it. */
    static boolean redirect(AppleLoginActivity login, String url) {
        // The request carries only what the client may read: a main-frame GET redirect to url with
        // no headers.
        return shadowOf(login.appleLoginWebView).getWebViewClient().shouldOverrideUrlLoading(login.appleLoginWebView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void appleInitReportsTheSavedId() throws Exception {
        activity.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).edit().putString("appleLoginID", "a-1").commit();
        manager.CreateNativePlugin(APPLE);
        JSONObject init = answer("kDoAppleLoginInit");
        assertEquals("a-1", init.getString("userId"));
        assertTrue(init.getBoolean("isLoggedIn"));
    }

    @Test
    public void appleLoginSavesTheTokensSubject() throws Exception {
        AppleLoginActivity login = appleLogin();
        String page = shadowOf(login.appleLoginWebView).getLastLoadedUrl();
        // The loaded page is passed as the assert message, so a failure shows the actual URL.
        assertTrue(page, page.startsWith("https://appleid.apple.com/auth/authorize?client_id=com.game.web&redirect_uri=https://game.test/apple&"));

        // The payload {"sub":"001>~?.a"} in base64url, as JWTs are, holds a '-'.
        redirect(login, "https://game.test/apple?success=true&id_token=eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiIwMDE-fj8uYSJ9.c2ln&email=p@mail.test");
        // The subject from the token's payload becomes userId and is saved under appleLoginID, and
        // the activity finishes.
        JSONObject success = answer("kDoAppleLoginSuccess");
        assertEquals("001>~?.a", success.getString("userId"));
        assertEquals("p@mail.test", success.getString("email"));
        assertTrue(success.getBoolean("isLoggedIn"));
        assertTrue(login.isFinishing());
        assertEquals("001>~?.a", activity.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).getString("appleLoginID", ""));
    }

    @Test
    public void appleFailuresEachSayWhy() throws Exception {
        AppleLoginActivity login = appleLogin();
        // Apple's own pages load in the web view and answer nothing.
        assertFalse(redirect(login, "https://appleid.apple.com/auth/signin?client_id=com.game.web"));
        assertFalse(login.isFinishing());
        // The failures come in this order: success=false, a redirect with no success flag, an
        // empty token, a token whose payload isn't JSON, and the back press. The loop below
        // matches each of them by index to the errors array.
        redirect(login, "https://game.test/apple?success=false");
        redirect(login, "https://game.test/apple?code=1");
        redirect(login, "https://game.test/apple?success=true&id_token=");
        // The payload "not json" in base64url.
        redirect(login, "https://game.test/apple?success=true&id_token=e30.bm90IGpzb24.c2ln");
        login.onBackPressed();
        String[] errors = {"We couldn't get the Auth Code", "api failed", "Empty id_token", "Invalid id_token",
                "The user canceled the sign-in flow."};
        assertEquals(errors.length, answers("kDoAppleLoginFail").size());
        for (int i = 0; i < errors.length; i++) {
            assertEquals(errors[i], data("kDoAppleLoginFail", i).getString("error"));
            assertFalse(data("kDoAppleLoginFail", i).getBoolean("isLoggedIn"));
        }
    }

    @Test
    public void appleLogoutClearsTheSavedId() throws Exception {
        activity.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).edit().putString("appleLoginID", "a-1").commit();
        manager.CreateNativePlugin(APPLE);
        manager.SendMessageToNative(APPLE, "kDoAppleLogout", "");
        // Logout answers logged out right away and removes the saved id.
        assertFalse(answer("kDoAppleLogoutSuccess").getBoolean("isLoggedIn"));
        assertFalse(activity.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).contains("appleLoginID"));
    }
}
