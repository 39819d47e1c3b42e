/*
 * Hosts the JavaScript component "omnitechnative". At creation it stores the intent's route extra
 * for JavaScript, registers for BeaconService's message broadcast and starts the service; each
 * resume, and each such broadcast, asks BeaconService to start beacon monitoring.
 */
package com.omnitechnative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.brasara.ValueHolder;
import com.brasara.service.BeaconService;
import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    // BeaconService asks for ranging when Bluetooth comes on (API 23+).
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BeaconService.startBeaconMonitoring();
        }
    };

    @Override
    protected String getMainComponentName() {
        return "omnitechnative";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // null when the intent has no route extra; each onCreate overwrites the earlier value.
        ValueHolder.route = getIntent().getStringExtra("route");
        // Not exported, so broadcasts from other apps cannot reach it; it is registered here and
        // unregistered in onDestroy, so the two calls must stay paired.
        ContextCompat.registerReceiver(this, mReceiver, new IntentFilter(BeaconService.SENDMESSAGE), ContextCompat.RECEIVER_NOT_EXPORTED);
        startService(new Intent(this, BeaconService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        BeaconService.startBeaconMonitoring();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
