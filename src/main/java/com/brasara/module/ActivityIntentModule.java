/*
 * Exposes React Native methods that launch other apps through intents: a share chooser, the
 * app-details settings page, the dialer, Google Maps and any URI viewer. Each method that takes
 * callbacks checks for a current Activity first and reports through errorCallback when there is
 * none. Sharing an image first downloads it to external storage with saveImageUrl, so the shared
 * stream is a local file. Success callbacks fire once the intent is launched, not when the other
 * app finishes.
 */
package com.brasara.module;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ActivityIntentModule extends ReactContextBaseJavaModule {
    public ActivityIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    // Downloads the image at the URL and saves it to external storage
    private File saveImageUrl(String imageUrlString) throws Exception{
        // With no current Activity nothing is downloaded and null is returned.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return null;
        }

        // request permission
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // Permission is requested and the call fails at once with "Permission required"; the
            // user's answer arrives later, so JavaScript has to call share again after granting
            // it.
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            throw new RuntimeException("Permission required");
        }

        // Download image
        URL url = new URL(imageUrlString);
        // The whole image is read into memory in 1024-byte chunks before anything is written to
        // disk.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = new BufferedInputStream(url.openStream())) {
            byte[] buffer = new byte[1024];
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
        }
        output.close();
        byte[] imageData = output.toByteArray();

        // Save downloaded image
        String root = Environment.getExternalStorageDirectory().toString();
        // Files go to a folder named after the package under the root of external storage, created
        // when it is missing.
        File saveDir = new File(root + "/" + activity.getPackageName());
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // The name is the current time in milliseconds, so each share writes a new file and none
        // is removed here.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File (saveDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(imageData);
        }
        return file;
    }

    @ReactMethod
    public void share(final String title, final String subject, final String imgUrl, final String body, final String linkUrl, final Callback successCallback, final Callback errorCallback) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                errorCallback.invoke("ActivityIntent Module Activity error");
                return;
            }
            // share image
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            if(imgUrl != null && !imgUrl.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(this.saveImageUrl(imgUrl)));
                intent.setType("image/*");
            } else {
                // share plain text
                intent.setType("text/plain");
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body and link are joined with a blank line between them, so "Hi" and "x" become
            // "Hi\n\nx".
            intent.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + linkUrl);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, title));

            successCallback.invoke("Intent: share start");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void goToPermissionPage() {
        // Opens the system app-details screen for the package named in the URI, where the user can
        // change permissions.
        getCurrentActivity().startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.brasara.erp.omtfs.consumer")
        ));

    }

    @ReactMethod
    public void dialPhone(final String phoneLink, final Callback successCallback, final Callback errorCallback){
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                errorCallback.invoke("ActivityIntent Module Activity error");
                return;
            }

            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            final Intent intent = new Intent(
                    Intent.ACTION_DIAL, Uri.parse("tel:" + phoneLink)
            );
            activity.startActivity(intent);
            successCallback.invoke("Intent: dial phone start");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void googleMap(final String latStr, final String lonStr, final String label, final Callback successCallback, final Callback errorCallback){
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                errorCallback.invoke("ActivityIntent Module Activity error");
                return;
            }

            // Latitude 35.6, longitude 139.7 and label Shop give
            // "geo:35.6,139.7?q=35.6,139.7(Shop)", which places a labelled pin.
            Uri gmmIntentUri = Uri.parse("geo:" + latStr + "," + lonStr + "?q=" + latStr + "," + lonStr + "(" + label + ")");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // Because setPackage limits the intent to Google Maps, the resolve check turns a
            // missing app into an error callback instead of a thrown exception.
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(mapIntent);
                successCallback.invoke("Intent: googleMap start");
            } else {
                errorCallback.invoke("Intent: Google Map not found.");
            }
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void handleURI(final String uriStr, final Callback successCallback, final Callback errorCallback){
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                errorCallback.invoke("ActivityIntent Module Activity error");
                return;
            }

            Uri uri = Uri.parse(uriStr);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            successCallback.invoke("");
        } catch (ActivityNotFoundException anfe) {
            // The error is a JSON string whose message is an i18n key, so JavaScript can translate
            // it.
            errorCallback.invoke("{\"status\": \"fail\", \"message\": \"payment.no_related_app_found\", \"i18n\": true}");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name.
        return "ActivityIntentModule";
    }
}
