/*
 * Lists the app's own native modules for React Native, a new instance of each for every call, all
 * sharing the given context. It registers no view managers.
 */
package com.brasara.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The native modules that JavaScript reaches under their getName().
 */
public class BridgePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each module is reached from JavaScript under its getName(), and JsHost keys its map the
        // same way, so a module is only reachable when its getName() is not also used by another
        // module in this list.
        return Arrays.<NativeModule>asList(
                new ActivityIntentModule(reactContext),
                new AndroidNotificationModule(reactContext),
                new CameraPhotoModule(reactContext),
                new DateTimePickerModule(reactContext),
                new DeviceBridgeModule(reactContext),
                new FileUploadModule(reactContext),
                new JsEventTriggerModule(reactContext),
                new SelectionDialogModule(reactContext),
                new StoreManagerModule(reactContext),
                new ZxingModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views are registered.
        return Collections.emptyList();
    }
}
