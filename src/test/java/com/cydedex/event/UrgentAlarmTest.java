package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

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

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import cloud.CloudServer;

/**
 * After the camera's siren (event type 24) the account is urgent; a pushed alert opens the
 * urgent alarm screen, which sounds until the user releases the alarm at the cloud, and views live.
 */
@RunWith(RobolectricTestRunner.class)
public class UrgentAlarmTest {
    @Test
    public void sirenMakesThePushedAlertOpenTheUrgentScreenUntilReleased() throws Exception {
        StandardActivity urgent = openUrgentScreen();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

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

    /** A push that lifts the urgent state (released on another phone) closes the urgent screen and silences it. */
    @Test
    public void liftedUrgencyClosesTheUrgentScreen() throws Exception {
        StandardActivity urgent = openUrgentScreen();
        JSONObject event = LiveSteps.post("/message/add", "physical_id", LiveSteps.CAMERA, "type", "0").getJSONObject("data");
        PushTest.push(event, "0", "is_urgent", "2");
        AppHost.run(1000);
        assertTrue(urgent.isDestroyed());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /**
     * The camera's siren sounds (event type 24): the cloud marks its owner urgent, which the app
     * learns at sign-in. The next pushed alert of the camera, tapped, opens the urgent screen.
     */
    private static StandardActivity openUrgentScreen() throws Exception {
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
        // The alert's time (in seconds at the cloud) shows in UTC, as the event list shows it.
        SimpleDateFormat utc = new SimpleDateFormat("hh:mm:ss a", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(event.getLong("create_time") * 1000L),
                ((TextView) AccountSteps.find(urgent, R.id.emergency_time_and_home)).getText().toString());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        return urgent;
    }
}
