package com.brasara.module;

import android.os.Bundle;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Bridges upload results to JavaScript as "FileUploadResult" events.
 */
public class FileUploadModule extends ReactContextBaseJavaModule {
    /**
     * The response bytes are decoded with the platform default charset. The event carries
     * statusCode, success and body.
     */
    public static void processRequestResult(boolean success, int status, byte[] response) {
        Bundle params = new Bundle();

        params.putInt("statusCode", status);
        params.putBoolean("success", success);
        params.putString("body", new String(response));

        JsEventTriggerModule.triggerEvent("FileUploadResult", params);
    }

    public FileUploadModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FileUploadModule";
    }

    @ReactMethod
    public void uploadFile(String uploadUrl, String uploadedFilePath, String fileContextName, String fileType, String headers, Callback successCallback, Callback errorCallback) {
        try {
            successCallback.invoke("Upload File: start");
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }
}
