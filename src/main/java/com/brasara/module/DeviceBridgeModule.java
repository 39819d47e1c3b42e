/*
 * Exposes device facts and settings to React Native JavaScript under the name DeviceBridgeModule.
 * getConstants gathers screen and bar heights, locale and country codes, a device id and an
 * emulator flag into one map, while the other bridge methods answer later through callbacks or
 * promises. Beacon, endpoint and token values are kept in shared preferences, so what a setter
 * stores is what the matching getter returns on later calls. Route and beacon data come from
 * static state in ValueHolder and BeaconService. Brightness requests pick one of two private paths
 * by API level and convert between a 0 to 1 fraction and the 0 to 255 setting.
 */
package com.brasara.module;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.brasara.SharedPreferencesManager;
import com.brasara.ValueHolder;
import com.brasara.helper.Helper;
import com.brasara.service.BeaconService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceBridgeModule extends ReactContextBaseJavaModule {
    /**
     * Error codes JavaScript receives when a brightness promise is rejected.
     */
    private final String ERROR_PROMISE_SET_SCREEN_BRIGHTNESS = "ERROR_PROMISE_SET_SCREEN_BRIGHTNESS";
    private final String ERROR_PROMISE_GET_SCREEN_BRIGHTNESS = "ERROR_PROMISE_GET_SCREEN_BRIGHTNESS";
    /**
     * Request code shared by the WRITE_SETTINGS permission request and the settings screen launch.
     */
    private final int WRITE_SETTING_PERMISSION_INDEX = 10000;
    /**
     * Top of the system brightness scale; setting multiplies by it and reading divides by it to
     * convert to and from a 0 to 1 fraction.
     */
    private final float SCREEN_BRIGHTNESS_MAX = 255f;

    private static String logTag = "DeviceBridgeModule";
    private Callback mCallbackSuccess;
    private Callback mCallbackError;

    public DeviceBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DeviceBridgeModule";
    }

    /**
     * Returns values JavaScript reads as fixed fields; each key is set once, and
     * COUNTRY_CODE_FROM_LOCATION is left out entirely, not set to null, when no country was found.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Context context = getReactApplicationContext().getBaseContext();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // getMetrics fills in the height usable by the app; the same metrics object is then
        // refilled by getRealMetrics with the full display height, so each height must be read
        // before the next fill.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        int realScreenHeight = metrics.heightPixels;

        // Looked up before the map exists and added only at the end, and only when not null.
        String countryCode = getCountryCodeByLocation();

        Resources resources = context.getResources();
        int navigationBarHeight = 0;
        // Bar heights come from the platform's own dimension resources; an id of 0 means the
        // resource is missing, so that height stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        int statusBarHeight = 0;
        final String STATUS_BAR_HEIGHT_RES_NAME = "status_bar_height";
        resourceId = resources.getIdentifier(STATUS_BAR_HEIGHT_RES_NAME, "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        final Map<String, Object> constants = new HashMap<>();
        Locale currentLocale = null;

        // From API 24 the configuration holds a list of locales and the first one is used; older
        // versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            currentLocale = context.getResources().getConfiguration().locale;
        }

        constants.put("LOCALE", currentLocale.toString());
        constants.put("COUNTRY_CODE_FROM_LOCALE", currentLocale.getCountry());
        constants.put("COUNTRY_CODE_FROM_NETWORK", tMgr.getNetworkCountryIso());
        // The SIM country is uppercased; the network country is passed on as the manager returns
        // it.
        constants.put("COUNTRY_CODE_FROM_SIM", tMgr.getSimCountryIso().toUpperCase());
        constants.put("DEVICE_UUID", Helper.getUniqueDeviceId(context));
        constants.put("SCREEN_HEIGHT", screenHeight);
        constants.put("REAL_SCREEN_HEIGHT", realScreenHeight);
        constants.put("VIRUTAL_BUTTON_HEIGHT", navigationBarHeight);
        constants.put("STATUS_BAR_HEIGHT", statusBarHeight);

        // An emulator is detected only by these three substrings in the model name; any other
        // model counts as a real device.
        if (Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK")) {
            constants.put("IS_SIMULATOR", true);
        } else {
            constants.put("IS_SIMULATOR", false);
        }

        if (null != countryCode) {
            constants.put("COUNTRY_CODE_FROM_LOCATION", countryCode);
        }

        return constants;
    }

    /**
     * Resolves the country code of the last known position, preferring the network provider over
     * GPS among the enabled providers. Returns null when neither provider is enabled, when
     * geocoding finds no address, or when anything in the lookup throws.
     */
    private String getCountryCodeByLocation() {
        final Context context = getReactApplicationContext().getBaseContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String locationProvider;
        List<String> providers = locationManager.getProviders(true);

        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
            debugLog("location provider: " + locationProvider);
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
            debugLog("location provider: " + locationProvider);
        }  else {
            debugLog("cannot get location provider: ");
            return null;
        }

        // This may be null; then getLatitude throws inside the try below and the method returns
        // null.
        Location userLocation = locationManager.getLastKnownLocation(locationProvider);
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        List<Address> addresses = null;

        try {
            // Asks for at most one address, so only the first result is ever read.
            addresses = geocoder.getFromLocation(
                userLocation.getLatitude(),
                userLocation.getLongitude(),
                1);
        }
        catch (Exception exception) {
            debugLog("get address exception: " + exception.toString());
            return null;
        }

        String countryCode = null;

        if (addresses != null && addresses.size() > 0) {
            // The country name is only logged; the value returned is the country code of the same
            // address.
            debugLog("country code from first address: " + addresses.get(0).getCountryName());

            countryCode = addresses.get(0).getCountryCode();
        }

        return countryCode;
    }

    /**
     * finishAffinity ends the current activity and those below it in the task with the same
     * affinity; the process is then killed whether or not an activity was found.
     */
    @ReactMethod
    public void exitApp() {
        final Activity mainActivity = getCurrentActivity();

        if (mainActivity != null) {
            mainActivity.finishAffinity();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Resolves with the extras of the intent that started the current activity, converted by
     * fromBundle; with no activity, intent or extras it resolves an empty map and never rejects.
     */
    @ReactMethod
    public void getLaunchBundle(Promise promise) {
        final Activity mainActivity = getCurrentActivity();
        WritableMap launchBundleWritableMap = Arguments.createMap();

        if (mainActivity != null) {
            Intent intent = mainActivity.getIntent();

            if (intent != null) {
                Bundle launchBundle = intent.getExtras();

                if (launchBundle != null) {
                    launchBundleWritableMap = fromBundle(launchBundle);
                }
            }
        }

        promise.resolve(launchBundleWritableMap);
    }

    /**
     * A device without a Bluetooth adapter reports false through successCallback instead of an
     * error.
     */
    @ReactMethod
    public void checkBluetoothEnabled(Callback successCallback, Callback errorCallback) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                successCallback.invoke(bluetoothAdapter.isEnabled());
            } else {
                successCallback.invoke(false);
            }
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    /**
     * Reports true only when both the GPS and the network providers are enabled; a single enabled
     * provider gives false.
     */
    @ReactMethod
    public void checkLocationServiceEnabled(Callback successCallback, Callback errorCallback) {
        try {
            Context context = getReactApplicationContext().getBaseContext();
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // A provider query that throws counts as disabled, so one failing query does not stop
            // the other check.
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
                gpsEnabled = false;
            }

            try {
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {
                networkEnabled = false;
            }

            if (gpsEnabled && networkEnabled) {
                successCallback.invoke(true);
            } else {
                successCallback.invoke(false);
            }
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    /**
     * route returns ValueHolder.route as it is, which clearRoute sets to null; currentBeacon turns
     * the beacon JSON into a Bundle and then into a map JavaScript can read. Any other name goes
     * to errorCallback.
     */
    @ReactMethod
    public void getValue(String valueName, Callback successCallback, Callback errorCallback) {
        try {
            switch (valueName) {
                case "route":
                    successCallback.invoke(ValueHolder.route);
                    break;
                case "currentBeacon":
                    JSONObject currentBeaconInfo = BeaconService.getCurrentBeaconJSONObject();
                    Bundle bundle = Helper.JSONObjectToBundle(currentBeaconInfo);
                    WritableMap currentBeaconWritableMap = Arguments.fromBundle(bundle);
                    successCallback.invoke(currentBeaconWritableMap);
                    break;
                default:
                    errorCallback.invoke("ValueHolder: Value name not found.");
            }
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    /**
     * A new SharedPreferencesManager is built on every call; this module keeps no copy of the
     * beacon or endpoint values.
     */
    @ReactMethod
    public void getBeaconAccuracy(Callback successCallback, Callback errorCallback) {
        try {
            SharedPreferencesManager preferencesManager = new SharedPreferencesManager(getReactApplicationContext());
            Double beaconAccuracy = preferencesManager.getBeaconAccuracy();

            successCallback.invoke(beaconAccuracy);
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void setBeaconAccuracy(Double beaconAccuracy, Callback successCallback, Callback errorCallback) {
        try {
            SharedPreferencesManager preferencesManager = new SharedPreferencesManager(getReactApplicationContext().getBaseContext());
            preferencesManager.setBeaconAccuracy(beaconAccuracy);
            successCallback.invoke("Beacon accuracy: updated.");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    /**
     * Unlike the callback methods, a failure here resolves with null instead of rejecting, so
     * JavaScript sees null for both a failure and a missing endpoint.
     */
    @ReactMethod
    public void getApiEndpoint(Promise promise) {
        try {
            SharedPreferencesManager preferencesManager = new SharedPreferencesManager(getReactApplicationContext());
            promise.resolve(preferencesManager.getApiEndpoint());
        } catch (IllegalViewOperationException e) {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void setApiEndpoint(String apiEndpoint, Callback successCallback, Callback errorCallback) {
        try {
            SharedPreferencesManager preferencesManager = new SharedPreferencesManager(getReactApplicationContext().getBaseContext());
            preferencesManager.setApiEndpoint(apiEndpoint);
            successCallback.invoke("API endpoint: updated.");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getBeaconTolerance(Callback successCallback, Callback errorCallback) {
        try {
            SharedPreferencesManager preferencesManager = new SharedPreferencesManager(getReactApplicationContext());
            int beaconTolerance = preferencesManager.getBeaconTolerance();

            successCallback.invoke(beaconTolerance);
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void setBeaconTolerance(Integer beaconTolerance, Callback successCallback, Callback errorCallback) {
        try {
            SharedPreferencesManager preferencesManager = new SharedPreferencesManager(getReactApplicationContext().getBaseContext());
            preferencesManager.setBeaconTolerance(beaconTolerance);
            successCallback.invoke("Beacon tolerance: updated.");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    /**
     * The token goes under auth_token in the default shared preferences; commit writes
     * synchronously, so the success callback runs after the value is saved.
     */
    @ReactMethod
    public void setAuthToken(String authToken, Callback successCallback, Callback errorCallback) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext().getBaseContext());
            SharedPreferences.Editor settingsEditor = settings.edit();

            settingsEditor.putString("auth_token", authToken);
            settingsEditor.commit();

            successCallback.invoke("Auth Token: updated.");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getAuthToken(Callback successCallback, Callback errorCallback) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext().getBaseContext());
            // Returns an empty string when no token has been stored.
            successCallback.invoke(settings.getString("auth_token", ""));
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    /**
     * Clears the shared route, so a later getValue for route returns null.
     */
    @ReactMethod
    public void clearRoute() {
        ValueHolder.route = null;
    }

    /**
     * Takes a fraction from 0 to 1 and resolves with the value written on the 0 to 255 scale;
     * anything outside that range rejects without writing.
     */
    @ReactMethod
    public void setBrightnessLevel(float brightnessPercentage, Promise promise) {
        Log.i("Trace", "S setBrightnessLevel");
        if (brightnessPercentage < 0 || brightnessPercentage > 1) {
            promise.reject(ERROR_PROMISE_SET_SCREEN_BRIGHTNESS, "BrightnessLevelPercentage must be between 0 and 1, inclusive.");
            return;
        }

        // Example: 0.5 gives 127.5, which the int casts below truncate to 127, the value both
        // written and resolved.
        final float brightnessValue = brightnessPercentage * SCREEN_BRIGHTNESS_MAX;

        // Below API 23 the pre-Marshmallow path runs; otherwise the path that checks
        // Settings.System.canWrite runs.
        boolean isSuccessOnSetBrightnessLevel = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                setBrightnessLevelPreMarshMellowVersion((int)brightnessValue) : setBrightnessLevelPostMarshMellowVersion((int)brightnessValue);

        if (isSuccessOnSetBrightnessLevel) {
            promise.resolve((int)brightnessValue);
        } else {
            promise.reject(ERROR_PROMISE_SET_SCREEN_BRIGHTNESS, "Failed to updated screen brightness");
        }

        Log.i("Trace", "E setBrightnessLevel");
    }

    /**
     * Resolves the stored brightness as a fraction, so 127 becomes 127 / 255, about 0.498; a
     * missing setting rejects with the exception.
     */
    @ReactMethod
    public void getBrightnessLevel(Promise promise) {
        try {
            float currentScreenBrightness = Settings.System.getFloat(getCurrentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            promise.resolve(currentScreenBrightness / SCREEN_BRIGHTNESS_MAX);
        } catch (Settings.SettingNotFoundException e) {
            promise.reject(ERROR_PROMISE_GET_SCREEN_BRIGHTNESS, e);
        }
    }

    /**
     * Logs only while ValueHolder.debug is set; being static, it needs no module instance.
     */
    public static void debugLog(String message) {
        if (ValueHolder.debug) {
            Log.d(logTag, message);
        }
    }

    /**
     * On versions below M it requests WRITE_SETTINGS unless the rationale check returns true, and
     * in both branches it then tries the write and returns the result. On M and later it returns
     * false without writing.
     */
    private boolean setBrightnessLevelPreMarshMellowVersion(int newScreenBrightness) {
        Log.i("Trace", "S setBrightnessLevelPreMarshMellowVersion");
        Activity currentActivity = getCurrentActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return false;
        }

        boolean isSuccessOnUpdateScreenBrightness = false;

        if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.WRITE_SETTINGS)) {
            isSuccessOnUpdateScreenBrightness = Settings.System.putInt(getCurrentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newScreenBrightness);
        } else {
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_SETTINGS}, WRITE_SETTING_PERMISSION_INDEX);
            isSuccessOnUpdateScreenBrightness = Settings.System.putInt(getCurrentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newScreenBrightness);
        }

        Log.i("Trace", "E setBrightnessLevelPreMarshMellowVersion = " + isSuccessOnUpdateScreenBrightness);
        return isSuccessOnUpdateScreenBrightness;
    }

    /**
     * On M and later it writes the brightness only if the app may already modify system settings.
     * Otherwise it requests the permission, opens the system write-settings screen for this
     * package and returns false, so the caller's promise rejects and this call leaves the
     * brightness unchanged.
     */
    private boolean setBrightnessLevelPostMarshMellowVersion(int newScreenBrightness) {
        Log.i("Trace", "S setBrightnessLevelPostMarshMellowVersion");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        Activity currentActivity = getCurrentActivity();
        boolean isSuccessOnUpdateScreenBrightness = false;

        if (Settings.System.canWrite(getReactApplicationContext())) {
            isSuccessOnUpdateScreenBrightness = Settings.System.putInt(getCurrentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newScreenBrightness);
        } else {
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_SETTINGS}, WRITE_SETTING_PERMISSION_INDEX);
            // The package URI opens this app's entry, and FLAG_ACTIVITY_NEW_TASK starts the
            // settings screen in its own task.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + getCurrentActivity().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            currentActivity.startActivityForResult(intent, WRITE_SETTING_PERMISSION_INDEX);
        }

        Log.i("Trace", "E setBrightnessLevelPostMarshMellowVersion = " + isSuccessOnUpdateScreenBrightness);
        return isSuccessOnUpdateScreenBrightness;
    }

    /**
     * Copies a Bundle key by key: strings, booleans and null map directly, an Integer stays an
     * int, any other Number becomes a double (a Long 5 becomes 5.0), and nested Bundles are
     * converted recursively.
     */
    private WritableMap fromBundle(Bundle bundle) {
        WritableMap map = Arguments.createMap();

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value == null) {
                map.putNull(key);
            }
            else if (value instanceof String) {
                map.putString(key, (String) value);
            }
            else if (value instanceof Number) {
                if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else {
                    map.putDouble(key, ((Number) value).doubleValue());
                }
            }
            else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            }
            else {
                new Exception("Could not convert key: " + key + " -- class: " + value.getClass());
            }
        }

        return map;
    }

}
