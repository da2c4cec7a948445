package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cydedex.account.AccountSteps;
import com.cydedex.http.ApiUrls;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.playback.BasePlayFragment;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cloud.CloudServer;

/**
 * Steps of the live and playback tests: an account that owns one camera on the cloud stand-in,
 * the signed-in start, and the home list's play buttons.
 */
public final class LiveSteps {
    public static final String EMAIL = "viewer@example.com";
    public static final String PASSWORD = "secret123";
    public static final String CAMERA = "CAM0000000001";

    private LiveSteps() {
    }

    /** Starts the cloud stand-in with an account (registered as the app registers) that owns a camera. */
    public static void accountWithCamera() throws Exception {
        accountWithCamera(0);
    }

    /** As accountWithCamera, with a camera of the given device type (reported by the camera before it is added). */
    public static void accountWithCamera(int deviceType) throws Exception {
        CloudServer.start(CloudServer.DEFAULT_PORT);
        CloudServer.reset();
        String password = CryptoUtil.md5(PASSWORD);
        String verifyId = post("/user/send_verification", "email", EMAIL).getString("verify_id");
        post("/user/register", "email", EMAIL, "verify_id", verifyId, "verify_code", CloudServer.lastCode(EMAIL),
                "password", password);
        String token = post("/user/user_login", "email", EMAIL, "password", password).getString("token");
        if (deviceType != 0) {
            CloudServer.deviceOnline(CloudServer.userId(EMAIL), CAMERA, deviceType, "");
        }
        post("/device/device_add", "token", token, "physical_id", CAMERA);
    }

    /** Another camera added to the account (named by its id). */
    public static void addCamera(String physicalId) throws Exception {
        String token = post("/user/user_login", "email", EMAIL, "password", CryptoUtil.md5(PASSWORD)).getString("token");
        post("/device/device_add", "token", token, "physical_id", physicalId);
    }

    /** As accountWithCamera, with a camera that records to the cloud on a trial plan and has an event recorded. */
    public static void accountWithCloudCamera() throws Exception {
        accountWithCamera();
        String token = post("/user/user_login", "email", EMAIL, "password", CryptoUtil.md5(PASSWORD)).getString("token");
        post("/device/storageplan", "token", token, "physical_id", CAMERA, "pay_type", "0");
        CloudServer.deviceEvent(CAMERA, 1, null);
    }

    /**
     * Signs in with the app's own login (as the e-mail login page does), then starts the app: the
     * saved login takes Splash straight to the home tab.
     */
    public static MainActivity login() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApiUrls.updateHosts(JsonUtil.readRawJsonObject(app, R.raw.default_host));
        // a new process, whatever an earlier test's app had under way (the tests share one JVM)
        AccountSteps.restart();
        final int[] result = {-1};
        LoginManager.loginWithEmailVerify(EMAIL, PASSWORD, "", "", (ret, json) -> result[0] = ret);
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == -1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        if (!ResponseUtils.isSuccess(result[0])) {
            throw new AssertionError("login answered " + result[0]);
        }
        // A returning user: the guide of this version was already shown.
        CommonPrefs.putInt("key_show_app_guide_by_version_code", CydedexApp.getVersionCode());
        CommonPrefs.putBoolean("key_show_home_guide", true);
        CommonPrefs.putBoolean("key_show_home_group_guide", true);
        AppHost.launch(3000);
        MainActivity main = AppHost.runUntil(MainActivity.class, 15000);
        AppHost.run(3000);
        return main;
    }

    /** Taps a play button (ll_play_live or ll_play_back) of the camera's row on the home tab. */
    public static CameraPlayActivity open(MainActivity main, int buttonId) throws Exception {
        showCameraRow(main);
        AccountSteps.click(main, buttonId);
        return AppHost.runUntil(CameraPlayActivity.class, 10000);
    }

    /**
     * Scrolls the home list down to the camera's row, as the user would: on a small screen the
     * list's header (scene modes, banner) fills the view and the rows below it are not made yet.
     */
    public static void showCameraRow(MainActivity main) throws Exception {
        if (main.findViewById(R.id.ll_play_live) != null) {
            return;
        }
        ListView list = main.findViewById(R.id.dev_list);
        if (list != null && list.getAdapter() != null) {
            list.setSelection(list.getHeaderViewsCount());
            AppHost.run(500);
        }
    }

    /** Runs the app until the page that the play screen shows is playing, or fails. */
    public static BasePlayFragment runUntilPlaying(CameraPlayActivity play, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object page = play.getFragment();
            if (page instanceof BasePlayFragment && ((BasePlayFragment) page).isPlaying()) {
                return (BasePlayFragment) page;
            }
            AppHost.run(200);
        }
        throw new AssertionError("not playing: " + play.getFragment());
    }

    /** A form POST to the cloud stand-in; fails unless it answers ok. */
    public static JSONObject post(String path, String... params) throws Exception {
        JSONObject reply = AccountSteps.call(path, params);
        if (!"ok".equals(reply.optString("result"))) {
            throw new AssertionError(path + " answered " + reply);
        }
        return reply;
    }
}
