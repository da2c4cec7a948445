package com.cydedex.adddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.Camera;

/**
 * Job 12: the home tab's + adds a camera by QR code. The app shows the Wi-Fi network, its password
 * and the account's adding token as a QR code; the camera reads it, joins the network and reports
 * to the cloud; the app finds it, the user names it, and it is the account's, on the home list.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeAddTest {
    private static final String NEW_CAMERA = "CAMQR00000002";

    @Test
    public void cameraThatReadsTheShownQrCodeIsNamedAndListed() throws Exception {
        LiveSteps.accountWithCamera();
        AddSteps.onWifi(AddSteps.SSID);
        MainActivity main = LiveSteps.login();
        AddDeviceActivity add = AddSteps.openAdd(main);

        AccountSteps.click(add, R.id.item_qr_code);
        AppHost.run(1000);
        AccountSteps.click(add, R.id.tv_next);          // the camera is powered up
        AppHost.run(1000);
        AccountSteps.click(add, R.id.tv_next);          // its speaker is on
        AppHost.run(1500);
        assertTrue(AppHost.visibleTexts(add).toString(), AppHost.visibleTexts(add).contains(AddSteps.SSID));
        AccountSteps.click(add, R.id.btn_next);         // this network
        AppHost.run(1500);
        AccountSteps.type(add, R.id.input_password, AddSteps.WIFI_PASSWORD);
        AccountSteps.click(add, R.id.btn_next);
        AppHost.run(3000);

        String shown = decode((ImageView) AccountSteps.find(add, R.id.iv_qrcode));
        Camera camera = new Camera(NEW_CAMERA, 0, "C1", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        camera.sawQrCode(shown);
        assertTrue(camera.isOnline());

        // the app's poll finds the camera and asks for its name
        AppHost.run(6000);
        EditText name = (EditText) AccountSteps.find(add, R.id.et_device_name);
        name.setText("Porch");
        AccountSteps.click(add, R.id.btn_next);
        AppHost.run(3000);
        JSONObject device = AddSteps.cloudDevice(NEW_CAMERA);
        assertNotNull(device);
        assertEquals("Porch", device.getString("device_name"));

        // done: the cloud service offer for the new camera; the user goes back to the home tab
        AccountSteps.click(add, R.id.btn_done);
        AppHost.runUntil(WebActivity.class, 5000).onBackPressed();
        MainActivity home = AppHost.runUntil(MainActivity.class, 5000);
        AppHost.run(3000);
        LiveSteps.showCameraRow(home);
        AddSteps.runUntilText(home, "Porch", 10000);
    }

    /** The QR code that the page shows, read as the camera's lens reads it. */
    private static String decode(ImageView view) throws Exception {
        assertTrue("no QR code shown", view.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
