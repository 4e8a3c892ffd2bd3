/*
 * Checks the AppsFlyer, Adjust and Leanplum plugins through RSPluginManager's string commands.
 * Each test creates a plugin by class name and sends it kDo or kLP messages with JSON or
 * plain-text payloads. It then reads what the SDK itself kept: Robolectric's captured log,
 * Adjust's package queue file, Leanplum's SQLite event table and inbox, or the answers sent back
 * to Unity. Tests that depend on a manager's static flags set those flags first, so the result
 * doesn't hang on what an earlier test left behind. Sending is asynchronous in the SDKs, so tests
 * poll with waitUntil before they read.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumInbox;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.internal.Constants;
import com.leanplum.internal.RequestOld;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The SDKs' servers can't be reached: tests read what each SDK logged or queued to send. */
public class AnalyticsTest extends PluginHost {
    /**
     * Plugins are addressed by fully qualified class name in every manager call below.
     */
    static final String AF = RSAppsFlyerManager.class.getName();
    static final String ADJUST = RSAdjustManager.class.getName();
    static final String LP = RSLeanplumManager.class.getName();
    /**
     * The %d fills isInstallTriggerEnabled: 1 turns the install trigger on and 2 leaves it off, as
     * the tests below check.
     */
    static final String AF_INIT = "{\"AppsFlyerDevKey\":\"dev\",\"blobId\":\"blob-1\",\"SdkMode\":0,\"isInstallTriggerEnabled\":%d}";
    /**
     * The %s is the event name; packName reaches the logged event as af_pack_name, which the first
     * test waits for.
     */
    static final String AF_EVENT = "{\"AppsFlyerEventName\":\"%s\",\"level\":\"3\",\"monetizationFactor\":\"m\",\"vipTier\":\"v\","
            + "\"coin\":\"9\",\"joinDate\":\"j\",\"sessionId\":\"s\",\"isPropertyNear\":\"n\",\"blobId\":\"b\",\"packName\":\"starter\"}";

