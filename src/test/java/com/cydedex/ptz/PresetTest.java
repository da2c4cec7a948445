package com.cydedex.ptz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19: a preset made on the device settings' preset page, bound to the camera's door sensor,
 * is kept by the camera and listed again on that page.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    @Test
    public void savedPresetIsListed() throws Exception {
        // The camera has presets ("3a", extend bit 25) and takes them at once ("46", supply bit 5);
        // a door sensor is joined to it.
        Activity settings = DevSetSteps.openSettings("3a:46:5f");
        LiveSteps.post("/device/relation_bind", "token", LoginManager.getToken(), "hub_id", LiveSteps.CAMERA,
                "list", "[{\"physical_id\":\"ACC0000000001\",\"device_type\":3,\"device_name\":\"Front door\"}]");
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_preset));
        AppHost.run(2000);
        Activity page = AppHost.current();
        AccountSteps.find(page, R.id.iv_footer_add).performClick();
        AppHost.run(3000);

        page = AppHost.current();
        // The only free accessory is chosen for the new preset.
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains("Front door"));
        ((EditText) AccountSteps.find(page, R.id.et_preset_name)).setText("Porch");
        AccountSteps.find(page, R.id.text_right).performClick();
        AppHost.run(4000);

        // Back on the preset page, the list read from the cloud holds the preset.
        page = AppHost.current();
        View title = AccountSteps.shownView(page.getWindow().getDecorView(), R.id.tv_item_title);
        assertNotNull("no preset listed on " + AppHost.visibleTexts(page), title);
        assertEquals("Porch", ((TextView) title).getText().toString());
    }
}
