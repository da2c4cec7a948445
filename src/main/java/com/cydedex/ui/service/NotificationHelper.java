/*
 * Turns an incoming push alarm into an activity launch, an app event or a system notification. The
 * choice depends on call state, urgency flags, alarm type, a user preference and the platform
 * version. handlePushAlarm is the entry point and routes each alarm to showIncomingCallAlert,
 * launchInformationActivity, sendDefaultEvent or showAlarmNotification. From Android O up, alarm
 * notifications are posted through channels named "chat" plus a counter, built in
 * createChannelAndNotify; that method first deletes idle channels once five or more exist. Below O
 * the Notification is built directly, with sound, vibration and light bits taken from the
 * "notification_alert_action" preference. One lazily created instance holds the notification
 * manager, the latest custom layout, the channel counter and list, and the auto-dismiss thread
 * that all these paths share.
 */
package com.cydedex.ui.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.ImageDownloader;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.media.doorbell.CallingController;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance reached through getInstance; its fields carry state from one alarm to the
 * next, so two alarms handled close together can overwrite each other's layout and dismiss timer.
 */
public class NotificationHelper {

    /**
     * Set lazily by cancelAllNotifications or showAlarmNotification. createChannelAndNotify,
     * removeStaleChannels and the channel path rely on one of those having assigned it first;
     * countActiveNotifications returns -1 while it is still null.
     */
    private NotificationManager notificationManager;

    /**
     * Created once by getInstance under a class-level lock.
     */
    private static NotificationHelper instance = null;

    /**
     * Timer thread from the most recent alarm post; it cancels that notification three seconds
     * later and is replaced on each post.
     */
    private Thread dismissThread;

    /**
     * Custom expanded layout from the latest alarm. Each type-0 or type-37 alarm overwrites it,
     * and the deferred image load writes into whichever layout it captured.
     */
    private RemoteViews remoteViews = null;

    /**
     * Every channel ID this instance has posted to. removeStaleChannels gets it as the list of
     * channels to keep, so it grows by one entry per post, repeated IDs included.
     */
    private List<String> deviceIdList = new ArrayList<>();

    /**
     * Numeric suffix of the "chat" channel ID; it only increases, and only when needNewChannel is
     * set.
     */
    private int index = 0;

    /**
     * When true, the next channel post moves to a new channel ID and clears the flag. An existing
     * channel keeps its sound, vibration and light settings when created again, so a new ID is
     * what makes the current preference bits apply.
     */
    public static boolean needNewChannel = false;

