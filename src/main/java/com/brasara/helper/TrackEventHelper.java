/*
 * Sends tracking events to the API and builds the HTTP client that every API request uses.
 * trackEvent reads the endpoint from SharedPreferencesManager, appends
 * ValueHolder.postTrackEventUrl and posts the params. createClient sets the auth token and device
 * id headers. The response is only logged, and only when ValueHolder.debug is on.
 */
package com.brasara.helper;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.brasara.SharedPreferencesManager;
import com.brasara.ValueHolder;

import cz.msebera.android.httpclient.Header;

public class TrackEventHelper {
    public static void trackEvent(Context context, RequestParams params){
        AsyncHttpClient client = createClient(context);

        SharedPreferencesManager preferencesManager = new SharedPreferencesManager(context);
        String apiEndpoint = preferencesManager.getApiEndpoint();
        String postUrl = apiEndpoint + ValueHolder.postTrackEventUrl;

        // The handler only logs when the request starts, succeeds or fails; nothing is returned to
        // the caller, and retries are ignored.
        client.post(postUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onRetry(int retryNo){
            }
            @Override
            public void onStart() {
                TrackEventHelper.debugLog("onStart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventHelper.debugLog("onSuccess");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                TrackEventHelper.debugLog("onFailure");
            }
        });
    }

    /**
     * The client of every API request, carrying the auth token and device id headers. BeaconApiConnection
     * uses it too.
     */
    public static AsyncHttpClient createClient(Context context){
        String authTokenData = Helper.getAuthToken(context);
        String udid_data = Helper.getUniqueDeviceId(context);

        // A SyncHttpClient runs each request on the calling thread, so trackEvent returns only
        // after the response handler has run.
        AsyncHttpClient client = new SyncHttpClient();
        client.addHeader("X-AUTH-TOKEN" , authTokenData);
        // The device id comes from Helper.getUniqueDeviceId, so every request carries the same id
        // that Installation.id gives.
        client.addHeader("X-DEVICE-UDID" , udid_data);
        return client;
    }

    /**
     * Messages are written only when ValueHolder.debug is true.
     */
    private static void debugLog(String message) {
        if(ValueHolder.debug){
            Log.d("TrackEventHelper", "Track Event Debug: " + message);
        }
    }
}
