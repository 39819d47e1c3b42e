/*
 * Sends a local file to a URL as a multipart POST with headers the caller supplies, and reports
 * the outcome to JavaScript as an event rather than through the call's callbacks. uploadFile only
 * starts the request; the response handler passes the status, success flag and body to
 * processRequestResult, which emits them through JsEventTriggerModule.
 */
package com.brasara.module;

import android.os.Bundle;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Uploads a file as a multipart POST and bridges the results to JavaScript as "FileUploadResult" events.
 */
public class FileUploadModule extends ReactContextBaseJavaModule {
    /**
     * Packs the outcome into a Bundle with statusCode, success and body; the body bytes are
     * decoded with the platform default charset, so response must not be null.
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
            AsyncHttpClient client = new AsyncHttpClient();
            JSONObject headerObject = new JSONObject(headers);
            for (Iterator<String> keys = headerObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                client.addHeader(key, headerObject.getString(key));
            }
            RequestParams params = new RequestParams();
            params.put(fileContextName, new File(uploadedFilePath), fileType);
            client.post(uploadUrl, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    processRequestResult(true, statusCode, responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request may come with no body, so an empty array replaces null
                    // before decoding.
                    processRequestResult(false, statusCode, responseBody == null ? new byte[0] : responseBody);
                }
            });
            // Runs as soon as the request is queued; the real result arrives later as a
            // FileUploadResult event.
            successCallback.invoke("Upload File: start");
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }
}
