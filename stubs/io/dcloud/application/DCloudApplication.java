// Stand-in for the hybrid-app host (io.dcloud): its Application, which the plug-in's app extends.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
