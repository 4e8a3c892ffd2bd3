package com.calnolin.rsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import com.appsflyer.AppsFlyerProperties;
import com.leanplum.Leanplum;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

public class PluginManagerTest extends PluginHost {

    /** A plugin that records what the manager hands it. */
    public static class Recorder extends RSPlugin {
        /**
         * Static, so it outlives one test and every Recorder instance; each test that checks it
         * clears it first.
         */
        static List<String> calls = new ArrayList<>();

        public void onCreate(Application app) { calls.add("onCreate"); }
        public void init() { calls.add("init " + pluginName); }
        public void Destroy() { calls.add("Destroy"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("x"));
        }
        public void InvokeNativeMethod(String methodName, String data) { calls.add(methodName + " " + data); }
        /**
         * Returns the method name joined to the data without recording it, so fetches never show
         * up in calls.
         */
        public String FetchDataFromNative(String methodName, String data) { return methodName + data; }
    }

    static final String RECORDER = Recorder.class.getName();

    @Test
    public void registryCreatesRoutesAndDestroysByClassName() {
        Recorder.calls.clear();
        manager.CreateNativePlugin(RECORDER);
        manager.SendMessageToNative(RECORDER, "kGo", "{}");
        assertEquals("kFetch1", manager.FetchDataFromNative(RECORDER, "kFetch", "1"));
        manager.onCreate(activity.getApplication());
        manager.DestroyNativePlugin(RECORDER);
        // Expected order: init runs at creation with pluginName set to the class name, then the
        // routed message, then onCreate and Destroy; the fetch gives "kFetch" + "1" = "kFetch1"
        // and adds nothing.
        assertEquals(List.of("init " + RECORDER, "kGo {}", "onCreate", "Destroy"), Recorder.calls);
        assertNull(manager.GetPlugin(RECORDER));
    }

    @Test
    public void createdPluginAnswersUnityUnderItsName() throws Exception {
        manager.CreateNativePlugin(RSAppleLoginManager.class.getName());
        assertEquals(RSAppleLoginManager.class.getName(), answers("kDoAppleLoginInit").get(0).getString("name"));
    }

    @Test
    public void unknownNamesDoNothing() {
        Recorder.calls.clear();
        manager.CreateNativePlugin("com.calnolin.rsplugin.NoSuchPlugin");
        manager.SendMessageToNative("com.calnolin.rsplugin.NoSuchPlugin", "kGo", "");
        // RECORDER was never created in this test, so destroying it must leave calls empty.
        manager.DestroyNativePlugin(RECORDER);
        assertEquals("", manager.FetchDataFromNative("com.calnolin.rsplugin.NoSuchPlugin", "kFetch", ""));
        assertNull(manager.GetPlugin("com.calnolin.rsplugin.NoSuchPlugin"));
        assertTrue(Recorder.calls.isEmpty());
    }

    @Test
    public void activityResultReachesEveryPluginAndUnity() {
        manager.CreateNativePlugin(RECORDER);
        // Cleared after creation so the init entry doesn't count.
        Recorder.calls.clear();
        Intent request = new Intent("some.REQUEST");
        activity.startActivityForResult(request, 5);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("x", "y"));
        // Activity.RESULT_OK is -1, which gives "result 5 -1 y".
        assertEquals(List.of("result 5 -1 y"), Recorder.calls);
        assertEquals("5", printed("UnityPlayerActivity result").get(0)[1]);
    }

    @Test
    public void appStartInitialisesAppsFlyerAndLeanplum() {
        assertTrue(AppsFlyerProperties.getInstance().getBoolean(AppsFlyerProperties.AF_WAITFOR_CUSTOMERID, false));
        assertSame(activity.getApplicationContext(), Leanplum.getContext());
    }

    @Test
    public void deviceDetails() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4294967296 bytes / 1048576 = 4096 MiB; 1610612735 is one byte short of 1536 MiB, so the
        // expected "1535" shows the free figure is truncated, not rounded.
        memory.totalMem = 4294967296L;
        memory.availMem = 1610612735L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(Build.MODEL, manager.FetchDeviceDetails("GetDeviceModel"));
        assertEquals("Android" + Build.VERSION.SDK_INT, manager.FetchDeviceDetails("GetDeviceOS"));
        assertEquals("4096", manager.FetchDeviceDetails("GetTotalMemory"));
        assertEquals("1535", manager.FetchDeviceDetails("GetFreeMemory"));
        assertEquals("false", manager.FetchDeviceDetails("GetIsRooted"));
        assertEquals("", manager.FetchDeviceDetails("GetBattery"));
    }

    @Test
    public void advertiserIdIsEmptyWithoutPlayServices() throws Exception {
        Object[] answers = new Object[2];
        // The calls run on a worker thread rather than the test's thread; the array hands results
        // back from the lambda, and join() makes its writes visible here.
        Thread worker = new Thread(() -> {
            answers[0] = manager.GetAdvertiserId();
            answers[1] = manager.GetAdvertiserIdEnabled();
        });
        worker.start();
        worker.join();
        assertEquals("", answers[0]);
        assertEquals(false, answers[1]);
    }

    @Test
    public void hashKeyIsBase64OfTheSignersSha1() throws Exception {
        // With no signature installed the key is expected to be empty.
        assertEquals("", manager.GetAndroidHashKey());
        byte[] certificate = {1, 2, 3, 4};
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        shadowOf(activity.getPackageManager()).installPackage(info);
        // The expected value is built independently: SHA-1 of the certificate bytes, in Base64
        // without line breaks.
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(certificate), Base64.NO_WRAP);
        assertEquals(expected, manager.GetAndroidHashKey());
    }

    @Test
    public void ratingPopupViewsTheStoreUrl() {
        manager.ShowNativeRatingPopup("market://details?id=com.calnolin.game");
        // The popup is expected to start an ACTION_VIEW intent whose data is the given URL
        // unchanged.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.calnolin.game", started.getDataString());
    }
}
