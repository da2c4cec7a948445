package com.cydedex.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.settings.test.TestSettingFragment;

import java.util.Calendar;

public class AboutFragment extends BaseFragment2 implements View.OnClickListener {
    private TextView         versionText;
    private TextTextItemView rateItem;
    private TextTextItemView featuresItem;
    private TextTextItemView serviceItem;
    private TextTextItemView privacyItem;
    private TextView         copyrightText;

    private int clickCount        = 0;
    private boolean isReleaseOnLine = false;

    private void openMarketPage() {
        String packageName = context.getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A device with no app for market URIs throws ActivityNotFoundException; it is logged and
        // the tap does nothing.
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Logger.logInfo("No activity to open market page");
        }
    }

    private void setClickListeners() {
        rateItem.setOnClickListener(this);
        featuresItem.setOnClickListener(this);
        serviceItem.setOnClickListener(this);
        privacyItem.setOnClickListener(this);
        copyrightText.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_more_about);
        String versionPrefix = getResources().getString(R.string.app_name) + " ";
        String versionCode = CydedexApp.getVersionName();
        versionText.setText(versionPrefix + versionCode);
    }

    @Override
    protected void initViews() {
        versionText = (TextView) findView(R.id.tv_about_version);
        copyrightText = (TextView) findView(R.id.tv_copy_right);
        rateItem = (TextTextItemView) findView(R.id.item_rate);
        featuresItem = (TextTextItemView) findView(R.id.item_features);
        serviceItem = (TextTextItemView) findView(R.id.item_service);
        privacyItem = (TextTextItemView) findView(R.id.item_privacy_policy);


        TextView cop = (TextView) findView(R.id.tv_copy_right);
        String copyRightFormattedString = getResources().getString(R.string.txt_about_rights);
        // The resource string is a format pattern that receives the year as its argument, so the
        // line shows the calendar year at the time the view is built.
        cop.setText(String.format(copyRightFormattedString, Calendar.getInstance().get(Calendar.YEAR)));

        featuresItem.setVisibility(View.GONE);

        String[] split = CydedexApp.getVersionName().split("\\.");
        if (split != null && split.length > 0) {
            // Only a last version segment of exactly five characters gives false and enables the
            // tap path: for 2.1.10305 the segment 10305 gives false, while for 2.1.3 the segment 3
            // gives true and disables it.
            isReleaseOnLine = split[split.length - 1].length() == 5 ? false : true;
            Logger.logInfo("isReleaseOnLine = " + isReleaseOnLine);
        }
        setClickListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy_right:
                if (++clickCount < 7 || isReleaseOnLine) {
                    return;
                }
                AppUtils.showShortToast("按压次数：" + clickCount);
                // Taps 7 to 9 only show the running count in a toast; the tenth opens
                // TestSettingFragment and resets the counter, so another ten taps are needed.
                if (clickCount < 10) {
                    return;
                }
                openActivity(TestSettingFragment.class);
                clickCount = 0;
                break;
            case R.id.item_rate:
                openMarketPage();
                break;
            case R.id.item_features:
                break;
            case R.id.item_service:
                BrowserLauncher.openServiceTerms(context);
                break;
            case R.id.item_privacy_policy:
                BrowserLauncher.openPrivacyPolicy(context);
                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_about, null);
    }
}
