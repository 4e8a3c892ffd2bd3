/*
 * Runs once when the app process starts, before any activity, initialising two plugin managers
 * with the application context and the application.
 */
package com.calnolin.rsjavalib;

import android.app.Application;

import com.calnolin.rsplugin.RSAppsFlyerManager;
import com.calnolin.rsplugin.RSLeanplumManager;

public class RSApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        RSAppsFlyerManager.InitialiseAppsFlyer(getApplicationContext());
        RSLeanplumManager.Initialise(this);
    }
}
