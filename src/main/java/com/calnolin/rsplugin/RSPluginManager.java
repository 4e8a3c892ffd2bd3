/*
 * Keeps a process-wide registry of native plugins keyed by class name and acts as the entry point
 * Unity calls into. Plugins are created by reflection and initialised. Until destroyed, they
 * receive forwarded lifecycle events, activity results and messages by name. Alongside routing, it
 * answers device queries directly: advertising ID, signing-key hash, model, OS level, memory and
 * root status, and it can open a store link. Calls naming an unknown plugin are ignored or return
 * an empty string or null.
 */
package com.calnolin.rsplugin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class RSPluginManager{
    /**
     * Shared singleton; the public constructor also assigns it, so getInstance returns the most
     * recently constructed manager.
     */
    static RSPluginManager instance = null;

    /**
     * Keyed by the fully qualified class name given to CreateNativePlugin.
     */
    private Map<String,RSPlugin> plugins = new HashMap<String, RSPlugin>();

    public static RSPluginManager getInstance() {
        if(instance == null){
            instance = new RSPluginManager();
        }
        return instance;
    }

    public RSPluginManager(){
        instance = this;
    }

    /**
     * Forwards to every plugin registered so far; plugins created after this call never receive
     * onCreate.
     */
    public void onCreate(Application app){
        for (String pluginName : this.plugins.keySet()){
            this.plugins.get(pluginName).onCreate(app);
        }
    }

    public void CreateNativePlugin(String name){
        try {
            // The name must be a fully qualified class with an accessible no-argument constructor;
            // the listed reflection failures are only logged, and no plugin is registered.
            RSPlugin plugin = (RSPlugin)Class.forName(name).newInstance();
            plugin.pluginName = name;
            // The plugin is registered before init runs, so it is reachable by name during init; a
            // repeated name replaces the earlier map entry.
            this.plugins.put(name,plugin);
            plugin.init();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    public void DestroyNativePlugin(String name){
        if(this.plugins.containsKey(name)){
            RSPlugin plugin = this.plugins.get(name);
            // Removed before Destroy runs, so messages routed during teardown no longer reach it.
            this.plugins.remove(name);
            plugin.Destroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (String pluginName : this.plugins.keySet()){
            this.plugins.get(pluginName).onActivityResult(requestCode,resultCode,intent);
        }
    }

    public void SendMessageToNative(String pluginName,String methodName,String value){
        if(this.plugins.containsKey(pluginName)){
            this.plugins.get(pluginName).InvokeNativeMethod(methodName,value);
        }
    }

    public String GetAdvertiserId(){
        String advertisingId = "";
        AdvertisingIdClient.Info info = null;
        try {
            // getAdvertisingIdInfo blocks on Google Play services and must not run on the main
            // thread; on any of the caught failures the result stays empty.
            info = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
            advertisingId = info.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return advertisingId;
    }

    public boolean GetAdvertiserIdEnabled(){
        boolean enabled = false;
        try {
            // True only when the user has not limited ad tracking; any caught failure yields
            // false.
            enabled = !AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity).isLimitAdTrackingEnabled();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return enabled;
    }

    public String GetAndroidHashKey(){
        String key = "";

        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // Each signer's certificate is hashed with SHA-1 and Base64 encoded without line
            // breaks. The loop overwrites key, so with several signers the last one wins. Any
            // exception leaves whatever was computed so far, which is empty if nothing was.
            for (Signature signature : packageInfo.signingInfo.getApkContentsSigners()) {

                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                messageDigest.update(signature.toByteArray());
                key = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
        }
        return key;
    }

    public void ShowNativeRatingPopup(String storeURL){
        // Opens the URL with whatever app handles it; with no handler, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL));
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public String FetchDataFromNative(String pluginName, String methodName, String value){
        if(this.plugins.containsKey(pluginName)){
            return this.plugins.get(pluginName).FetchDataFromNative(methodName, value);
        }
        return "";
    }

    public RSPlugin GetPlugin(String pluginName){
        if(this.plugins.containsKey(pluginName)){
            return this.plugins.get(pluginName);
        }
        return null;
    }

    public String FetchDeviceDetails(String property){
        if(property.equals("GetDeviceModel")) {
            return Build.MODEL;
        }else if(property.equals("GetDeviceOS")){
            // No separator, so API level 33 gives "Android33".
            return "Android" + Build.VERSION.SDK_INT;
        }else if(property.equals("GetTotalMemory")){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Bytes to whole MiB by integer division, e.g. 4294967296 bytes gives "4096".
            return Long.toString(mi.totalMem / 1048576L);
        }else if(property.equals("GetFreeMemory")){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Available memory, truncated to MiB the same way.
            return Long.toString(mi.availMem / 1048576L);
        }else if(property.equals("GetIsRooted")){
            // Returned as the strings "true" or "false" because every result of this method is a
            // string; unknown properties fall through to "".
            boolean isRooted = CommonUtils.isRooted();
            if(isRooted)
                return "true";
            return "false";
        }
        return "";
    }
}
