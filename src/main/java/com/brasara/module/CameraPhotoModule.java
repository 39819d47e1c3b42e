/*
 * Lets JavaScript open the camera through CameraActivity. capture only launches the activity; the
 * photo result reaches JavaScript later as a CameraResult event sent by CameraActivity, not
 * through these callbacks.
 */
package com.brasara.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.brasara.activity.CameraActivity;

public class CameraPhotoModule extends ReactContextBaseJavaModule {
    public CameraPhotoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void capture(final Callback successCallback, final Callback errorCallback) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                errorCallback.invoke("Camera Module Activity error");
                return;
            }

            // CameraActivity starts the camera app in its own onCreate, so starting it is enough
            // to begin a capture.
            Intent cameraIntent = new Intent(activity, CameraActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("startCamera", true);
            cameraIntent.putExtras(extras);
            activity.startActivity(cameraIntent);
            // Success means only that the activity was started; whether a photo was taken is
            // reported later in the CameraResult event.
            successCallback.invoke("Camera: start activity");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }


    // Module Name
    @Override
    public String getName() {
        return "CameraPhotoModule";
    }
}
