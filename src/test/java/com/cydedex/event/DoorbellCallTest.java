package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

/**
 * Job 29: the owner records a voice reply in the doorbell's settings (DS#11); when the bell is
 * pressed, the pushed call rings on the call screen and is answered with that reply.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorbellCallTest {
    @Test
    public void recordedReplyAnswersTheRingingCall() throws Exception {
        LiveSteps.accountWithCamera(3);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = LiveSteps.login();
        Activity settings = DevSetSteps.openSettings(main);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_voice));
        AppHost.run(2000);
        Activity page = AppHost.current();

        // A reply is recorded, named and uploaded; the list shows it, and the cloud keeps it.
        AccountSteps.click(page, R.id.btn_add_message);
        AppHost.run(2000);
        AccountSteps.click(page, R.id.btn_record);
        AppHost.run(1500);
        AccountSteps.click(page, R.id.btn_record);
        AppHost.run(1000);
        ((EditText) AccountSteps.find(page, R.id.edit_name)).setText("Coming");
        AccountSteps.click(page, R.id.btn_upload);
        AppHost.run(3000);
        ListView list = (ListView) AccountSteps.find(page, R.id.record_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppHost.visibleTexts(page).contains("Coming"));
        JSONArray replies = LiveSteps.post("/device/mediafile_get", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA, "media_type", "0").getJSONArray("data");
        assertEquals("Coming", replies.getJSONObject(0).getString("name"));
        DevSetSteps.backToMain();

        // The bell is pressed: its event is pushed as a call, which rings on the call screen.
        JSONObject press = LiveSteps.post("/message/add", "physical_id", LiveSteps.CAMERA, "type", "11").getJSONObject("data");
        PushTest.push(press, "11");
        DoorbellCameraPlayActivity call = AppHost.runUntil(DoorbellCameraPlayActivity.class, 10000);
        AppHost.run(2000);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1, CallingController.getInstance().getCallState());
        assertTrue(shadowOf(vibrator).isVibrating());

        // The reply is picked from the sheet: the bell plays it and the call ends.
        AccountSteps.click(call, R.id.calling_tv_voice_msg);
        AppHost.run(500);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Coming", items.getAdapter().getItem(0));
        items.performItemClick(items.getChildAt(0), 0, 0);
        AppHost.run(2000);
        assertTrue(call.isDestroyed());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
