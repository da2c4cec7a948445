/*
 * Drives the app through Robolectric against the cloud that CloudServer serves. Each test sets up
 * an account with a camera, signs in, opens the event tab and taps the first row through
 * EventListTest.tapRow, then checks which screen opens and what its intent carries.
 * EventListTest.events() reads the cloud's own event list, so read flags and times are checked at
 * the cloud rather than in the UI. The last test builds an AlertPlayer directly, with no screen
 * around it.
 */
package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.data.AlarmItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.VideoFileManager;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cloud.CloudServer;

/**
 * A tapped event on the Ev tab opens in the image detail screen, with a clip in the play
 * screen (which saves the clip), and recorded to the cloud in cloud playback.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {
    @Test
    public void tappedImageEventOpensItsDetail() throws Exception {
        LiveSteps.accountWithCamera();
        // deviceEvent returns the id of the event it records, which is later matched against the
        // item that the detail screen selects.
        String id = CloudServer.deviceEvent(LiveSteps.CAMERA, 0, CloudServer.get().baseUrl() + "/v1/swift/icons/snapshot.png");
        MainActivity main = LiveSteps.login();
        AccountSteps.click(main, R.id.riv_event);
        // Lets the app run for 2000 ms so the tab can fetch its events before the rows are read.
        AppHost.run(2000);

        // The pull-to-refresh wrapper holds the real ListView, whose header rows come before the
        // events; tapRow skips them.
        ListView rows = ((PullToRefreshListView) main.findViewById(R.id.list_fragment)).getRefreshableView();
        EventListTest.tapRow(rows, 0);
        AlarmDetailImageActivity detail = AppHost.runUntil(AlarmDetailImageActivity.class, 5000);
        AppHost.run(1000);

        // The screen receives the whole list plus a selected index, so the index is resolved to
        // its item before the ids are compared. A missing index extra gives -1, and get(-1)
        // throws, which fails the test.
        List<AlarmItem> shown = (List<AlarmItem>) detail.getIntent().getSerializableExtra("extra_alarm_list");
        assertEquals(id, shown.get(detail.getIntent().getIntExtra("extra_select_index", -1)).id);
    }

    /** An event that the camera recorded to the cloud (it has a trial plan) plays the cloud record at its time. */
    @Test
    public void tappedCloudRecordedEventPlaysTheCloudRecordAtItsTime() throws Exception {
        LiveSteps.accountWithCloudCamera();
        MainActivity main = LiveSteps.login();
        AccountSteps.click(main, R.id.riv_event);
        AppHost.run(2000);

        ListView rows = ((PullToRefreshListView) main.findViewById(R.id.list_fragment)).getRefreshableView();
        EventListTest.tapRow(rows, 0);
        CameraPlayActivity play = AppHost.runUntil(CameraPlayActivity.class, 5000);
        // Waits up to 20000 ms for a page to start playing and returns that page, which must be
        // the cloud playback fragment.
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 20000);

        assertTrue(page instanceof CameraPlayCloudFragment);
        // The cloud keeps create_time in seconds and the intent carries milliseconds: a
        // create_time of 5 must arrive as a start_time of 5000.
        assertEquals(EventListTest.events().getJSONObject(0).getLong("create_time") * 1000,
                play.getIntent().getLongExtra("start_time", 0));
    }

    @Test
    public void tappedVideoEventPlaysItsClipIsReadAtTheCloudAndSaved() throws Exception {
        LiveSteps.accountWithCamera();
        String base = CloudServer.get().baseUrl();
        // Posts the event directly with both an image and a 10-second clip, so the tap leads to
        // the play screen rather than the image screen.
        String id = LiveSteps.post("/message/add", "physical_id", LiveSteps.CAMERA, "type", "0",
                "image_url", base + "/v1/swift/icons/snapshot.png", "video_url", base + "/v1/swift/clips/event.264",
                "video_last", "10").getJSONObject("data").getString("id");
        MainActivity main = LiveSteps.login();
        AccountSteps.click(main, R.id.riv_event);
        AppHost.run(2000);
        // The event starts unread, so the later value of 1 shows that opening the detail marked it
        // read at the cloud.
        assertEquals(0, EventListTest.events().getJSONObject(0).getInt("if_read"));

        ListView rows = ((PullToRefreshListView) main.findViewById(R.id.list_fragment)).getRefreshableView();
        EventListTest.tapRow(rows, 0);
        AlarmDetailPlayActivity detail = AppHost.runUntil(AlarmDetailPlayActivity.class, 5000);
        AppHost.run(2000);

        assertEquals(id, ((AlarmItem) detail.getIntent().getSerializableExtra("extra_alarm_item")).id);
        assertEquals(1, EventListTest.events().getJSONObject(0).getInt("if_read"));
        // its frames show the event's time (the clip lasts 10 s)
        String shown = ((TextView) detail.findViewById(R.id.tv_time_indicator)).getText().toString();
        long at = EventListTest.events().getJSONObject(0).getLong("create_time");
        boolean atEvent = false;
        // The indicator may have moved while the clip plays, so any second from the event time to
        // 10 s after it is accepted. With at = 100, the loop checks 100 through 110, which is 11
        // values.
        for (int second = 0; second <= 10; second++) {
            atEvent |= shown.equals(TimeUtils.formatLocal("M/d hh:mm:ss a", (at + second) * 1000));
        }
        assertTrue(shown, atEvent);

        // The save button keeps the clip on the phone.
        AccountSteps.click(detail, R.id.video_btn_save);
        AppHost.run(3000);
        // Saving reports through a toast, and the file must exist under the clip's URL.
        assertEquals(detail.getString(R.string.tip_save_image_success_new), ShadowToast.getTextOfLatestToast());
        assertTrue(VideoFileManager.isPhotoExists(detail, base + "/v1/swift/clips/event.264"));
    }

    /** The player of a clip from a camera that the phone has not looked up yet starts once the lookup answers. */
    @Test
    public void clipOfACameraLookedUpLaterStarts() throws Exception {
        LiveSteps.accountWithCamera();
        LiveSteps.login();
        AlarmItem alarm = new AlarmItem();
        // This camera id is not the account's camera, so the player has to look the device up
        // before it can play.
        alarm.from_id = "CAM0000000009";
        alarm.video_url = CloudServer.get().baseUrl() + "/v1/swift/clips/event.264";
        AlertPlayer player = new AlertPlayer(alarm);
        // create(null) starts the player, and 1000 ms gives the lookup time to answer before
        // playback is asked for.
        player.create(null);
        AppHost.run(1000);

        player.startPlayback("00:00:00");
        // The test expects play state 1 once playback is started after the lookup.
        assertEquals(1, player.getPlayState());
    }
}
