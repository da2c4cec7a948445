package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import cloud.CloudServer;

/**
 * Steps of the live and playback tests: an account that owns one camera on the cloud stand-in,
 * the signed-in start, and the home list's play buttons.
 */
public final class LiveSteps {
    static final String EMAIL = "viewer@example.com";
    static final String PASSWORD = "secret123";
    public static final String CAMERA = "CAM0000000001";

    private LiveSteps() {
    }

    /** Starts the cloud stand-in with an account (registered as the app registers) that owns a camera. */
    public static void accountWithCamera() throws Exception {
        CloudServer.start(CloudServer.DEFAULT_PORT);
        CloudServer.reset();
        String password = CryptoUtil.md5(PASSWORD);
        String verifyId = post("/user/send_verification", "email", EMAIL).getString("verify_id");
        post("/user/register", "email", EMAIL, "verify_id", verifyId, "verify_code", CloudServer.lastCode(EMAIL),
                "password", password);
        String token = post("/user/user_login", "email", EMAIL, "password", password).getString("token");
        post("/device/device_add", "token", token, "physical_id", CAMERA);
    }

    /**
     * Signs in with the app's own login (as the e-mail login page does), then starts the app: the
     * saved login takes Splash straight to the home tab.
     */
    public static MainActivity login() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApiUrls.updateHosts(JsonUtil.readRawJsonObject(app, R.raw.default_host));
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
        AppHost.launch(3000);
        MainActivity main = AppHost.runUntil(MainActivity.class, 15000);
        AppHost.run(3000);
        return main;
    }

    /** Taps a play button (ll_play_live or ll_play_back) of the camera's row on the home tab. */
    static CameraPlayActivity open(MainActivity main, int buttonId) throws Exception {
        showCameraRow(main);
        click(main, buttonId);
        return AppHost.runUntil(CameraPlayActivity.class, 10000);
    }

    /**
     * Scrolls the home list down to the camera's row, as the user would: on a small screen the
     * list's header (scene modes, banner) fills the view and the rows below it are not made yet.
     */
    static void showCameraRow(MainActivity main) throws Exception {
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
    static BasePlayFragment runUntilPlaying(CameraPlayActivity play, long millis) throws Exception {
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

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
        }
        view.performClick();
    }

    /** A form POST to the cloud stand-in; fails unless it answers ok. */
    public static JSONObject post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudServer.DEFAULT_PORT + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
        if (!"ok".equals(reply.optString("result"))) {
            throw new AssertionError(path + " answered " + reply);
        }
        return reply;
    }
}
