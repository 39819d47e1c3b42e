/*
 * Exercises DateTimePickerModule, DeviceBridgeModule, SelectionDialogModule and Helper through a
 * JsHost under Robolectric. Dialogs are driven by idling the main looper, looking them up and
 * clicking their views, and each call's outcome is checked against the most recent result string.
 * Each test builds its own host, but ValueHolder.route and the device settings it touches are
 * static or system-wide.
 */
package com.omnitechnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.brasara.ValueHolder;
import com.brasara.helper.Helper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private static DialogFragment shown(JsHost host, String tag) {
        // A dialog shown by a call is committed through the main looper, so idling first lets the
        // lookup find it. An unknown tag gives null.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void clickOk(DialogFragment dialog) {
        // The click goes to the picker library's own OK button, as a user's tap would.
        dialog.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
    }

    @Test
    public void pickersGiveThePickedValueAsJson() throws Exception {
        JsHost host = new JsHost();
        Calendar now = Calendar.getInstance();
        host.call("DateTimePickerModule.pickTime");
        clickOk(shown(host, "TimePickerDialog"));
        // Only the hour must equal the current one; the minute just has to be a number.
        assertTrue(host.last(), host.last().matches("success \\[\\{\"hour\": " + now.get(Calendar.HOUR_OF_DAY) + ", \"minute\": \\d+\\}\\]"));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        host.call("DateTimePickerModule.pickDate");
        DatePickerDialog date = (DatePickerDialog) shown(host, "DatePickerDialog");
        // The plain date picker is expected to start from tomorrow and keep today out of range.
        assertTrue(date.isOutOfRange(Calendar.getInstance()));
        clickOk(date);
        // Calendar months start at 0 while the result's months start at 1, so a March date has
        // MONTH 2 and is reported as month 3.
        assertEquals("success [{\"year\": " + tomorrow.get(Calendar.YEAR) + ", \"month\": " + (tomorrow.get(Calendar.MONTH) + 1)
                + ", \"day\": " + tomorrow.get(Calendar.DATE) + "}]", host.last());

        // Dismissing first keeps the next lookup under the same tag from finding this dialog.
        date.dismiss();
        host.call("DateTimePickerModule.pickDateWithSelectableDays", new JSONArray("[\"2031-3-9\", \"2031-3-12\"]"));
        date = (DatePickerDialog) shown(host, "DatePickerDialog");
        assertEquals(2, date.getSelectableDays().length);
        // isOutOfRange takes a month starting at 0, so (2031, 2, 12) is 12 March: listed, so
        // selectable. The 10th is not listed.
        assertFalse(date.isOutOfRange(2031, 2, 12));
        assertTrue(date.isOutOfRange(2031, 2, 10));
        clickOk(date);
        // On OK the first selectable day, 9 March, is reported.
        assertEquals("success [{\"year\": 2031, \"month\": 3, \"day\": 9}]", host.last());
        host.call("DateTimePickerModule.pickDateWithSelectableDays", new JSONArray("[\"2031/3/9\"]"));
        // Dates written with slashes yield no selectable day, and the call fails with this exact
        // message.
        assertEquals("error [DateTimerPicker Module no selectable days]", host.last());
    }

    @Test
    public void launchBundleRouteAndExit() throws Exception {
        JsHost host = new JsHost();
        Bundle nested = new Bundle();
        nested.putBoolean("flag", true);
        Activity launched = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("route", "home").putExtra("count", 3).putExtra("nested", nested)).setup().get();
        // The launch bundle is read from the activity made current here, and exitApp is expected
        // to finish that same activity.
        host.context.onHostResume(launched);
        host.call("DeviceBridgeModule.getLaunchBundle");
        // The nested Bundle is expected as a map, {flag=true}, inside the launch bundle's map.
        assertTrue(host.last(), host.last().matches("resolve \\[\\{(?=.*route=home)(?=.*count=3)(?=.*nested=\\{flag=true\\}).*"));

        // route is static, so setting it directly is what getValue must report; clearRoute is
        // expected to make it read as null.
        ValueHolder.route = "home";
        host.call("DeviceBridgeModule.getValue", "route");
        assertEquals("success [home]", host.last());
        host.call("DeviceBridgeModule.clearRoute");
        host.call("DeviceBridgeModule.getValue", "route");
        assertEquals("success [null]", host.last());
        host.call("DeviceBridgeModule.getValue", "other");
        assertEquals("error [ValueHolder: Value name not found.]", host.last());

        host.call("DeviceBridgeModule.exitApp");
        assertTrue(launched.isFinishing());
    }

    @Test
    public void bluetoothAndLocationChecksFollowTheDevice() throws Exception {
        JsHost host = new JsHost();
        // The adapter state is switched between two calls, so the module must read it on every
        // call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.call("DeviceBridgeModule.checkBluetoothEnabled");
        assertEquals("success [true]", host.last());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.call("DeviceBridgeModule.checkBluetoothEnabled");
        assertEquals("success [false]", host.last());

        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host.call("DeviceBridgeModule.checkLocationServiceEnabled");
        assertEquals("success [true]", host.last());
        // With GPS still on, turning the network provider off must give false, so GPS alone is not
        // enough.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.call("DeviceBridgeModule.checkLocationServiceEnabled");
        assertEquals("success [false]", host.last());
    }

    @Test
    public void brightnessIsSetAsAFractionOfTheSystemScale() throws Exception {
        JsHost host = new JsHost();
        host.call("DeviceBridgeModule.setBrightnessLevel", 1.5);
        // A level above 1 is rejected through the promise.
        assertTrue(host.last(), host.last().startsWith("reject [ERROR_PROMISE_SET_SCREEN_BRIGHTNESS"));
        host.call("DeviceBridgeModule.setBrightnessLevel", 0.5);
        // 0.5 × 255 is 127.5, and the expected 127 shows the value is cut rather than rounded.
        assertEquals("resolve [127]", host.last());
        assertEquals(127, Settings.System.getInt(host.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        host.call("DeviceBridgeModule.getBrightnessLevel");
        // Reading back gives 127 / 255 (about 0.498), not the 0.5 that was set.
        assertEquals("resolve [" + 127 / 255f + "]", host.last());
    }

    @Test
    public void selectionDialogGivesTheTappedItemOrCancelled() throws Exception {
        JsHost host = new JsHost();
        host.call("SelectionDialogModule.show", "Pick", new JSONArray("[\"red\", \"blue\"]"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Tapping item 1 must report both its index and its text, in either order.
        assertTrue(host.last(), host.last().matches("success \\[\\{(?=.*index=1)(?=.*value=blue).*"));

        host.call("SelectionDialogModule.showWithInfo", "Pick", new JSONArray("[\"red\"]"), new JSONArray("[\"Open till 9\"]"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The custom title is the title, a blank line, then the info text.
        assertEquals("Pick\n\nOpen till 9", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        dialog.cancel();
        // A cancelled dialog delivers its cancel callback through the main looper, so it is idled
        // before the error is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error [Cancelled]", host.last());
    }

    @Test
    public void helperConvertsBundlesAndJson() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ok", true);
        bundle.putInt("count", 3);
        bundle.putString("name", "x");
        JSONObject json = new JSONObject(Helper.bundleToJSONString(bundle));
        assertTrue(json.getBoolean("ok"));
        assertEquals(3, json.getInt("count"));
        assertEquals("x", json.getString("name"));
        Bundle back = Helper.JSONObjectToBundle(new JSONObject("{\"ok\": true, \"count\": 3, \"inner\": {\"a\": 1}}"));
        assertTrue(back.getBoolean("ok"));
        // Going from JSON to Bundle, a number is expected back as a string ("3"), and a nested
        // object as its compact JSON text. Booleans are expected to stay booleans.
        assertEquals("3", back.getString("count"));
        assertEquals("{\"a\":1}", back.getString("inner"));
    }
}
