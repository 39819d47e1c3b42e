package com.brasara;

/**
 * App-wide values shared by the modules, the beacon service and the helpers.
 */
public class ValueHolder {
    // Turns on the debug logs of the modules, the beacon service and the helpers.
    public static boolean debug = false;

    // Beacon UUIDs that BeaconTracker accepts, compared ignoring case.
    public static String[] beaconUUID = { "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6" };

    // Seconds after which the current beacon is posted again.
    public static int notificationPeriod = 300;

    // Paths appended to the API endpoint.
    public static final String postTrackEventUrl = "/track_event";
    public static final String postBeaconBoothUrl = "/beacon_booth";

    // Route extra of the intent that opened MainActivity; read by DeviceBridgeModule.getValue("route").
    public static String route = null;
}
