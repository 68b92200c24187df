/*
 * Runs as the system's notification listener once the user grants access. Every posted
 * notification, from any app, is forwarded, and ComeWxMessage does the filtering.
 */
package com.ks.android.util;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Hears the phone's notifications and hands each to ComeWxMessage through its broadcast.
 */
public class NotificationService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        // setPackage keeps the broadcast inside this app. A notification without a title or text
        // sends an empty string, because of the "" defaults.
        Intent intent = new Intent(ComeWxMessage.ACTION)
                .setPackage(getPackageName())
                .putExtra(ComeWxMessage.EXTRA_PACKAGE, sbn.getPackageName())
                .putExtra(ComeWxMessage.EXTRA_TITLE, String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, "")))
                .putExtra(ComeWxMessage.EXTRA_TEXT, String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, "")));
        sendBroadcast(intent);
    }
}
