/*
 * Checks under Robolectric, through JsHost, that module calls start the expected intents and that
 * share, notification, camera and scanner results reach JavaScript as recorded callbacks and
 * events. Each test builds its own JsHost, then either reads intents started from the host
 * activity or drives CameraActivity and ZxingBridgeActivity with receiveResult and inspects
 * host.last() or host.results. Before each test the "media" provider is swapped for one that also
 * answers scan calls and passes queries and inserts to Robolectric's own.
 */
package com.omnitechnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.brasara.activity.CameraActivity;
import com.brasara.activity.ZxingBridgeActivity;
import com.brasara.activity.ZxingCapturePortraitActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * The same application JsHost uses, so permissions granted and activity checks set on its
     * shadow change how the modules behave.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next intent started from the host activity; each call consumes one, so two calls
     * read two starts, and it gives null when none is left.
     */
    private Intent started(JsHost host) {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    // As a capture intent leaves an app that targets SDK 29 or lower, Android has the media provider
    // scan its output file; Robolectric's fake media provider answers no such call.
    @Before
    public void mediaProviderScansFiles() {
        // Robolectric's own media provider, kept so the wrapper below can delegate queries and
        // inserts to it.
        ContentProvider media = app.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider();
        ContentProvider scanner = new ContentProvider() {
            @Override
            public Bundle call(String method, String path, Bundle extras) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
                return scanned;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return media.query(uri, projection, selection, args, order);
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return media.insert(uri, values);
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        // attachInfo gives the provider the "media" authority before it is registered in its
        // place.
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        scanner.attachInfo(app, info);
        // From here on, this test's content resolver sends "media" calls to the wrapper.
        ShadowContentResolver.registerProviderInternal("media", scanner);
    }

    @Test
    public void shareSendsTextAndADownloadedImage() throws Exception {
        JsHost host = new JsHost();
        // With an empty image URL the share is text only: the chooser holds the send intent under
        // EXTRA_INTENT, and its text is the body and the link joined by a blank line.
        host.call("ActivityIntentModule.share", "Title", "Subject", "", "Body", "https://example.org");
        Intent send = started(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body\n\nhttps://example.org", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());

        // Port 0 takes any free local port; /a.jpg answers with three bytes and a matching
        // Content-Length of 3.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/a.jpg", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/a.jpg";
        host.call("ActivityIntentModule.share", "Title", "Subject", url, "Body", "link");
        // Without WRITE_EXTERNAL_STORAGE, sharing an image answers through the error callback.
        assertEquals("error [Permission required]", host.last());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.call("ActivityIntentModule.share", "Title", "Subject", url, "Body", "link");
        // The byte count below is checked without idle(), so it relies on the image having been
        // saved during the share call.
        images.stop(0);
        send = started(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // EXTRA_STREAM carries a URI whose path is the downloaded file, holding the three bytes
        // served.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(3, Files.readAllBytes(image.toPath()).length);
    }

    @Test
    public void intentsOpenTheirAppsOrReportNone() throws Exception {
        JsHost host = new JsHost();
        // Dialling gives ACTION_DIAL with the number as a tel: URI.
        host.call("ActivityIntentModule.dialPhone", "12345");
        Intent dial = started(host);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());
        host.call("ActivityIntentModule.goToPermissionPage");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(host).getAction());
        host.call("ActivityIntentModule.googleMap", "22.3", "114.1", "Shop");
        // No app resolves the map intent here, so the error callback reports it.
        assertEquals("error [Intent: Google Map not found.]", host.last());
        // From now on Robolectric's startActivity throws when no activity resolves an intent,
        // which is how an unknown scheme reaches handleURI's error path.
        shadowOf(app).checkActivities(true);
        host.call("ActivityIntentModule.handleURI", "nothing://here");
        // The error value is JSON text; the regex strips "error [" and the final "]" so it parses,
        // for example error [{"message":"payment.no_related_app_found"}].
        assertEquals("payment.no_related_app_found", new JSONObject(host.last().replaceAll("^error \\[|\\]$", "")).getString("message"));
    }

    @Test
    public void notificationShowsTitleAndTextAndOpensMainActivity() throws Exception {
        // The notification data is passed as a JSONObject, which JsHost turns into a ReadableMap.
        new JsHost().call("AndroidNotificationModule.createNotification", new JSONObject("{\"title\": \"Hi\", \"text\": \"There\"}"));
        // The notification is looked up under id 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("There", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cameraResultReachesJavaScript() throws Exception {
        JsHost host = new JsHost();
        // capture starts CameraActivity; that start intent is reused below to build it three
        // times.
        host.call("CameraPhotoModule.capture");
        Intent start = started(host);
        assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "7.jpg");
        // A media row named 7.jpg, whose URI comes back as the result's data in each pass.
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Result codes paired with the status JavaScript sees: RESULT_OK gives ok, RESULT_CANCELED
        // gives cancel, RESULT_FIRST_USER gives fail.
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER};
        String[] expected = {"ok", "cancel", "fail"};
        for (int i = 0; i < results.length; i++) {
            // Each pass builds a new CameraActivity, which asks for ACTION_IMAGE_CAPTURE on setup
            // and finishes once the result arrives.
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
            ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            shadowOf(camera).receiveResult(capture.intent, results[i], new Intent().setData(photo));
            assertTrue(camera.isFinishing());
            assertTrue(host.last(), host.last().startsWith("event [CameraResult, {") && host.last().contains("status=" + expected[i]));
        }
        assertTrue(host.results.get(1).contains("uri=" + photo) && host.results.get(1).matches(".*filepath=/[^,]*\\.jpg.*"));
    }

    @Test
    public void cameraWritesToItsOutputFileAndReportsItAfterRecreation() throws Exception {
        JsHost host = new JsHost();
        // No folder for the photo can be made: the camera app still starts, with no output file.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getPackageName());
        // The folder path becomes a symbolic link to a path under a plain temporary file, so no
        // directory can ever be made there.
        Files.createSymbolicLink(folder.toPath(), File.createTempFile("photos", null).toPath().resolve("in-a-file"));
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        assertNull(shadowOf(camera.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Removing the link lets the next CameraActivity create the folder.
        Files.delete(folder.toPath());

        camera = Robolectric.buildActivity(CameraActivity.class).setup();
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertTrue(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);
        // The recreated instance must not start the camera again, yet the result sent to it still
        // names the output file chosen before recreation.
        camera.recreate();
        assertNull(shadowOf(camera.get()).getNextStartedActivityForResult());
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, null);
        // Pulls the filepath value out of the recorded event line.
        String file = host.last().replaceAll(".*filepath=([^,}]*).*", "$1");
        // The file sits in Pictures/com.omnitechnative and is named IMG_, eight digits, an
        // underscore, six digits and .jpg.
        assertTrue(host.last(), file.matches("/.*/Pictures/com\\.omnitechnative/IMG_\\d{8}_\\d{6}\\.jpg") && host.last().contains("uri=file://" + file));

        camera = Robolectric.buildActivity(CameraActivity.class).setup();
        // A media URI with no row behind it is reported as the uri, with no filepath.
        Uri unknown = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "404");
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(unknown));
        assertTrue(host.last(), host.last().contains("uri=" + unknown) && !host.last().contains("filepath"));
    }

    @Test
    public void zxingResultReachesJavaScript() throws Exception {
        JsHost host = new JsHost();
        host.call("ZxingModule.scan");
        Intent start = started(host);
        assertEquals(ZxingBridgeActivity.class.getName(), start.getComponent().getClassName());
        // On setup the bridge starts ZxingCapturePortraitActivity for a result.
        ActivityController<ZxingBridgeActivity> controller = Robolectric.buildActivity(ZxingBridgeActivity.class, start).setup();
        ShadowActivity.IntentForResult scan = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(ZxingCapturePortraitActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Clearing started activities means the check after recreate sees only what the new
        // instance starts, which must be nothing.
        shadowOf(controller.get()).clearNextStartedActivities();
        ZxingBridgeActivity bridge = controller.recreate().get();
        assertNull(shadowOf(bridge).getNextStartedActivityForResult());
        shadowOf(bridge).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "hello").putExtra("SCAN_RESULT_FORMAT", "QR_CODE").putExtra("SCAN_RESULT_ORIENTATION", 90));
        // The lookaheads let the three keys appear in any order.
        assertTrue(host.last().matches("event \\[ZxingOnActivityResult, \\{(?=.*format=QR_CODE)(?=.*contents=hello)(?=.*orientation=90).*"));

        bridge = Robolectric.buildActivity(ZxingBridgeActivity.class, start).setup().get();
        // A cancelled scan with no data still sends ZxingOnActivityResult, with no contents.
        shadowOf(bridge).receiveResult(shadowOf(bridge).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The scan was started with IntentIntegrator's request code.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertTrue(host.last(), host.last().startsWith("event [ZxingOnActivityResult") && !host.last().contains("contents"));
    }
}
