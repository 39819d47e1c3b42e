/*
 * Drives BeaconService without real ranging by handing beacon lists straight to the
 * BeaconManager's ranging notifiers, then waits for the service's tracker thread. Results are read
 * from the local ApiServer's records, StoreManager, the notification manager and
 * DeviceBridgeModule results. setUp starts that server on a free port and points the endpoint at
 * it. It also sets tolerance 2, notification period 300 and the distance model, then connects a
 * fresh service. These settings are static or shared, so each test depends on setUp running first.
 */
package com.omnitechnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brasara.StoreManager;
import com.brasara.ValueHolder;
import com.brasara.helper.Installation;
import com.brasara.helper.TrackEventHelper;
import com.brasara.service.BeaconService;
import com.loopj.android.http.RequestParams;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * Beacons with this first entry of ValueHolder.beaconUUID count as supported, unlike the
     * made-up UUID used in the accuracy test.
     */
    private static final String UUID = ValueHolder.beaconUUID[0];
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private JsHost host;
    private BeaconService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and port() reads back which one was bound.
        server = ApiServer.start(0, "stubs/booths.tsv");
        host = new JsHost();
        host.call("DeviceBridgeModule.setApiEndpoint", "http://127.0.0.1:" + server.port());
        // With tolerance 2 the first test expects nothing posted after two passes, and the post
        // after the third. The beacon must stay through ten empty passes (five times the
        // tolerance) and be lost on the eleventh.
        host.call("DeviceBridgeModule.setBeaconTolerance", 2);
        // The notification-period test expects a repeat pass within this period to post nothing,
        // while a period of 0 posts again.
        ValueHolder.notificationPeriod = 300;
        // as the ranging library's distance model does: txPower -59 at rssi -59 is about 1 m, -80 about 4 m
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        service = Robolectric.buildService(BeaconService.class).create().get();
        // The tests expect the service's range notifier to be registered after this call, since
        // pass() reaches the service only through getRangingNotifiers.
        service.onBeaconServiceConnect();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Beacon beacon(String uuid, String minor, int rssi) {
        // Major and txPower are fixed, so only the minor and the rssi-driven distance differ
        // between beacons.
        return new Beacon.Builder().setId1(uuid).setId2("100").setId3(minor).setTxPower(-59).setRssi(rssi).build();
    }

    private void range(int passes, Beacon... beacons) throws Exception {
        pass(passes, beacons);
        awaitTracker();
    }

    /**
     * Returns without waiting for the tracker thread, which is why the slow-server test can call
     * it while holding the server's lock.
     */
    private void pass(int passes, Beacon... beacons) {
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            for (int i = 0; i < passes; i++) {
                notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), null);
            }
        }
    }

    // Waits until the service's tracker thread has done the passes given to it.
    private void awaitTracker() throws Exception {
        // The field is looked up by name, so renaming the service's private field makes this throw
        // NoSuchFieldException rather than skip the wait.
        Field handler = BeaconService.class.getDeclaredField("trackerHandler");
        handler.setAccessible(true);
        shadowOf(((Handler) handler.get(service)).getLooper()).idle();
    }

    private String storeId() {
        // A null result means no store id is currently held.
        return new StoreManager(app).getStoreIdMap().getString("storeId");
    }

    private String currentBeacon() throws Exception {
        host.call("DeviceBridgeModule.getValue", "currentBeacon");
        return host.last();
    }

    @Test
    public void beaconBecomesCurrentAfterToleranceAndIsLostAfterFiveTimesIt() throws Exception {
        range(2, beacon(UUID, "1", -59));
        assertTrue(server.deviceBooths.isEmpty());
        range(1, beacon(UUID, "1", -59));
        // The server records major-minor under the request's device id header, so the key must
        // match Installation.id for the app.
        assertEquals("100-1", server.deviceBooths.get(Installation.id(app)));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The server answers with the store id of the first booth row whose major matches, here
        // 100.
        assertEquals("store-100", storeId());
        // Lookaheads let beaconExist, major and minor appear in any order in the event map.
        assertTrue(host.last().matches("event \\[beaconChanged, \\{(?=.*beaconExist=true)(?=.*major=100)(?=.*minor=1).*"));

        range(10);
        assertEquals("store-100", storeId());
        range(1);
        assertNull(storeId());
        assertEquals("event [beaconChanged, {beaconExist=false}]", host.last());
    }

    @Test
    public void onlyTheClosestSupportedBeaconWithinAccuracyCounts() throws Exception {
        Beacon unsupported = beacon("11111111-2222-3333-4444-555555555555", "9", -40);
        range(3, unsupported, beacon(UUID, "2", -80));
        // At -80 the beacon is about 4 m away and is expected to fall outside the accepted
        // accuracy, so no beacon is current.
        assertTrue(currentBeacon().contains("beaconExist=false"));
        range(3, unsupported, beacon(UUID, "2", -65), beacon(UUID, "1", -59));
        // The -59 beacon (about 1 m) must win over the -65 one, and the comma after minor=1 stops
        // a longer minor from matching.
        assertTrue(currentBeacon().matches(".*(?=.*beaconExist=true)(?=.*major=100)(?=.*minor=1,).*"));
    }

    @Test
    public void notificationPeriodAndFailedPostsPostAgain() throws Exception {
        // The assertions expect posts under this endpoint to fail, so three passes leave no store
        // id.
        host.call("DeviceBridgeModule.setApiEndpoint", "http://127.0.0.1:" + server.port() + "/down");
        range(3, beacon(UUID, "1", -59));
        assertNull(storeId());
        host.call("DeviceBridgeModule.setApiEndpoint", "http://127.0.0.1:" + server.port());
        // One further pass is enough once the endpoint works, so the failed post was not counted
        // as done.
        range(1, beacon(UUID, "1", -59));
        assertEquals("store-100", storeId());
        assertTrue(host.last().contains("beaconExist=true"));

        // Clearing the record makes any repeat post visible: within the 300 period nothing is
        // posted, but with period 0 the same beacon posts again.
        server.deviceBooths.clear();
        range(1, beacon(UUID, "1", -59));
        assertTrue(server.deviceBooths.isEmpty());
        ValueHolder.notificationPeriod = 0;
        range(1, beacon(UUID, "1", -59));
        assertEquals("100-1", server.deviceBooths.get(Installation.id(app)));
    }

    @Test
    public void aPassReturnsAtOnceWhileTheServerIsSlowAndTheTrackerThreadPostsIt() throws Exception {
        // The stub's handlers are synchronized on it: while the test holds it, no answer comes.
        synchronized (server) {
            // Had a pass posted on the calling thread, it would block here, because the server's
            // handler waits on the same monitor. Returning proves the post runs on the tracker
            // thread.
            pass(3, beacon(UUID, "1", -59));
        }
        // Once the monitor is released, idling the tracker lets the queued post finish.
        awaitTracker();
        assertEquals("store-100", storeId());
        assertTrue(host.last().contains("beaconExist=true"));
    }

    @Test
    public void bluetoothOffResetsTheCurrentBeacon() throws Exception {
        range(3, beacon(UUID, "1", -59));
        assertTrue(currentBeacon().contains("beaconExist=true"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The broadcast reaches the service's receiver only when the main looper runs, so it is
        // idled before reading the current beacon.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentBeacon().contains("beaconExist=false"));
    }

    @Test
    public void destroyReleasesTheReceiverAndTheRangeNotifier() {
        service.onDestroy();
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void trackEventReachesTheServerWithBothHeaders() throws Exception {
        host.call("DeviceBridgeModule.setAuthToken", "secret");
        TrackEventHelper.trackEvent(app, new RequestParams("event", "open"));
        // The expected text follows the server's JSON form: the form fields in order, then the two
        // headers, joined by ", ". No looper is idled, so the record must exist when trackEvent
        // returns.
        assertEquals("{\"event\": \"open\", \"X-AUTH-TOKEN\": \"secret\", \"X-DEVICE-UDID\": \"" + Installation.id(app) + "\"}",
                server.trackEvents.get(0));
    }
}
