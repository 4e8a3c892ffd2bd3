/*
 * Shows the Android share chooser for a text message, or for a downloaded image plus the first URL
 * in the message, and reports the outcome to Unity. Unity calls InvokeNativeMethod with a JSON
 * request. The image path downloads the picture asynchronously with Picasso, writes it to the
 * cache and exposes it through FileProvider before opening the chooser. Both paths launch the
 * chooser for a result with REQUEST_CODE_SHARE_SHEET and set the static shareLinkActive flag.
 * onActivityResult checks and clears that flag when deciding whether to send kShareSuccess or
 * kShareFail.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class RSShareSheetManager extends RSPlugin {
     String kRSShareSheetManager = "RSShareSheetManager";

     /**
      * Incoming method name from Unity; the two below are the callback names sent back.
      */
     String kRSS_Native_ShowShareSheet = "kShowShareSheet";

     String kRSS_Native_ShareSuccess = "kShareSuccess";
     String kRSS_Native_ShareFailed = "kShareFail";

     /**
      * Matched in onActivityResult to pick out the chooser's result among the results the manager
      * forwards to every plugin.
      */
     int REQUEST_CODE_SHARE_SHEET = 0x0001;

     /**
      * Static, so it is shared by every instance. It is true from chooser launch until the
      * matching activity result, and results are reported only while it is true.
      */
     public static boolean shareLinkActive = false;

    public void init() {
    }

    public void onCreate(Application app) {
    }

    public void Destroy() {

    }

    public void InvokeNativeMethod(String methodName,String value) {
        try {

            if (methodName.equals(kRSS_Native_ShowShareSheet)) {
                // Expects {"imgUrl","message","subject"}; a missing key throws JSONException,
                // which is logged, and nothing is shown. An empty imgUrl selects the text-only
                // sheet.
                JSONObject json = new JSONObject(value);
                String imageURL = json.getString("imgUrl");
                String message = json.getString("message");
                String subject = json.getString("subject");
                if(imageURL.length() > 0){
                    ShowShareActionSheetWithImage(message, subject, imageURL);
                }else {
                    ShowShareActionSheet(message, subject);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String FetchDataFromNative(String methodName, String value){return "";}

    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(requestCode == this.REQUEST_CODE_SHARE_SHEET){
            // A returned intent that names a component counts as success: the short component name
            // (e.g. "com.example.app/.ShareActivity") is reported, then that intent is started.
            // Otherwise, including a null intent, kShareFail is sent.
            if(intent != null && intent.getComponent() != null && !TextUtils.isEmpty(intent.getComponent().flattenToShortString())){
                if(shareLinkActive) {
                    ShareSuccess(intent.getComponent().flattenToShortString());
                    UnityPlayer.currentActivity.startActivity(intent);
                }
            }else {
                if(shareLinkActive)
                    ShareFail();
            }
            // Cleared on every result with this request code, so a later result does not report
            // again.
            shareLinkActive = false;
        }
    }


    public void ShowShareActionSheet(String message, String subject)
    {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent( Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,message);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
        // Looks up apps that accept plain-text sends; with none installed, the chooser is skipped
        // and kShareFail is sent at once.
        List<ResolveInfo> resInfo = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName.toLowerCase());
                targetedShareIntents.add(targetedShareIntent);
            }
            Intent chooserIntent = new Intent();
            chooserIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray());
            shareLinkActive = true;
            // The chooser notifies this receiver through the PendingIntent when an app is picked;
            // the plugin name travels with it as an extra.
            Intent applicationSelectorReceiver = new Intent(UnityPlayer.currentActivity, ApplicationSelectorReceiver.class);
            applicationSelectorReceiver.putExtra("pluginName",this.pluginName);
            int flag;
            // From Android 12 a PendingIntent must declare mutability; it is mutable so the system
            // can add the chosen component to the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, applicationSelectorReceiver, flag);
            Intent share = Intent.createChooser(shareIntent,null,pendingIntent.getIntentSender());
            UnityPlayer.currentActivity.startActivityForResult(share, this.REQUEST_CODE_SHARE_SHEET);
        } else {
            ShareFail();
        }
    }

    String FindURLInString(String message){
        Matcher matcher = Patterns.WEB_URL.matcher(message);
        String urlStr = "";
        if (matcher.find()) {
            urlStr = message.substring(matcher.start(), matcher.end());
        }else{
            urlStr = message;
        }
        return urlStr;
    }

    public void ShowShareActionSheetWithImage(String message, String subject, String imageURL) {
        // Stored in fields because the bitmap arrives later in the Target callback, which reads
        // them; a second request made before the first load finishes overwrites them.
        shareMessage = message;
        shareSubject = subject;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Picasso requires into() to be called on the main thread, hence runOnUiThread.
                Picasso.get().load(imageURL).into(target);
            }
        });
    }
    public String shareMessage = "";
    public String shareSubject = "";
    public void onShareBitmapLoaded(Bitmap bitmap){
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Uri uri = saveShareImage(bitmap);
        if (uri == null) {
            ShareFail();
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The wildcard type lets apps that take either the image stream or text match. The text is
        // only the extracted URL, not the full message.
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT,FindURLInString(shareMessage));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,shareSubject);
        // Lets the receiving app read the FileProvider content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resInfo = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("image/*");
                targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName.toLowerCase());
                targetedShareIntents.add(targetedShareIntent);
            }
            Intent chooserIntent = new Intent();
            chooserIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray());
            shareLinkActive = true;
            Intent applicationSelectorReceiver = new Intent(UnityPlayer.currentActivity, ApplicationSelectorReceiver.class);
            applicationSelectorReceiver.putExtra("pluginName",this.pluginName);
            int flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, applicationSelectorReceiver, flag);
            Intent share = Intent.createChooser(shareIntent, null, pendingIntent.getIntentSender());
            UnityPlayer.currentActivity.startActivityForResult(share, this.REQUEST_CODE_SHARE_SHEET);
        }
    }
    /**
     * Kept in a field because Picasso holds targets weakly; a local target could be collected
     * before the image arrives.
     */
    public Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            onShareBitmapLoaded(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public Uri saveShareImage(Bitmap bmp){


        Uri uri = null;
        try {
            Context context = UnityPlayer.currentActivity;
            // The fixed file name means each share overwrites the previous image in the cache
            // directory.
            File file =  new File(context.getCacheDir(), "share_image.jpg");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // The authority is the package name, so a FileProvider must be declared under that
            // authority with a path covering the cache directory. An IOException while writing
            // returns null, which the caller reports as kShareFail.
            uri = FileProvider.getUriForFile(context, context.getPackageName(), file);

        } catch (IOException e) {
        }
        return uri;
    }

    public void ShareSuccess(String packageName){
        JSONObject json = new JSONObject();
        try {
            // Sent to Unity as data: {"activityChannel":"<component>"}.
            json.put("activityChannel", packageName);
        }catch (Exception e){
            e.printStackTrace();
        }
        InvokeNativeCallback(kRSS_Native_ShareSuccess,json);
    }

     public void ShareFail(){
        InvokeNativeCallback(kRSS_Native_ShareFailed);
    }
}
