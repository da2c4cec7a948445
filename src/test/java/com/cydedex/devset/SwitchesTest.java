package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A switch of the device settings page (the microphone, that mutes the camera) reaches the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {
    @Test
    public void microphoneSwitchMutesTheCamera() throws Exception {
        Activity settings = DevSetSteps.openSettings();
        View row = DevSetSteps.rowWithText(settings.getWindow().getDecorView(),
                settings.getString(R.string.txt_setting_item_microphone), R.id.toggle_btn);
        assertNotNull("no microphone switch on " + AppHost.visibleTexts(settings), row);
        assertEquals(0, DevSetSteps.cloudCamera().optInt("mute", 0));

        AccountSteps.tap(row.findViewById(R.id.toggle_btn));
        AppHost.run(3000);

        assertEquals(1, DevSetSteps.cloudCamera().optInt("mute", 0));
    }
}
