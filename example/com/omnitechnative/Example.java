package com.omnitechnative;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: calls module methods by their JavaScript names, under Robolectric, and
 * prints what comes back. -Dcall holds one call, ["Module.method", arg, ...], or a list of them.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        JsHost host = new JsHost();
        JSONArray calls = new JSONArray(System.getProperty("call"));
        if (!(calls.get(0) instanceof JSONArray)) {
            calls = new JSONArray().put(calls);
        }
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            Object[] args = new Object[call.length() - 1];
            for (int a = 1; a < call.length(); a++) {
                args[a - 1] = call.get(a);
            }
            host.call(call.getString(0), args);
            host.idle(Long.getLong("wait", 1000));
        }
    }
}
