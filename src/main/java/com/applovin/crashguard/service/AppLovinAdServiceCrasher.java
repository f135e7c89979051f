/*
 * Declares a broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package com.applovin.crashguard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppLovinAdServiceCrasher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
