package com.cydedex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.ui.light.LightControlActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 37: a lamp camera's settings open the light control (item 18); the user turns the light on,
 * picks the theme and turns it off again, and the cloud keeps each state.
 */
@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    /** DeviceCapacityInitializer: type 6, the lamp camera, has the light control item. */
    private static final int LAMP = 6;

    @Test
    public void lightTurnsOnTakesTheThemeAndTurnsOff() throws Exception {
        Activity settings = DevSetSteps.openSettings(LAMP);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_light_ctrl));
        LightControlActivity light = AppHost.runUntil(LightControlActivity.class, 5000);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(light).contains(light.getString(R.string.light_switch_turn_on)));

        AccountSteps.click(light, R.id.tv_turn_off);
        AppHost.run(2000);
        assertEquals(1, DevSetSteps.cloudCamera().optInt("light_switch"));
        assertTrue(AccountSteps.find(light, R.id.tv_sun_light).isSelected());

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
}
