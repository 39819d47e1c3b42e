package com.omnitechnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.brasara.activity.CameraActivity;
import com.brasara.activity.ZxingBridgeActivity;
import com.brasara.activity.ZxingCapturePortraitActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started(JsHost host) {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void shareSendsTextAndADownloadedImage() throws Exception {
        JsHost host = new JsHost();
        host.call("ActivityIntentModule.share", "Title", "Subject", "", "Body", "https://example.org");
        Intent send = started(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body\n\nhttps://example.org", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());

        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/a.jpg", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/a.jpg";
        host.call("ActivityIntentModule.share", "Title", "Subject", url, "Body", "link");
        assertEquals("error [Permission required]", host.last());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.call("ActivityIntentModule.share", "Title", "Subject", url, "Body", "link");
        images.stop(0);
        send = started(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(3, Files.readAllBytes(image.toPath()).length);
    }

    @Test
    public void intentsOpenTheirAppsOrReportNone() throws Exception {
        JsHost host = new JsHost();
        host.call("ActivityIntentModule.dialPhone", "12345");
        Intent dial = started(host);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());
        host.call("ActivityIntentModule.goToPermissionPage");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(host).getAction());
        host.call("ActivityIntentModule.googleMap", "22.3", "114.1", "Shop");
        assertEquals("error [Intent: Google Map not found.]", host.last());
        shadowOf(app).checkActivities(true);
        host.call("ActivityIntentModule.handleURI", "nothing://here");
        assertEquals("payment.no_related_app_found", new JSONObject(host.last().replaceAll("^error \\[|\\]$", "")).getString("message"));
    }

    @Test
    public void notificationShowsTitleAndTextAndOpensMainActivity() throws Exception {
        new JsHost().call("AndroidNotificationModule.createNotification", new JSONObject("{\"title\": \"Hi\", \"text\": \"There\"}"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("There", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cameraResultReachesJavaScript() throws Exception {
        JsHost host = new JsHost();
        host.call("CameraPhotoModule.capture");
        Intent start = started(host);
        assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "7.jpg");
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER};
        String[] expected = {"ok", "cancel", "fail"};
        for (int i = 0; i < results.length; i++) {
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
    public void zxingResultReachesJavaScript() throws Exception {
        JsHost host = new JsHost();
        host.call("ZxingModule.scan");
        Intent start = started(host);
        assertEquals(ZxingBridgeActivity.class.getName(), start.getComponent().getClassName());
        ZxingBridgeActivity bridge = Robolectric.buildActivity(ZxingBridgeActivity.class, start).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(bridge).getNextStartedActivityForResult();
        assertEquals(ZxingCapturePortraitActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(bridge).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "hello").putExtra("SCAN_RESULT_FORMAT", "QR_CODE").putExtra("SCAN_RESULT_ORIENTATION", 90));
        assertTrue(host.last().matches("event \\[ZxingOnActivityResult, \\{(?=.*format=QR_CODE)(?=.*contents=hello)(?=.*orientation=90).*"));

        bridge = Robolectric.buildActivity(ZxingBridgeActivity.class, start).setup().get();
        shadowOf(bridge).receiveResult(shadowOf(bridge).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertTrue(host.last(), host.last().startsWith("event [ZxingOnActivityResult") && !host.last().contains("contents"));
    }
}
