package com.cydedex.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.session.LoginManager;
import com.cydedex.http.RequestManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.PhoneLoginActivity;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cloud.CloudServer;

/** Steps of the account tests: a fresh app and cloud, an account, the e-mail login from the start. */
public final class AccountSteps {
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "secret123";
    /** The phone account: the number, and the country code of the phone pages' default country (United States). */
    static final String PHONE = "5550100";
    static final String REGION = "1";

    private AccountSteps() {
    }

    /**
     * An empty cloud stand-in and an app that has no login in memory, as a new process would
     * start (the tests share one JVM, and LoginManager keeps the login in a static field).
     */
    static void fresh() throws Exception {
        CloudServer.start(CloudServer.DEFAULT_PORT);
        CloudServer.reset();
        restart();
    }

    /**
     * The app's memory of the login is dropped, as when its process ends, with the logins and
     * requests that it had under way; what it saved stays.
     */
    public static void restart() throws Exception {
        Field info = LoginManager.class.getDeclaredField("loginInfo");
        info.setAccessible(true);
        info.set(null, null);
        LoginManager.clearPendingRequests();
        RequestManager.release();
    }

    /** A registered account, made through the stand-in's API as the app registers. */
    static void account() throws Exception {
        String verifyId = post("/user/send_verification", "email", EMAIL).getString("verify_id");
        post("/user/register", "email", EMAIL, "verify_id", verifyId, "verify_code", CloudServer.lastCode(EMAIL),
                "password", CryptoUtil.md5(PASSWORD));
    }

    /** A registered phone account, made through the stand-in's API with the texted code. */
    static void phoneAccount() throws Exception {
        String verifyId = post("/user/forget_passwd", "phone_region", REGION, "phone_number", PHONE, "verify_type", "1")
                .getString("verify_id");
        post("/user/register", "phone_region", REGION, "phone_number", PHONE, "verify_id", verifyId,
                "verify_code", CloudServer.lastCode(REGION + "-" + PHONE), "password", CryptoUtil.md5(PASSWORD));
    }

    /** From the start page to the phone login page. */
    static PhoneLoginActivity openPhoneLogin() throws Exception {
        Activity start = AppHost.runUntil(StartActivity.class, 8000);
        click(start, R.id.btn_login);
        AppHost.run(300);
        click(start, R.id.login_tv_phone);
        return AppHost.runUntil(PhoneLoginActivity.class, 5000);
    }

    /** Types the number after the country code that the phone field shows. */
    static void typePhone(Activity activity, String number) {
        ((InputEditTextView) find(activity, R.id.ce_phone_num)).getEditText().append(number);
    }

    /** From the start page to the e-mail login page. */
    static EmailLoginActivity openLogin() throws Exception {
        Activity start = AppHost.runUntil(StartActivity.class, 8000);
        click(start, R.id.btn_login);
        AppHost.run(300);
        click(start, R.id.login_tv_email);
        return AppHost.runUntil(EmailLoginActivity.class, 5000);
    }

    /** Logs in from the start page with the account and waits for the main screen. */
    static MainActivity login(String password) throws Exception {
        EmailLoginActivity login = openLogin();
        type(login, R.id.login_edit_email, EMAIL);
        type(login, R.id.login_edit_password, password);
        click(login, R.id.login_btn_submit);
        return main();
    }

