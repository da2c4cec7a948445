package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.media.doorbell.CallingController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The owner records a voice reply in the doorbell's settings; when the bell is
 * pressed, the pushed call rings on the call screen and is answered with that reply.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorbellCallTest {
    /** The media players made since the bell rang. */
    private static final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void recordedReplyAnswersTheRingingCall() throws Exception {
        LiveSteps.accountWithCamera(3);
        Activity page = openVoiceReplies();

        // A reply is recorded, named and uploaded; the list shows it, and the cloud keeps it.
        record(page, "Coming");
        ListView list = (ListView) AccountSteps.find(page, R.id.record_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppHost.visibleTexts(page).contains("Coming"));
        assertEquals("Coming", replies().getJSONObject(0).getString("name"));
        DevSetSteps.backToMain();

        DoorbellCameraPlayActivity call = ring();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        // The reply is picked from the sheet: the bell plays it and the call ends.
        AccountSteps.click(call, R.id.calling_tv_voice_msg);
        AppHost.run(500);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Coming", items.getAdapter().getItem(0));
        AccountSteps.pressItem(items, 0);
        AppHost.run(2000);
        assertTrue(call.isDestroyed());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertSilent();
    }

    /** An accepted call shows the bell's video until the user hangs up. */
    @Test
    public void acceptedCallPlaysUntilHangUp() throws Exception {
        LiveSteps.accountWithCamera(3);
        LiveSteps.login();
        DoorbellCameraPlayActivity call = ring();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        AccountSteps.click(call, R.id.calling_tv_accept);
        LiveSteps.runUntilPlaying(call, 10000);
        assertEquals(2, CallingController.getInstance().getCallState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertSilent();
        assertFalse(AccountSteps.find(call, R.id.calling_tv_accept).isShown());

        AccountSteps.click(call, R.id.iv_calling_hang_up);
        AppHost.run(2000);
        assertTrue(call.isDestroyed());
    }

    /** The bell is pressed: its event is pushed as a call, which rings on the call screen. */
    private static DoorbellCameraPlayActivity ring() throws Exception {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        JSONObject press = LiveSteps.post("/message/add", "physical_id", LiveSteps.CAMERA, "type", "11").getJSONObject("data");
        PushTest.push(press, "11");
        DoorbellCameraPlayActivity call = AppHost.runUntil(DoorbellCameraPlayActivity.class, 10000);
        AppHost.run(2000);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1, CallingController.getInstance().getCallState());
        assertTrue(shadowOf(vibrator).isVibrating());
        return call;
    }

    /** No ring plays on. */
    private static void assertSilent() {
        assertFalse(players.isEmpty());
        for (MediaPlayer player : players) {
            assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        }
    }

    /** Of the recorded replies, the one picked is the one the bell uses; a long-pressed one is deleted. */
    @Test
    public void repliesArePickedAndDeleted() throws Exception {
        LiveSteps.accountWithCamera(3);
        Activity page = openVoiceReplies();
        record(page, "Coming");
        record(page, "Leave it");

        AccountSteps.press(DevSetSteps.rowWithText(page.getWindow().getDecorView(), "Leave it", R.id.item_select)
                .findViewById(R.id.item_select));
        AppHost.run(2000);
        JSONArray replies = replies();

        for (int i = 0; i < replies.length(); i++) {
            JSONObject reply = replies.getJSONObject(i);
            assertEquals(reply.getString("name"), "Leave it".equals(reply.getString("name")) ? 1 : 0, reply.getInt("use"));
        }

        AccountSteps.enabled(AccountSteps.shown(DevSetSteps.rowWithText(page.getWindow().getDecorView(), "Coming", R.id.item_select)
                .findViewById(R.id.item_select))).performLongClick();
        AppHost.run(500);
        AccountSteps.confirm();
        AppHost.run(3000);
        assertEquals(1, replies().length());
        assertEquals("Leave it", replies().getJSONObject(0).getString("name"));
        assertFalse(AppHost.visibleTexts(page).contains("Coming"));
    }

    /** Signed in, the doorbell's live view, its settings, and their voice replies page. */
    private static Activity openVoiceReplies() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity settings = DevSetSteps.openSettings(LiveSteps.login());
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_voice));
        AppHost.run(2000);
        return AppHost.current();
    }

    /** Records a short reply on the add page, names and uploads it. */
    private static void record(Activity page, String name) throws Exception {
        AccountSteps.click(page, R.id.btn_add_message);
        AppHost.run(2000);
        AccountSteps.click(page, R.id.btn_record);
        AppHost.run(1500);
        AccountSteps.click(page, R.id.btn_record);
        AppHost.run(1000);
        ((EditText) AccountSteps.find(page, R.id.edit_name)).setText(name);
        AccountSteps.click(page, R.id.btn_upload);
        long end = System.currentTimeMillis() + 10000;
        while (AccountSteps.shownView(page.getWindow().getDecorView(), R.id.btn_upload) != null && System.currentTimeMillis() < end) {
            AppHost.run(200);
        }
        AppHost.run(1000);
    }

    /** The doorbell's replies at the cloud. */
    private static JSONArray replies() throws Exception {
        return LiveSteps.post("/device/mediafile_get", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA, "media_type", "0").getJSONArray("data");
    }
}
