/*
 * Handles the two notification broadcasts for pushed alarms. The click action only logs the alarm
 * id and cancels every notification the app has shown. The live action takes the PushAlarmInfo
 * from the intent, sets its alarm type to 33 and opens InformationActivity with it. It then
 * cancels only that alarm's notification and closes the status bar panel through reflection.
 */
package com.cydedex.ui.service.meshareservice;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydedex.AppConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.InformationActivity;

import java.lang.reflect.Method;

/**
 * Description: notification click receiver class
 */
public class AlarmNotificationReceiver extends BroadcastReceiver {

    private final String tag = "ButtonRecvier";

    /**
     * Collapses the notification shade by reflection on the "statusbar" system service. API 16 and
     * below call collapse(); later versions call collapsePanels(). Any failure, such as a missing
     * method, is only printed, so callers never see an exception.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse;
            if (android.os.Build.VERSION.SDK_INT <= 16)
                collapse = statusBarService.getClass().getMethod("collapse");
            else
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AppConfig.notificationClickAction)) {
            Logger.logInfoWithTag("tester", "-----notification---alert---id:" + intent.getIntExtra("alarm_id", 0));
            NotificationManager nManage = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has shown, not just the one that was
            // clicked.
            nManage.cancelAll();
        } else if (intent.getAction().equals(AppConfig.notificationLiveAction)) {
            int alarmId = intent.getIntExtra("alarm_id", 0);
            PushAlarmInfo mDevInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
            Logger.logInfoWithTag(tag, "-----" + tag + "---live---id:" + alarmId);
            Logger.logInfoWithTag(tag, "-----" + tag + "---live---dev_info:" + mDevInfo.toString());
            // The type is changed before the info is put in the new intent, so InformationActivity
            // receives 33, not the pushed value.
            mDevInfo.alarm_type = 33;
            Intent itIntent = new Intent(context, InformationActivity.class);
            itIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            itIntent.putExtra("alarm_info", mDevInfo);
                    itIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // setFlags replaces the NEW_TASK flag added above with the full set. NEW_TASK is
                // required when starting from a receiver context. CLEAR_TOP with SINGLE_TOP
                // delivers the intent to an existing InformationActivity instead of stacking
                // another one.
                itIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(itIntent);
            NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels only the notification with tag "<id>_push" and that id; for example, alarm 7
            // cancels tag "7_push" with id 7.
            NM.cancel(alarmId + "_push", alarmId);
            collapseStatusBar(context);
        }

    }
}
