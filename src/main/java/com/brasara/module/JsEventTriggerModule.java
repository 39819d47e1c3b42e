/*
 * Lets native code send named events to JavaScript's device event emitter from anywhere, through
 * static triggerEvent methods. The constructor stores the React context in a static weak
 * reference. Events are dropped silently before any module is constructed, after the context is
 * collected, or while no JavaScript instance is active.
 */
package com.brasara.module;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;

public class JsEventTriggerModule extends ReactContextBaseJavaModule {
    private static WeakReference<ReactApplicationContext> mReactContext;

    public static void triggerEvent(String eventName, WritableMap params) {
        if (mReactContext == null || mReactContext.get() == null) {
            return;
        }

        ReactApplicationContext reactContext = mReactContext.get();

        if (reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Works like the map overload but converts the Bundle first, so callers can pass Android
     * bundles directly.
     */
    public static void triggerEvent(String eventName, Bundle params) {
        if (mReactContext == null || mReactContext.get() == null) {
            return;
        }

        ReactApplicationContext reactContext = mReactContext.get();

        if (reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, Arguments.fromBundle(params));
        }
    }

    public JsEventTriggerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Each construction replaces the shared reference, so events go to the most recent
        // context.
        mReactContext = new WeakReference<ReactApplicationContext>(reactContext);
    }

    @Override
    public String getName() {
        return "JsEventTriggerModule";
    }
}