    private NotificationHelper() {
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops a second construction by a thread that waited on the lock.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Routes an alarm by testing, in order: calling, then urgent with type not 24 or 25, then
     * is_urgent equal to 2, then a plain notification. The plain notification needs call state
     * other than 1 and 2, type not 24 or 25, and the preference on. Example: a non-calling,
     * non-urgent alarm of type 0 with is_urgent 0, call state 0 and the preference unset reaches
     * showAlarmNotification. Types 24 and 25 produce no alert on the non-calling path.
     */
    public void handlePushAlarm(Context context, PushAlarmInfo pushAlarmInfo) {
        Logger.logInfo("PushAlarmInfo = " + pushAlarmInfo.toString());
        // Type 28 posts event 21 and then keeps going through the normal routing; there is no
        // return here.
        if (pushAlarmInfo.alarm_type == 28) {
            PermissionResultPoster.postResult(new EventMessage(21, pushAlarmInfo));
        }

        if (pushAlarmInfo.isCalling()) {
            // The preference defaults to true, so an alarm shows when it has never been set.
            if (UserPrefs.getBoolean("dose_show_notification", true)) {
                showIncomingCallAlert(context, pushAlarmInfo);
            }
        } else {
            if (pushAlarmInfo.isUrgent() && (pushAlarmInfo.alarm_type != 24)
              &&(pushAlarmInfo.alarm_type != 25)) {
                // The urgent alarm's creation time is stored before the activity starts, so it is
                // already saved when that activity opens.
                UserPrefs.putLong("key_urgent_time", pushAlarmInfo.create_time);
                launchInformationActivity(context, pushAlarmInfo);
            } else{
                // Reached when the urgent test fails; is_urgent 2 only posts an event and shows
                // nothing.
                if(pushAlarmInfo.is_urgent == 2){
                    sendDefaultEvent();
                }else if (CallingController.getInstance().getCallState() != 1 &&
                        CallingController.getInstance().getCallState() != 2
                        &&(pushAlarmInfo.alarm_type != 24)&&(pushAlarmInfo.alarm_type != 25)) {
                    // Same preference gate as for calls; with it off, an alarm that passed every
                    // test above is dropped silently.
                    if (UserPrefs.getBoolean("dose_show_notification", true)) {
                        showAlarmNotification(context, pushAlarmInfo);
                    }
                }
            }
        }
    }

    /**
     * Removes every notification this app has posted, including the call notification with ID 1.
     * Any exception, such as a missing service, is only printed.
     */
    public void cancelAllNotifications(Context context) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears all notifications first, then does nothing if the call state is 1 or 2. In the
     * foreground it opens MainActivity; with CLEAR_TOP and SINGLE_TOP an existing instance there
     * gets the alarm as a new intent. In the background below API 29 it starts InformationActivity
     * directly. From API 29, where the platform limits background activity starts, it posts a
     * full-screen call notification instead.
     */
    private void showIncomingCallAlert(Context context, PushAlarmInfo pushAlarmInfo) {
        cancelAllNotifications(context);
        Logger.logInfo("call state = " + CallingController.getInstance().getCallState());
        // The notifications were already cancelled before this test, so an alarm that arrives
        // during a call still clears the shade.
        if (CallingController.getInstance().getCallState() == 2 ||
                CallingController.getInstance().getCallState() == 1) {
            return;
        } else {
            if (CydedexApp.isAppInForeground()) {
                Logger.logInfo("front");
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("alarm_info", pushAlarmInfo);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Logger.logInfo("background");
                if (Build.VERSION.SDK_INT < 29) {
                    Intent intent = new Intent(context, InformationActivity.class);
                    intent.putExtra("alarm_info", pushAlarmInfo);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {
                    Intent launchIntent = new Intent(context, InformationActivity.class);
                    launchIntent.putExtra("alarm_info", pushAlarmInfo);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                    // call and swaps in the newest alarm's extras. From S up a mutability flag is
                    // mandatory, hence FLAG_IMMUTABLE.
                    PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                            launchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    // Creating a channel whose ID already exists keeps its current user-visible
                    // settings, so this call only has an effect the first time.
                    NotificationChannel channel = new NotificationChannel("call_1", "Doorbell Call", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);

                    // For type 0 the empty aiType falls through to the "other" label in
                    // formatTitle and formatDescribe.
                    Notification callNotification = new NotificationCompat.Builder(context, "call_1")
                            .setSmallIcon(R.drawable.ic_statusbar)
                            .setContentTitle(pushAlarmInfo.alarm_type == 0 ?
                                    formatTitle(context, "", pushAlarmInfo.getNotifyTitle()) : pushAlarmInfo.getNotifyTitle())
                            .setContentText(pushAlarmInfo.alarm_type == 0 ?
                                    formatDescribe(context, "", pushAlarmInfo.getNotifyDescribe()) : pushAlarmInfo.getNotifyDescribe())
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setVibrate(CallingController.VIBRATE_PATTERN)
                            .setSound(Uri.parse("android.resource://" + AppUtils.getPackageName() + "/2131689485"))
                            .setAutoCancel(true)
                            .setFullScreenIntent(fullScreenPendingIntent, true)
                            .build();
                    // Fixed ID 1, so a new call notification replaces the previous one instead of
                    // stacking.
                    notificationManager.notify(1, callNotification);
                }
            }
        }
    }

    /**
     * Saves the alarm, skips it if its description is empty, and builds the content intent. From O
     * up it hands off to the channel path and returns. Below O it builds the Notification itself,
     * applies the preference bits, posts it, loads any image into the custom layout later, and
     * sets a three-second auto-dismiss when the screen is unlocked. Every exception is caught and
     * printed.
     */
    private void showAlarmNotification(Context context, PushAlarmInfo pushAlarmInfo) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String notifyDescribe = pushAlarmInfo.getNotifyDescribe();
            // Stored before the empty check, so alarms that show nothing are still recorded.
            UserPrefs.putString("key_alarm_info", pushAlarmInfo.toString());
            //if notify_text is empty, no notification.
            if (TextUtils.isEmpty(notifyDescribe)) {
                return;
            }
            // Derived from the current clock. The same value serves as PendingIntent request code,
            // notification ID and dismissal key, so all three refer to this one post.
            int id = (int) System.currentTimeMillis() / 1000;
            // Used only by the cancel in the auto-dismiss step.
            String notificationTag = id + "_push";
            Intent launchIntent = new Intent(context, InformationActivity.class);
            launchIntent.putExtra("alarm_info", pushAlarmInfo);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent;
            // Below S, FLAG_CANCEL_CURRENT drops any earlier PendingIntent matching this request
            // code and intent, so the new alarm extras take effect.
            if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            }else {
                pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // Only type 0 gets a label: moving_object, or "Motion" when that is empty. "Motion"
            // matches none of the keys in formatTitle, so it shows the "other" label. Example:
            // moving_object "People" in English gives the people label followed by " detected".
            String aiType = "";
            if (pushAlarmInfo.alarm_type == 0) {
                if (!TextUtils.isEmpty(pushAlarmInfo.moving_object)) {
                    aiType = pushAlarmInfo.moving_object;
                } else {
                    aiType = "Motion";
                }
            }
            Notification.Builder builder;
            if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                 // The channel ID argument is computed by postChatNotification, which creates the
                 // channel and posts the notification while this builder is being set up.
                 builder = new Notification.Builder(context, postChatNotification(context, id, pushAlarmInfo, pendingIntent)).setTicker(pushAlarmInfo.getNotifyTitle())
                         .setSmallIcon(R.drawable.ic_statusbar).setContentTitle(pushAlarmInfo.alarm_type == 0 ?
                                 formatTitle(context, aiType, pushAlarmInfo.getNotifyTitle()) : pushAlarmInfo.getNotifyTitle())
                         .setContentText(pushAlarmInfo.alarm_type == 0 ?
                                 formatDescribe(context, aiType, pushAlarmInfo.getNotifyDescribe()) : pushAlarmInfo.getNotifyDescribe())
                         .setContentIntent(pendingIntent)
                         .setAutoCancel(true);
            }else {
                 // Below S the builder takes no channel; on O through R its result is not posted,
                 // because the channel path below posts instead.
                 builder = new Notification.Builder(context).setTicker(pushAlarmInfo.getNotifyTitle())
                         .setSmallIcon(R.drawable.ic_statusbar)
                         .setContentTitle(pushAlarmInfo.alarm_type == 0 ?
                                 formatTitle(context, aiType, pushAlarmInfo.getNotifyTitle()) : pushAlarmInfo.getNotifyTitle())
                         .setContentText(pushAlarmInfo.alarm_type == 0 ?
                                 formatDescribe(context, aiType, pushAlarmInfo.getNotifyDescribe()) : pushAlarmInfo.getNotifyDescribe())
                         .setContentIntent(pendingIntent)
                         .setAutoCancel(true);
            }

            Notification notification;
            // From O up the notification comes from the channel path: S and later already posted
            // it in the builder constructor, and O through R post it through
            // postNewChannelNotification. In both cases nothing after this block runs, including
            // the preference bits, the image load and auto-dismiss.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                    return;
                }else {
                    postNewChannelNotification(context, id, pushAlarmInfo, pendingIntent);
                }

            } else {
                // From Jelly Bean the platform builder is used, which can carry a custom expanded
                // view; older versions fall back to NotificationCompat with plain text only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                        // Type 0 gets a custom expanded layout with formatted title and text, an
                        // icon for the detected type, a live button and a close button.
                        if (pushAlarmInfo.alarm_type == 0) {
                            if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice_new);
                            }else {
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice);
                            }
                            
                            remoteViews.setTextViewText(R.id.tv_title, formatTitle(context, aiType, pushAlarmInfo.getNotifyTitle()));
                            remoteViews.setTextViewText(R.id.tv_content, formatDescribe(context,
                                    aiType, pushAlarmInfo.getNotifyDescribe()));

                            // Icons exist only for "People", "Vehicle" and "Animal"; "Motion" and
                            // any other label get the generic alert icon.
                            if (!TextUtils.isEmpty(aiType)) {
                                if (aiType.equals("People")) {
                                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_people_detected);
                                } else if (aiType.equals("Vehicle")) {
                                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_car_detected);
                                } else if (aiType.equals("Animal")) {
                                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_pets_detected);
                                } else {
                                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
                                }
                            } else {
                                remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
                            }

                            Intent openIntent = new Intent(context, InformationActivity.class);
                            // The live button carries a copy of the alarm with type 33, so the
                            // content intent's alarm keeps its own type.
                            PushAlarmInfo pushAlarmInfo2 = (PushAlarmInfo) pushAlarmInfo.copy();
                            pushAlarmInfo2.alarm_type = 33;
                            Logger.logInfoWithTag("GOGO", "pushAlarmInfo: " + pushAlarmInfo2.toString());
                            openIntent.putExtra("alarm_info", pushAlarmInfo2);
                            openIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent openAndLivePendingIntent;
                            if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                                // This uses the same request code as the content intent, but the
                                // category differs (DEFAULT here, LAUNCHER there). That makes the
                                // intents unequal, so the two buttons get separate PendingIntents
                                // and neither replaces the other.
                                openAndLivePendingIntent = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_IMMUTABLE);
                            }else {
                                openAndLivePendingIntent = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                            remoteViews.setOnClickPendingIntent(R.id.bt_live, openAndLivePendingIntent);

                            // Broadcast fired by the close button, carrying the notification ID so
                            // a receiver can cancel this post. From S up the request code is 0;
                            // below S it is the notification ID.
                            Intent closeIntent = new Intent(AppConfig.notificationClickAction);
                            closeIntent.putExtra("alarm_id", id);
                            PendingIntent closePendingIntent;
                            if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                                closePendingIntent = PendingIntent.getBroadcast(context, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
                            }else {
                                closePendingIntent = PendingIntent.getBroadcast(context, id, closeIntent, 0);
                            }
                            remoteViews.setOnClickPendingIntent(R.id.iv_close, closePendingIntent);

                            if (remoteViews != null) {
                                builder.setCustomBigContentView(remoteViews);
                            }
                        }

                        // Type 37 with an image gets its own layout showing only the alarm text as
                        // title; the image is filled in by the deferred load further down.
                        if (pushAlarmInfo.alarm_type == 37 && !TextUtils.isEmpty(pushAlarmInfo.image_url)) {
                            if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice_new);
                            }else {
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice);
                            }
                            remoteViews.setTextViewText(R.id.tv_title, pushAlarmInfo.text);
                            if (remoteViews != null) {
                                builder.setCustomBigContentView(remoteViews);
                            }
                        }
                    }
                    // Built now because the flags, defaults and LED fields below are set on the
                    // finished Notification object.
                    notification = builder.build();
                } else {
                    NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context);
                    builderCompat.setTicker(pushAlarmInfo.getNotifyTitle())
                            .setSmallIcon(R.drawable.ic_statusbar)
                            .setContentTitle(pushAlarmInfo.alarm_type == 0 ?
                                    formatTitle(context, "", pushAlarmInfo.getNotifyTitle()) : pushAlarmInfo.getNotifyTitle())
                            .setContentText(pushAlarmInfo.alarm_type == 0 ?
                                    formatDescribe(context, "", pushAlarmInfo.getNotifyDescribe()) : pushAlarmInfo.getNotifyDescribe())
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);
                    notification = builderCompat.build();
                }
                // Bit 1 enables sound, bit 2 vibration and bit 4 lights. The default -1 has every
                // bit set, so an unset preference enables all three. Example: 5 gives sound and
                // lights without vibration.
                int settings = UserPrefs.getInt("notification_alert_action", -1);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Defaults are cleared first, so only the chosen bits apply.
                notification.defaults = 0;
                if ((settings & 0x1) != 0) {
                    notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
                }
                if ((settings & 0x2) != 0) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                if ((settings & 0x4) != 0) {
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }
                // LED color and a one-second on, one-second off blink; the platform uses these
                // only when FLAG_SHOW_LIGHTS is set.
                notification.ledARGB = Color.GREEN;
                notification.ledOnMS = 1000;
                notification.ledOffMS = 1000;
                this.notificationManager.notify(id, notification);

                Logger.logInfoWithTag("andy","--push--image_url---"+ pushAlarmInfo.image_url);
                // The image is loaded later into the layout's image view. Picasso then posts the
                // notification again under the same ID with the image included. Picasso's into
                // must run on the main thread, hence the main-looper handler.
                if (!TextUtils.isEmpty(pushAlarmInfo.image_url) && remoteViews != null) {
                    Handler pushHandler = new Handler(Looper.getMainLooper());
                    pushHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.with(context).load(pushAlarmInfo.image_url).into(remoteViews, R.id.rm_iv, id, notification);
                        }
                    });

                }

                // When the screen is unlocked the notification is removed after three seconds. If
                // the previous timer is still sleeping it is interrupted, which skips its cancel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isKeyguardLocked(context)) {
                    builder.setFullScreenIntent(null, true);
                    if (dismissThread != null && dismissThread.isAlive()) {
                        notificationManager.cancel(notificationTag, id);
                        dismissThread.interrupt();
                    }
                    dismissThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The captured id belongs to this post, so the timer removes only
                                // this notification.
                                Thread.sleep(3000);
                                notificationManager.cancel(id);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dismissThread.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while the keyguard is showing; in that case the auto-dismiss step is skipped and the
     * notification stays.
     */
    private boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Moves to a new channel ID if needNewChannel is set and clears the flag. It then creates the
     * channel, posts the notification through createChannelAndNotify and records the ID, returning
     * it for the builder on S and later. Example: index 2 with the flag set gives "chat3"; with
     * the flag clear it stays "chat2".
     */
    private String postChatNotification(Context context, int id, PushAlarmInfo pushAlarmInfo, PendingIntent pendingIntent) {
        if (needNewChannel) {
            index++;
        }
        Logger.logInfo("ffffffa>" + index);
        needNewChannel = false;
        String channelID = "chat" + index;
        createChannelAndNotify(context, id, channelID, "General Updates", NotificationManager.IMPORTANCE_MAX, pushAlarmInfo, pendingIntent);
        deviceIdList.add(channelID);
        return channelID;
    }

    /**
     * Posts an event with code 213.
     */
    private void sendDefaultEvent() {
        PermissionResultPoster.postResult(new EventMessage(213));
    }

    /**
     * Same channel selection and posting as postChatNotification, without returning the ID; used
     * from O through R.
     */
    private void postNewChannelNotification(Context context, int id, PushAlarmInfo pushAlarmInfo, PendingIntent pendingIntent) {
        if (needNewChannel) {
            index++;
        }
        Logger.logInfo("ffffffa>" + index);
        needNewChannel = false;
        String channelID = "chat" + index;
        createChannelAndNotify(context, id, channelID, "General Updates", NotificationManager.IMPORTANCE_MAX, pushAlarmInfo, pendingIntent);
        deviceIdList.add(channelID);
    }

    /**
     * Maps aiType to a localized label; the keys are case-sensitive, and anything else, including
     * "Motion" or empty, gets the "other" label. English, Spanish, Portuguese, German and Italian
     * append the description after the label; Chinese puts it first. Other locales drop the
     * description and append " detected". Example: "Vehicle" and "10:05" in English give the
     * vehicle label, a space, then 10:05.
     */
    public String formatDescribe(Context context, String aiType, String timeDescribe) {
        String orderDesc = aiType;
        if (orderDesc.contentEquals("People")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_people);
        } else if (orderDesc.contentEquals("Vehicle")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_vehicle);
        } else if (orderDesc.contentEquals("Animal")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_animal);
        } else if (orderDesc.contentEquals("Normal")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_normal);
        } else if (orderDesc.contentEquals("Package")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_package);
        } else {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_other);
        }
        // The locale checks are tried in order and the first match wins.
        if (SystemUtils.isEnglishLocale()) {
            orderDesc = orderDesc + " " + timeDescribe;
        } else if (SystemUtils.isSpanishLocale()) {
            orderDesc = orderDesc + " " + timeDescribe;
        } else if (SystemUtils.isPortugueseLocale()) {
            orderDesc = orderDesc + " " + timeDescribe;
        } else if (SystemUtils.isGermanLocale()) {
            orderDesc = orderDesc + " " + timeDescribe;
        } else if (SystemUtils.isItalianLocale()) {
            orderDesc = orderDesc + " " + timeDescribe;
        } else if (SystemUtils.isChineseLocale()) {
            orderDesc = timeDescribe + " " + orderDesc;
        } else {
            orderDesc = orderDesc + " " + "detected";
        }
        return orderDesc;
    }

    /**
     * Uses the same label mapping as formatDescribe, then adds a suffix in the locale's language;
     * Chinese instead puts a fixed prefix before the label. Example: "People" in German gives the
     * people label followed by " entdeckt".
     */
    public String formatTitle(Context context, String aiType, String timeDescribe) {
        String orderDesc = aiType;
        if (orderDesc.contentEquals("People")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_people);
        } else if (orderDesc.contentEquals("Vehicle")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_vehicle);
        } else if (orderDesc.contentEquals("Animal")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_animal);
        } else if (orderDesc.contentEquals("Normal")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_normal);
        } else if (orderDesc.contentEquals("Package")) {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_package);
        } else {
            orderDesc = context.getResources().getString(R.string.txt_notification_type_other);
        }
        if (SystemUtils.isEnglishLocale()) {
            orderDesc = orderDesc + " " + "detected";
        } else if (SystemUtils.isSpanishLocale()) {
            orderDesc = orderDesc + " " + "detectadas";
        } else if (SystemUtils.isPortugueseLocale()) {
            orderDesc = orderDesc + " " + "detectadas";
        } else if (SystemUtils.isGermanLocale()) {
            orderDesc = orderDesc + " " + "entdeckt";
        } else if (SystemUtils.isItalianLocale()) {
            orderDesc = orderDesc + " " + "rilevate";
        } else if (SystemUtils.isChineseLocale()) {
            orderDesc = "\u4fa6\u6d4b\u5230" + orderDesc;
        } else {
            orderDesc = orderDesc + " " + "detected";
        }
        return orderDesc;
    }

    /**
     * Counts this app's active notifications posted on the given channel. It returns -1 if the
     * manager is not set yet or the ID is empty, and removeStaleChannels then treats the channel
     * as busy and keeps it.
     */
    private int countActiveNotifications(String channelId){
        if (notificationManager != null && !TextUtils.isEmpty(channelId)) {
            int count = 0;
            StatusBarNotification[] barNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : barNotifications) {
                Notification notif = notification.getNotification();
                if (notif != null && channelId.equals(notif.getChannelId()))
                    ++count;
            }
            return count;
        } else {
            return -1;
        }
    }

    /**
     * Runs only when five or more channels exist. It deletes each channel that is not in the keep
     * list, is not "call_1" and has no notification showing. Example: with call_1 and chat0 to
     * chat4 present, none showing and an empty keep list, the five chat channels are deleted and
     * call_1 stays.
     */
    private void removeStaleChannels(List<String> ignored){
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        if (SystemUtils.isListEmpty(channels) || channels.size() < 5) return;
        for (NotificationChannel channel : channels) {//only clean up when channel size >= 5
            if (channel.getId() != null && !ignored.contains(channel.getId()) && !"call_1".equals(channel.getId())
                    && countActiveNotifications(channel.getId()) == 0) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * Does nothing for a null alarm. NEW_TASK is required because the context passed in may not be
     * an activity.
     */
    private void launchInformationActivity(Context context, PushAlarmInfo pushAlarmInfo) {
        if (pushAlarmInfo != null) {
            Intent intent = new Intent(context, InformationActivity.class);
            intent.putExtra("alarm_info", pushAlarmInfo);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Prunes idle channels, then builds a channel whose vibration, sound and lights follow the
     * preference bits. For type 0 it also builds the custom layout with live and close buttons. It
     * posts the notification with the given ID and finally queues the image load into that layout.
     */
    private void createChannelAndNotify(Context context, int id, String channelId, String channelName,
                                        int importance, PushAlarmInfo pushAlarmInfo, PendingIntent pendingIntent) {
        removeStaleChannels(deviceIdList);
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, importance);
        // Same bit meanings as in showAlarmNotification: 1 sound, 2 vibration, 4 lights.
        int settings = UserPrefs.getInt("notification_alert_action", -1);//default, all enabled
        if ((settings & 0x2) != 0) {
            notificationChannel.enableVibration(true);
            // Pattern of no delay followed by one second of vibration; the disabled branch uses a
            // single zero-length entry.
            notificationChannel.setVibrationPattern(new long[]{0, 1000});
        } else {
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
        }
        if ((settings & 0x1) == 0) {
            // A null sound silences the channel; otherwise the channel keeps the platform default
            // sound.
            notificationChannel.setSound(null, null);
        }
        if ((settings & 0x4) != 0) {
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
        } else {
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(0);
        }
        //add custom layout for ai type
        String aiType = "";

        // Unlike showAlarmNotification, "Normal" is also shown as "Motion" here.
        if (pushAlarmInfo.alarm_type == 0) {
            if (TextUtils.isEmpty(pushAlarmInfo.moving_object) || pushAlarmInfo.moving_object.equals("Normal")) {
                aiType = "Motion";
            } else {
                aiType = pushAlarmInfo.moving_object;
            }

            if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice_new);
            }else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice);
            }
            remoteViews.setTextViewText(R.id.tv_title, formatTitle(context, aiType, pushAlarmInfo.getNotifyTitle()));
            remoteViews.setTextViewText(R.id.tv_content, formatDescribe(context,
                    aiType, pushAlarmInfo.getNotifyDescribe()));

            // Only night mode changes the text color, to white; in other modes the layout's own
            // colors apply.
            int nightModeFlags =
                    context.getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    Logger.logInfo(" dark mode: yes");
                    remoteViews.setTextColor(R.id.tv_title, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.tv_content, context.getResources().getColor(R.color.white));
                    break;
            }

            if (!TextUtils.isEmpty(aiType)) {
                if (aiType.equals("People")) {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_people_detected);
                } else if (aiType.equals("Vehicle")) {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_car_detected);
                } else if (aiType.equals("Animal")) {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_pets_detected);
                } else {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
                }
            } else {
                remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
            }

            Intent intent = new Intent(context, InformationActivity.class);
            PushAlarmInfo pushAlarmInfo2 = (PushAlarmInfo) pushAlarmInfo.copy();
            Logger.logInfoWithTag("GOGO", "pushAlarmInfo: " + pushAlarmInfo2.toString());
            intent.putExtra("alarm_info", pushAlarmInfo2);
            // The notification ID travels with the live intent so the opened screen can tell which
            // post it came from.
            intent.putExtra("alarm_id", id);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent openAndLivePendingIntent;
            if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S){
                openAndLivePendingIntent = PendingIntent.
                        getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
            }else {
                openAndLivePendingIntent = PendingIntent.
                        getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            remoteViews.setOnClickPendingIntent(R.id.bt_live, openAndLivePendingIntent);

            Logger.logInfoWithTag("GOGO", "pushAlarmInfo  id: " + id);

            // setPackage limits the close broadcast to this app's own receivers.
            Intent closeIntent = new Intent(AppConfig.notificationClickAction);
            closeIntent.setPackage(context.getPackageName());
            closeIntent.putExtra("alarm_info", pushAlarmInfo);
            intent.putExtra("alarm_id", id);

            // Create a pendingIntent to be called when the notification's close button is clicked.
            PendingIntent closePendingIntent;
            if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.S){
                closePendingIntent = PendingIntent.
                        getBroadcast(context, id, closeIntent, PendingIntent.FLAG_IMMUTABLE);
            }else {
                closePendingIntent = PendingIntent.
                        getBroadcast(context, id, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            remoteViews.setOnClickPendingIntent(R.id.iv_close, closePendingIntent);
        }

        // The channel must exist before a notification is posted on it.
        notificationManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        String notifyTitle = aiType + " " + pushAlarmInfo.getNotifyTitle();
        String notifyContent = aiType + " " + pushAlarmInfo.getNotifyDescribe();
        // Type 0 gets the formatted title and text; other types show the alarm's own strings.
        builder.setContentTitle(pushAlarmInfo.alarm_type == 0 ?
                formatTitle(context, aiType, pushAlarmInfo.getNotifyTitle()) : pushAlarmInfo.getNotifyTitle())
                .setContentText(pushAlarmInfo.alarm_type == 0 ?
                        formatDescribe(context, aiType, pushAlarmInfo.getNotifyDescribe()) : pushAlarmInfo.getNotifyDescribe())
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_statusbar)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);


        // Only type 0 attaches the layout built above; other types do not use the shared field
        // here.
        if (pushAlarmInfo.alarm_type == 0) {
            if (remoteViews != null) {
                builder.setCustomBigContentView(remoteViews);
            }
        }
        // Type 37 with an image fetches the bitmap before building, so posting waits for that call
        // to return.
        if (pushAlarmInfo.alarm_type == 37 && !TextUtils.isEmpty(pushAlarmInfo.image_url)) {
            Logger.logInfo(" notification with pic");
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(ImageDownloader.downloadBitmap(pushAlarmInfo.image_url));
            builder.setStyle(style);
        }
        Notification notification = builder.build();
        notificationManager.notify(id, notification);

        // Captured in a final local so a later alarm that overwrites the shared field does not
        // change the layout this load fills.
        final RemoteViews views = pushAlarmInfo.alarm_type == 0 ? remoteViews : null;
        if (!TextUtils.isEmpty(pushAlarmInfo.image_url) && views != null) {
            // Picasso's into must run on the main thread; once the image arrives it posts the
            // notification again under the same ID.
            Handler pushHandler = new Handler(Looper.getMainLooper());
            pushHandler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(context).load(pushAlarmInfo.image_url).into(views, R.id.rm_iv, id, notification);
                }
            });

        }
    }
}
