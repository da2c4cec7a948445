/*
 * Factory methods that build, style and usually show AlertDialogs, a horizontal ProgressDialog and
 * a custom loading Dialog, each returned to the caller. Most text-dialog variants are thin
 * wrappers. They pass their arguments by position down to createTwoButtonDialog or
 * createResourceDialogFull, which turn positive resource ids into strings and null out the rest.
 * Those then reach createConfiguredDialog, which maps the slots to title, message, negative label
 * and positive label. A parameter's name does not always match the slot it lands in, so trace the
 * argument position before changing a call. The device-specific dialogs inflate their own layouts
 * and load the device icon through a token-signed URL.
 */
package com.cydedex.support.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.session.ContactDao;

public class DialogHelper {

    /**
     * 资源文字对话框
     * @param context
     * @param title 标题
     * @param message 消息
     * @param negativeBtnText 按钮文字资源ID，不大于0时不显示该按钮
     * @param positiveBtnText 按钮文字资源ID，不大于0时不显示该按钮
     * @param listener 按钮点击事件监听器
     * @return 返回Dialog对象
     */
    public static Dialog createTitledDialog(final Context context,
                                            final String title, final String message,
                                            final int negativeBtnText, final int positiveBtnText,
                                            OnClickListener listener) {
        // The negative id becomes the negative label and the positive id becomes the positive
        // label; an id of 0 or less drops that button, and the dialog is always cancelable.
        return createTwoButtonDialog(context, title, message, negativeBtnText, positiveBtnText, true, listener);
    }

    /**
     * Shows a dialog with a single positive button for a device upgrade, with the device name and
     * last version on two lines above its icon.
     */
    public static Dialog createForceUpgradeDialog(final Context context, DeviceItem deviceItem,
                                                  boolean canc, final OnClickListener onReDialogClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_devlist_force_upgrade, null);
        TextView upgradeTitle = (TextView) view.findViewById(R.id.tv_upgrade_title);
        upgradeTitle.setText(R.string.txt_device_update_force_desc);

