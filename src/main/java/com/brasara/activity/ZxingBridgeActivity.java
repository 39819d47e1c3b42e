/*
 * A bridge activity that opens the ZXing scanner and forwards what the scanner returns to
 * JavaScript. onCreate configures an IntentIntegrator to use the portrait capture screen and
 * starts the scan. onActivityResult parses the scanner's result into a Bundle, closes this
 * activity and fires a ZxingOnActivityResult event through JsEventTriggerModule.
 */
package com.brasara.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brasara.module.JsEventTriggerModule;

import java.util.Locale;

public class ZxingBridgeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentIntegrator intentIntegrator =  new IntentIntegrator(ZxingBridgeActivity.this);
        intentIntegrator.setCaptureActivity(ZxingCapturePortraitActivity.class);

        // default prompt Strings
        String locale = Locale.getDefault().getLanguage();
        // Only English and Japanese get a custom prompt; other languages keep the library's
        // default prompt.
        if(locale.equals("en")){
            intentIntegrator.setPrompt("Hold over a QR Code to scan");
        } else if(locale.equals("ja")) {
            intentIntegrator.setPrompt("弊社が提供しているQRコードをスキャンしてください");
        }

        // Recreated while the scanner is in front: its result comes to this instance.
        if (savedInstanceState == null) {
            // The scan starts only on a fresh creation, so a recreated instance does not open a
            // second scanner.
            intentIntegrator.initiateScan();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // get zxing result
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // Ask JS : ZxingOnActivityResult
        Bundle extras = new Bundle();
        // parseActivityResult gives null for a request code that is not the scanner's; the event
        // is then sent with an empty Bundle.
        if (scanResult != null) {
            String format  = scanResult.getFormatName();
            String content = scanResult.getContents();
            Integer orientation = scanResult.getOrientation();

            // Each key is added only when its value is non-null, so a cancelled scan usually
            // yields no contents key and JavaScript must check for it.
            if (format != null) {
                extras.putString("format", format);
            }
            if (content != null) {
                extras.putString("contents", content);
            }
            if (orientation != null) {
                extras.putInt("orientation", orientation);
            }
        }

        // The activity finishes with no exit animation before the event fires, so the scanner and
        // this activity leave no visible trace.
        this.finish();
        overridePendingTransition(0, 0);
        JsEventTriggerModule.triggerEvent("ZxingOnActivityResult", extras);
    }
}
