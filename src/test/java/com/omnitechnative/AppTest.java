/*
 * Checks, through JS-style calls on a JsHost, how the StoreManagerModule and DeviceBridgeModule
 * calls keep their values. It covers parsing and expiry of the store timeout, settings that must
 * outlast the host that set them, and device constants that must hold every listed key and one
 * stable UUID. Each test builds its own hosts and checks only the most recent result string.
 */
package com.omnitechnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasara.module.DeviceBridgeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void storeIdIsKeptUntilTheStoreTimeout() throws Exception {
        JsHost host = new JsHost();
        host.call("StoreManagerModule.setStoreTimeout", "60");
        host.call("StoreManagerModule.getStoreTimeout");
        assertEquals("success [60]", host.last());
        // The timeout goes in as a string, so "1 min" cannot be read as a number; the expected
        // error carries the message Java's integer parsing uses.
        host.call("StoreManagerModule.setStoreTimeout", "1 min");
        assertEquals("error [For input string: \"1 min\"]", host.last());
        host.call("StoreManagerModule.setStoreId", "A7");
        host.call("StoreManagerModule.getStoreId");
        assertEquals("resolve [{storeId=A7}]", host.last());
        // An int id is expected to read back in the same string form as one set directly, so 42
        // comes back as "42".
        host.call("StoreManagerModule.setStoreIdByInt", 42);
        host.call("StoreManagerModule.getStoreId");
        assertEquals("resolve [{storeId=42}]", host.last());
        // The stored id is expected to have expired once the timeout is set to zero, so it reads
        // as null.
        host.call("StoreManagerModule.setStoreTimeout", "0");
        host.call("StoreManagerModule.getStoreId");
        assertEquals("resolve [{storeId=null}]", host.last());
    }

    @Test
    public void deviceBridgeSettingsAreKept() throws Exception {
        JsHost host = new JsHost();
        host.call("DeviceBridgeModule.setApiEndpoint", "http://127.0.0.1:8080");
        host.call("DeviceBridgeModule.setBeaconAccuracy", 1.5);
        host.call("DeviceBridgeModule.setBeaconTolerance", 4);
        host.call("DeviceBridgeModule.setAuthToken", "token");
        // A second host reads what the first one set, so these settings must not live in the host
        // or module instance. The endpoint comes back through a promise (resolve), and the other
        // three through a success callback.
        JsHost again = new JsHost();
        again.call("DeviceBridgeModule.getApiEndpoint");
        assertEquals("resolve [http://127.0.0.1:8080]", again.last());
        again.call("DeviceBridgeModule.getBeaconAccuracy");
        assertEquals("success [1.5]", again.last());
        again.call("DeviceBridgeModule.getBeaconTolerance");
        assertEquals("success [4]", again.last());
        again.call("DeviceBridgeModule.getAuthToken");
        assertEquals("success [token]", again.last());
    }

    @Test
    public void constantsHoldEveryKeyAndTheSameDeviceUuid() throws Exception {
        Map<String, Object> constants = ((DeviceBridgeModule) new JsHost().module("DeviceBridgeModule")).getConstants();
        for (String key : new String[]{"LOCALE", "COUNTRY_CODE_FROM_LOCALE", "COUNTRY_CODE_FROM_NETWORK", "COUNTRY_CODE_FROM_SIM",
                "SCREEN_HEIGHT", "REAL_SCREEN_HEIGHT", "VIRUTAL_BUTTON_HEIGHT", "STATUS_BAR_HEIGHT", "IS_SIMULATOR"}) {
            assertTrue(key, constants.containsKey(key));
        }
        // The id must be 36 characters of lowercase hex digits and dashes, and a fresh host must
        // report the same value.
        assertTrue(constants.get("DEVICE_UUID").toString().matches("[0-9a-f-]{36}"));
        assertEquals(constants.get("DEVICE_UUID"),
                ((DeviceBridgeModule) new JsHost().module("DeviceBridgeModule")).getConstants().get("DEVICE_UUID"));
    }
}