    /** Waits for the main screen. On the first start the guide comes first: it is paged to its end and left. */
    static MainActivity main() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Activity shown = AppHost.current();
            if (shown instanceof MainActivity) {
                AppHost.run(1000);
                // The first start's home guide lies over the screen: its tips are tapped through.
                View home = shown.findViewById(R.id.activity_main);
                ViewGroup screen = (ViewGroup) home.getParent();
                for (View tip; (tip = screen.getChildAt(screen.getChildCount() - 1)) != home && tip.findViewById(R.id.mIv) != null; ) {
                    press(tip);
                    AppHost.run(300);
                }
                return (MainActivity) shown;
            }
            if (shown instanceof IntroduceActivity) {
                ViewPager pager = shown.findViewById(R.id.view_pager);
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                AppHost.run(300);
                click(shown, R.id.tv_experience_now);
            }
            AppHost.run(100);
        }
        throw new AssertionError("expected MainActivity, showing " + AppHost.current());
    }

    /** A new account signed in, then the Me tab's item: the page that it opens. */
    public static Activity openFromMe(int item) throws Exception {
        fresh();
        account();
        AppHost.launch(1000);
        MainActivity main = login(PASSWORD);
        click(main, R.id.riv_me);
        AppHost.run(1000);
        click(main, item);
        Activity page = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(1000);
        return page;
    }

    /** The view with the id that shows on the screen (pages of a pager share ids). */
    public static View shownView(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownView(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void type(Activity activity, int id, String text) {
        ((InputEditTextView) find(activity, id)).getEditText().setText(text);
    }

    /** A tap on the view with the id that shows; a LoadingBtn takes taps on its text. */
    public static void click(Activity activity, int id) throws Exception {
        View view = shownView(activity.getWindow().getDecorView(), id);
        for (long end = System.currentTimeMillis() + 3000; view == null && System.currentTimeMillis() < end; ) {
            AppHost.run(100);
            view = shownView(activity.getWindow().getDecorView(), id);
        }
        if (view == null) {
            throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
        }
        if (view instanceof LoadingBtn) {
            view = view.findViewById(R.id.loading_btn_txt);
        }
        press(view);
    }

    /**
     * A click as the user makes it: only on a view that shows on the screen, with a width and a
     * height, and that is enabled (a finger's tap on a greyed-out one does nothing).
     */
    public static void press(View view) throws Exception {
        enabled(shown(view)).performClick();
    }

    /** A tap on the action of the page's title bar for the menu item with the id, where it shows. */
    public static void pressAction(Activity activity, int itemId) throws Exception {
        View action = action(activity.getWindow().getDecorView(), itemId);
        for (long end = System.currentTimeMillis() + 3000; action == null && System.currentTimeMillis() < end; ) {
            AppHost.run(100);
            action = action(activity.getWindow().getDecorView(), itemId);
        }
        press(action);
    }

    private static View action(View root, int itemId) {
        if (root instanceof ActionMenuItemView && ((ActionMenuItemView) root).getItemData().getItemId() == itemId) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = action(((ViewGroup) root).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list's row at the adapter position, tapped where it shows. */
    public static void pressItem(AdapterView<?> list, int position) throws Exception {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            throw new AssertionError("row " + position + " of " + list + " is not on the screen");
        }
        shown(row);
        // A finger's tap picks a row only of a list that is enabled, and only a row that its adapter enables.
        for (long end = System.currentTimeMillis() + 3000; !rowEnabled(list, position) && System.currentTimeMillis() < end; ) {
            AppHost.run(100);
        }
        if (!rowEnabled(list, position)) {
            throw new AssertionError("row " + position + " of " + list + " is not enabled");
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static boolean rowEnabled(AdapterView<?> list, int position) {
        return list.isEnabled() && (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position));
    }

    /** The view, once it shows on the screen with a width and a height (the user waits a little for that); else the test fails. */
    public static View shown(View view) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; !showing(view) && System.currentTimeMillis() < end; ) {
            AppHost.run(100);
        }
        if (!showing(view)) {
            throw new AssertionError("not shown on the screen: " + (view == null ? null : view.getClass().getSimpleName()
                    + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")));
        }
        return view;
    }

    /** The view, once it is enabled (the user waits a little for that); else the test fails. */
    public static View enabled(View view) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; !view.isEnabled() && System.currentTimeMillis() < end; ) {
            AppHost.run(100);
        }
        if (!view.isEnabled()) {
            throw new AssertionError("not enabled: " + view.getClass().getSimpleName()
                    + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : ""));
        }
        return view;
    }

    private static boolean showing(View view) {
        return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /** Taps the positive button of the dialog that shows last. */
    public static void confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        press(ok);
    }

    /** A finger put down and lifted on the middle of the view. */
    public static void tap(View view) throws Exception {
        shown(view);
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** The view with the id that shows, else the first one (a page behind may hold the same ids). */
    public static View find(Activity activity, int id) {
        View view = shownView(activity.getWindow().getDecorView(), id);
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
        }
        return view;
    }

    /** A form POST to the cloud stand-in; fails unless it answers ok. */
    public static JSONObject post(String path, String... params) throws Exception {
        JSONObject reply = call(path, params);
        if (!"ok".equals(reply.optString("result"))) {
            throw new AssertionError(path + " answered " + reply);
        }
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : reply;
    }

    /** A form POST to the cloud stand-in, and its answer. */
    public static JSONObject call(String path, String... params) throws Exception {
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
        return new JSONObject(bytes.toString("UTF-8"));
    }
}
