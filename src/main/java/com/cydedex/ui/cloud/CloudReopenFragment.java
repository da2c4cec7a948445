/*
 * Shows the page offered when a device's cloud service can be reopened: a description with a
 * trailing learn-more part and a submit button. initViews picks both texts by language. Partner
 * builds then overwrite them and append the link as plain text; other builds append it as a
 * clickable span that opens the cloud service page. On click, an owned device gets a formatted URL
 * in the browser; any other device gets a toast. A device that is not owned gets a greyed button
 * that still receives clicks.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.BrowserLauncher;

public class CloudReopenFragment extends BaseFragment2 implements View.OnClickListener {
    private DeviceItem deviceItem;
    private TextView descriptionView;
    private LoadingBtn submitButton;
    /**
     * Set in initViews by language, then overwritten in partner builds.
     */
    private String descriptionText;
    private String learnMoreText;

    public static CloudReopenFragment newInstance(DeviceItem deviceItem) {
        CloudReopenFragment cloudReopenFragment = new CloudReopenFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        cloudReopenFragment.setArguments(bundle);

        return cloudReopenFragment;
    }

    @Override
    protected void applyBusinessMode(Bundle modeBundle) {

    }

    @Override
    protected void initViews() {

        // Only the exact code "zh" picks Chinese; any other code, including null, gets English.
        if ("zh".equals(CydedexApp.getLanguageCode())) {
            descriptionText = "开通订阅服务,你可以随时查看你的云存储视频.";
            learnMoreText = "了解更多";
        } else {
            descriptionText = "With Camnest cloud service, you can get continuous\n cloud recording and access your footage\n from anywhere.";
            learnMoreText = "Learn more";
        }

        // Partner builds override the language choice, so zh users see English here, and the
        // appended text is not clickable.
        if (AppConfig.isPartnerBrandBuild()) {

            descriptionText = "With Harborline Cloud Plan, get continuous\n cloud recording and access your footage from\n anywhere.";
            learnMoreText = "Learn more";

            descriptionView.setText(descriptionText);
            descriptionView.append(learnMoreText);
        } else {

            descriptionView.setText(descriptionText);

            // The span covers the whole learn-more text. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either end from joining the link.
            SpannableString spannableString = new SpannableString(learnMoreText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    BrowserLauncher.openCloudService(activity);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Colors the link with the accent color and underlines it each time it is
                    // drawn.
                    ds.setColor(getResources().getColor(R.color.color_accent));
                    ds.setUnderlineText(true);
                }
            };
            spannableString.setSpan(clickableSpan, 0, learnMoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A highlight color of 0 is transparent, so tapping the link draws no highlight
            // background.
            descriptionView.setHighlightColor(0);
            descriptionView.append(spannableString);
            // Without LinkMovementMethod the span is drawn, but taps on it never reach
            // ClickableSpan.onClick.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }


        // Greys out the button but keeps it clickable; onClick handles devices that are not owned.
        if (!deviceItem.isOwned()) {
            submitButton.setBackgroundResource(R.drawable.adddev_btn_disable);
            submitButton.setTextColor(getResources().getColor(R.color.text_color_gray));
        }
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (deviceItem.isOwned()) {
            BrowserLauncher.openFormattedUrl(activity, deviceItem.physical_id);
        } else {
            Toast.makeText(getContext(), R.string.txt_cloud_lead_open_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        deviceItem = (DeviceItem) serializeFromArguments("device_item");

        View rootView = inflater.inflate(R.layout.fragment_reopen_cloud, null);
        // The description is written into the mTv_http view, not into a separate description view.
        descriptionView = (TextView) rootView.findViewById(R.id.mTv_http);
        submitButton = (LoadingBtn) rootView.findViewById(R.id.mBt_submit);

        return rootView;
    }
}