    /**
     * True when any captured log entry whose tag starts with tag has text in its message.
     */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith(tag) && log.msg.contains(text));
    }

    @Test
    public void appsFlyerSessionTracksEventsUntilStopped() throws Exception {
        // With debug logging on, AppsFlyer logs what it sends, and this log is how the test sees
        // the events.
        AppsFlyerLib.getInstance().setDebugLog(true);
        manager.CreateNativePlugin(AF);
        RSAppsFlyerManager appsFlyer = (RSAppsFlyerManager) manager.GetPlugin(AF);
        // This event is sent before initialization, so it must never show up in the log.
        manager.SendMessageToNative(AF, "kDoAppsFlyerTrackEventWithName", String.format(AF_EVENT, "before_start"));
        manager.SendMessageToNative(AF, "kDoAppsFlyerInitialize", String.format(AF_INIT, 1));
        idle();
        assertTrue(RSAppsFlyerManager.afInstallTriggerEnabled);
        // blobId becomes AppsFlyer's app user id.
        assertEquals("blob-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        manager.SendMessageToNative(AF, "kDoAppsFlyerTrackEventWithName", String.format(AF_EVENT, "level_up"));
        // Sending happens off the test thread, so the test waits for the event's logged payload
        // before it checks the event name.
        waitUntil(() -> logged("AppsFlyer", "\"af_pack_name\":\"starter\""));
        assertTrue(logged("AppsFlyer", "sendTrackingWithEvent: level_up"));
        assertFalse(logged("AppsFlyer", "before_start"));

        // Stopping the session stops the SDK and clears the manager's isSessionStarted flag.
        manager.SendMessageToNative(AF, "kDoAppsFlyerStopSession", "");
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        assertFalse(appsFlyer.isSessionStarted);
    }

    @Test
    public void appsFlyerInitializeNeedsEveryKey() {
        manager.CreateNativePlugin(AF);
        RSAppsFlyerManager appsFlyer = (RSAppsFlyerManager) manager.GetPlugin(AF);
        // Without isInstallTriggerEnabled the initialize command doesn't start a session; with
        // value 2 it starts one and leaves the trigger off.
        manager.SendMessageToNative(AF, "kDoAppsFlyerInitialize", "{\"AppsFlyerDevKey\":\"dev\",\"blobId\":\"b\",\"SdkMode\":0}");
        assertFalse(appsFlyer.isSessionStarted);
        manager.SendMessageToNative(AF, "kDoAppsFlyerInitialize", String.format(AF_INIT, 2));
        assertTrue(appsFlyer.isSessionStarted);
        assertFalse(RSAppsFlyerManager.afInstallTriggerEnabled);
    }

    @Test
    public void appsFlyerConversionReachesUnityOnce() throws Exception {
        manager.CreateNativePlugin(AF);
        // Both flags are reset so that this first conversion is reported; the trigger must be on
        // for conversions to reach Unity.
        RSAppsFlyerManager.conversionTriggered = false;
        RSAppsFlyerManager.afInstallTriggerEnabled = true;
        // The listener that the app's start handed to the SDK; an organic install has no deep link.
        AppsFlyerConversionListener listener = ReflectionHelpers.getField(AppsFlyerLib.getInstance(), "values");
        // The first success is sent to Unity as kAppsFlyerAttributeChanged, and the second is not
        // sent again. The second still becomes the stored attribution, which
        // kAppsFlyerGetAttribution returns as Map text. The app-open attribution adds no answer.
        listener.onConversionDataSuccess(Map.of("af_status", "Organic"));
        listener.onConversionDataSuccess(Map.of("af_status", "Non-organic"));
        listener.onAppOpenAttribution(Map.of("campaign", "spring"));
        assertEquals(1, answers("kAppsFlyerAttributeChanged").size());
        assertEquals("Organic", answer("kAppsFlyerAttributeChanged").getJSONObject("data").getString("af_status"));
        assertEquals("{af_status=Non-organic}", manager.FetchDataFromNative(AF, "kAppsFlyerGetAttribution", ""));
    }

    @Test
    public void appsFlyerFetches() {
        // With no stored attribution the fetch returns an empty string, while the UID fetch
        // returns the SDK's own id for this activity.
        RSAppsFlyerManager.attributionData = null;
        manager.CreateNativePlugin(AF);
        String uid = manager.FetchDataFromNative(AF, "kAppsFlyerGetUID", "");
        assertFalse(uid.isEmpty());
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), uid);
        assertEquals("", manager.FetchDataFromNative(AF, "kAppsFlyerGetAttribution", ""));
    }

    @Test
    public void adjustTracksOnceStarted() throws Exception {
        // The flag is reset so an event tracked before initialization is dropped.
        RSAdjustManager.isSessionStarted = false;
        manager.CreateNativePlugin(ADJUST);
        manager.SendMessageToNative(ADJUST, "kDoAdjustTrackEvent", "{\"adjustEventToken\":\"early1\"}");
        // SdkMode 0 starts Adjust in sandbox and SdkMode 1 in production, as the logged
        // environment names show.
        manager.SendMessageToNative(ADJUST, "kDoAdjustInitialize",
                "{\"AdjustKey\":\"abcdefghijkl\",\"SdkMode\":0,\"SecretKey\":1,\"Info1\":2,\"Info2\":3,\"Info3\":4,\"Info4\":5}");
        idle();
        assertTrue(logged("Adjust", "SANDBOX"));
        manager.SendMessageToNative(ADJUST, "kDoAdjustTrackEvent", "{\"adjustEventToken\":\"event1\"}");
        manager.SendMessageToNative(ADJUST, "kDoAdjustTrackRevenue", "{\"adjustPurchaseEventToken\":\"money1\",\"itemPrice\":1.5}");
        // Adjust writes pending packages to this file in the app's files dir. ISO-8859-1 maps each
        // byte to one char, so the tokens can be found in the serialized bytes.
        File queue = new File(activity.getFilesDir(), "AdjustIoPackageQueue");
        // Revenue is tracked last, so once its token is in the file the event token should be
        // there too, and the early token should not.
        waitUntil(() -> queue.exists() && new String(Files.readAllBytes(queue.toPath()), "ISO-8859-1").contains("money1"));
        String queued = new String(Files.readAllBytes(queue.toPath()), "ISO-8859-1");
        assertTrue(queued.contains("event1"));
        assertFalse(queued.contains("early1"));

        manager.SendMessageToNative(ADJUST, "kDoAdjustInitialize",
                "{\"AdjustKey\":\"abcdefghijkl\",\"SdkMode\":1,\"SecretKey\":1,\"Info1\":2,\"Info2\":3,\"Info3\":4,\"Info4\":5}");
        idle();
        assertTrue(logged("Adjust", "PRODUCTION"));
    }

    /** The requests Leanplum queued to send. */
    String queued() {
        StringBuilder rows = new StringBuilder();
        // Opens Leanplum's own database file; each row of its event table holds one queued request
        // as text.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("__leanplum.db").getPath(), null, 0);
        try (Cursor cursor = db.rawQuery("select data from event", null)) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append('\n');
            }
        }
        db.close();
        return rows.toString();
    }

    @Test
    public void leanplumStartsWithTheModesKeyAndQueuesCalls() throws Exception {
        manager.CreateNativePlugin(LP);
        // The shared tail of the init JSON; isLive picks the production or development key and
        // sets or clears development mode.
        String keys = "\"appId\":\"app_1\",\"developmentKey\":\"dev_1\",\"productionKey\":\"prod_1\"}";
        manager.SendMessageToNative(LP, "kLP_Initialize", "{\"isLive\":false," + keys);
        assertEquals("app_1", RequestOld.appId());
        assertEquals("dev_1", ReflectionHelpers.getStaticField(RequestOld.class, "accessKey"));
        assertTrue(Constants.isDevelopmentModeEnabled);
        manager.SendMessageToNative(LP, "kLP_SetUserIdentifier", "user-9");
        manager.SendMessageToNative(LP, "kLP_SetUserAttribute", "{\"key\":\"tier\",\"value\":\"gold\"}");
        manager.SendMessageToNative(LP, "kLP_LogCustomEvent", "opened_shop");
        manager.SendMessageToNative(LP, "kLP_ForceContentUpdate", "");
        // The custom event is queued after the identifier and attribute calls, so waiting for it
        // covers all of them.
        waitUntil(() -> queued().contains("opened_shop"));
        String queued = queued();
        assertTrue(queued.contains("\"newUserId\":\"user-9\""));
        // The attribute map is queued as a JSON string inside the request, so its quotes appear
        // escaped.
        assertTrue(queued.contains("{\\\"tier\\\":\\\"gold\\\"}"));
        assertTrue(queued.contains("\"action\":\"getVars\""));

        manager.SendMessageToNative(LP, "kLP_Initialize", "{\"isLive\":true," + keys);
        assertEquals("prod_1", ReflectionHelpers.getStaticField(RequestOld.class, "accessKey"));
        assertFalse(Constants.isDevelopmentModeEnabled);
    }

    /**
     * Builds an inbox message through Leanplum's internal factory by reflection; an expiry date,
     * when given, is placed under Data.
     */
    static LeanplumInboxMessage message(String id, String expiryDate) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("Title", "Title " + id);
        if (expiryDate != null) {
            args.put("Data", Map.of("expiryDate", expiryDate));
        }
        return ReflectionHelpers.callStaticMethod(LeanplumInboxMessage.class, "constructMessage",
                ClassParameter.from(String.class, id), ClassParameter.from(Long.class, 0L),
                ClassParameter.from(Long.class, null), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Map.class, args));
    }

    @Test
    public void leanplumInboxMessages() throws Exception {
        manager.CreateNativePlugin(LP);
        Map<String, LeanplumInboxMessage> messages = new LinkedHashMap<>();
        // The four messages cover a past date, a future date, a date that can't be parsed, and no
        // date at all.
        messages.put("1##a", message("1##a", "2000-01-01 00:00:00"));
        messages.put("2##b", message("2##b", "2999-01-01 00:00:00"));
        messages.put("3##c", message("3##c", "soon"));
        messages.put("4##d", message("4##d", null));
        // update fills the inbox with these four messages, all of them unread.
        ReflectionHelpers.callInstanceMethod(Leanplum.getInbox(), "update", ClassParameter.from(Map.class, messages),
                ClassParameter.from(int.class, 4), ClassParameter.from(boolean.class, false));

        manager.SendMessageToNative(LP, "kLP_FetchInboxMessages", "");
        JSONArray fetched = new JSONArray(answers("kLP_FetchInboxMessages").get(0).getString("data"));
        assertEquals(4, fetched.length());
        JSONObject first = fetched.getJSONObject(0);
        assertEquals("1##a", first.getString("messageId"));
        assertEquals("Title 1##a", first.getString("title"));
        // The expiry is sent in seconds since the epoch, parsed in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2000-01-01 00:00:00").getTime() / 1000,
                first.getLong("expiryDatetime"));
        // The message with the unparseable date gets no expiryDatetime field.
        assertFalse(fetched.getJSONObject(2).has("expiryDatetime"));

        // Reading one message leaves 3 of the 4 unread.
        manager.SendMessageToNative(LP, "kLP_ReadMessage", "2##b");
        assertTrue(Leanplum.getInbox().messageForId("2##b").isRead());
        assertEquals(3, new JSONObject(manager.FetchDataFromNative(LP, "kLP_GetUnreadMessageCount", "")).getInt("messageCount"));

        // Only 1##a is past its date; the unparseable date and the missing date both keep their
        // messages.
        manager.SendMessageToNative(LP, "kLP_RemoveExpiredMessages", "");
        assertEquals(java.util.List.of("2##b", "3##c", "4##d"), Leanplum.getInbox().messagesIds());
    }
}
