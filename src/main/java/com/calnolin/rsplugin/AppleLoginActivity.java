/*
 * Runs Apple's sign-in page in a full-screen WebView and turns the final redirect into calls on
 * the RSAppleLoginManager found by plugin name. onCreate reads the plugin name, client id and
 * redirect URL from the intent extras, builds the authorize URL and loads it. AppleWebViewClient
 * intercepts any URL starting with the redirect URI and passes it to handleUrl. handleUrl reads
 * its success, id_token and email query parameters, stores the token's "sub" value in shared
 * preferences and reports success or failure to the manager. Pressing back reports a cancellation
 * and closes the activity.
 */
package com.calnolin.rsplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppleLoginActivity extends Activity
{
	WebView appleLoginWebView;
	String AUTHURL = "https://appleid.apple.com/auth/authorize";
	String CLIENT_ID = "";
	String REDIRECT_URI = "";
	/**
	 * Already URL-encoded: "%20" is an encoded space, so Apple receives the scope "name email".
	 */
	String SCOPE = "name%20email";
	/**
	 * A new random value for each activity instance, sent as the OAuth state parameter.
	 */
	String state = UUID.randomUUID().toString();
	String appleAuthURLFull = "";

	RSAppleLoginManager appleLoginManager = null;
	String pluginName = "";



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		pluginName = extras.getString("pluginName");
		CLIENT_ID = extras.getString("clientId");
		REDIRECT_URI = extras.getString("redirectUrl");

		// Every later success or failure report goes to this instance; the cast requires that the
		// plugin registered under this name is an RSAppleLoginManager.
		appleLoginManager = (RSAppleLoginManager) RSPluginManager.getInstance().GetPlugin(pluginName);

		// Values are concatenated as given, without encoding. response_mode=form_post asks Apple
		// to POST the result to the redirect URI rather than put it in the URL's query.
		appleAuthURLFull = AUTHURL + "?client_id=" + CLIENT_ID +
				"&redirect_uri=" + REDIRECT_URI +
				"&response_type=code&scope=" + SCOPE +
				"&response_mode=form_post&state=" + state;

		appleLoginWebView = new WebView(this);
		appleLoginWebView.setVerticalScrollBarEnabled(false);
		appleLoginWebView.getSettings().setJavaScriptEnabled(true);
		appleLoginWebView.getSettings().setLoadWithOverviewMode(true);
		appleLoginWebView.getSettings().setUseWideViewPort(true);
		// Cached pages are used whenever present, even if stale, before the network is tried.
		appleLoginWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// The client is set before loadUrl so that every navigation out of the first page passes
		// through AppleWebViewClient.
		appleLoginWebView.setWebViewClient(new AppleWebViewClient());
		appleLoginWebView.loadUrl(appleAuthURLFull);

		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setBackgroundColor(Color.BLACK);
		// The black full-screen layout is added over the window's content, and the WebView fills
		// it.
		this.addContentView(layout, layoutParams);

		layout.addView(appleLoginWebView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		layout.bringToFront();
	}

	@Override
	public void onBackPressed()
	{
		// isSignIn is left as it was, so Unity sees the current login state alongside the cancel
		// error.
		appleLoginManager.OnAppleLoginFailed("The user canceled the sign-in flow.");
		finish();
	}

	private class AppleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			String url = req.getUrl().toString();
			// Apple's own pages load as usual; only the redirect to the game's URL carries the result.
			if (!url.startsWith(REDIRECT_URI))
			{
				return false;
			}
			try
			{
				handleUrl(url);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// A redirect without "success=" is still consumed, because true is returned, but the
			// activity stays open. For example, ".../cb?success=false" reports a failure and
			// closes.
			if (req.getUrl().toString().contains("success="))
			{
                finish();
            }
			// Returning true stops the WebView from loading the redirect URL itself.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Each finished URL is remembered in the view's tag. When about:blank finishes, the
			// tag still holds the page before it, so that page is loaded again: A finishes (tag =
			// A), then about:blank finishes, then A is reloaded.
			if (url != null && "about:blank".equals(url) && view.getTag() != null) {
				// final result load, with final url inside view.getTag()
				view.loadUrl(view.getTag().toString());
			} else {
				view.setTag(url);
			}
		}

		/**
		 * Outcomes: no success parameter gives "api failed"; a success value containing "true"
		 * with a non-empty id_token is parsed; a "true" value with an empty token gives "Empty
		 * id_token"; exactly "false" gives the auth-code failure; any other value reports nothing.
		 */
		private void handleUrl(String url) throws IOException, JSONException
		{
			Uri uri = Uri.parse(url);

			if(uri != null){
				String success = uri.getQueryParameter("success");
				if(success != null){
					if (success.contains("true"))
					{
						String idToken = uri.getQueryParameter("id_token");

						if (idToken != null && idToken.length() > 0)
						{
							appleLoginManager.isSignIn = true;
							// split takes a regex, so the dot is bracketed to match it literally;
							// a token "h.p.s" yields parts {h, p, s}.
							String[] idTokenParts = idToken.split("[.]");
							// the JWT payload segment carries the user id in "sub"
							String idTokenDecode = idTokenParts[1];

							// The JWT payload is base64url, hence URL_SAFE; the bytes become a
							// String in the platform's default charset.
							byte[] decoded = Base64.decode(idTokenDecode, Base64.URL_SAFE);
							String decodedIdToken = new String(decoded);

							JSONObject jsonId = null;
							try
							{
								jsonId = new JSONObject(decodedIdToken);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								// isSignIn was set to true above, so it is put back to whether a
								// previously stored ID exists.
								appleLoginManager.isSignIn = !appleLoginManager.appleLoginID.isEmpty();
								appleLoginManager.OnAppleLoginFailed("Invalid id_token");
								return;
							}

							try
							{
								// If "sub" is missing, the exception below is swallowed, the
								// previous appleLoginID stays, and success is still reported.
								appleLoginManager.appleLoginID = jsonId.getString("sub");

								//Save Apple signin ID
								SharedPreferences loginPreferences = getSharedPreferences(appleLoginManager.loginPreferences,	Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = loginPreferences.edit();
								editor.putString(appleLoginManager.apple_LoginID, appleLoginManager.appleLoginID);

								// commit writes synchronously, so the ID is on disk before the
								// success callback fires.
								editor.commit();

							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

							// This tests the whole URL for the substring, so the parameter can
							// still be absent and email set to null; OnAppleLoginSuccess turns
							// null into "".
							if (url.contains("email"))
							{
								String email = uri.getQueryParameter("email");

								appleLoginManager.email = email;
							}

							appleLoginManager.OnAppleLoginSuccess();
						}
						else
						{
							appleLoginManager.OnAppleLoginFailed("Empty id_token");
						}
					}
					else
					{
						if ("false".equals(success))
						{
							appleLoginManager.OnAppleLoginFailed("We couldn't get the Auth Code");
						}
					}
				}
				else
				{
					appleLoginManager.OnAppleLoginFailed("api failed");
				}
			}
			else
			{
				appleLoginManager.OnAppleLoginFailed("api failed");
			}
		}
	}
}
