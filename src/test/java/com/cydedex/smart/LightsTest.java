package com.cydedex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.LiveSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.support.widget.LightGrayImageView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.light.LightScheduleActivity;
import com.cydedex.ui.light.LightScheduleSetActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * A lamp camera's settings open the light control (item 18); the user turns the light on,
 * sets its brightness, picks a colour and the theme and turns it off again, and the cloud keeps
 * each state. Its light schedule
 * (item 9) is switched on and set, and kept; a camera's night light (item 5) takes its colour and
 * mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    /** DeviceCapacityInitializer: type 6, the lamp camera, has the light control item. */
    private static final int LAMP = 6;

    @Test
    public void lightTurnsOnTakesBrightnessColourAndThemeAndTurnsOff() throws Exception {
        Activity settings = DevSetSteps.openSettings(LAMP);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_light_ctrl));
        LightControlActivity light = AppHost.runUntil(LightControlActivity.class, 5000);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(light).contains(light.getString(R.string.light_switch_turn_on)));

        AccountSteps.click(light, R.id.tv_turn_off);
        AppHost.run(2000);
        assertEquals(1, DevSetSteps.cloudCamera().optInt("light_switch"));
        assertTrue(AccountSteps.find(light, R.id.tv_sun_light).isSelected());

        // white light at about half brightness: a tap in the middle of the bar
        AccountSteps.tap(AccountSteps.find(light, R.id.bb_brightness));
        AppHost.run(2000);
        int brightness = DevSetSteps.cloudCamera().optInt("light_brightness");
        assertTrue(String.valueOf(brightness), brightness > 100 && brightness < 160);
        assertEquals(light.getString(R.string.text_color_fragment_brightness, String.valueOf(brightness * 100 / 255)) + "%",
                ((TextView) AccountSteps.find(light, R.id.tv_brightness)).getText().toString());

        // colour: the white light goes off, the colour template's colour (the first, not black) comes on
        String first = new JSONObject(DevSetSteps.cloudCamera().getString("color_template_list")).getString("1");
        AccountSteps.click(light, R.id.tv_color);
        AppHost.run(2000);
        JSONObject coloured = DevSetSteps.cloudCamera();
        assertEquals(2, coloured.optInt("white_switch"));
        assertEquals(1, coloured.optInt("color_template_id"));
        assertEquals(first, coloured.optString("rgb"));
        assertNotEquals("0,0,0", first);
        assertTrue(AccountSteps.find(light, R.id.tv_color).isSelected());

        AccountSteps.click(light, R.id.tv_theme);
        AppHost.run(2000);
        JSONObject lamp = DevSetSteps.cloudCamera();
        assertEquals(2, lamp.optInt("white_switch"));
        assertEquals(49, lamp.optInt("theme_id"));
        assertEquals(1, lamp.optInt("breathe_switch"));
        assertEquals(1, lamp.optInt("light_switch"));
        assertTrue(AccountSteps.find(light, R.id.tv_theme).isSelected());

        AccountSteps.click(light, R.id.tv_turn_off);
        AppHost.run(2000);
        assertEquals(2, DevSetSteps.cloudCamera().optInt("light_switch"));
        assertTrue(AppHost.visibleTexts(light).contains(light.getString(R.string.light_switch_turn_on)));
    }

    /** The home list: the lamp camera's row has the light button, which opens the light control. */
    @Test
    public void homeRowLightButtonOpensTheLightControl() throws Exception {
        LiveSteps.accountWithCamera(LAMP);
        MainActivity main = LiveSteps.login();
        LiveSteps.showCameraRow(main);
        AccountSteps.click(main, R.id.ll_light);
        AppHost.runUntil(LightControlActivity.class, 5000);
    }

    @Test
    public void lightScheduleIsKeptAndShownAgain() throws Exception {
        Activity settings = DevSetSteps.openSettings(LAMP);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_light_schedule));
        LightScheduleActivity schedule = AppHost.runUntil(LightScheduleActivity.class, 5000);
        AppHost.run(2000);
        AccountSteps.tap(AccountSteps.find(schedule, R.id.switch_content).findViewById(R.id.toggle_btn));
        AppHost.run(2000);
        assertEquals(1, DevSetSteps.cloudCamera().optInt("light_schedule"));

        AccountSteps.click(schedule, R.id.sunrise_schedule_item);
        LightScheduleSetActivity set = AppHost.runUntil(LightScheduleSetActivity.class, 5000);
        AppHost.run(1000);
        CustomTimePicker picker = (CustomTimePicker) AccountSteps.find(set, R.id.time_picker);
        // on at 7 pm: the hour hand on 7 (the panel reports its angle, 0 at 3 o'clock), then PM
        AccountSteps.click(set, R.id.item_turn_on);
        picker.onAngleChanged(true, (float) Math.toRadians(120));
        AccountSteps.click(set, R.id.ctv_pm);
        // off at 6 am
        AccountSteps.click(set, R.id.item_turn_off);
        picker.onAngleChanged(true, (float) Math.toRadians(90));
        AccountSteps.click(set, R.id.text_right);
        AppHost.runUntil(LightScheduleActivity.class, 5000);
        AppHost.run(1000);
        JSONArray kept = LiveSteps.post("/device/schedule_get", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA, "flag", "16").getJSONArray("data");
        assertEquals(1, kept.length());
        assertEquals("[06:00, 19:00]", new TreeSet<>(Arrays.asList(kept.getJSONObject(0).getString("on_at"),
                kept.getJSONObject(0).getString("off_at"))).toString());

        // the schedule page, opened again, shows the times the cloud keeps
        schedule.onBackPressed();
        AppHost.run(2000);
        DevSetSteps.tapGridCell(AppHost.current(), R.id.items_conatiner, settings.getString(R.string.txt_setting_item_light_schedule));
        LightScheduleActivity again = AppHost.runUntil(LightScheduleActivity.class, 5000);
        AppHost.run(2000);
        assertEquals("06:00AM", ((TextView) again.findViewById(R.id.sunrise_time)).getText().toString());
        assertEquals("07:00PM", ((TextView) again.findViewById(R.id.sunset_time)).getText().toString());
    }

    @Test
    public void nightLightTakesItsColourAndTurnsOffAfterAMinute() throws Exception {
        // "3d": extend bit 28, a night light
        Activity settings = DevSetSteps.openSettings("31:5f:3d");
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_night_light_settings));
        AppHost.run(2000);
        Activity page = AppHost.current();
        AccountSteps.click(page, R.id.ll_light_color_green);
        AppHost.run(2000);
        assertEquals(1, DevSetSteps.cloudCamera().optInt("light_color"));
        assertTrue(AccountSteps.find(page, R.id.ll_light_color_green).isSelected());

        AccountSteps.click(page, R.id.tv_light_mode_auto);
        AppHost.run(2000);
        AccountSteps.click(page, R.id.tv_turn_off_after_60s);
        AppHost.run(2000);
        JSONObject camera = DevSetSteps.cloudCamera();
        assertEquals(2, camera.optInt("light_mode"));
        assertEquals(60, camera.optInt("light_off_after"));
        assertTrue(AccountSteps.find(page, R.id.tv_turn_off_after_60s).isSelected());
    }

    /** The theme list's image, tapped before it has an image (not loaded yet, or cleared): the tap counts. */
    @Test
    public void themeImageTakesATapWithoutAnImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LightGrayImageView image = new LightGrayImageView(activity);
        activity.setContentView(image);
        List<String> taps = new ArrayList<>();
        image.setOnClickListener(v -> taps.add("tap"));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[tap]", taps.toString());
    }
}
