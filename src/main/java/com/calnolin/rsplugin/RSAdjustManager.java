/*
 * Bridges Unity calls to the Adjust SDK. InvokeNativeMethod matches the method-name string: the
 * initialize call reads a JSON config and calls Initialize, and the revenue and event calls send
 * AdjustEvents. Initialize runs on the UI thread, where it builds an AdjustConfig, registers an
 * attribution listener, starts the SDK and then sets isSessionStarted. Tracking calls that arrive
 * before that flag is set are dropped without any callback. Attribution goes back to Unity under
 * one of two callback names: one for the value available right after start-up, one for later
 * changes.
 */
package com.calnolin.rsplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class RSAdjustManager extends RSPlugin
{
    /**
     * Static, so it is shared by every instance. It is set inside the UI-thread runnable, so
     * tracking calls made between Initialize and that runnable running are ignored.
     */
    public static boolean isSessionStarted = false;
    /**
     * Holds the latest attribution, from getAttribution at start-up or from the listener
     * afterwards.
     */
    public static AdjustAttribution attributionData;

    /**
     * The first three names must equal, exactly, the method names sent from Unity. The last two
     * are callback names sent back to Unity.
     */
    String kRSS_Native_DoAdjustInitialize = "kDoAdjustInitialize";
    String kRSS_Native_DoAdjustTrackRevenue = "kDoAdjustTrackRevenue";
    String kRSS_Native_DoAdjustTrackEvent = "kDoAdjustTrackEvent";
    String kRSS_Native_AdjustAttributeChanged = "kAdjustAttributeChanged";
    String kRSS_Native_AdjustAttributeUpdated = "kAdjustAttributeUpdated";

    @Override
    public void init()
    {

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
            if (methodName.equals(kRSS_Native_DoAdjustInitialize))
            {
                // Every key below is required; a missing or non-numeric value throws
                // JSONException, which the catch below prints, and Initialize is not called.
                JSONObject jsonObject = new JSONObject(jsonDataString);
                String adjustKey = jsonObject.getString("AdjustKey");
                int sdkMode = jsonObject.getInt("SdkMode");
                int key = jsonObject.getInt("SecretKey");
                int info1 = jsonObject.getInt("Info1");
                int info2 = jsonObject.getInt("Info2");
                int info3 = jsonObject.getInt("Info3");
                int info4 = jsonObject.getInt("Info4");

                // The five integers go unchanged to AdjustConfig.setAppSecret.
                Initialize(adjustKey,sdkMode, key, info1, info2, info3, info4);
            }
            else if (methodName.equals(kRSS_Native_DoAdjustTrackRevenue))
            {
                if (isSessionStarted == true)
                {
                    JSONObject jsonObject = new JSONObject(jsonDataString);
                    String adjustPurchaseToken = jsonObject.getString("adjustPurchaseEventToken");
                    Double itemPrice = jsonObject.getDouble("itemPrice");

                    AdjustEvent adjustEvent = new AdjustEvent(adjustPurchaseToken);
                    // The currency is fixed: itemPrice 4.99 is always tracked as 4.99 USD.
                    adjustEvent.setRevenue(itemPrice, "USD");
                    Adjust.trackEvent(adjustEvent);
                }
            }
            else if (methodName.equals(kRSS_Native_DoAdjustTrackEvent))
            {
                if (isSessionStarted == true)
                {
                    JSONObject jsonObject = new JSONObject(jsonDataString);
                    String adjustEventToken = jsonObject.getString("adjustEventToken");

                    AdjustEvent adjustEvent = new AdjustEvent(adjustEventToken);
                    Adjust.trackEvent(adjustEvent);
                }
            }

        }
        catch(Exception e)
        {
            // Any failure, whether parsing or an SDK call, is only printed; Unity receives no
            // error callback.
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

    public void Initialize(String adjustKey, int sdkMode, int key, int info1, int info2, int info3, int info4)
    {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // sdkMode 1 selects production; any other value (0, 2, -1) stays in sandbox.
                String env = AdjustConfig.ENVIRONMENT_SANDBOX;
                if (sdkMode == 1)
                    env = AdjustConfig.ENVIRONMENT_PRODUCTION;
                AdjustConfig adjustConfig = new AdjustConfig(activity, adjustKey, env);

                adjustConfig.setAppSecret(key, info1, info2, info3, info4);

                adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener()
                {
                    @Override
                    public void onAttributionChanged(AdjustAttribution attribution)
                    {
                        // Overwrites the static field whenever the SDK reports a change, after
                        // start-up too.
                        attributionData = attribution;

                        JSONObject data = new JSONObject();

                        try
                        {
                            data.put("network", attributionData.network);
                            data.put("campaign", attributionData.campaign);
                            data.put("adgroup", attributionData.adgroup);
                            data.put("creative", attributionData.creative);
                            data.put("clickLabel", attributionData.clickLabel);
                            // The current value of the static flag at the moment the listener
                            // runs.
                            data.put("sessionStarted", isSessionStarted);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        InvokeNativeCallback(kRSS_Native_AdjustAttributeChanged, data);
                    }
                });

                // isSessionStarted is set only after both calls, and setting it is what unlocks
                // tracking in InvokeNativeMethod.
                Adjust.onCreate(adjustConfig);
                Adjust.onResume();
                isSessionStarted = true;

                attributionData = Adjust.getAttribution();

                // getAttribution can return null before the SDK has attribution; in that case no
                // "updated" callback is sent, and Unity hears of it through the listener's
                // "changed" callback.
                if (attributionData != null)
                {
                    JSONObject data = new JSONObject();

                    try
                    {
                        data.put("network", attributionData.network);
                        data.put("campaign", attributionData.campaign);
                        data.put("adgroup", attributionData.adgroup);
                        data.put("creative", attributionData.creative);
                        data.put("clickLabel", attributionData.clickLabel);
                        data.put("sessionStarted", isSessionStarted);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Same payload fields as the listener's; the different callback name lets
                    // Unity tell the start-up value from a later change.
                    InvokeNativeCallback(kRSS_Native_AdjustAttributeUpdated, data);
                }
            }
        });
    }

}
