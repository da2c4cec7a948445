package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.account.AccountSteps;
import com.cydedex.cruise.CruiseAddActivity;
import com.cydedex.cruise.CruiseDeleteActivity;
import com.cydedex.cruise.CruiseEditActivity;
import com.cydedex.cruise.CruiseFavouriteActivity;
import com.cydedex.cruise.CruiseSettingActivity;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.LiveCruiseFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The live button of a cruise camera (device type 37) opens the cruise live page, which
 * plays. (Its media bar's privacy button shows only in feature-list builds, which this is not.)
 * Its cruise settings: favourites added on the favourites page are kept by the camera and listed,
 * and one renamed from its row is listed by its new name;
 * the mode and the interval chosen there are kept; the favourite positions mode shows the
 * camera's favourites, whose Edit in the bar deletes one (Cancel in its confirm keeps it).
 */
@RunWith(RobolectricTestRunner.class)
public class CruiseLiveTest {
    @Test
    public void cruiseCameraPlaysOnItsCruisePage() throws Exception {
        LiveSteps.accountWithCamera(37);
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 15000);

        assertTrue(page instanceof LiveCruiseFragment);

        // Its cruise settings, from the settings button of the bar: mode A and a 30 s interval are
        // kept by the cloud and shown again when the page opens anew.
        AccountSteps.pressAction(play, R.id.item_menu_setting);
        AppHost.run(3000);
        String title = play.getString(R.string.txt_title_cruise_auto);
        DevSetSteps.tapGridCell(AppHost.current(), R.id.items_conatiner, title);
        CruiseSettingActivity cruise = AppHost.runUntil(CruiseSettingActivity.class, 5000);
        AppHost.run(2000);
        // Three favourite positions, each added from the favourites page: ADD, a name, save; the
        // camera keeps it and the page lists it from the cloud.
        AccountSteps.click(cruise, R.id.mItemFavorite);
        Activity favourites = AppHost.runUntil(CruiseFavouriteActivity.class, 5000);
        AppHost.run(2000);
        for (String name : new String[]{"Door", "Gate", "Yard"}) {
            AccountSteps.click(favourites, R.id.mBtnAdd);
            Activity add = AppHost.runUntil(CruiseAddActivity.class, 5000);
            AppHost.run(2000);
            AccountSteps.type(add, R.id.mEditName, name);
            AccountSteps.click(add, R.id.text_right);
            AppHost.run(3000);
            assertSame(favourites, AppHost.current());
            assertTrue(AppHost.visibleTexts(favourites).toString(), AppHost.visibleTexts(favourites).contains(name));
        }
        // One renamed from its row: the edit page, a new name, save; the camera renames it and the page lists it.
        AccountSteps.press(DevSetSteps.rowWithText(favourites.getWindow().getDecorView(), "Door", R.id.tv_item));
        Activity edit = AppHost.runUntil(CruiseEditActivity.class, 5000);
        AppHost.run(2000);
        AccountSteps.type(edit, R.id.mEditName, "Porch");
        AccountSteps.click(edit, R.id.text_right);
        AppHost.run(3000);
        assertSame(favourites, AppHost.current());
        assertTrue(AppHost.visibleTexts(favourites).toString(), AppHost.visibleTexts(favourites).contains("Porch"));
        assertFalse(AppHost.visibleTexts(favourites).contains("Door"));
        favourites.onBackPressed();
        AppHost.run(2000);
        AccountSteps.click(cruise, R.id.mItemA);
        AppHost.run(2000);
        AccountSteps.click(cruise, R.id.mRl_interval);
        AppHost.run(1000);
        Dialog interval = ShadowDialog.getLatestDialog();
        AccountSteps.press(interval.findViewById(R.id.mRl2));
        AccountSteps.press(interval.findViewById(R.id.mTvConfirm));
        AppHost.run(2000);

        assertEquals(1, DevSetSteps.cloudCamera().getInt("cruise_mode"));
        JSONObject plan = LiveSteps.post("/device/schedule_get", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA, "schedule_type", "7").getJSONArray("data").getJSONObject(0);
        assertEquals(30, plan.getInt("interval"));
        cruise.onBackPressed();
        AppHost.run(2000);
        DevSetSteps.tapGridCell(AppHost.current(), R.id.items_conatiner, title);
        cruise = AppHost.runUntil(CruiseSettingActivity.class, 5000);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(cruise).toString(), AppHost.visibleTexts(cruise).contains("30s"));
        // Mode A has no favourite positions to show.
        assertFalse(cruise.findViewById(R.id.mItemFavorite).isShown());

        // the favourite positions mode, then its list; the bar's Edit: one ticked, kept on Cancel, then deleted
        AccountSteps.click(cruise, R.id.mItemB);
        AppHost.run(2000);
        AccountSteps.click(cruise, R.id.mItemFavorite);
        favourites = AppHost.runUntil(CruiseFavouriteActivity.class, 5000);
        AppHost.run(2000);
        AccountSteps.pressAction(favourites, Menu.FIRST + 11);
        Activity delete = AppHost.runUntil(CruiseDeleteActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.press(DevSetSteps.rowWithText(delete.getWindow().getDecorView(), "Gate", R.id.mCb).findViewById(R.id.mCb));
        AccountSteps.click(delete, R.id.mTvDelete);
        AppHost.run(500);
        AccountSteps.press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        AppHost.run(2000);
        assertSame(delete, AppHost.current());
        AccountSteps.click(delete, R.id.mTvDelete);
        AppHost.run(500);
        AccountSteps.confirm();
        AppHost.run(3000);

        assertSame(favourites, AppHost.current());
        assertFalse(AppHost.visibleTexts(favourites).contains("Gate"));
        assertTrue(AppHost.visibleTexts(favourites).contains("Yard"));
        assertEquals(2, LiveSteps.post("/device/preset_pos_list", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA).getJSONArray("data").length());
    }
}
