/*
 * Shows a local notification that opens MainActivity when tapped, from JavaScript through
 * createNotification or from other Java code through the static showNotification. Notifications
 * use the default sound and also switch on default vibration, sound and lights.
 */
package com.brasara.module;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.omnitechnative.MainActivity;
import com.omnitechnative.R;

public class AndroidNotificationModule extends ReactContextBaseJavaModule {
    public AndroidNotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void createNotification(ReadableMap notificationData) {
        // The map must hold the title and text keys.
        showNotification(getReactApplicationContext(), notificationData.getString("title"), notificationData.getString("text"));
    }

    /**
     * Also shows the notifications that BeaconApiConnection gets from the server.
     */
    public static void showNotification(Context context, String title, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        //上にあるActivityをクリアして起動する
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        // デフォルトの通知音
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(notification)
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = builder.build();
        // The defaults are OR-ed into the built notification, adding vibration, sound and lights
        // to the settings from the builder.
        n.defaults = n.defaults | Notification.DEFAULT_VIBRATE;
        n.defaults = n.defaults | Notification.DEFAULT_SOUND;
        n.defaults = n.defaults | Notification.DEFAULT_LIGHTS;

        // Every notification uses id 0, so a new one replaces the one already shown instead of
        // adding another.
        notificationManager.notify(0, n);
    }

    // Module Name
    @Override
    public String getName() {
        return "AndroidNotificationModule";
    }
}
