// Stand-in for the hybrid-app host (io.dcloud): its JS helper, which answers a page's callback and
// wraps a value that a plug-in method returns to the page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    public static void execCallback(IWebview webview, String callbackId, Object message, int status, boolean keepCallback) {
        // Ignores keepCallback, which in DCloud keeps the callback registered for later answers.
        webview.onCallback(callbackId, status, String.valueOf(message));
    }

    /** The value as a JS literal: a quoted string, or the value's JSON text. */
    public static String wrapJsVar(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
