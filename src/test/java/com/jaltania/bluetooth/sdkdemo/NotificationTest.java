/*
 * Drives NotificationService the way the system does, by posting StatusBarNotifications, and
 * checks what reaches the band. While the band is connected, only the WeChat notice is forwarded,
 * with title and text joined. Once the band is closed, a further notice sends nothing new and
 * raises a toast instead.
 */
package com.jaltania.bluetooth.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.htsmart.wristband2.bean.WristbandNotification;
import com.ks.android.util.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Builds a notification on the "chat" channel and hands it to the service as if the system had
     * posted it from pkg. It then idles the main looper so that anything queued there, such as a
     * toast, has run before the caller asserts.
     */
    private static void post(NotificationService service, String pkg, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText(text).build();
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weChatNoticeReachesTheBandOrToastsWhenNotConnected() throws Exception {
        Host host = new Host().connected();
        // setupService creates the service and runs its onCreate, as the system would before any
        // notice is posted.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // This package is not WeChat's, so the size check below proves the notice was dropped.
        post(service, "com.android.vending", "Update", "3 apps");
        post(service, "com.tencent.mm", "Li Lei", "Dinner at 7?");
        assertEquals(1, host.band.notifications.size());
        WristbandNotification sent = host.band.notifications.get(0);
        assertEquals(WristbandNotification.TYPE_WECHAT, sent.getType());
        // The content is title and text joined by a colon with no space.
        assertEquals("Li Lei:Dinner at 7?", sent.getContent());

        host.band.close();
        post(service, "com.tencent.mm", "Li Lei", "Are you there?");
        // The count stays at 1 after close, and the toast reports that the band is not connected.
        assertEquals(1, host.band.notifications.size());
        assertEquals("消息提醒失败，设备未连接", ShadowToast.getTextOfLatestToast());
    }
}
