/*
 * Receives the broadcast sent after the user picks a target in a share chooser and reports the
 * choice to the RSShareSheetManager named in the extras. Every extra other than pluginName is read
 * as the ComponentName of the chosen app. When shareLinkActive is set, the manager gets
 * ShareSuccess with that app's package, or ShareFail if none was read. The flag is then cleared so
 * that a later broadcast reports nothing.
 */
package com.calnolin.rsplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ApplicationSelectorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String pluginName = intent.getExtras().getString("pluginName");

        RSShareSheetManager shareSheetManager = (RSShareSheetManager) RSPluginManager.getInstance().GetPlugin(pluginName);

        boolean sharefail = true;

        try {
            for (String key: intent.getExtras().keySet()){
                if (key.contains("pluginName"))
                    continue;

                // A non-ComponentName extra throws here; because the catch is outside the loop,
                // any keys after it are not examined.
                String packageName = ((ComponentName)intent.getExtras().get(key)).getPackageName();

                if (shareSheetManager.shareLinkActive)
                    shareSheetManager.ShareSuccess(packageName);

                sharefail = false;
            }
        } catch (Exception e){
            // extras that are not a chosen component are ignored
        }

        if (sharefail)
        {
            if (shareSheetManager.shareLinkActive)
                shareSheetManager.ShareFail();
        }

        shareSheetManager.shareLinkActive = false;
    }
}
