/*
 * Shows a native list dialog with a large centered title and optional detail lines, and returns
 * the user's choice to JavaScript. show is showWithInfo without details. A chosen item goes to the
 * stored success callback as an index and a label; cancelling sends "Cancelled" to the stored
 * error callback.
 */
package com.brasara.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class SelectionDialogModule extends ReactContextBaseJavaModule {

    /**
     * Labels of the most recent dialog; each showWithInfo call replaces the array.
     */
    private String [] options_ary;

    /**
     * Callbacks from the latest call. The listeners read these fields when they fire, so a dialog
     * opened earlier reports to whatever callbacks a later call stored.
     */
    private Callback msCallback = null;
    private Callback meCallback = null;

    public SelectionDialogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SelectionDialogModule";
    }


    @ReactMethod
    public void show(String title, ReadableArray options, Callback successCallback, Callback errorCallback) {
        showWithInfo(title, options, null, successCallback, errorCallback);
    }

    @ReactMethod
    public void showWithInfo(String title, ReadableArray options, ReadableArray details, Callback successCallback, Callback errorCallback) {

        msCallback = successCallback;
        meCallback = errorCallback;

        Activity currentActivity = getCurrentActivity();

        // Without a foreground activity no dialog can be built, so the error callback is called at
        // once.
        if (currentActivity == null) {
            errorCallback.invoke("Selection Dialog Module Activity error");
            return;
        }

        //Convert ReadableArray to array of Strings.
        int count = options.size();
        // Non-string entries become empty labels so positions still match the options array; for
        // example ["A", 3] shows "A" and a blank row.
        options_ary = new String[count];
        for (int i=0; i < count; i++) {
            ReadableType t = options.getType(i);
            if (t == ReadableType.String){
                options_ary[i] = options.getString(i);
            }
            else {
                options_ary[i] = "";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

        SpannableString sTitle = new SpannableString(title);
        // Both spans cover the whole title: 1.75 times the normal size, in black.
        sTitle.setSpan(new RelativeSizeSpan(1.75f), 0, title.length(), 0);
        sTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);

        TextView titleView = new TextView(getReactApplicationContext());
        titleView.append(sTitle);

        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(10, 15, 15, 10);
        titleView.setGravity(Gravity.CENTER);

        // Details follow the title after one blank line, one per line: title T with details [a, b]
        // reads T, a blank line, a, then b.
        if(details != null &&  details.size() > 0 ) {
            for (int i=0; i < details.size(); i++ ) {
                if(i==0)
                {
                    titleView.append("\n");
                }

                String detail = details.getString(i);
                titleView.append("\n");
                titleView.append(detail);
            }
        }
        builder.setCustomTitle(titleView);

        // This dialog's own labels: a later call replaces options_ary.
        final String[] labels = options_ary;
        builder.setItems(options_ary, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's position, and it also indexes labels; nothing is
                    // sent if no success callback is stored.
                    if( msCallback != null) {
                        try {
                            WritableMap eventData = Arguments.createMap();
                            eventData.putInt("index", which);
                            eventData.putString("value", labels[which]);
                            msCallback.invoke(eventData);
                        } catch (IllegalViewOperationException e) {
                            meCallback.invoke(e.getMessage());
                        }
                    }
                }
            });

        AlertDialog alertDialog = builder.create();

        // Cancelling the dialog, for example with the back button, reports "Cancelled"; choosing
        // an item does not call this listener.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if( meCallback != null) {
                        meCallback.invoke("Cancelled");
                    }
                }
            });

        alertDialog.show();
    }

}
