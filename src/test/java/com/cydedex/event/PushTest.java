/*
 * Simulates a cloud push. An intent with the event's fields as string extras is handed to
 * FCMMessagingService, built by Robolectric; the service gets a token and then the start command.
 * The notifications that the shadow NotificationManager holds are returned. The test sends the
 * first notification's PendingIntent and expects the play detail screen for the same event id.
 * UrgentAlarmTest reuses push with extra pairs.
 */
package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.data.AlarmItem;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.service.fcm.FCMMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import cloud.CloudServer;

/** A pushed event posts a notification; tapping it opens the event through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void pushedEventNotifiesAndItsTapOpensTheEvent() throws Exception {
        LiveSteps.accountWithCamera();
        String base = CloudServer.get().baseUrl();
        JSONObject event = LiveSteps.post("/message/add", "physical_id", LiveSteps.CAMERA, "type", "0",
                "image_url", base + "/v1/swift/icons/snapshot.png", "video_url", base + "/v1/swift/clips/event.264",
                "video_last", "10").getJSONObject("data");
        LiveSteps.login();

        List<Notification> posted = push(event, "0");
        // Exactly one notification means this push posted one and nothing else did.
        assertEquals(1, posted.size());
        // Sending the PendingIntent is what a tap does; the route through the main screen can take
        // up to 10000 ms.
        posted.get(0).contentIntent.send();
        AlarmDetailPlayActivity detail = AppHost.runUntil(AlarmDetailPlayActivity.class, 10000);
        assertEquals(event.getString("id"), ((AlarmItem) detail.getIntent().getSerializableExtra("extra_alarm_item")).id);
    }

    /**
     * The FCM service binds its token, then the cloud's push of the camera's event (of the alarm
     * type, with more data given as name, value pairs) arrives; returns the notifications that show.
     */
    static List<Notification> push(JSONObject event, String alarmType, String... extras) throws Exception {
        // Every value is a string, including create_time, which is read from the cloud's event as
        // a string.
        Intent push = new Intent().putExtra("from", "cloud").putExtra("dev_id", LiveSteps.CAMERA)
                .putExtra("device_name", LiveSteps.CAMERA).putExtra("alarm_type", alarmType).putExtra("id", event.getString("id"))
                .putExtra("create_time", event.getString("create_time")).putExtra("channel", "0");
        // The extras come in name, value pairs, so their count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        ServiceController<FCMMessagingService> service = Robolectric.buildService(FCMMessagingService.class, push).create();
        // The token is given before the push arrives, and 1500 ms lets its binding finish first.
        service.get().onNewToken("fcm-token-1");
        AppHost.run(1500);
        // startCommand hands the service the intent given to buildService, which is the push
        // itself.
        service.startCommand(0, 1);
        AppHost.run(500);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
