/*
 * Shows Material time and date picker dialogs for JavaScript and returns the choice as a JSON
 * string to a success callback. The callbacks are kept in fields that the dialog listeners read
 * when the user picks. pickDate and pickDateWithSelectableDays share one pair of date fields, so a
 * later call replaces the callbacks that an earlier, still-open dialog will use. Each dialog
 * closes when the activity pauses.
 */
package com.brasara.module;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateTimePickerModule extends ReactContextBaseJavaModule {
    public DateTimePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    /**
     * The listeners read these fields rather than the method arguments, so the latest call's
     * callbacks receive the result.
     */
    private Callback pickTimeSuccessCallback = null;
    private Callback pickTimeErrorCallback = null;
    private Callback pickDateSuccessCallback = null;
    private Callback pickDateErrorCallback = null;

    @ReactMethod
    public void pickTime(final Callback successCallback, final Callback errorCallback) {
        // Stored before the Activity check so the error path can use the error callback.
        pickTimeSuccessCallback = successCallback;
        pickTimeErrorCallback = errorCallback;

        Activity activity = getCurrentActivity();
        if (activity == null) {
            pickTimeErrorCallback.invoke("DateTimerPicker Module Activity error");
            return;
        }

        final Calendar now = Calendar.getInstance();
        // The dialog opens at the current hour and minute; the last argument switches off 24-hour
        // mode for display.
        TimePickerDialog pickDialog = TimePickerDialog.newInstance(
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(RadialPickerLayout view, int hour, int minute, int second) {
                    try {
                        if (pickTimeSuccessCallback != null) {
                            // The result is JSON text such as {"hour": 14, "minute": 5}, where
                            // hour runs from 0 to 23.
                            pickTimeSuccessCallback.invoke("{\"hour\": "+hour+", \"minute\": "+minute+"}");
                        }
                    } catch (IllegalViewOperationException e) {
                        if (pickTimeErrorCallback != null) {
                            pickTimeErrorCallback.invoke(e.getMessage());
                        }
                    }
                }
            },
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            false
        );
        // When the activity pauses the dialog closes without calling the listener, so neither
        // callback fires.
        pickDialog.dismissOnPause(true);
        pickDialog.show(activity.getFragmentManager(), "TimePickerDialog");
    }

    @ReactMethod
    public void pickDate(final Callback successCallback, final Callback errorCallback) {
        pickDateSuccessCallback = successCallback;
        pickDateErrorCallback = errorCallback;

        Activity activity = getCurrentActivity();
        if (activity == null) {
            pickDateErrorCallback.invoke("DateTimerPicker Module Activity error");
            return;
        }

        Calendar now = Calendar.getInstance();
        // The calendar is moved to tomorrow; it is both the starting date and the earliest date
        // that can be picked.
        now.add(Calendar.DAY_OF_YEAR, +1);
        DatePickerDialog pickDialog = DatePickerDialog.newInstance(
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                    try {
                        if (pickDateSuccessCallback != null) {
                            // The picker's month counts from 0, so 1 is added: a month value of 2
                            // is sent as 3.
                            pickDateSuccessCallback.invoke("{\"year\": "+year+", \"month\": "+(month + 1)+", \"day\": "+day+"}");
                        }
                    } catch (IllegalViewOperationException e) {
                        if (pickDateErrorCallback != null) {
                            pickDateErrorCallback.invoke(e.getMessage());
                        }
                    }
                }
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DATE)
        );
        // setMinDate uses tomorrow, so today and all earlier days cannot be chosen.
        pickDialog.setMinDate(now);
        pickDialog.dismissOnPause(true);
        pickDialog.show(activity.getFragmentManager(), "DatePickerDialog");
    }

    @ReactMethod
    public void pickDateWithSelectableDays(final ReadableArray selectableDays, final Callback successCallback, final Callback errorCallback) {
        pickDateSuccessCallback = successCallback;
        pickDateErrorCallback = errorCallback;

        Activity activity = getCurrentActivity();
        if (activity == null) {
            pickDateErrorCallback.invoke("DateTimerPicker Module Activity error");
            return;
        }

        List<Calendar> dates = new ArrayList<Calendar>();
        // Each entry is a year-month-day string; "yyyy-3-5" splits into three parts, and month 3
        // becomes Calendar month 2.
        for (int i = 0; i < selectableDays.size(); i++) {
            Calendar calendar = Calendar.getInstance();
            String[] destructuredSelectableDay = selectableDays.getString(i).split("-");
            // Entries that do not split into exactly three parts are skipped; a non-numeric part
            // makes Integer.parseInt throw out of this method.
            if(destructuredSelectableDay.length == 3){
                // Only the date fields are set, so each Calendar keeps the current time of day.
                calendar.set(Integer.parseInt(destructuredSelectableDay[0]), Integer.parseInt(destructuredSelectableDay[1]) - 1, Integer.parseInt(destructuredSelectableDay[2]));
                dates.add(calendar);
            }
        }
        // With no valid entries the error callback fires and no dialog is shown.
        if (dates.isEmpty()) {
            pickDateErrorCallback.invoke("DateTimerPicker Module no selectable days");
            return;
        }
        // The dialog opens on the first valid entry in input order, not the earliest date.
        DatePickerDialog pickDialog = DatePickerDialog.newInstance(
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                    try {
                        if (pickDateSuccessCallback != null) {
                            pickDateSuccessCallback.invoke("{\"year\": "+year+", \"month\": "+(month + 1)+", \"day\": "+day+"}");
                        }
                    } catch (IllegalViewOperationException e) {
                        if (pickDateErrorCallback != null) {
                            pickDateErrorCallback.invoke(e.getMessage());
                        }
                    }
                }
            },
            dates.get(0).get(Calendar.YEAR),
            dates.get(0).get(Calendar.MONTH),
            dates.get(0).get(Calendar.DATE)
        );
        // Only the listed days can be picked, so the range follows the given entries and not
        // tomorrow.
        pickDialog.setSelectableDays(dates.toArray(new Calendar[dates.size()]));
        pickDialog.dismissOnPause(true);
        pickDialog.show(activity.getFragmentManager(), "DatePickerDialog");
    }

    // Module Name
    @Override
    public String getName() {
        return "DateTimePickerModule";
    }
}
