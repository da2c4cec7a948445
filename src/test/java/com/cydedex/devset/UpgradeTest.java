package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.service.UpgradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;

/** Upgrades of a camera's firmware and of the app. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /** A newer firmware is offered on the General page's version row and installed on the camera. */
    @Test
    public void newFirmwareIsInstalledFromTheVersionRow() throws Exception {
        Activity settings = DevSetSteps.openSettings();
        CloudServer.publishFirmware("", "1.1.0", "Sharper night video", false);
        DevSetSteps.openGeneral(settings);
        AccountSteps.press(AccountSteps.shownView(settings.getWindow().getDecorView(), R.id.item_device_version));
        UpdateDeviceActivity update = AppHost.runUntil(UpdateDeviceActivity.class, 5000);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(update).contains("Sharper night video"));

        AccountSteps.click(update, R.id.btn_update_submit);
        AppHost.run(12000);
        List<String> shown = AppHost.visibleTexts(update);
        assertTrue(shown.toString(), shown.contains(update.getString(R.string.txt_updated_succ)));
        assertFalse(shown.toString(), shown.contains(update.getString(R.string.device_updating_warn)));
        assertEquals("1.1.0", DevSetSteps.cloudCamera().getString("device_version"));

        AccountSteps.click(update, R.id.btn_update_submit);
        AppHost.run(1000);
        assertTrue(update.isDestroyed());
        assertEquals(settings, AppHost.current());
    }

    /** A forced firmware is demanded when the camera's live view opens, and installs at once. */
    @Test
    public void forcedFirmwareIsDemandedWhenTheLiveViewOpens() throws Exception {
        LiveSteps.accountWithCamera();
        CloudServer.publishFirmware("", "1.2.0", "Security fix", true);
        MainActivity main = LiveSteps.login();
        LiveSteps.open(main, R.id.ll_play_live);
        AppHost.run(2000);
        AccountSteps.confirm();
        UpdateDeviceActivity update = AppHost.runUntil(UpdateDeviceActivity.class, 5000);
        AppHost.run(1000);
        assertTrue(AppHost.visibleTexts(update).contains(update.getString(R.string.device_updating_warn)));

        AppHost.run(10000);
        assertTrue(AppHost.visibleTexts(update).contains(update.getString(R.string.txt_updated_succ)));
        assertEquals("1.2.0", DevSetSteps.cloudCamera().getString("device_version"));
    }

    /** A firmware check answered while the phone holds no stored devices still reports, with an empty list. */
    @Test
    public void firmwareCheckWithNoStoredDevicesStillReports() throws Exception {
        LiveSteps.accountWithCamera();
        LiveSteps.login();
        DeviceManager.getInstance().getDao().deleteAllItems();
        final List<List<DeviceItem>> reported = new ArrayList<>();
        DeviceManager.getInstance().checkUpgrade(LiveSteps.CAMERA, "1.0.0", (result, items) -> reported.add(items));
        AppHost.run(3000);
        assertEquals(1, reported.size());
        assertEquals(0, reported.get(0).size());
    }

    /**
     * An account marked for a forced upgrade of the app signs in: the blocking dialog's button
     * downloads the package, then offers it to the phone's installer.
     */
    @Test
    public void forcedAppUpgradeIsDownloadedAndInstalled() throws Exception {
        LiveSteps.accountWithCamera();
        CloudServer.appUpgrade(LiveSteps.EMAIL, "9.0.0");
        // the phone's shared storage is there, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LiveSteps.login();
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        AccountSteps.tap(button);
        AppHost.run(500);

        // Android runs the service that the app starts
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), download.getComponent().getClassName());
        UpgradeService service = Robolectric.buildService(UpgradeService.class, download).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 10000;
        while (!button.isEnabled() && System.currentTimeMillis() < end) {
            AppHost.run(200);
        }
        assertEquals(button.getContext().getString(R.string.force_upgrade_start_install), button.getText().toString());
        // the finished download ends the service and its ongoing notification
        assertTrue(shadowOf(service).isStoppedBySelf());

        AccountSteps.tap(button);
        // The tap's click waits for the frame that draws the button's new state, as on a phone: the
        // looper runs past it. The host drops intents for other apps, so the installer's is looked
        // for before the app runs on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertEquals("app package 9.0.0", new String(in.readAllBytes()));
        }
    }

    /** The app's own update: the Settings page's update row opens the app's page in the Play Store. */
    @Test
    public void settingsUpdateRowOpensTheStorePage() throws Exception {
        Activity settings = AccountSteps.openFromMe(R.id.item_settings);
        AccountSteps.click(settings, R.id.item_update);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=" + settings.getPackageName(), store.getDataString());
    }
}
