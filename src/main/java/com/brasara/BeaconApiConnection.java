package com.brasara;

import android.content.Context;
import android.os.Bundle;

import com.brasara.helper.TrackEventHelper;
import com.brasara.module.AndroidNotificationModule;
import com.brasara.module.JsEventTriggerModule;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Tells the API server which beacon booth the device is at, and acts on its answer.
 */
public class BeaconApiConnection {
    private Context mContext;

    public BeaconApiConnection(Context context) {
        mContext = context;
    }

    /**
     * Posts synchronously. A failed request throws, so BeaconTracker tries again on its next pass.
     * The answer's notification is shown, its store id is kept when the major changed, and a beacon
     * change is sent to JavaScript as "beaconChanged".
     */
    public void getNotificationAndUpdateBooth(String major, String minor, double distance, boolean majorChanged, boolean beaconChanged) throws Exception {
        RequestParams params = new RequestParams();
        params.put("major", major);
        params.put("minor", minor);
        params.put("distance", String.valueOf(distance));
        params.put("majorChanged", String.valueOf(majorChanged));
        params.put("beaconChanged", String.valueOf(beaconChanged));

        final String[] body = new String[1];
        final Throwable[] failure = new Throwable[1];
        String postUrl = new SharedPreferencesManager(mContext).getApiEndpoint() + ValueHolder.postBeaconBoothUrl;
        TrackEventHelper.createClient(mContext).post(postUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                body[0] = new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                failure[0] = error;
            }
        });
        if (body[0] == null) {
            throw new Exception("Beacon booth update failed", failure[0]);
        }

        JSONObject answer = new JSONObject(body[0]);
        JSONObject notification = answer.optJSONObject("notification");
        if (notification != null) {
            AndroidNotificationModule.showNotification(mContext, notification.getString("title"), notification.getString("text"));
        }
        if (majorChanged) {
            new StoreManager(mContext).setStoreId(answer.isNull("storeId") ? null : answer.getString("storeId"));
        }
        if (beaconChanged) {
            Bundle event = new Bundle();
            event.putBoolean("beaconExist", true);
            event.putString("major", major);
            event.putString("minor", minor);
            JsEventTriggerModule.triggerEvent("beaconChanged", event);
        }
    }
}
