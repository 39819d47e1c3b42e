/*
 * Android service that sets up AltBeacon ranging and passes each ranging result to a BeaconTracker
 * on its own background thread. The tracker and the beacon manager are held in static fields, so
 * the static startBeaconMonitoring and getCurrentBeaconJSONObject can reach them from outside the
 * service instance. Bluetooth state broadcasts drive the rest of the flow. When Bluetooth turns
 * off, ranging stops and the tracker is reset. When it turns on, the service either sends a
 * broadcast (API 23 and up) or starts ranging itself. All Bluetooth setup is skipped when the
 * device has no adapter.
 */
package com.brasara.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.brasara.BeaconApiConnection;
import com.brasara.SharedPreferencesManager;
import com.brasara.StoreManager;
import com.brasara.ValueHolder;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

public class BeaconService extends Service implements BeaconConsumer {

    public final static String BLUETOOTH_STATE_ON = "BluetoothAdapter.STATE_ON";
    public final static String SENDMESSAGE = "passMessage";

    /**
     * A region with all three identifiers null matches every beacon. Which beacons are accepted is
     * decided later, by the UUID filter in BeaconTracker.
     */
    private static Region mRegion = new Region("myBeaons", null, null, null);
    private static BeaconManager beaconManager;
    /**
     * Static so getCurrentBeaconJSONObject can read it without an instance. It is replaced each
     * time onCreate runs.
     */
    private static BeaconTracker mTracker;
    private Handler trackerHandler;
    private static String logTag = "BrasaraService";

    @Override
    public void onCreate() {
        super.onCreate();

        mTracker = new BeaconTracker(
            this.getApplicationContext(),
            new BeaconApiConnection(this.getApplicationContext()),
            new SharedPreferencesManager(this.getApplicationContext()),
            new StoreManager(this.getApplicationContext())
        );

        // Ranging comes on the main thread and the booth post blocks: passes are tracked here, in order.
        HandlerThread trackerThread = new HandlerThread("BeaconTracker");
        // The thread must be started before its looper can be read for the handler below.
        trackerThread.start();
        trackerHandler = new Handler(trackerThread.getLooper());

        debugLog("My Service - Beacon Manager: onCreate");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            debugLog("My Service - Beacon Manager: setup service");
            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.setDebug(false); //beacon debugging
            // bind connects to the beacon service asynchronously. The range notifier is installed
            // later, in onBeaconServiceConnect.
            beaconManager.bind(this);
            beaconManager.setBackgroundMode(false);
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered only inside this adapter check, and onDestroy uses the
            // same check to unregister it.
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Brasara", "Beacon service start");
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate and onBeaconServiceConnect set up; without an adapter only the
        // tracker thread was started.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            unregisterReceiver(mReceiver);
            beaconManager.unbind(this);
            beaconManager.removeAllRangeNotifiers();
        }
        // quitSafely lets tracking passes already due finish before the tracker thread ends.
        trackerHandler.getLooper().quitSafely();
    }

    /**
     * Builds a JSON snapshot of the tracker's current beacon. With no tracker or no current
     * beacon, uuid, major and minor stay empty and beaconExist is false.
     */
    public static JSONObject getCurrentBeaconJSONObject() {
        JSONObject object = new JSONObject();

        String uuid = "";
        String major = "";
        String minor = "";
        Boolean beaconExist = false;

        if(mTracker!=null&&mTracker.getCurrentBeacon()!=null){
            uuid = mTracker.getCurrentBeacon().getId1().toString();
            major = mTracker.getCurrentBeacon().getId2().toString();
            minor = mTracker.getCurrentBeacon().getId3().toString();
            beaconExist = true;
        }

        // JSONObject.put can throw JSONException. It is swallowed here, so the caller always gets
        // an object back.
        try {
            object.put("uuid", uuid);
            object.put("major", major);
            object.put("minor", minor);
            object.put("beaconExist", beaconExist);
        } catch (Exception ex) {

        }

        return object;
    }

    @Override
    public void onBeaconServiceConnect() {
        debugLog("My Service - Beacon Manager: onBeaconServiceConnect");
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beaconCollection, Region region) {
                // Each ranging result is posted to the single tracker thread, so tracking passes
                // run one at a time and in arrival order.
                trackerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTracker.track(beaconCollection, region);
                    }
                });
            }
        });
    }

    /**
     * Ranging starts only when an adapter exists and is enabled. Any exception, including one from
     * a missing beacon manager, is logged rather than thrown.
     */
    public static void startBeaconMonitoring(){
        debugLog("Beacon Start Service.");
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                beaconManager.startRangingBeaconsInRegion(mRegion);
            }
        }catch (Exception ex){
            debugLog("Beacon Start Service errors:"+ex.getMessage());
        }
    }

    private void stopBeaconMonitoring(){
        debugLog("Beacon Stop Service.");
        try {
            // Resetting first clears the current beacon, so getCurrentBeaconJSONObject reports no
            // beacon once Bluetooth is off.
            mTracker.reset();
            beaconManager.stopRangingBeaconsInRegion(mRegion);
        }catch (Exception ex){
            debugLog("Beacon Stop Service errors:"+ex.getMessage());
        }
    }

    /**
     * Writes to the log only while ValueHolder.debug is true.
     */
    public static void debugLog(String message){
        if(ValueHolder.debug) {
            Log.d(logTag, "Beacon Debug: "+message);
        }
    }

    /**
     * Listens for Bluetooth adapter state changes.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to ERROR, which lands in the default branch and is just
                // logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        debugLog("BluetoothAdapter.STATE_OFF");
                        BeaconService.this.stopBeaconMonitoring();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;

                    case BluetoothAdapter.STATE_ON:
                        debugLog("BluetoothAdapter.STATE_ON");
                        // From API 23 on, the service does not start ranging here; it broadcasts
                        // instead. Below API 23 it ranges directly.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                            BeaconService.this.passMessageToActivity();
                        }else{
                            startBeaconMonitoring();
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;

                    default:
                        Log.d(logTag, "State : " + state);
                        break;
                }
            }
        }
    };

    private void passMessageToActivity(){
        Intent intent = new Intent();
        intent.setAction(BeaconService.SENDMESSAGE);
        // Uses the same constant as both the extra's key and its value. The broadcast is sent with
        // the SENDMESSAGE action.
        intent.putExtra(BeaconService.BLUETOOTH_STATE_ON, BeaconService.BLUETOOTH_STATE_ON);
        sendBroadcast(intent);
    }
}
