/*
 * Unity's player activity, except that each activity result goes first to the RSPluginManager
 * singleton and only then to the Unity activity's own handling.
 */
package com.calnolin.rsjavalib;

import android.content.Intent;

import com.calnolin.rsplugin.RSPluginManager;
import com.unity3d.player.UnityPlayerActivity;

public class RSActivity extends UnityPlayerActivity
{
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        RSPluginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
