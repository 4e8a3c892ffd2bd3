/*
 * Bridges the game's Unity layer to the AppsFlyer SDK. The static InitialiseAppsFlyer, run from
 * onCreate, registers a conversion listener and initialises the SDK, while Unity drives everything
 * else through string method names passed to InvokeNativeMethod and FetchDataFromNative.
 * Conversion data is stored in the static attributionData, forwarded once to Unity as a
 * kAppsFlyerAttributeChanged callback, and may open a deep link. The instance flag
 * isSessionStarted is set by StartSession and cleared by StopSession or an empty dev key. It gates
 * the customer ID and event logging, so Unity must send kDoAppsFlyerInitialize before any tracking
 * call has an effect.
 */
package com.calnolin.rsplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RSAppsFlyerManager extends RSPlugin {
  /**
   * Static so the static conversion listener can read it; it is set from the
   * isInstallTriggerEnabled value in kDoAppsFlyerInitialize, where only 1 counts as enabled.
   */
  public static boolean afInstallTriggerEnabled;

  String kRSS_Native_DoAppsFlyerInitialize = "kDoAppsFlyerInitialize";
  String kRSS_Native_DoAppsFlyerStartSession = "kDoAppsFlyerStartSession";
  String kRSS_Native_DoAppsFlyerStopSession = "kDoAppsFlyerStopSession";
  String kRSS_Native_DoAppsFlyerTrackEventWithName = "kDoAppsFlyerTrackEventWithName";
  String kRSS_Native_DoAppsFlyerSetCustomerId = "kDoAppsFlyerSetCustomerId";

  // Unity get listener call
  String kRSS_Native_AppsFlyerAttributeChanged = "kAppsFlyerAttributeChanged";
  String kRSS_Native_AppsFlyerAttributeUpdated = "kAppsFlyerAttributeUpdated";

  // Unity get
  String kRSS_Native_AppsFlyerGetUID = "kAppsFlyerGetUID";
  String kRSS_Native_AppsFlyerGetAttribution = "kAppsFlyerGetAttribution";
    /**
     * Guard for SetCustomerID, TrackEvent and TrackEventWithName; each of them silently does
     * nothing while this is false.
     */
    public boolean isSessionStarted = false;


    public String userId;
    public String blobId;
    public int sdkMode;
    public static String AppsFlyerDevKey;
    /**
     * Process-wide latch: once true, later conversion successes still refresh attributionData but
     * send nothing to Unity.
     */
    public static boolean conversionTriggered;
    /**
     * Holds the last conversion map from the SDK and stays null until the first success;
     * FetchDataFromNative and RSGetAppsFlyerAtributionParameter read it.
     */
    public static Map<String, Object> attributionData;

    public  static void InitialiseAppsFlyer(Context context)
    {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                // Stored before the latch check, so the newest data stays readable even when the
                // callback below is skipped.
                attributionData = map;

                if(conversionTriggered == true)
                    return;

                conversionTriggered = true;

                // Copies the map into a JSONObject; a JSONException aborts the listener with a
                // RuntimeException.
                JSONObject jsonObject = new JSONObject();
                for (String key : map.keySet()) {
                    try {
                        jsonObject.put(key, map.get(key));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                // A fresh instance is created because this listener lives in a static method with
                // no plugin object at hand.
                RSAppsFlyerManager af = new RSAppsFlyerManager();

                // Wraps the data as {"data": {...}, "sessionStarted": true}; sessionStarted is
                // fixed to true here regardless of any session state.
                Map<String, Object> payload = new HashMap<>();
                payload.put("data", jsonObject);
                payload.put("sessionStarted", true);


                jsonObject = new JSONObject();
                for (String key : payload.keySet()) {
                    try {
                        jsonObject.put(key, payload.get(key));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                af.InvokeNativeCallback("kAppsFlyerAttributeChanged",jsonObject);

                if(afInstallTriggerEnabled == true && map.get("af_dp") != null &&
                        map.get("af_dp").toString().contains("appLaunch")) {
                    String newNotification = map.get("af_dp").toString() + "?data=" + map.get("data");

                    // Starts an ACTION_VIEW intent from the current Unity activity, then tells the
                    // GameDelegate object in Unity to run AppLaunchWithOpenUrl with an empty
                    // argument.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newNotification));
                    UnityPlayer.currentActivity.startActivity(intent);
                    UnityPlayer.UnitySendMessage( "GameDelegate", "AppLaunchWithOpenUrl", "");

                }


            }

            @Override
            public void onConversionDataFail(String s) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                // Same deep-link handling as in onConversionDataSuccess, but without the
                // afInstallTriggerEnabled check or the one-time latch.
                if(map.get("af_dp") != null && map.get("af_dp").contains("appLaunch")) {
                    String newNotification = map.get("af_dp") + "?data=" + map.get("data");

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newNotification));
                    UnityPlayer.currentActivity.startActivity(intent);
                    UnityPlayer.UnitySendMessage( "GameDelegate", "AppLaunchWithOpenUrl", "");

                }
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        };

        // An empty dev key resource skips SDK initialisation entirely; StartSession repeats this
        // check.
        String devKey = context.getResources().getString(R.string.appsflyer_dev_key);

        if("".equals(devKey))
            return;


        AppsFlyerLib.getInstance().init(devKey, conversionListener, context);
        // Holds the SDK back until a customer user ID is set, which StartSession supplies through
        // SetCustomerID.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);

    }



    @Override
  public void InvokeNativeMethod(String methodName, String param) {

         try
        {

                // The three branches are independent ifs; a JSON key missing from param throws,
                // and the catch below only prints the exception.
                if (methodName.equals(kRSS_Native_DoAppsFlyerInitialize))
                {
                    JSONObject params = new JSONObject(param);

                    AppsFlyerDevKey = params.getString("AppsFlyerDevKey");
                    blobId = params.getString("blobId");
                    sdkMode = params.getInt("SdkMode");

                    int installTriggerEnabled = params.getInt("isInstallTriggerEnabled");
                    // Any value other than 1 disables the install trigger.
                    afInstallTriggerEnabled = installTriggerEnabled == 1;

                    StartSession();

                }

                if (methodName.equals(kRSS_Native_DoAppsFlyerStopSession))
                {

                    StopSession();

                }

                // Dropped without error when no session has started; the local blobId shadows the
                // field for this call.
                if (methodName.equals(kRSS_Native_DoAppsFlyerTrackEventWithName) && isSessionStarted == true)
                {

                    JSONObject params = new JSONObject(param);

                    String eventName = params.getString("AppsFlyerEventName");
                    String playerLevel = params.getString("level");
                    String monetizationFactor = params.getString("monetizationFactor");
                    String vipTier = params.getString("vipTier");
                    String coin = params.getString("coin");
                    String joinDate = params.getString("joinDate");
                    String sessionId = params.getString("sessionId");
                    String isPropertyNear = params.getString("isPropertyNear");
                    String blobId = params.getString("blobId");
                    String pack_name = params.getString("packName");

                    TrackEventWithName(eventName,  playerLevel,  monetizationFactor,  vipTier,  coin,  joinDate,  sessionId,  isPropertyNear,  blobId,  pack_name);

                }

        }
        catch (Exception e)
          {
                  e.printStackTrace();
          }

   }

  @Override
  public String FetchDataFromNative(String methodName, String param)
  {

      if(methodName.equals(kRSS_Native_AppsFlyerGetUID))
      {
          return RSGetAppsFlyerUID();
      }

      // Returns the map's own toString form, not the JSON text built by
      // RSGetAppsFlyerAtributionParameter.
      if(methodName.equals(kRSS_Native_AppsFlyerGetAttribution))
      {
          // No conversion data received yet
          if(RSAppsFlyerManager.attributionData == null)
              return "";
          return RSAppsFlyerManager.attributionData.toString();
      }


      return "";
  }

  @Override
  public void init() {

  }

  @Override
  public void onCreate(Application application) {

      InitialiseAppsFlyer(application.getApplicationContext());

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void Destroy() {

  }




    /**
     * Sets the flag first, on the calling thread, so that SetCustomerID running later on the UI
     * thread passes its guard. The flag is reverted if the dev key resource is empty, but by then
     * the customer ID has already been passed to the SDK.
     */
    public void StartSession() {
        isSessionStarted = true;

        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(200);

                        SetCustomerID(blobId);

                        String devKey = activity.getApplicationContext().getResources().getString(R.string.appsflyer_dev_key);
                        if("".equals(devKey))
                        {
                            isSessionStarted = false;
                            return;
                        }

                        // Both listener callbacks are empty, so start failures are not reported to
                        // Unity.
                        AppsFlyerLib.getInstance().start(activity.getApplicationContext(), devKey, new AppsFlyerRequestListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(int i, String s)
                            {
                            }
                        });
                    }
                });
    }

    /**
     * Clearing the flag turns later SetCustomerID and event calls into no-ops until StartSession
     * runs again.
     */
    public void StopSession() {
        isSessionStarted = false;
        AppsFlyerLib.getInstance().stop(true, UnityPlayer.currentActivity.getApplicationContext());
    }

    public void SetCustomerID(String blob_id)
    {

        if( isSessionStarted == true)
            AppsFlyerLib.getInstance().setCustomerUserId(blob_id);

    }

    public void TrackEvent(String eventName)
    {
        Activity activity = UnityPlayer.currentActivity;

        if( isSessionStarted == true)
        {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // Logs the named event with an empty value map.
            AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValue);
        }

    }

    public void TrackEventWithName(String eventName, String level, String monetizationFactor, String vipTier, String coin, String joinDate, String sessionId, String isPropertyNear, String blobId, String packName)
    {
        Activity activity = UnityPlayer.currentActivity;

        if( isSessionStarted == true) {
            // Each value is sent as the string Unity supplied, under af_-prefixed keys.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_pack_name", packName);
            eventValue.put("af_level", level);
            eventValue.put("af_monetization_factor", monetizationFactor);
            eventValue.put("af_vip_tier", vipTier);
            eventValue.put("af_coin_balance", coin);
            eventValue.put("af_join_date", joinDate);
            eventValue.put("af_session_id", sessionId);
            eventValue.put("af_propertyisnear", isPropertyNear);
            eventValue.put("af_blob_id", blobId);

            AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValue);
        }

    }

    /**
     * Returns all of attributionData as JSON text, or an empty string before any conversion data
     * arrives. A JSONException during the copy is printed, and the keys copied so far are still
     * returned.
     */
    public String RSGetAppsFlyerAtributionParameter(int parameter)
    {
        Map<String, Object> map = attributionData;
        if(map == null)
            return "";
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : map.keySet()) {
                jsonObject.put(key, map.get(key));
            }
        } catch ( JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

  public String RSGetAppsFlyerUID() {
       Activity activity = UnityPlayer.currentActivity;

      // Reads the SDK's device ID through the current activity's application context.
      String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext());

        return appsFlyerUID.toString() ;
  }

}
