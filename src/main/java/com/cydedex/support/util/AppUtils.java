/*
 * Static helpers that reach the application context through CydedexApp to read resources, system
 * dimensions and package info, convert density units, manage soft input and read-only fields, show
 * toasts and run a service in the foreground. Every toast goes through makeToast, which keeps one
 * Toast in toastHolder and reuses it for each message. On API 26 and later, startForegroundService
 * obliges the started service to call startForeground, so startServiceCompat pairs with
 * startForegroundNotification. That method posts an ongoing notification through a channel that is
 * created once and cached in notificationChannel.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import java.lang.reflect.Method;

public class AppUtils {

    /**
     * Consumes only the Done action: it hides the keyboard for the edited view's window if the
     * input method is active, then returns true. Any other action returns false, so the default
     * editor handling still runs.
     */
    public static class HideKeyboardOnDoneListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Snapshot of the shared toast's position as it was when first created, so a later message can
     * undo a gravity change made for an earlier one.
     */
    static final class ToastHolder {
        public final Toast toast;
        public final int gravity;
        public final int xOffset;
        public final int yOffset;

        public ToastHolder(Toast toast) {
            this.toast = toast;
            gravity = toast.getGravity();
            xOffset = toast.getXOffset();
            yOffset = toast.getYOffset();
        }

        public void restorePosition() {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }

    /**
     * Null until the first toast is requested; after that it holds the single Toast that is reused
     * for every message.
     */
    private static ToastHolder toastHolder;

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * Every resource and package helper below resolves through this application context, so
     * results follow the app's configuration, not any activity's.
     */
    public static Context getContext() {
        return CydedexApp.getAppContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static int getStringId(String str) {
        return getResourceId(str, "string");
    }

    public static int getColorValue(int id) {
        return getResources().getColor(id);
    }

    public static int getDrawableId(String str) {
        return getResourceId(str, "drawable");
    }

    public static String getStringById(int id) {
        return getResources().getString(id);
    }

    /**
     * Looks up the identifier in this app's own package, so "app_name" with type "string" finds
     * R.string.app_name; an unknown name yields 0.
     */
    public static int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public static boolean getBooleanRes(int id) {
        return getResources().getBoolean(id);
    }

    public static int getNavigationBarHeight() {
        // The dimension is read from the framework package; if the identifier is not found it is
        // 0, and getDimensionPixelOffset(0) throws Resources.NotFoundException.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen",
                "android");
        return getResources().getDimensionPixelOffset(resourceId);
    }

    public static int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelOffset(resourceId);
    }

    /**
     * Starts from the framework's config_showNavigationBar flag when that resource exists,
     * otherwise false, and then lets the system property override it.
     */
    public static boolean hasNavigationBar() {
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = false;
        if (id > 0)
            hasNav = getBooleanRes(id);
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties is not public API, so it is reached by reflection; a value of "1"
            // forces no navigation bar, "0" forces one, and any other value or any failure keeps
            // the resource flag.
            String navBarOverride = (String) m.invoke(systemPropertiesClass,
                    "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride))
                hasNav = false;
            else if ("0".equals(navBarOverride))
                hasNav = true;
        } catch (Exception e) {
        }
        return hasNav;
    }

    public static String getStringFormatted(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at density
     * 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * A null view is ignored; turning off the cursor and both kinds of focusability keeps the
     * field from being edited, and passing false restores all three.
     */
    public static void setEditTextReadOnly(EditText editText, boolean readOnly) {
        if (editText != null) {
            editText.setCursorVisible(!readOnly);
            editText.setFocusable(!readOnly);
            editText.setFocusableInTouchMode(!readOnly);
        }
    }

    /**
     * Ids of zero or below are ignored rather than passed to getString, which would throw for a
     * missing resource.
     */
    public static void showLongToastRes(int id) {
        if (id <= 0)
            return;
        showLongToast(getStringById(id));
    }

    public static void showLongToast(CharSequence msg) {
        if (!TextUtils.isEmpty(msg)) {
            makeToast(msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showShortToastRes(int id) {
        if (id <= 0)
            return;
        showShortToast(getStringById(id));
    }

    public static void showCenteredToastRes(int id) {
        if (id <= 0)
            return;
        showCenteredToast(getStringById(id));
    }

    public static void showCenteredToast(CharSequence msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast t = makeToast(msg, Toast.LENGTH_SHORT);
            // This gravity sticks to the shared toast, so the next makeToast call restores the
            // saved position before anything else is shown.
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    public static void showShortToast(CharSequence msg) {
        if (!TextUtils.isEmpty(msg)) {
            makeToast(msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    /**
     * Never returns null: if the package lookup fails, the error is printed and an empty
     * PackageInfo with default field values is returned.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        return pi == null ? new PackageInfo() : pi;
    }


    @SuppressLint("ShowToast")
    private static Toast makeToast(CharSequence msg, int duration) {
        // The first call creates the toast with the application context and records its default
        // position; later calls only swap text and duration on the same instance.
        if (toastHolder == null) {
            Toast t = Toast.makeText(getContext(), msg, duration);
            toastHolder = new ToastHolder(t);
        } else {
            toastHolder.toast.setText(msg);
            toastHolder.toast.setDuration(duration);
            // Without this, a toast shown after showCenteredToast would still appear centered.
            toastHolder.restorePosition();
        }

        return toastHolder.toast;
    }

    /**
     * Cached for the process, so only the first createNotificationChannel call registers a
     * channel; later calls with another id or name change nothing.
     */
    private static NotificationChannel notificationChannel = null;

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
        if (notificationChannel == null) {
            NotificationManager manager;
            notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(true);
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    public static void startServiceCompat(Context context, Intent intent) {
        // On API 26 and later the service must call startForeground soon after starting, for
        // example through startForegroundNotification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startForegroundNotification(Service mService) {
        // Below API 26 nothing is posted and the service is not promoted to the foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "cydedexService";
            createNotificationChannel(mService, CHANNEL_ID, "notification", NotificationManager.IMPORTANCE_LOW); // only for API 26+
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, CHANNEL_ID)
                            .setContentTitle(mService.getResources().getString(R.string.app_name))
                            .setContentText(mService.getResources().getString(R.string.txt_service_notification,
                                    mService.getResources().getString(R.string.app_name)))
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.ic_logo)
                            .setOngoing(true)
                            .setContentIntent(null)
                    ;
            Notification notification = builder.build();
            // The fixed id 10000 means repeated calls replace the same ongoing notification.
            mService.startForeground(10000, notification);
        }
    }
}
