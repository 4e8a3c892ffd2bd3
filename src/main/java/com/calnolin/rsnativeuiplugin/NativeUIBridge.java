/*
 * Lets Unity script code lay web views over the Unity activity and pass touches and messages
 * between the two. Each web view is wrapped in a full-screen black RelativeLayout added over the
 * activity content, and is stored by name. That name is also the Unity object that receives
 * "CallFromJS" messages. Methods that touch views post their work with runOnUiThread, while
 * Touchables and ChangeTouchablesState write the concurrent map from the caller's thread.
 * ClearUIElements(true) discards all three maps, so it has to come after the last view is
 * unloaded.
 */
package com.calnolin.rsnativeuiplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeUIBridge implements View.OnTouchListener {
    /**
     * Set true when a web view is created and false when any view is unloaded; onTouch reads it on
     * the UI thread, and every write is also made there.
     */
    private boolean _bypassTouch;

    /**
     * A named rectangle in activity coordinates; while bypass is on, touches inside an active one
     * go to Unity instead of the web view.
     */
    public static class Touchable {
        public Rect rect;
        public boolean isActive = true;
    }

    /**
     * Shared by every web view of this bridge: true once the message-listener script has been
     * injected into the current page, reset when a new page starts.
     */
    boolean callbackAdded = false;
    /**
     * Position of the most recently created web view, added to view-local touch coordinates to get
     * activity coordinates: a view at (100, 50) touched at (10, 20) gives (110, 70).
     */
    private int xOffset = 0;
    private int yOffset = 0;

    /**
     * Keyed by view name; viewParents uses the key name + "_parent" for the wrapping layout.
     */
    private Map<String, WebView> webviews = new HashMap<>();
    /**
     * Concurrent because it is written from the caller's thread and iterated on the UI thread in
     * onTouch.
     */
    private Map<String, Touchable> touchables = new ConcurrentHashMap<>();
    private Map<String, ViewGroup> viewParents = new HashMap<>();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While bypassing, only touches inside an active touchable reach Unity; the rest stay with the web view
        if (_bypassTouch) {
            if (touchables != null){
                for(String key : touchables.keySet()) {
                    Touchable targetTouchable = touchables.get(key);
                    // With Touchables(k, 0, 0, 200, 100) the rect is (0,0)-(200,100); a view touch
                    // at (10, 20) with offset (100, 50) tests (110, 70), which is inside, so Unity
                    // gets it. The right and bottom edges are excluded by Rect.contains.
                    if (targetTouchable.isActive && targetTouchable.rect.contains((int)event.getX() + xOffset, (int)event.getY() + yOffset)) {
                        // The event itself is shifted only after the hit test, which adds the
                        // offset on its own.
                        event.offsetLocation(xOffset, yOffset);
                        return ((UnityPlayerActivity)UnityPlayer.currentActivity).onTouchEvent(event);
                    }
                }
            }
            // No active touchable was hit, so the web view handles the touch itself.
            return v.onTouchEvent(event);
        }

        // With bypass off, every touch is shifted and handed to Unity, and Unity's result decides
        // whether the event is consumed.
        event.offsetLocation(xOffset, yOffset);
        return ((UnityPlayerActivity)UnityPlayer.currentActivity).onTouchEvent(event);
    }

	
    /**
     * The ordinal is the integer component passed to CreateView and UnloadView, so 1 means
     * NUI_WEBVIEW; an index outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public enum NUI_COMPONENT{
        NOT_NUI_COMPONENT,
        NUI_WEBVIEW,
        NUI_UIVIEW,
        NUI_BUTTON,
        NUI_IMAGE,
        NUI_LABEL,
        NUI_PROFILE,
    }

    /**
     * Does nothing unless val is true.
     */
    public void ClearUIElements(boolean val){
        if(val){
            if (webviews != null) {
                webviews.clear();
            }
            if (touchables != null) {
                touchables.clear();
            }
            if (viewParents != null) {
                viewParents.clear();
            }
            webviews = null;
            touchables = null;
            viewParents = null;
        }
    }

    /**
     * Only NUI_WEBVIEW creates anything; other components fall through the switch.
     */
    public void CreateView(int component,String name, int x, int y, int width, int height){
        switch (NUI_COMPONENT.values()[component]) {
            case NUI_WEBVIEW:
                CreateWebView(name, x, y, width, height);
                break;
        }
    }

    /**
     * true pauses the named web view and false resumes it; an unknown name is ignored.
     */
    public void UpdatePauseStatus(final String name, final boolean status){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebView webView = webviews.get(name);
                if (webView != null){
                    if(status) {
                        webView.onPause();
                    }else {
                        webView.onResume();
                    }
                }
            }
        });
    }

    public void BypassTouch(final boolean val){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                _bypassTouch = val;
            }
        });
    }

    /**
     * Converts x, y, width, height into left, top, right, bottom; a repeated name replaces the
     * earlier entry with a new, active one.
     */
    public void Touchables(String name, int x,int y,int width,int height){
        Touchable touch = new Touchable();
        touch.rect = new Rect(x, y, x + width, y + height);
        touchables.put(name, touch);
    }

    /**
     * An unknown name is ignored.
     */
    public void ChangeTouchablesState(String name, boolean isActive){
        Touchable target = touchables.get(name);
        if(target != null){
            target.isActive = isActive;
        }
    }

    public void LoadWebView(final String name, final String url){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebView webView = webviews.get(name);
                if (webView != null) {
                    webView.loadUrl(url, null);
                }
            }
        });
    }

    public void ReloadMachine(final String name){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebView webView = webviews.get(name);
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    /**
     * data is spliced as-is into a script, so it must be a JavaScript expression such as an object
     * literal; the page receives its JSON string as a window message, and if the listener script
     * is installed that message is also passed back to Unity through Callback.
     */
    public void SendDataToWebView(final String name, final String data){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebView webView = webviews.get(name);
                if (webView != null){
                    webView.loadUrl("javascript:window.postMessage(JSON.stringify(" + data + "), \"*\");", null);
                }
            }
        });
    }

    public void UnloadView(int component, String name){
        switch (NUI_COMPONENT.values()[component]) {
            case NUI_WEBVIEW:
                UnloadWebview(name);
                break;
        }
    }

    /**
     * The entries are removed from both maps before teardown, so later calls with this name find
     * nothing.
     */
    public void UnloadWebview(String name){
        Activity unityActivity = UnityPlayer.currentActivity;

        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebView webView = webviews.get(name);
                ViewGroup parentView = viewParents.get(name+"_parent");

                webviews.remove(name);
                viewParents.remove(name+"_parent");

                // Clears bypass for the whole bridge, not just this view.
                _bypassTouch = false;
                if(webView != null){
                    webView.setOnTouchListener(null);
                    // Stops loading and blanks the page before the view is detached from its
                    // layout and destroyed, and only then is the wrapping layout removed from the
                    // activity's content view.
                    webView.stopLoading();
                    webView.setSoundEffectsEnabled(false);
                    webView.loadUrl("about:blank");
                    webView.removeAllViews();
                    ViewGroup webViewParent = (ViewGroup)webView.getParent();
                    webViewParent.removeAllViews();
                    webView.destroy();
                    parentView.removeAllViews();
                    ViewGroup contentView = (ViewGroup)parentView.getParent();
                    contentView.removeView(parentView);
                }
            }
        });
    }

    private void CreateWebView(final String name, final int x, final int y, final int width, final int height){
        final NativeUIBridge bridge = this;
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The full-screen black layout hides the Unity content behind the web view.
                RelativeLayout rl = new RelativeLayout(activity);
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                rl.setBackgroundColor(Color.BLACK);
                viewParents.put(name+"_parent", rl);
                activity.addContentView(rl, lp);

                final WebView inAppWebView = new WebView(activity);
                inAppWebView.setBackgroundColor(Color.TRANSPARENT);
                inAppWebView.setOnTouchListener(bridge);
                // Overwritten on each creation, so onTouch always uses the latest view's position.
                xOffset = x;
                yOffset = y;

                WebSettings webSettings = inAppWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setSupportMultipleWindows(false);
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Gives the renderer the app's importance only while the view is visible.
                    inAppWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                }

                inAppWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Whichever of onPageFinished or onPageCommitVisible runs first injects
                        // the listener; the flag stops the other from injecting it a second time.
                        if (!callbackAdded){
                            // The script forwards each window message to interOps.Callback as a
                            // string, stringifying non-string data, and answers a message whose
                            // parsed configData is "clientOrigin" by posting a status reply to its
                            // source origin.
                            view.loadUrl("javascript:( function () { function createURL(event) { if (typeof event.data === 'string') {window.interOps.Callback(event.data); } else {window.interOps.Callback(JSON.stringify(event.data)); } var gameOrigin = event.origin; var gameSource = event.source;try{ var dataJSON = JSON.parse(event.data); if (dataJSON && dataJSON.configData == \"clientOrigin\"){gameSource.postMessage(JSON.stringify({ msgId: \"broadcastToCasino\", status: true }),gameOrigin);}}catch(err){} } window.addEventListener('message', createURL , false); } ) ()", null);
                            callbackAdded = true;
                        }
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Resets the flag so the next page gets the listener injected again.
                        if (callbackAdded){
                            callbackAdded = false;
                            view.loadUrl("javascript:( function () { function createURL(event) { if (typeof event.data === 'string') {window.interOps.Callback(event.data); } else {window.interOps.Callback(JSON.stringify(event.data)); } var gameOrigin = event.origin; var gameSource = event.source;try{ var dataJSON = JSON.parse(event.data); if (dataJSON && dataJSON.configData == \"clientOrigin\"){gameSource.postMessage(JSON.stringify({ msgId: \"broadcastToCasino\", status: true }),gameOrigin);}}catch(err){} } window.removeEventListener('message', createURL , false); } ) ()", null);
                        }
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageCommitVisible(WebView view, String url) {
                        view.setVisibility(View.VISIBLE);
                        // Unity is told "WebViewLoaded" as soon as the first frame is committed,
                        // before the listener is injected.
                        UnityPlayer.UnitySendMessage(name, "CallFromJS","WebViewLoaded");

                        if (!callbackAdded) {
                            view.loadUrl("javascript:( function () { function createURL(event) { if (typeof event.data === 'string') {window.interOps.Callback(event.data); } else {window.interOps.Callback(JSON.stringify(event.data)); } var gameOrigin = event.origin; var gameSource = event.source;try{ var dataJSON = JSON.parse(event.data); if (dataJSON && dataJSON.configData == \"clientOrigin\"){gameSource.postMessage(JSON.stringify({ msgId: \"broadcastToCasino\", status: true }),gameOrigin);}}catch(err){} } window.addEventListener('message', createURL , false); } ) ()",null);
                            callbackAdded = true;
                        }
                        super.onPageCommitVisible(view, url);
                    }

                    @Override
                    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                        // From API 26, Unity is sent "OutOfMemory" and returning true keeps the
                        // app process alive, although this WebView can no longer be used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            return false;
                        }

                        super.onRenderProcessGone(view, detail);

                        UnityPlayer.UnitySendMessage(name, "CallFromJS","OutOfMemory");

                        return true;
                    }

                });
                // The name "interOps" matches the window.interOps that the injected script calls.
                inAppWebView.addJavascriptInterface(new NativeWebViewJavaScriptInterface(name), "interOps");

                RelativeLayout.LayoutParams inAppWebViewLayoutParams =
                        new RelativeLayout.LayoutParams(width,height);
                // The position is within the full-screen layout, and the same x and y serve as the
                // touch offsets.
                inAppWebView.setX(x);
                inAppWebView.setY(y);
                // Bypass starts on, so touches go to the web view except inside active touchables,
                // until BypassTouch(false) is called.
                _bypassTouch = true;
                rl.addView(inAppWebView, inAppWebViewLayoutParams);
                rl.bringToFront();
                // Other methods find this entry only once this runnable has run on the UI thread.
                webviews.put(name, inAppWebView);
            }
        });
    }

    /**
     * Holds the view name so that page messages reach the Unity object of the same name; Callback
     * runs on a WebView background thread, not the UI thread.
     */
    protected static class NativeWebViewJavaScriptInterface {
        private String mName;

        public NativeWebViewJavaScriptInterface(String name) {
            this.mName = name;
        }

        @JavascriptInterface
        public void Callback(String msg){
            UnityPlayer.UnitySendMessage(mName, "CallFromJS",msg);
        }
    }
}
