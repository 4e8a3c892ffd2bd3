/*
 * Defines the contract each native plugin implements and the shared way it reports back to Unity.
 * The manager creates plugins by class name and forwards lifecycle events and Unity calls to them.
 * Each plugin answers through InvokeNativeCallback, which sends a JSON envelope to the Unity
 * object GameDelegate.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RSPlugin {
    /**
     * Set by RSPluginManager.CreateNativePlugin to the class name the plugin was created from, and
     * sent as "name" so Unity can route the callback.
     */
    public String pluginName = "";

    public abstract void onCreate(Application app);

    public abstract void init();

    public abstract void Destroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void InvokeNativeMethod(String methodName, String data);

    public abstract String FetchDataFromNative(String methodName, String data);

    /**
     * Sends {"name","method","data"} to GameDelegate.PluginCallBack. The data is the value
     * serialised to a string, so Unity receives the payload as an escaped JSON string; a null
     * value leaves the key out.
     */
    public void InvokeNativeCallback(String methodName,JSONObject value){
        try{
            JSONObject json = new JSONObject();
            json.put("name", this.pluginName);
            json.put("method", methodName);
            if(value != null)
                json.put("data", value.toString());
            UnityPlayer.UnitySendMessage("GameDelegate","PluginCallBack",json.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void InvokeNativeCallback(String methodName, JSONArray value){
        try{
            JSONObject json = new JSONObject();
            json.put("name", this.pluginName);
            json.put("method", methodName);
            if(value != null)
                json.put("data", value.toString());
            UnityPlayer.UnitySendMessage("GameDelegate","PluginCallBack",json.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends only name and method, for callbacks without a payload.
     */
    public void InvokeNativeCallback(String methodName){
        try{
            JSONObject json = new JSONObject();
            json.put("name", this.pluginName);
            json.put("method", methodName);
            UnityPlayer.UnitySendMessage("GameDelegate","PluginCallBack",json.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
