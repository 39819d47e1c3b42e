/*
 * Static helpers that read the stored auth token, convert between Bundle and JSONObject for the
 * JavaScript bridge, and build device identifiers. The JSON conversions skip keys that fail
 * instead of throwing.
 */
package com.brasara.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    public static String getAuthToken(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives an empty string when no auth_token has been saved, so callers always get a
        // non-null header value.
        return sharedPref.getString("auth_token", "");
    }

    public static JSONObject bundleToJSONObject(Bundle bundle){
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // A key whose value makes put throw a JSONException is dropped, and the loop
                // carries on with the other keys.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch(JSONException e) {}
        }
        return json;
    }

    public static String bundleToJSONString(Bundle bundle){
        JSONObject json = Helper.bundleToJSONObject(bundle);
        return json.toString();
    }

    public static Bundle JSONObjectToBundle(JSONObject json){
        Bundle bundle = new Bundle();
        Iterator<?> keys = json.keys();

        while(keys.hasNext()){
            String key = (String) keys.next();
            try{
                Object value = json.get(key);
                // Only Booleans keep their type; every other value becomes its text, so 5 becomes
                // "5" and a nested object becomes its JSON text.
                if(value instanceof Boolean){
                    bundle.putBoolean(key, (boolean)value);
                }else{
                    bundle.putString(key, value.toString());
                }
            }catch (JSONException e) {}
        }
        return bundle;
    }

    // Original Device ID
    public static String _getUniqueDeviceId(Context context) {
        // Joins ANDROID_ID, the device id and the SIM serial, with a null treated as an empty
        // string.
        String tmDevice, androidId, tmSerial;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        tmDevice = tm.getDeviceId();
        tmSerial = tm.getSimSerialNumber();

        // One specific ANDROID_ID value is treated as empty, the same as a null one.
        androidId = "9774d56d682e549c".equals(androidId) ? "" : androidId;
        androidId = androidId != null ? androidId : "";
        tmDevice = tmDevice != null ? tmDevice : "";
        tmSerial = tmSerial != null ? tmSerial : "";
        String uniqueKey = androidId + tmDevice + tmSerial;
        // Left-pads with '0' to at least 32 characters and also turns any space into '0'; a
        // 16-character id with no other parts becomes 16 zeros followed by that id.
        uniqueKey = String.format("%32s", uniqueKey).replace(' ', '0');
        // The first 32 characters are grouped 8-4-4-4-12 with dashes, but only when every
        // character is a word character; otherwise they are returned without dashes.
        return uniqueKey.substring(0, 32).replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    // Unique Device ID
    public static String getUniqueDeviceId(Context context){
        return Installation.id(context);
    }
}
