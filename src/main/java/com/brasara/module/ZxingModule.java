/*
 * Exposes a scan method to JavaScript that opens ZxingBridgeActivity on top of the current
 * activity. The success callback fires once the activity has been launched, so it carries no scan
 * result.
 */
package com.brasara.module;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.brasara.activity.ZxingBridgeActivity;

public class ZxingModule extends ReactContextBaseJavaModule {
    public ZxingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void scan(Callback successCallback, Callback errorCallback) {

        Activity currentActivity = getCurrentActivity();
        // With no foreground activity there is nothing to start the intent from, so the error
        // callback fires and no activity is opened.
        if(currentActivity==null){
            errorCallback.invoke("QR Module Activity error");
            return;
        }

        try {
            Intent scanActivity = new Intent(currentActivity, ZxingBridgeActivity.class);
            currentActivity.startActivity(scanActivity);
            // startActivity returns before the new activity appears, so this reports only that the
            // launch was requested.
            successCallback.invoke("Zxing scan: start");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "ZxingModule";
    }
}
