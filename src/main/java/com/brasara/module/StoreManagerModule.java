/*
 * React Native bridge module that lets JavaScript set and read the store id and store timeout held
 * by one StoreManager, which is built from the application context when the module is constructed.
 * Each method forwards to that StoreManager and reports back through the callbacks, or through a
 * promise for the store id. Errors reach JavaScript as the exception message.
 */
package com.brasara.module;

import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.brasara.StoreManager;

public class StoreManagerModule extends ReactContextBaseJavaModule {
    private Context mContext;
    private StoreManager storeManager;

    /**
     * Error code passed to promise.reject, so JavaScript can tell this failure apart from other
     * rejections.
     */
    private final String E_CANNOT_GET_STORE_OBJECT = "E_CANNOT_GET_STORE_OBJECT";

    public StoreManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = this.getReactApplicationContext();
        storeManager = new StoreManager(mContext);
    }

    @ReactMethod
    public void setStoreIdByInt(int storeId, Callback successCallback, Callback errorCallback) {
        try {
            // The int is turned into its decimal string, so 42 is stored as "42", the same as
            // calling setStoreId("42").
            storeManager.setStoreId(storeId + "");
            successCallback.invoke("StoreId: success set.");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void setStoreId(String storeId, Callback successCallback, Callback errorCallback) {
        try {
            storeManager.setStoreId(storeId);
            successCallback.invoke("StoreId: success set.");
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getStoreId(Promise promise) {
        try {
            // Resolves with whatever getStoreIdMap returns. The map is handed to the bridge as is.
            promise.resolve(storeManager.getStoreIdMap());
        } catch (IllegalViewOperationException e) {
            promise.reject(E_CANNOT_GET_STORE_OBJECT, e.getMessage());
        }
    }

    @ReactMethod
    public void setStoreTimeout(String timeout, Callback successCallback, Callback errorCallback) {
        try {
            // A non-numeric value such as "abc" makes parseInt throw NumberFormatException. The
            // catch below sends its message to errorCallback, and the stored timeout is left
            // unchanged.
            int newTimeout = Integer.parseInt(timeout);
            storeManager.setStoreTimeout(newTimeout);
            successCallback.invoke("StoreTimeout: updated.");
        } catch (IllegalViewOperationException | NumberFormatException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getStoreTimeout(Callback successCallback, Callback errorCallback) {
        try {
            successCallback.invoke(storeManager.getStoreTimeout());
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so changing it breaks the existing calls.
        return "StoreManagerModule";
    }
}
