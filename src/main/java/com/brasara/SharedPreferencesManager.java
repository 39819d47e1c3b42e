package com.brasara;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's preferences: the API endpoint and the beacon accuracy and tolerance.
 */
public class SharedPreferencesManager {
    private static final String API_ENDPOINT = "api_endpoint";
    private static final String BEACON_ACCURACY = "beacon_accuracy";
    private static final String BEACON_TOLERANCE = "beacon_tolerance";

    private SharedPreferences settings;

    public SharedPreferencesManager(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getApiEndpoint() {
        return settings.getString(API_ENDPOINT, "");
    }

    public void setApiEndpoint(String apiEndpoint) {
        settings.edit().putString(API_ENDPOINT, apiEndpoint).commit();
    }

    // Metres: beacons farther away are ignored.
    public double getBeaconAccuracy() {
        return Double.longBitsToDouble(settings.getLong(BEACON_ACCURACY, Double.doubleToLongBits(3.0)));
    }

    public void setBeaconAccuracy(double beaconAccuracy) {
        settings.edit().putLong(BEACON_ACCURACY, Double.doubleToLongBits(beaconAccuracy)).commit();
    }

    // Ranging passes a new beacon must last before it becomes current.
    public int getBeaconTolerance() {
        return settings.getInt(BEACON_TOLERANCE, 2);
    }

    public void setBeaconTolerance(int beaconTolerance) {
        settings.edit().putInt(BEACON_TOLERANCE, beaconTolerance).commit();
    }
}
