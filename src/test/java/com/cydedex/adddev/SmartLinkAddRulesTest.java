/*
 * Runs the SmartLink search with no camera listening and advances the main looper's clock to check
 * its timeout rule. After the first 100 s miss there is no cancel button yet, and confirming the
 * dialog starts a second send. A second 100 s miss brings up the view that holds btn_cancel. The
 * system property is JVM-wide, so the finally block clears it before later tests run.
 */
package com.cydedex.adddev;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The rule of the SmartLink search: no camera in 100 s offers one more try, a second miss is a failure. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkAddRulesTest {
    @Test
    public void noCameraOffersARetryThenFails() throws Exception {
        LiveSteps.accountWithCamera();
        AddSteps.onWifi(AddSteps.SSID);
        System.setProperty("cydedex.device.id", LiveSteps.CAMERA);
        try {
            AddDeviceActivity add = AddSteps.openAdd(LiveSteps.login());
            AddSteps.openSmartLinkWifi(add);
            AddSteps.sendSmartLink(add, AddSteps.WIFI_PASSWORD);    // no camera hears it

            // idleFor runs every delayed main-thread task that falls due within 100 s, so the
            // search's timeout fires without real waiting; AppHost.run then lets the resulting
            // screen settle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            AppHost.run(1000);
            assertNull(AccountSteps.shownView(add.getWindow().getDecorView(), R.id.btn_cancel));
            AccountSteps.confirm();                                 // try again
            AppHost.run(1500);
            AddSteps.sendSmartLink(add, AddSteps.WIFI_PASSWORD);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            AppHost.run(1500);
            assertNotNull(AccountSteps.shownView(add.getWindow().getDecorView(), R.id.btn_cancel));
        } finally {
            System.clearProperty("cydedex.device.id");
        }
    }
}
