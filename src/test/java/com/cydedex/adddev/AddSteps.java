package com.cydedex.adddev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Steps of the add-device tests: the phone on a Wi-Fi network, the add screen, the cloud's device. */
final class AddSteps {
    static final String SSID = "HomeNet";
    static final String WIFI_PASSWORD = "wifipass99";

    private AddSteps() {
    }

    /** The phone is on the named Wi-Fi network (location on and allowed, so the app may read its name). */
    static void onWifi(String ssid) {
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
    static AddDeviceActivity openAdd(MainActivity main) throws Exception {
        AccountSteps.click(main, R.id.mIv_add);
        AddDeviceActivity add = AppHost.runUntil(AddDeviceActivity.class, 5000);
        AppHost.run(1500);
        return add;
    }

    /** The account's device of this id as the cloud lists it, or null. */
    static JSONObject cloudDevice(String physicalId) throws Exception {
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
}
