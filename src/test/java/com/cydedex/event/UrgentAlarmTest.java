package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Vibrator;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.media.CameraPlayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cloud.CloudServer;

/**
 * Job 28: after the camera's siren (event type 24) the account is urgent; a pushed alert opens the
 * urgent alarm screen, which sounds until the user releases the alarm at the cloud, and views live.
 */
@RunWith(RobolectricTestRunner.class)
public class UrgentAlarmTest {
    @Test
    public void sirenMakesThePushedAlertOpenTheUrgentScreenUntilReleased() throws Exception {
        LiveSteps.accountWithCamera();
        CloudServer.deviceEvent(LiveSteps.CAMERA, 24, "");
        LiveSteps.login();
        JSONObject event = LiveSteps.post("/message/add", "physical_id", LiveSteps.CAMERA, "type", "0",
                "image_url", CloudServer.get().baseUrl() + "/v1/swift/icons/snapshot.png").getJSONObject("data");

        List<Notification> posted = PushTest.push(event, "0");
        posted.get(0).contentIntent.send();
        StandardActivity urgent = AppHost.runUntil(StandardActivity.class, 10000);
        AppHost.run(2000);
        assertTrue(urgent.getSupportFragmentManager().getFragments().get(0) instanceof EmergencyFragment);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        AccountSteps.click(urgent, R.id.emergency_view_video);
        CameraPlayActivity play = AppHost.runUntil(CameraPlayActivity.class, 10000);
        LiveSteps.runUntilPlaying(play, 15000);
        assertEquals(LiveSteps.CAMERA, ((DeviceItem) play.getIntent().getSerializableExtra("device_item")).physical_id);
        play.onBackPressed();
        AppHost.runUntil(StandardActivity.class, 10000);

        AccountSteps.click(urgent, R.id.release_emergency_state);
        AppHost.run(2000);
        assertTrue(urgent.isDestroyed());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getJSONObject("data").getLong("urgent_time"));
    }
}
