/*
 * Checks the share sheet plugin by playing the device around it. A fake chat app is registered for
 * a MIME type and kShowShareSheet is sent. Once the chooser has been started for a result, the
 * test reports a pick either through the chooser's IntentSender or as an activity result. Outcomes
 * are read as kShareSuccess and kShareFail answers printed for Unity.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Tests play the device: apps that take a share, and the chooser's choice. */
public class ShareTest extends PluginHost {
    static final String SHARE = RSShareSheetManager.class.getName();
    static final ComponentName CHAT = new ComponentName("com.chat", "com.chat.ShareActivity");

    /**
     * Registers CHAT with an ACTION_SEND filter for the given MIME type, so the package manager
     * resolves a share of that type to it.
     */
    void installChatApp(String type) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(CHAT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(CHAT, filter);
    }

    /** The system tells the chooser's sender which app was picked. */
    void choose(Intent chooser, ComponentName app) throws Exception {
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
        // The chosen component travels in EXTRA_CHOSEN_COMPONENT; idle() runs the main looper so
        // the delivery reaches the plugin before the test checks.
        sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, app), null, null);
        idle();
    }

    IntentForResult share(String imgUrl, String message) throws Exception {
        manager.CreateNativePlugin(SHARE);
        // The JSON is built by concatenation, so imgUrl and message must hold no quotes or
        // backslashes.
        manager.SendMessageToNative(SHARE, "kShowShareSheet",
                "{\"imgUrl\":\"" + imgUrl + "\",\"message\":\"" + message + "\",\"subject\":\"Game\"}");
        // The chooser may start only after background work such as an image download, so this
        // polls for up to 10 s.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void textShareReportsTheChosenAppOnce() throws Exception {
        installChatApp("text/plain");
        IntentForResult chooser = share("", "Play now");
        assertEquals(1, chooser.requestCode);
        Intent sent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Play now", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Game", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        choose(chooser.intent, CHAT);
        // Reported twice, yet answer() demands exactly one kShareSuccess, so the second pick must
        // be ignored.
        choose(chooser.intent, CHAT);
        assertEquals("com.chat", answer("kShareSuccess").getString("activityChannel"));
    }

    @Test
    public void chooserResultsAnswerThroughTheActivity() throws Exception {
        installChatApp("text/plain");
        IntentForResult chooser = share("", "Play now");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers("kShareFail").size());

        chooser = share("", "Play now");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setComponent(CHAT));
        // Through the activity result the channel is the component's short form, whereas the
        // sender path gives the package name only.
        assertEquals("com.chat/.ShareActivity", answer("kShareSuccess").getString("activityChannel"));
    }

    @Test
    public void noAppOrMissingKey() throws Exception {
        manager.CreateNativePlugin(SHARE);
        // Without a subject the request gets no kShareFail answer; with every key present but no
        // app installed it gets exactly one.
        manager.SendMessageToNative(SHARE, "kShowShareSheet", "{\"imgUrl\":\"\",\"message\":\"m\"}");
        assertTrue(answers("kShareFail").isEmpty());
        manager.SendMessageToNative(SHARE, "kShowShareSheet", "{\"imgUrl\":\"\",\"message\":\"m\",\"subject\":\"s\"}");
        assertEquals(1, answers("kShareFail").size());
    }

    @Test
    public void imageShareSendsTheCachedJpeg() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free loopback port, which is read back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            installChatApp("image/*");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
            IntentForResult chooser = share(url, "Play at https://game.test/join now");
            Intent sent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals("https://game.test/join", sent.getStringExtra(Intent.EXTRA_TEXT));
            // The downloaded PNG is expected to be saved as share_image.jpg in the cache directory
            // and shared through this content URI.
            assertEquals(Uri.parse("content://com.calnolin.rsjavalib/cache/share_image.jpg"),
                    sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            assertTrue(new File(activity.getCacheDir(), "share_image.jpg").length() > 0);
            choose(chooser.intent, CHAT);
            assertEquals("com.chat", answer("kShareSuccess").getString("activityChannel"));
        } finally {
            // Stopped with no delay in finally, so a failing assertion does not leave the server
            // running.
            server.stop(0);
        }
    }
}
