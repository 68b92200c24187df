/*
 * Answers page calls through the host's JSUtil callbacks. A caller either answers at once with the
 * call's own webview and args, or keeps one webview and callback id with setCallback and answers
 * later. Only one pair is kept, so a second setCallback replaces the first, and a later ok(x)
 * answers the newer call.
 */
package com.ks.android.util;

import com.jaltania.bluetooth.sdkdemo.Util;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

/**
 * Base of the plug-ins that the host loads. A call answers its own callback at once through
 * ok/error(webview, args, x), or keeps it with setCallback for a later ok(x)/error(x).
 */
public class BasePlugin {

    /**
     * The webview of the call whose callback is kept.
     */
    protected IWebview Webview;
    protected String CallbackId;

    protected void setCallback(IWebview webview, JSONArray args) {
        Webview = webview;
        CallbackId = Util.getCallbackId(args);
    }

    protected void ok(Object message) {
        answer(Webview, CallbackId, message, JSUtil.OK);
    }

    protected void error(Object message) {
        answer(Webview, CallbackId, message, JSUtil.ERROR);
    }

    /**
     * Without a webview the kept callback is answered.
     */
    protected void ok(IWebview webview, JSONArray args, Object message) {
        if (webview == null) ok(message);
        else answer(webview, Util.getCallbackId(args), message, JSUtil.OK);
    }

    protected void error(IWebview webview, JSONArray args, Object message) {
        if (webview == null) error(message);
        else answer(webview, Util.getCallbackId(args), message, JSUtil.ERROR);
    }

    /**
     * With no webview nothing is sent and the message is dropped, as happens for ok(x) before any
     * setCallback.
     */
    private void answer(IWebview webview, String callbackId, Object message, int status) {
        if (webview != null) JSUtil.execCallback(webview, callbackId, message, status, true);
    }

    protected String wrapJS(Object value) {
        return JSUtil.wrapJsVar(value);
    }

    protected boolean isNull(String s) {
        // For example, null, "" and "  " give true, as does the exact text "null", while "NULL"
        // gives false.
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }
}
