package com.cydedex.adddev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

/** Steps of the add-device tests: the phone on a Wi-Fi network, the add screen, the cloud's device. */
public final class AddSteps {
    public static final String SSID = "HomeNet";
    static final String WIFI_PASSWORD = "wifipass99";

    private AddSteps() {
    }

    /** The phone is on the named Wi-Fi network (location on and allowed, so the app may read its name). */
    public static void onWifi(String ssid) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the phone plays the pages' voice prompts: each clip lasts half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** From the home tab's + to the add screen's menu. */
    public static AddDeviceActivity openAdd(MainActivity main) throws Exception {
        AccountSteps.click(main, R.id.mIv_add);
        AddDeviceActivity add = AppHost.runUntil(AddDeviceActivity.class, 5000);
        AppHost.run(1500);
        return add;
    }

    /** From the add screen's menu through the QR pages (this network, the password): the QR code shown, as read. */
    static String showQrCode(AddDeviceActivity add, String password) throws Exception {
        AccountSteps.click(add, R.id.item_qr_code);
        AppHost.run(1000);
        AccountSteps.click(add, R.id.tv_next);          // the camera is powered up
        AppHost.run(1000);
        AccountSteps.click(add, R.id.tv_next);          // its speaker is on
        AppHost.run(1500);
        assertTrue(AppHost.visibleTexts(add).toString(), AppHost.visibleTexts(add).contains(SSID));
        AccountSteps.click(add, R.id.btn_next);         // this network
        AppHost.run(1500);
        AccountSteps.type(add, R.id.input_password, password);
        AccountSteps.click(add, R.id.btn_next);
        AppHost.run(3000);
        return decode((ImageView) AccountSteps.find(add, R.id.iv_qrcode));
    }

    /** From the add screen's menu to the SmartLink Wi-Fi page of a wireless camera (powered up, one camera). */
    static void openSmartLinkWifi(AddDeviceActivity add) throws Exception {
        AccountSteps.click(add, R.id.item_smart_link);
        AppHost.run(500);
        AccountSteps.click(add, R.id.item_smart_link_wireless_device);
        AppHost.run(3000);
        AccountSteps.click(add, R.id.btn_submit);       // powered up
        AppHost.run(1000);
        AccountSteps.click(add, R.id.btn_submit);       // one camera
        AppHost.run(1500);
    }

    /** On the SmartLink Wi-Fi page: this network with the password, connect. */
    static void sendSmartLink(AddDeviceActivity add, String password) throws Exception {
        assertTrue(AppHost.visibleTexts(add).toString(), AppHost.visibleTexts(add).contains(SSID));
        ((EditText) AccountSteps.find(add, R.id.tv_wifi_password)).setText(password);
        AccountSteps.click(add, R.id.btn_submit);
        AppHost.run(1000);
    }

    /** The account's device of this id as the cloud lists it, or null. */
    public static JSONObject cloudDevice(String physicalId) throws Exception {
        JSONArray list = AccountSteps.call("/device/device_list", "token", LoginManager.getToken()).getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (physicalId.equals(list.getJSONObject(i).getString("physical_id"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs the app until the activity shows the text, or fails. */
    static void runUntilText(Activity activity, String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (AppHost.visibleTexts(activity).contains(text)) {
                return;
            }
            AppHost.run(200);
        }
        throw new AssertionError("no " + text + " in " + AppHost.visibleTexts(activity));
    }

    /**
     * The QR code that the page shows, read from the image itself (its one-module margin makes the
     * reader's search for the code miss it for some tokens, so the whole image is read as the code).
     */
    static String decode(ImageView view) throws Exception {
        assertTrue("no QR code shown", view.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
