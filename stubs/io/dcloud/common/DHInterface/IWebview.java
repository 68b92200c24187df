// Stand-in for the hybrid-app host (io.dcloud): the web view of the page that calls the plug-in,
// where the plug-in's answers reach that page's callbacks.
package io.dcloud.common.DHInterface;

public interface IWebview {
    void onCallback(String callbackId, int status, String message);
}
