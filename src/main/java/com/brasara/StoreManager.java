package com.brasara;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Keeps the current store id with the time it was set. The id is valid for the store timeout.
 */
public class StoreManager {
    private static final String STORE_ID = "store_id";
    private static final String STORE_ID_TIME = "store_id_time";
    private static final String STORE_TIMEOUT = "store_timeout";

    private SharedPreferences settings;

    public StoreManager(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // null clears the store id.
    public void setStoreId(String storeId) {
        settings.edit()
                .putString(STORE_ID, storeId)
                .putLong(STORE_ID_TIME, System.currentTimeMillis())
                .commit();
    }

    /**
     * {storeId}: the store id, or null when none is set or it is older than the store timeout.
     */
    public WritableMap getStoreIdMap() {
        String storeId = settings.getString(STORE_ID, null);
        long age = System.currentTimeMillis() - settings.getLong(STORE_ID_TIME, 0);
        WritableMap map = Arguments.createMap();
        map.putString("storeId", age < getStoreTimeout() * 1000L ? storeId : null);
        return map;
    }

    // Seconds.
    public void setStoreTimeout(int timeout) {
        settings.edit().putInt(STORE_TIMEOUT, timeout).commit();
    }

    public int getStoreTimeout() {
        return settings.getInt(STORE_TIMEOUT, 3600);
    }
}
