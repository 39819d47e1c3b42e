/*
 * Drives native modules from plain Java the way JavaScript would. The constructor builds one
 * resumed activity and a context, then collects the modules of every package not under
 * com.facebook into a map keyed by getName(). call() looks methods up in that map, converts
 * JSON-style arguments to each parameter type, and fills Callback and Promise parameters with
 * recorders; event emitters returned by getJSModule record too. Each recording is appended to
 * results in arrival order and printed. Answers that a module posts to the main looper appear only
 * after idle() runs it, so tests call idle() between call() and reading results.
 */
package com.omnitechnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the React Native host, whose JavaScript runtime and bridge can't run on the JVM.
 * Under Robolectric it creates the modules through MainApplication's package list, over a
 * ReactApplicationContext with a resumed activity, calls their methods by JavaScript name, and
 * prints and keeps what comes back through callbacks, promises and JavaScript events.
 */
public class JsHost {
    /**
     * Each entry is "kind [values]", for example "error [Permission required]", in the order that
     * callbacks, promise calls, events and constants arrived; last() reads the newest.
     */
    public final List<String> results = new ArrayList<>();
    /**
     * Built with setup(), so it has been created, started and resumed before the context takes it
     * as its host.
     */
    public final Activity activity;
    public final ReactApplicationContext context;
    /**
     * Keyed by NativeModule.getName(); a later module with the same name replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    /**
     * The cast of the reflected getPackages result to List<ReactPackage> is unchecked.
     */
    @SuppressWarnings("unchecked")
    public JsHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(app) {
            // Returning true lets module code that checks for a running bridge go ahead.
            @Override
            public boolean hasActiveCatalystInstance() {
                return true;
            }

            // Every method called on the returned proxy is recorded as "event" with its arguments,
            // so emit("CameraResult", map) becomes "event [CameraResult, {...}]".
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                        (proxy, method, args) -> record("event", args)));
            }
        };
        // Makes activity the context's current activity, so modules that look it up start their
        // intents from it; tests then read those intents from its shadow.
        context.onHostResume(activity);
        // The host reads the package list as React Native's instance manager does.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        // getPackages is protected in ReactNativeHost, so it is reached by reflection.
        getPackages.setAccessible(true);
        // The application must be a ReactApplication, or this cast throws ClassCastException.
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(((ReactApplication) app).getReactNativeHost())) {
            if (reactPackage.getClass().getName().startsWith("com.facebook.")) {
                continue; // React Native's own modules need its native library
            }
            // Each module is created once, here, with the shared context; every call() reuses that
            // instance.
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
    }

    /**
     * Returns null for a name no package registered.
     */
    public NativeModule module(String name) {
        return modules.get(name);
    }

    /**
     * Calls "Module.method" with the JavaScript arguments; callbacks and a promise are filled in.
     */
    public void call(String name, Object... jsArgs) throws Exception {
        // The name must hold a dot: with none, parts[1] throws ArrayIndexOutOfBoundsException, and
        // an unregistered module name gives a null module and a NullPointerException further down.
        String[] parts = name.split("\\.");
        NativeModule module = modules.get(parts[0]);
        // getConstants is answered directly from BaseJavaModule, with no @ReactMethod search, and
        // recorded as "constants [{...}]".
        if (parts[1].equals("getConstants")) {
            record("constants", new Object[]{((com.facebook.react.bridge.BaseJavaModule) module).getConstants()});
            return;
        }
        // Only public methods annotated @ReactMethod count, and the first one getMethods returns
        // with a matching name is used, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                int given = 0;
                // The first Callback parameter records as "success" and the second as "error"; a
                // third Callback would run past this array.
                String[] callbacks = {"success", "error"};
                int callback = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == Callback.class) {
                        String kind = callbacks[callback++];
                        args[i] = (Callback) values -> record(kind, values);
                    } else if (types[i] == Promise.class) {
                        // Each promise method call is recorded under its own name, such as
                        // "resolve [value]" or "reject [...]".
                        args[i] = Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                                (proxy, m, values) -> record(m.getName(), values));
                    } else {
                        // Only plain parameters take JavaScript arguments, in order; missing
                        // trailing ones become null, which invoke rejects for a primitive
                        // parameter.
                        args[i] = convert(given < jsArgs.length ? jsArgs[given] : null, types[i]);
                        given++;
                    }
                }
                // An exception thrown by the module method arrives wrapped in
                // InvocationTargetException.
                method.invoke(module, args);
                return;
            }
        }
        // Also reached when the only matching methods lack @ReactMethod.
        throw new IllegalArgumentException("No such method: " + name);
    }

    /**
     * Runs the main looper for the given time, so that answers posted to it arrive.
     */
    public void idle(long millis) throws InterruptedException {
        // The do-while idles at least once even for 0 ms; the 20 ms sleeps give background threads
        // time to post, so 1000 ms makes about 50 passes.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * null while nothing has been recorded.
     */
    public String last() {
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /**
     * Returns null so it can also serve as the proxies' InvocationHandler result; deepToString
     * prints nested arrays, and a null argument array prints as "[]".
     */
    private Object record(String kind, Object[] values) {
        String line = kind + " " + (values == null ? "[]" : Arrays.deepToString(values));
        results.add(line);
        System.out.println(line);
        return null;
    }

    /**
     * Numbers and booleans go through toString, so 12 and "12" both give Integer 12, "abc" for an
     * int throws NumberFormatException, and Boolean.valueOf gives false for anything but "true" in
     * any case. null and JSONObject.NULL both give null; any other type gets the value unchanged.
     */
    private static Object convert(Object value, Class<?> type) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (type == String.class) {
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.toString());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value.toString());
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(value.toString());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.toString());
        } else if (type == ReadableArray.class) {
            // ReadableArray needs a JSONArray here, or the cast throws; items inside are passed on
            // unconverted.
            JSONArray array = (JSONArray) value;
            Object[] items = new Object[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = array.get(i);
            }
            return JavaOnlyArray.of(items);
        } else if (type == ReadableMap.class) {
            JSONObject object = (JSONObject) value;
            List<Object> keysAndValues = new ArrayList<>();
            // JavaOnlyMap.of takes alternating keys and values, in the order the JSONObject
            // iterates its keys.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                keysAndValues.add(key);
                keysAndValues.add(object.get(key));
            }
            return JavaOnlyMap.of(keysAndValues.toArray());
        }
        return value;
    }
}
