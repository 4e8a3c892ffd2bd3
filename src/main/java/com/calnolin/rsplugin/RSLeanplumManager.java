/*
 * Exposes Leanplum to Unity. onCreate or the static Initialise attaches the application context,
 * parses annotated variables and enables lifecycle callbacks. Unity then sends kLP_Initialize to
 * choose development or production keys and start the SDK. Later string-named calls set the user
 * ID and attributes, track events and manage the inbox. GetInboxMessages sends the inbox to Unity
 * as a JSON array, while RemoveExpiredMessages deletes messages whose expiryDate data field is in
 * the past; both parse that field the same way.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Intent;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumInbox;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.annotations.Parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSLeanplumManager extends RSPlugin
{

    String kRSS_Native_LP_Initialize = "kLP_Initialize";
    String kRSS_Native_LP_SetUserIdentifier = "kLP_SetUserIdentifier";
    String kRSS_Native_LP_SetUserAttribute = "kLP_SetUserAttribute";
    String kRSS_Native_LP_LogCustomEvent = "kLP_LogCustomEvent";

    //Unity get call
    String kRSS_Native_LP_FetchInboxMessages = "kLP_FetchInboxMessages";
    String kRSS_Native_LP_ForceContentUpdate = "kLP_ForceContentUpdate";
    String kRSS_Native_LP_GetUnreadMessageCount = "kLP_GetUnreadMessageCount";
    String kRSS_Native_LP_ReadMessage = "kLP_ReadMessage";
    String kRSS_Native_LP_RemoveExpiredMessages = "kLP_RemoveExpiredMessages";

    @Override
    public void InvokeNativeMethod(String methodName, String param) {


        // Only JSONException is caught; other runtime exceptions from the Leanplum calls reach the
        // caller.
        try
        {
            // kLP_Initialize and kLP_SetUserAttribute expect JSON, and kLP_SetUserIdentifier and
            // kLP_LogCustomEvent take param as the raw value. kLP_ReadMessage uses param as the
            // message ID, and the other inbox calls ignore it.
            if (methodName.equals(kRSS_Native_LP_Initialize))
            {
                JSONObject params = new JSONObject(param);
                boolean isLive = params.getBoolean("isLive");
                String appId = params.getString("appId");
                String devId = params.getString("developmentKey");
                String prodId = params.getString("productionKey");


                Initialize(isLive,appId,devId,prodId);

            }else if (methodName.equals(kRSS_Native_LP_SetUserIdentifier))
            {

                SetUserIdentifier(param);

            }
            else if (methodName.equals(kRSS_Native_LP_SetUserAttribute))
            {
                JSONObject params = new JSONObject(param);
                String key = params.getString("key");
                String value = params.getString("value");

                SetCustomStringAttribute(key, value);


            }
            else if (methodName.equals(kRSS_Native_LP_LogCustomEvent))
            {
                LogCustomEvent(param);
            }
            else if (methodName.equals(kRSS_Native_LP_FetchInboxMessages))
            {
                GetInboxMessages();
            }
            else if (methodName.equals(kRSS_Native_LP_ForceContentUpdate))
            {
                ForceContentUpdate();
            }
            else if (methodName.equals(kRSS_Native_LP_ReadMessage))
            {
                ReadMessage(param);
            }
            else if (methodName.equals(kRSS_Native_LP_RemoveExpiredMessages))
            {
                RemoveExpiredMessages();
            }

        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }

    }

    @Override
    public String FetchDataFromNative(String methodName, String param) {
        // Returns text such as {"messageCount":3}; any other method name gets an empty string.
        if(methodName.equals(kRSS_Native_LP_GetUnreadMessageCount))
        {
            return GetUnreadMessageCount().toString();
        }

        return "";
    }

    @Override
    public void init() {

    }

    @Override
    public void onCreate(Application application)
    {
        Leanplum.setApplicationContext(application.getApplicationContext());
        Parser.parseVariables(application.getApplicationContext());
        LeanplumActivityHelper.enableLifecycleCallbacks(application);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void Destroy() {

    }


    /**
     * Same three steps as onCreate, callable without a plugin instance.
     */
    public static void Initialise(Application application)
    {
        Leanplum.setApplicationContext(application.getApplicationContext());
        Parser.parseVariables(application.getApplicationContext());
        LeanplumActivityHelper.enableLifecycleCallbacks(application);
    }

    public  void Initialize(boolean isLive, String appId,String developmentKey, String productionKey)
    {

        // Initialize Leanplum.
        if(isLive) {
            Leanplum.setAppIdForProductionMode(appId, productionKey);

        }else
        {
            Leanplum.setAppIdForDevelopmentMode(appId, developmentKey);

        }

        // Relies on the context stored by setApplicationContext in onCreate or Initialise, so one
        // of those must run first.
        Leanplum.start(Leanplum.getContext());

    }

    public void SetUserIdentifier(String User)
    {
        Leanplum.setUserId(User);

    }

    public void LogCustomEvent(String eventName)
    {

        Leanplum.track(eventName);

    }

    public void SetCustomStringAttribute(String Key, String Value)
    {
        // Sends a one-entry map, so each call updates a single attribute.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(Key, Value);

        Leanplum.setUserAttributes(map);



    }

    public JSONObject GetUnreadMessageCount()
    {
        // Wrapped in JSON so FetchDataFromNative can return it as text.
        int unReadCount =  Leanplum.getInbox().unreadCount();
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("messageCount", unReadCount);

        } catch ( JSONException e) {
            e.printStackTrace();
        }

        return  jsonObject;
    }

    public void ReadMessage(String messageId)
    {

        // Marks the message with the given ID as read; nothing is reported back to Unity.
        LeanplumInboxMessage message = Leanplum.getInbox().messageForId(messageId);

        message.read();


    }

    public void GetInboxMessages()
    {

        JSONArray jsonArray = new JSONArray();

        LeanplumInbox leanplumInbox= Leanplum.getInbox();
        // Builds one JSON object per inbox message, in the order messagesIds yields them.
        for (String messageId : leanplumInbox.messagesIds()) {
            // You can now get a LeanplumInboxMessage via the message ID
            LeanplumInboxMessage message = leanplumInbox.messageForId(messageId);

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("messageId",message.getMessageId());
                jsonObject.put("title",message.getTitle());
                jsonObject.put("subtitle",message.getSubtitle());
                jsonObject.put("imageFilePath",message.getImageFilePath());
                jsonObject.put("isRead",message.isRead());


                JSONObject dataObject = message.getData();

                String value;
                // Expiry fields are added only when the message data carries expiryDate and it
                // parses as yyyy-MM-dd HH:mm:ss in the device's default time zone.
                if(dataObject !=null && dataObject.length() > 0)
                {
                    if (dataObject.has("expiryDate")) {

                        value  = dataObject.getString("expiryDate").toString();

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getDefault());
                        try {
                            Date date = formatter.parse(value);

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            // Integer division gives whole epoch seconds, so 1700000000999 ms
                            // becomes 1700000000; RemoveExpiredMessages compares in milliseconds
                            // instead.
                            long epochTime = cal.getTimeInMillis() / 1000;

                            jsonObject.put("expiryDatetime",epochTime);
                            jsonObject.put("expiryDate",value);

                        } catch (ParseException e) {
                            // On a parse failure the message is still added, just without
                            // expiryDate or expiryDatetime.
                            e.printStackTrace();
                        }

                    }

                }


                jsonArray.put(jsonObject);

            } catch ( JSONException e) {
                // A JSONException drops only this message from the array.
                e.printStackTrace();
            }

        }

        // Sent even when the inbox is empty, in which case Unity gets an empty array.
        InvokeNativeCallback(kRSS_Native_LP_FetchInboxMessages,jsonArray);
    }


    public void RemoveExpiredMessages()
    {

        LeanplumInbox leanplumInbox= Leanplum.getInbox();
        for (String messageId : leanplumInbox.messagesIds()) {
            // You can now get a LeanplumInboxMessage via the message ID
            LeanplumInboxMessage message = leanplumInbox.messageForId(messageId);

            try {
                JSONObject dataObject = message.getData();

                String value;
                if(dataObject !=null && dataObject.length() > 0)
                {
                    if (dataObject.has("expiryDate")) {

                        value  = dataObject.getString("expiryDate").toString();

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getDefault());
                        try {
                            Date date = formatter.parse(value);

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            long epochTime = cal.getTimeInMillis();

                            long currentEpochTime = System.currentTimeMillis();

                            // Only a time strictly earlier than now counts as expired; messages
                            // with a missing or unparseable expiryDate are kept.
                            if(epochTime < currentEpochTime)
                            {
                                message.remove();
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                }

            } catch ( JSONException e) {
                e.printStackTrace();
            }

        }

    }

    public void ForceContentUpdate()
    {
        // Requests a content refresh from Leanplum; nothing is reported back to Unity.
        Leanplum.forceContentUpdate();

    }

}
