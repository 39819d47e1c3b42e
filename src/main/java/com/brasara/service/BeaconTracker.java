/*
 * Decides which beacon is current from successive ranging passes and reports changes. Each pass
 * keeps the supported beacons within the accuracy distance and picks the closest one.
 * tryUpdateCurrentBeacon then debounces it, switching only after a run of matching passes. While a
 * beacon is current, its major and minor are posted through BeaconApiConnection when it changes or
 * when the notification period has passed. When the beacon is lost, the store id is cleared and a
 * beaconChanged event goes to JavaScript. State carries over between calls without locking, and
 * BeaconService feeds track from one thread.
 */
package com.brasara.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.brasara.BeaconApiConnection;
import com.brasara.SharedPreferencesManager;
import com.brasara.StoreManager;
import com.brasara.ValueHolder;
import com.brasara.module.JsEventTriggerModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class BeaconTracker {
    private Context mContext;
    private String logTag = "BrasaraService";
    private BeaconApiConnection beaconApiConnection;
    private SharedPreferencesManager preferencesManager;
    private StoreManager storeManager;
    private Date lastNotificationTime = new Date();
    private Beacon currentBeacon = null;
    private String currentMajor = "";
    // A change whose post failed, posted again on the next pass.
    private Boolean unsentChange = false;

    // used to eliminate noise by counting the number of times a beacon is detected
    private Beacon lastBeacon = null;
    private int lastBeaconCount = 0;
    private int beaconTolerance;
    private int beaconNullTolerance;
    private double beaconAccuracy;

    /**
     * Starts from ValueHolder.beaconUUID and can be replaced through setSupportedUUIDs.
     */
    private String[] supportedUUIDs = ValueHolder.beaconUUID;

    BeaconTracker(Context context, BeaconApiConnection apiConnection, SharedPreferencesManager sharedPreferencesManager, StoreManager storeManager){
        mContext = context;
        beaconApiConnection = apiConnection;
        preferencesManager = sharedPreferencesManager;
        this.storeManager = storeManager;

        beaconTolerance = preferencesManager.getBeaconTolerance();
        beaconAccuracy = preferencesManager.getBeaconAccuracy();
        // Losing all beacons needs five times the run, so a tolerance of 3 gives 15.
        beaconNullTolerance = beaconTolerance * 5;
    }

    public void setSupportedUUIDs(String[] uuids){
        supportedUUIDs = uuids;
    }

    /**
     * Comparison ignores case. An empty list rejects every UUID, so filterBeacons then returns
     * nothing.
     */
    public Boolean isSupportedUUID(String uuid){
        for (String supportedUUID : supportedUUIDs) {
            if (supportedUUID.equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }

    public Beacon getCurrentBeacon(){
        return currentBeacon;
    }

    /**
     * Clears the current beacon and major but not the debounce run in lastBeacon and
     * lastBeaconCount. The empty major makes the next post report majorChanged as true.
     */
    public void reset(){
        lastNotificationTime = new Date();
        currentBeacon = null;
        currentMajor = "";
    }

    public void track(Collection<Beacon> beaconCollection, Region region){
        // tryUpdateCurrentBeacon sits on the left of the OR, so it runs on every pass even while
        // an earlier change is still unsent. This keeps the debounce counting.
        Boolean beaconChanged = tryUpdateCurrentBeacon(findClosestBeacon(filterBeacons(beaconCollection))) || unsentChange;

        if(currentBeacon != null){
            Date now = new Date();
            String major = currentBeacon.getId2().toString();
            String minor = currentBeacon.getId3().toString();
            Boolean majorChanged = !currentMajor.equals(major);

            // Integer division truncates to whole seconds, so 59.9 seconds counts as 59.
            long seconds = (now.getTime() - lastNotificationTime.getTime()) / 1000;
            Boolean notificationDue = seconds >= ValueHolder.notificationPeriod;

            if (beaconChanged || notificationDue) {
                try {
                    beaconApiConnection.getNotificationAndUpdateBooth(major, minor, currentBeacon.getDistance(), majorChanged, beaconChanged);
                    // The time and the major advance only on success, so a failed call is
                    // retried on the next pass.
                    lastNotificationTime = now;
                    currentMajor = major;
                    unsentChange = false;
                } catch (Exception ex) {
                    // Keeps the retry flag only when this pass carried a change. A failed
                    // periodic-only post is simply retried when the period comes due again.
                    unsentChange = beaconChanged;
                    debugLog("didRangeBeaconsInRegion getNotification failed - " + ex.getMessage());
                }
            }
        }else if(beaconChanged){
            storeManager.setStoreId(null);
            unsentChange = false;

            Bundle params = makeBundle();
            params.putBoolean("beaconExist", false);
            JsEventTriggerModule.triggerEvent("beaconChanged", params);
        }
    }

    // filter out unsupported or too distant beacons
    private ArrayList<Beacon> filterBeacons(Collection<Beacon> beaconCollection){
        ArrayList<Beacon> filtered = new ArrayList<>();
        for (Beacon b : beaconCollection) {
            // beaconAccuracy acts as a maximum distance, and a beacon exactly at that distance is
            // kept.
            if (b.getDistance() <= beaconAccuracy && isSupportedUUID(b.getId1().toString())) {
                filtered.add(b);
            }
        }
        return filtered;
    }

    //find closest beacon in the detected collection
    private Beacon findClosestBeacon(Collection<Beacon> beaconCollection) {
        Beacon closestBeacon = null;
        for (Beacon b : beaconCollection) {
            // The strict comparison keeps the earlier beacon on ties. An empty collection returns
            // null.
            if (closestBeacon == null || closestBeacon.getDistance() > b.getDistance()) {
                closestBeacon = b;
            }
        }
        return closestBeacon;
    }

    /**
     * Beacons are the same when major and minor match; the UUID is not compared. Two nulls are
     * equal, and one null is never equal to a beacon.
     */
    private Boolean beaconEqual(Beacon beaconA, Beacon beaconB) {
        if (beaconA == null || beaconB == null)
            return beaconA == beaconB;

        return beaconA.getId2().toString().equals(beaconB.getId2().toString()) && beaconA.getId3().toString().equals(beaconB.getId3().toString());
    }

    //update current beacon whenever beacon has changed (with tolerance to reduce noise)
    private Boolean tryUpdateCurrentBeacon(Beacon newBeacon){
        if(beaconEqual(currentBeacon, newBeacon)) {
            // Seeing the current beacon ends a candidate's run.
            lastBeacon = newBeacon;
            //return changed = false
            return false;
        }

        //losing all beacons needs a longer run of detections than switching to another beacon
        int tolerance = (newBeacon == null) ? beaconNullTolerance : beaconTolerance;

        if (beaconEqual(lastBeacon, newBeacon)) {
            lastBeaconCount += 1;
            if (lastBeaconCount > tolerance) {
                currentBeacon = newBeacon;
                // lastBeacon already equals newBeacon at this point, so the early return leaves
                // the run state consistent.
                lastBeaconCount = 1;
                //return changed = true
                return true;
            }
        } else {
            lastBeaconCount = 1;
        }
        lastBeacon = newBeacon;
        //return changed = false
        return false;
    }

    /**
     * Protected so a subclass can supply the Bundle used for the beaconChanged event.
     */
    protected Bundle makeBundle() {
        return new Bundle();
    }

    /**
     * Writes to the log only while ValueHolder.debug is true.
     */
    private void debugLog(String message){
        if(ValueHolder.debug) {
            Log.d(logTag, "Beacon Debug: "+message);
        }
    }
}
