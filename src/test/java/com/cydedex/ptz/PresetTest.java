package com.cydedex.ptz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.LoadingSwitch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A preset made on the device settings' preset page, bound to the camera's door sensor,
 * is kept by the camera and listed again on that page; then the rules of that page.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    @Test
    public void savedPresetIsListed() throws Exception {
        // The camera takes presets at once ("46", supply bit 5).
        Activity page = openPresetPage("3a:46:5f");
        AccountSteps.click(page, R.id.iv_footer_add);
        AppHost.run(3000);

        page = AppHost.current();
        // The only free accessory is chosen for the new preset.
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains("Front door"));
        ((EditText) AccountSteps.find(page, R.id.et_preset_name)).setText("Porch");
        AccountSteps.click(page, R.id.text_right);
        AppHost.run(4000);

        // Back on the preset page, the list read from the cloud holds the preset.
        assertEquals("[Porch]", listed(AppHost.current()));
    }

    @Test
    public void renamedPresetIsListedUnderItsNewName() throws Exception {
        // The camera already keeps a preset for the door sensor, and has reported it.
        Activity settings = openSettings("3a:46:5f");
        LiveSteps.post("/device/pt_preset_report", "token", LoginManager.getToken(), "hub_id", LiveSteps.CAMERA,
                "preset_name", "Porch", "trigger_id", "ACC0000000001");
        Activity page = openPresetPage(settings);
        AccountSteps.click(page, R.id.item_container);
        AppHost.run(3000);

        page = AppHost.current();
        EditText name = (EditText) AccountSteps.find(page, R.id.et_preset_name);
        assertEquals("Porch", name.getText().toString());
        // The sensor the preset is bound to is chosen again.
        name.setText("Gate");
        AccountSteps.click(page, R.id.text_right);
        AppHost.run(4000);

        assertEquals("[Gate]", listed(AppHost.current()));
    }

    @Test
    public void presetTurnedOffStaysOff() throws Exception {
        Activity settings = openSettings("3a:46:5f");
        LiveSteps.post("/device/pt_preset_report", "token", LoginManager.getToken(), "hub_id", LiveSteps.CAMERA,
                "preset_name", "Porch", "trigger_id", "ACC0000000001");
        Activity page = openPresetPage(settings);
        LoadingSwitch on = (LoadingSwitch) AccountSteps.find(page, R.id.ls_preset_switch);
        assertEquals(1, on.getState());

        // The sensor no longer turns the camera to the preset.
        AccountSteps.tap(on.findViewById(R.id.toggle_btn));
        AppHost.run(3000);
        JSONObject preset = LiveSteps.post("/device/pt_preset_get", "token", LoginManager.getToken(),
                "hub_id", LiveSteps.CAMERA).getJSONArray("data").getJSONObject(0);
        assertEquals(0, preset.getInt("preset_on"));

        page.onBackPressed();
        AppHost.run(2000);
        page = openPresetPage(AppHost.current());
        assertEquals(0, ((LoadingSwitch) AccountSteps.find(page, R.id.ls_preset_switch)).getState());
    }

    @Test
    public void cameraOffTheLanTakesNoPreset() throws Exception {
        // Without supply bit 5 the camera takes presets only from the phone's LAN, where the
        // search doesn't find it.
        Activity page = openPresetPage("3a:5f");
        AccountSteps.click(page, R.id.iv_footer_add);
        AppHost.run(5000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.getString(R.string.dlg_devset_povit_preset_not_inlan),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(AccountSteps.shownView(AppHost.current().getWindow().getDecorView(), R.id.et_preset_name));
    }

    /** The camera's settings, with a door sensor joined to the camera. */
    private static Activity openSettings(String capacities) throws Exception {
        // "3a": extend bit 25, a camera with presets.
        Activity settings = DevSetSteps.openSettings(capacities);
        LiveSteps.post("/device/relation_bind", "token", LoginManager.getToken(), "hub_id", LiveSteps.CAMERA,
                "list", "[{\"physical_id\":\"ACC0000000001\",\"device_type\":3,\"device_name\":\"Front door\"}]");
        return settings;
    }

    private static Activity openPresetPage(String capacities) throws Exception {
        return openPresetPage(openSettings(capacities));
    }

    private static Activity openPresetPage(Activity settings) throws Exception {
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_preset));
        AppHost.run(2000);
        return AppHost.current();
    }

    /** The preset names that the preset page lists. */
    private static String listed(Activity page) {
        ListView list = (ListView) AccountSteps.shownView(page.getWindow().getDecorView(), R.id.preset_list);
        assertNotNull("no preset listed on " + AppHost.visibleTexts(page), list);
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.tv_item_title);
            names.append(i == 0 ? "" : ", ").append(((TextView) title).getText());
        }
        return names.append(']').toString();
    }
}
