/*
 * Forwards every broadcast it receives to the activity's scan-button click handler, so a hardware
 * key broadcast starts a scan exactly as a tap does.
 */
package com.dallatix.scanhw2d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeyReceiver extends BroadcastReceiver {
    private MainActivity mMainActivity;

    public KeyReceiver(MainActivity activity) {
        this.mMainActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mMainActivity.onViewClicked(mMainActivity.mMainButtonScan);
    }
}
