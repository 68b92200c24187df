/*
 * Routes posted phone notifications toward the band. NotificationService broadcasts each one with
 * its package, title and text. The receiver registered in the constructor picks a MyMessageImpl
 * method by exact package name and passes it "title:text". The receiver stays registered until
 * unRegistBroadcast. The other two methods only steer the notification-listener component through
 * the system.
 */
package com.ks.android.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Receives the notifications that NotificationService broadcasts and hands phone-call, SMS, QQ and
 * WeChat notices to MyMessageImpl; other apps' notices are dropped.
 */
public class ComeWxMessage {
    static final String ACTION = "com.ks.android.util.NOTIFICATION_POSTED";
    static final String EXTRA_PACKAGE = "package";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";

    private final MyMessageImpl message;
    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pkg = intent.getStringExtra(EXTRA_PACKAGE);
            // Title and text are joined with a colon, so title "Ann" and text "hi" give "Ann:hi".
            String text = intent.getStringExtra(EXTRA_TITLE) + ":" + intent.getStringExtra(EXTRA_TEXT);
            // Matching is exact on the package name, and any package not listed falls through all
            // branches and is ignored.
            if ("com.tencent.mm".equals(pkg)) message.comeWxMessage(text);
            else if ("com.tencent.mobileqq".equals(pkg)) message.comeQQmessage(text);
            else if ("com.android.mms".equals(pkg) || "com.google.android.apps.messaging".equals(pkg)) message.comeShortMessage(text);
            else if ("com.android.incallui".equals(pkg) || "com.android.dialer".equals(pkg) || "com.google.android.dialer".equals(pkg)) message.comePhone(text);
        }
    };

    public ComeWxMessage(MyMessageImpl message, Context context) {
        this.message = message;
        this.context = context;
        // RECEIVER_NOT_EXPORTED lets only this app's own broadcasts reach the receiver, which is
        // why NotificationService addresses its intent to its own package.
        context.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Disabling and enabling the listener makes the system bind it again.
     */
    public void toggleNotificationListenerService() {
        PackageManager pm = context.getPackageManager();
        ComponentName service = new ComponentName(context, NotificationService.class);
        // DONT_KILL_APP keeps this process running while the component's state is changed twice;
        // the disable must come first for the enable to follow it.
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Whether notification access is granted; when it isn't, the system's setting for it opens.
     */
    public boolean openSetting() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.isNotificationListenerAccessGranted(new ComponentName(context, NotificationService.class))) return true;
        // A context that isn't an activity needs FLAG_ACTIVITY_NEW_TASK to start one. A false
        // result means access isn't granted yet; the user may still grant it on the screen that
        // opens.
        context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    public void unRegistBroadcast() {
        // Unregistering a receiver that is no longer registered throws, so this can run only once
        // per instance.
        context.unregisterReceiver(receiver);
    }
}