        TextView deviceDesc = (TextView) view.findViewById(R.id.tv_device_version_desc);
        SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.iv_device_icon);
        deviceDesc.setText(deviceItem.device_name + "\n" + deviceItem.last_version);
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), icon);
        builder.setView(view);
        // The builder's false is overridden a few lines below by `canc`, which sets both
        // back-press and outside-touch cancelling on the created dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.txt_force_upgrade_positive_btn), onReDialogClickListener);

        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(canc);
        mAlertDialog.setCancelable(canc);
        mAlertDialog.show();
        return mAlertDialog;
    }

    /**
     * Same layout as createForceUpgradeDialog, plus a negative button that is shown in grey.
     */
    public static Dialog createForceUpgradeDialogTwoButtons(final Context context, DeviceItem deviceItem,
                                                            boolean canc, final OnClickListener onOKClickListener, final OnClickListener onCancelClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_devlist_force_upgrade, null);
        TextView upgradeTitle = (TextView) view.findViewById(R.id.tv_upgrade_title);
        upgradeTitle.setText(R.string.txt_device_update_force_desc);

        TextView deviceDesc = (TextView) view.findViewById(R.id.tv_device_version_desc);
        SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.iv_device_icon);
        deviceDesc.setText(deviceItem.device_name + "\n" + deviceItem.last_version);
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), icon);
        builder.setView(view);
        builder.setCancelable(false);
        // The positive button is wired to onCancelClickListener and the negative button to
        // onOKClickListener.
        builder.setPositiveButton(context.getString(R.string.txt_force_upgrade_positive_btn), onCancelClickListener);
        builder.setNegativeButton(context.getString(R.string.txt_force_upgrade_negative_btn), onOKClickListener);

        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(canc);
        mAlertDialog.setCancelable(canc);
        mAlertDialog.show();
        // getButton is read after show(), once the dialog has built its buttons; the null check
        // covers a button that was not created.
        Button btnNone = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNone != null) {
            btnNone.setTextColor(AppUtils.getColorValue(R.color.text_color_gray));
        }
        return mAlertDialog;
    }

    /**
     * Text-only variant with a single positive button; it uses no device data, and `canc` controls
     * both kinds of cancelling.
     */
    public static Dialog createPasswordForceUpgradeDialog(final Context context, boolean canc, final OnClickListener onOKClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_pwd_force_upgrade, null);
        TextView upgradeTitle = (TextView) view.findViewById(R.id.tv_upgrade_title);
        upgradeTitle.setText(context.getString(R.string.txt_2_factor_loginforce1));

        TextView deviceDesc = (TextView) view.findViewById(R.id.tv_device_version_desc);
        deviceDesc.setText(context.getString(R.string.txt_2_factor_loginforce2));
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.txt_2_factor_loginforce3), onOKClickListener);

        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(canc);
        mAlertDialog.setCancelable(canc);
        mAlertDialog.show();
        return mAlertDialog;
    }

    /**
     * By position, `title` becomes the dialog message, `message` the negative label and `text` the
     * positive label; the dialog is always cancelable and has no title.
     */
    public static Dialog createTitledTextDialog(Context context,
                                                String title, String message,
                                                String text,
                                                OnClickListener listener) {
        return createTitledTextDialogNoListener(context, title, message, text, true, listener);
    }

    /**
     * `message` becomes the dialog message and `text` the only (positive) button label; the null
     * slot means no negative button.
     */
    public static Dialog createDialogNoTitle(Context context,
                                             String message,
                                             String text, boolean cancelable,
                                             OnClickListener listener) {
        return createTitledTextDialogNoListener(context, message, null, text, cancelable, listener);
    }

    /**
     * The caller supplies the EditText and keeps it, so it can read the entered text inside
     * `positive`; textId labels the positive button and btnId the negative one.
     */
    public static Dialog createEditTextDialog(Context context,
                                              final EditText editText,
                                              String title,
                                              String text,
                                              int textId,
                                              int btnId,
                                              boolean cancelable,
                                              OnClickListener positive,
                                              OnCancelListener cancel) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(title);
        editText.setText(text);
        // Selecting all text on focus lets the user replace the prefilled value by simply typing.
        editText.setSelectAllOnFocus(true);
        editText.setMaxLines(1);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Focus is requested before the dialog shows so that the soft keyboard opened in onShow
        // has a target.
        editText.requestFocus();
        dlg.setView(editText);
        dlg.setPositiveButton(textId, positive);
        dlg.setNegativeButton(btnId, positive);
        dlg.setOnCancelListener(cancel);
        final Dialog dialog = dlg.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested in onShow because the EditText's window does not exist
                // until the dialog is shown.
                final InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput((View) editText, 0);
            }
        });
        dialog.show();

        return dialog;
    }

    /**
     * Shows an invitation for a shared device, with accept (positive) and decline (negative)
     * buttons and a title naming who shared it.
     */
    public static Dialog createDeviceInviteDialog(final Context context, final DeviceItem deviceItem,
                                                  final OnClickListener onReDialogClickListener, final OnClickListener onOKClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View titleView = LayoutInflater.from(context).inflate(R.layout.dlg_devlist_invite_title, null);
        final TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_title);

        // The title first shows the sender's email cut to 20 and the device name cut to 15 by
        // SystemUtils.truncate, so the dialog has a title before any contact lookup returns.
        tvTitle.setText(context.getString(R.string.title_share_device,
                SystemUtils.truncate(deviceItem.from_email, 20), SystemUtils.truncate(deviceItem.device_name, 15)));

        ContactDao contactDao = ContactDao.getInstance();
        if (contactDao != null) {
            // The lookup may answer after the dialog is already shown; when a contact is found its
            // display name replaces the email, otherwise the email text is set again.
            contactDao.lookupContact(deviceItem.owner_id, new ContactDao.ContactLookupCallback() {
                @Override
                public void onResult(ContactInfo contactInfo) {
                    if (contactInfo != null) {
                        tvTitle.setText(AppUtils.getStringFormatted(R.string.title_share_device,
                                SystemUtils.truncate(contactInfo.showName(), 20),
                                SystemUtils.truncate(deviceItem.device_name, 15)));
                    } else {
                        tvTitle.setText(AppUtils.getStringFormatted(R.string.title_share_device,
                                SystemUtils.truncate(deviceItem.from_email, 20),
                                SystemUtils.truncate(deviceItem.device_name, 15)));
                    }
                }
            });
        }


        View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_devlist_invite, null);
        TextView tvShareDesc = (TextView) dialogView.findViewById(R.id.tv_share_desc);
        SimpleDraweeView ivIcon = (SimpleDraweeView) dialogView.findViewById(R.id.iv_device_icon);
        // An empty or null share_desc falls back to a default string resource.
        if (TextUtils.isEmpty(deviceItem.share_desc)) {
            tvShareDesc.setText(R.string.txt_share_desc_default);
        } else {
            tvShareDesc.setText(deviceItem.share_desc);
        }
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), ivIcon);

        builder.setCustomTitle(titleView);
        builder.setView(dialogView);
        // The builder's true is overridden below: the created dialog cannot be cancelled by back
        // press or outside touch, so the user must choose a button.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.txt_share_accept_it, onOKClickListener);
        builder.setNegativeButton(R.string.txt_share_no_thanks, onReDialogClickListener);

        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        // Accept is tinted with the accent colour and decline with gray, and both are drawn bold;
        // this works because show() has already created the buttons.
        Button btnOK = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnOK != null) {
            btnOK.setTextColor(AppUtils.getColorValue(R.color.text_color_accent));
            btnOK.getPaint().setFakeBoldText(true);
        }

        Button btnNone = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNone != null) {
            btnNone.setTextColor(AppUtils.getColorValue(R.color.text_color_gray));
            btnNone.getPaint().setFakeBoldText(true);
        }
        return mAlertDialog;
    }

    /**
     * messageId labels the negative button and btnId the positive one; each id of 0 or less drops
     * its button.
     */
    public static Dialog createMessageDialog(Context context, String message, int messageId, int btnId, boolean cancelable, OnClickListener onClickListener) {
        return createTwoButtonDialog(context, null, message, messageId, btnId, cancelable, onClickListener);
    }

    public static Dialog createResourceDialog(Context context, int messageId, int btnId, boolean cancelable) {

        // `btnId` is a button-label id, not text. With no listener, the button only closes the
        // dialog.
        return createResourceDialogWithListener(context, messageId, btnId, cancelable, null);
    }

    /**
     * `text` becomes the message and resId the only (positive) button label; the button just
     * closes the dialog.
     */
    public static Dialog createTextDialog(Context context, String text, int resId, boolean cancelable) {
        return createTextDialogWithListener(context, text, resId, cancelable, null);
    }

    public static Dialog createTextDialogWithListener(Context context, String text, int resId, boolean cancelable, OnClickListener l) {
        // The 0 in the negative slot means the dialog has only the positive button.
        return createMessageDialog(context, text, 0, resId, cancelable, l);
    }

    public static Dialog createResourceDialogWithListener(Context context, int messageId, int btnId, boolean cancelable, OnClickListener l) {
        // By position, messageId becomes the dialog message, 0 leaves out the negative button and
        // btnId labels the positive one; there is no title.
        return createTitledResourceDialog(context, messageId, 0, btnId, cancelable, l);
    }

    public static Dialog createTwoButtonDialog(Context context, String title, String message, int messageId, int btnId,
                                               boolean cancelable, OnClickListener onClickListener) {
        // Ids are resolved only when greater than 0, so 0 or a negative id becomes null and
        // createConfiguredDialog leaves out that button.
        return createConfiguredDialog(context, title, message, messageId > 0 ? AppUtils.getStringById(messageId) : null,
                btnId > 0 ? AppUtils.getStringById(btnId) : null, cancelable, onClickListener);
    }

    public static ProgressDialog createDownloadProgressDialog(Context context, boolean cancelable,
                                                              View.OnClickListener onCancelClickListener) {
        // Progress is shown as a horizontal bar from 0 to setMax(100), so callers report
        // percentages through setProgress.
        final ProgressDialog downloadDialog = new ProgressDialog(context);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back-press cancelling is always on; the `cancelable` argument only controls cancelling
        // by touching outside.
        downloadDialog.setCancelable(true);

        downloadDialog.setCanceledOnTouchOutside(cancelable);
        downloadDialog.setTitle(AppUtils.getStringById(R.string.txt_download_downloading));
        downloadDialog.setMax(100);
        // The positive handler is empty and only closes the dialog; the negative one also calls
        // onCancelClickListener.
        downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getStringById(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getStringById(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onCancelClickListener != null) {
                    // The button's id is set to R.id.btn_cancel before the view is passed on, so a
                    // View.OnClickListener that switches on ids can tell this cancel apart.
                    downloadDialog.getButton(which).setId(R.id.btn_cancel);
                    onCancelClickListener.onClick(downloadDialog.getButton(which));
                }
            }
        });
        downloadDialog.show();

        return downloadDialog;

    }

    /**
     * The leading 0 leaves out the title, so titleId becomes the message, messageId the negative
     * label and btnId the positive label.
     */
    public static Dialog createTitledResourceDialog(Context context, int titleId, int messageId, int btnId, boolean cancelable,
                                                    OnClickListener onClickListener) {
        return createResourceDialogFull(context, 0, titleId, messageId, btnId, cancelable, onClickListener);
    }

    /**
     * `text` is the message, resId the negative label and btnId the positive label; the dialog is
     * cancelable.
     */
    public static Dialog createMessageDialogWithButtons(Context context, String text, int resId, int btnId, OnClickListener listener) {
        return createMessageDialog(context, text, resId, btnId, true, listener);
    }

    /**
     * By the chain through createResourceDialog, titleId becomes the message and messageId the
     * only (positive) button label.
     */
    public static Dialog createResourceDialogDefault(Context context, int titleId, int messageId) {
        return createResourceDialog(context, titleId, messageId, true);
    }

    /**
     * Same mapping as createResourceDialogDefault, with `l` called on the positive button before
     * the dialog closes.
     */
    public static Dialog createResourceDialogSimple(Context context, int titleId, int messageId, OnClickListener l) {
        return createResourceDialogWithListener(context, titleId, messageId, true, l);
    }

    public static Dialog createTextDialogDefault(Context context, String text, int resId) {
        return createTextDialog(context, text, resId, true);
    }

    public static Dialog createLoadingDialogCancelable(Context context, boolean cancelable) {
        return createLoadingDialogWithMessage(context, cancelable, null);
    }

    /**
     * The four ids fill title, message, negative label and positive label in that order; for
     * example, (0, 5, 0, 7) gives no title, message string 5, no negative button and positive
     * label string 7.
     */
    public static Dialog createResourceDialogFull(Context context, int titleId, int messageResId, int btnId, int resId, boolean cancelable,
                                                  OnClickListener onClickListener) {
        return createConfiguredDialog(context, titleId > 0 ? AppUtils.getStringById(titleId) : null,
                messageResId > 0 ? AppUtils.getStringById(messageResId) : null,
                btnId > 0 ? AppUtils.getStringById(btnId) : null,
                resId > 0 ? AppUtils.getStringById(resId) : null, cancelable, onClickListener);
    }

    public static Dialog createResourceDialogWithButtons(Context context, int titleId, int messageResId, int btnId, OnClickListener l) {
        // The leading 0 leaves out the title, so titleId is the message, messageResId the negative
        // label and btnId the positive label.
        return createResourceDialogFull(context, 0, titleId, messageResId, btnId, true, l);
    }

    public static Dialog createLoadingDialog(Context context, int text) {
        // A text id of 0 or less gives a loading dialog without a message line.
        return createLoadingDialogWithMessage(context, true, text > 0 ? AppUtils.getStringById(text) : null);
    }

    public static Dialog createLoadingDialogWithResource(Context context, boolean cancelable, int messageId) {
        return createLoadingDialogWithMessage(context, cancelable, messageId > 0 ? AppUtils.getStringById(messageId) : null);
    }

    public static Dialog createDefaultLoadingDialog(Context context) {
        return createLoadingDialogWithMessage(context, true, null);
    }

    /**
     * Shows an indicator-only dialog in loadingDialogStyle whose size wraps its content.
     */
    public static Dialog createLoadingDialogWithMessage(Context context, boolean cancelable, String message) {

        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_loading, null);

        TextView tvMessage = (TextView) dialogView.findViewById(R.id.tv_message);

        // A null or empty message hides the text view entirely (GONE), so it takes no space beside
        // the indicator.
        if (TextUtils.isEmpty(message)) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(message);
        }

        Dialog dialog = new Dialog(context, R.style.loadingDialogStyle);
        dialog.setContentView(dialogView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * Central builder for the text dialogs; any null or empty string leaves out its title, message
     * or button. The context must be an Activity, because it is cast below to check isFinishing().
     */
    public static Dialog createConfiguredDialog(Context context, String title, String message, String negativeMessage,
                                                String positiveMessage, boolean canceledOnTouchOutside, OnClickListener listener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            dlg.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            dlg.setMessage(message);
        }

        if (!TextUtils.isEmpty(positiveMessage)) {
            // Both button wrappers call the shared listener, if any, with `which` (BUTTON_POSITIVE
            // or BUTTON_NEGATIVE) so one listener can tell the buttons apart, and then dismiss the
            // dialog.
            dlg.setPositiveButton(positiveMessage, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != listener) {
                        listener.onClick(dialog, which);
                    }

                    dialog.dismiss();
                }

            });
        }

        if (!TextUtils.isEmpty(negativeMessage)) {
            dlg.setNegativeButton(negativeMessage, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != listener) {
                        listener.onClick(dialog, which);
                    }

                    dialog.dismiss();
                }

            });
        }

        // Despite its name, this flag only sets back-press cancelability through the builder;
        // outside-touch behaviour is left at the dialog's default.
        dlg.setCancelable(canceledOnTouchOutside);
        AlertDialog dialog = dlg.create();
        // Showing a dialog for an Activity that is finishing would attach a window to a dying
        // activity, so in that case the dialog is created and returned without being shown.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }

        // Buttons exist only after the dialog has been shown, so when show() was skipped every
        // getButton call returns null and all the styling is skipped.
        Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnOK != null) {
            btnOK.setTextColor(AppUtils.getColorValue(R.color.text_color_accent));
            btnOK.getPaint().setFakeBoldText(true);
        }

        Button btnNone = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNone != null) {
            btnNone.setTextColor(AppUtils.getColorValue(R.color.text_color_gray));
            btnNone.getPaint().setFakeBoldText(true);
        }

        Button btClose = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (btClose != null) {
            btClose.setTextColor(AppUtils.getColorValue(R.color.text_color_gray));
            btClose.getPaint().setFakeBoldText(true);
        }

        return dialog;
    }

    public static Dialog createTitledTextDialogNoListener(Context context, String messageId, String title, String text, boolean cancelable,
                                                          OnClickListener listener) {
        // Passes a null title; by position `messageId` is the message, `title` the negative label
        // and `text` the positive label.
        return createConfiguredDialog(context, null, messageId, title, text, cancelable, listener);
    }

}
