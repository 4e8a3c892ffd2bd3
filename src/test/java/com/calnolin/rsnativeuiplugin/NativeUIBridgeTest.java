/*
 * Drives a NativeUIBridge inside a PluginHost activity the way Unity would, then checks what the
 * bridge did. create builds a named web view through CreateView, idles the main looper so the
 * posted work runs, and reads the view back from the bridge's private webviews map. Each test then
 * calls bridge methods, idles where the work is posted, and checks one of three things: the
 * Robolectric shadow of the web view, the activity's content view, or the lines printed for
 * UnitySendMessage and for Unity touches.
 */
package com.calnolin.rsnativeuiplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.calnolin.rsplugin.PluginHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's web view runs no page: tests play the page's callbacks and its interOps calls. */
public class NativeUIBridgeTest extends PluginHost {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a bridge of its own.
     */
    NativeUIBridge bridge = new NativeUIBridge();

    /**
     * CreateView only posts its work, so without idle the map would not yet hold the view; 10, 20,
     * 300, 200 are x, y, width and height, as the first test's asserts confirm.
     */
    WebView create(String name) {
        bridge.CreateView(NativeUIBridge.NUI_COMPONENT.NUI_WEBVIEW.ordinal(), name, 10, 20, 300, 200);
        idle();
        Map<String, WebView> webviews = ReflectionHelpers.getField(bridge, "webviews");
        return webviews.get(name);
    }

    /**
     * The prefix fills the first three tab-separated fields of a printed line, so field 3 of each
     * returned line is the message text.
     */
    List<String[]> fromJs(String name) {
        return printed("UnitySendMessage\t" + name + "\tCallFromJS");
    }

    @Test
    public void overlayLoadsReloadsPausesAndUnloads() throws Exception {
        WebView webView = create("Overlay");
        ViewGroup parent = (ViewGroup) webView.getParent();
        assertTrue(parent instanceof RelativeLayout);
        // The web view is wrapped in a RelativeLayout that becomes the first child of the
        // activity's content frame.
        assertEquals(parent, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(300, webView.getLayoutParams().width);
        assertEquals(200, webView.getLayoutParams().height);
        assertEquals(10f, webView.getX(), 0f);
        assertEquals(20f, webView.getY(), 0f);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        bridge.LoadWebView("Overlay", "https://game.test/machine");
        // No view is named Other, so this load must not touch Overlay, and Overlay's last loaded
        // URL stays the machine page.
        bridge.LoadWebView("Other", "https://game.test/other");
        bridge.ReloadMachine("Overlay");
        bridge.UpdatePauseStatus("Overlay", true);
        bridge.UpdatePauseStatus("Overlay", false);
        idle();
        assertEquals("https://game.test/machine", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // After the unload the wrapper is detached and the view destroyed; the later load for the
        // same name never reaches it, since its last URL is about:blank and not the new address.
        bridge.UnloadView(1, "Overlay");
        idle();
        assertNull(parent.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        bridge.LoadWebView("Overlay", "https://game.test/again");
        idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // Unity unloads a view before the main thread has built it.
        Thread unity = new Thread(() -> {
            bridge.CreateView(1, "Quick", 0, 0, 300, 200);
            bridge.UnloadView(1, "Quick");
        });
        unity.start();
        unity.join();
        // Both calls ran on their own thread before idle let the posted creation run, so an empty
        // content view shows that the early unload still wins.
        idle();
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void clearForgetsEveryView() {
        create("Overlay");
        // Clearing with false keeps the map with its one entry; clearing with true sets the field
        // to null rather than emptying it.
        bridge.ClearUIElements(false);
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(bridge, "webviews")).size());
        bridge.ClearUIElements(true);
        assertNull(ReflectionHelpers.getField(bridge, "webviews"));
    }

    @Test
    public void messagesPassBetweenPageAndUnity() {
        WebView webView = create("Overlay");
        // The JSON is wrapped in a javascript: URL that posts its string form to the page's window
        // with target "*".
        bridge.SendDataToWebView("Overlay", "{\"spin\":1}");
        idle();
        assertEquals("javascript:window.postMessage(JSON.stringify({\"spin\":1}), \"*\");", shadowOf(webView).getLastLoadedUrl());

        ((NativeUIBridge.NativeWebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("interOps")).Callback("{\"win\":5}");
        // The interface registered as interOps forwards its argument unchanged to Unity as the
        // CallFromJS message.
        assertEquals("{\"win\":5}", fromJs("Overlay").get(0)[3]);
    }

    @Test
    public void pageShownInstallsTheListenerOnceAndRendererGoneIsReported() {
        WebView webView = create("Overlay");
        // The web view client's callbacks are played by hand. onPageCommitVisible reports
        // WebViewLoaded and injects the message listener. A later onPageFinished for that page
        // loads nothing, since the test's own next URL stays last. A new onPageStarted removes the
        // listener, and its onPageFinished injects the same script again.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageCommitVisible(webView, "https://game.test/machine");
        assertEquals("WebViewLoaded", fromJs("Overlay").get(0)[3]);
        String listener = shadowOf(webView).getLastLoadedUrl();
        assertTrue(listener.contains("window.addEventListener('message', createURL"));
        webView.loadUrl("https://game.test/next");
        client.onPageFinished(webView, "https://game.test/machine");
        assertEquals("https://game.test/next", shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, "https://game.test/next", null);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.removeEventListener('message', createURL"));
        client.onPageFinished(webView, "https://game.test/next");
        assertEquals(listener, shadowOf(webView).getLastLoadedUrl());

        // Returning true marks the renderer loss as handled; Unity gets OutOfMemory as the second
        // CallFromJS message.
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals("OutOfMemory", fromJs("Overlay").get(1)[3]);
    }

    /**
     * Sends a down touch at view point x, y and checks that a new Unity touch line arrived shifted
     * by the view's offset of 10, 20; for example 45, 45 must arrive as 55, 65.
     */
    boolean reachesUnity(WebView webView, int x, int y) {
        int before = printed("UnityPlayerActivity touch").size();
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        List<String[]> touches = printed("UnityPlayerActivity touch");
        return touches.size() > before && touches.get(before)[1].equals("" + (x + 10)) && touches.get(before)[2].equals("" + (y + 20));
    }

    @Test
    public void touchesInsideActiveTouchablesReachUnity() {
        WebView webView = create("Overlay");
        // The view point 45, 45 lands at 55, 65, inside spin's box from 50, 60 to 150, 100, so it
        // passes through. The point 200, 150 lands at 210, 170, outside the box, so the web view
        // keeps it.
        bridge.Touchables("spin", 50, 60, 100, 40);
        assertTrue(reachesUnity(webView, 45, 45));
        assertFalse(reachesUnity(webView, 200, 150));
        // Once spin is inactive, even a touch inside its box stays in the web view.
        // BypassTouch(false) is posted, and after idle a touch outside any touchable reaches
        // Unity.
        bridge.ChangeTouchablesState("spin", false);
        assertFalse(reachesUnity(webView, 45, 45));
        bridge.BypassTouch(false);
        idle();
        assertTrue(reachesUnity(webView, 200, 150));
    }
}
