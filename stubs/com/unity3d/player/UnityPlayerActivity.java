// Stand-in for Unity's player activity, which can't be had here: it sets currentActivity and
// prints the touches and results that reach it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("UnityPlayerActivity touch\t" + (int) event.getX() + "\t" + (int) event.getY());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("UnityPlayerActivity result\t" + requestCode + "\t" + resultCode);
    }
}
