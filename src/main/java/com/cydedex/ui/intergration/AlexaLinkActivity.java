/*
 * Shows account-link status and switches it. Each onResume calls requestLinkStatus, which
 * registers a CloudUrlFetcher listener whose result goes to parseLinkStatus. The fields linked and
 * statusLoaded then drive updateLinkViews, which swaps the two status views and the button label.
 * Clicks do nothing until a status has loaded. When linked, a click hands removeListener a
 * callback to onUnlinkResult; otherwise a URL is fetched, picked by whether AmazonAppUtil finds
 * the app installed, and opened with ACTION_VIEW.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.url.CloudUrlFetcher;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

public class AlexaLinkActivity extends BaseActivity2 {
    private LoadingBtn linkButton;

    /**
     * Set true only by parseLinkStatus and set false only by onUnlinkResult.
     */
    private boolean linked = false;
    /**
     * Stays false until updateLinkViews first runs, so clicks before any status arrives are
     * ignored.
     */
    private boolean statusLoaded = false;

    private void onLinkClicked(View view) {
        if (!statusLoaded) return;
        if (linked) {
            CloudUrlFetcher.getInstance().removeListener((result, data) -> onUnlinkResult(result, data));
        } else {
            // An installed app gets the URL from fetchUrl; otherwise the URL comes from
            // fetchUrlAlternate, and the two are opened by different methods.
            boolean isInstalled=AmazonAppUtil.isAmazonAppInstalled(this);
            if (isInstalled == false) {
                CloudUrlFetcher.getInstance().fetchUrlAlternate(url->openUninstalledApp(url));
            } else {
                CloudUrlFetcher.getInstance().fetchUrl(url->openInstalledApp(url));
            }
        }
    }

    private void onUnlinkResult(int result, JSONObject data) {
        // On failure, linked and the views stay as they were.
        if (ResponseUtils.isSuccess(result)) {
            linked = false;
            updateLinkViews();
        }
    }

    /**
     * The result code is not checked. Only {"data":{"accountLink":{"status":"LINKED"}}} sets
     * linked to true; any other status leaves it as it was rather than clearing it. A missing key
     * or a null data throws, and the exception is swallowed.
     */
    private void parseLinkStatus(int result, JSONObject data) {
        try {
            JSONObject status = data.getJSONObject("data");
            JSONObject accountLink = status.getJSONObject("accountLink");
            String linkStatus = accountLink.getString("status");
            if (linkStatus.contentEquals("LINKED")) {
                linked = true;
            }
        } catch (Exception exception) {
            // ignore
        }
        // Runs even after a parse failure, so statusLoaded becomes true and clicks are enabled
        // either way.
        updateLinkViews();
    }
    
    private void openInstalledApp(String installedUrl) {
        Log.e("aaa","已安装   "+installedUrl);
        Uri uri = Uri.parse(installedUrl);
        // Amazon App_Installed
        Intent installedIntent = new Intent(Intent.ACTION_VIEW,uri);
        // The view intent is launched as a new task.
        installedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installedIntent);
    }

    private void openUninstalledApp(String notInstalledUrl){
        Log.e("aaa","未安装   "+notInstalledUrl);
        Uri unInstalledUri=Uri.parse(notInstalledUrl);
        // Amazon App_Not_Installed
        Intent unInstalledIntent=new Intent(Intent.ACTION_VIEW,unInstalledUri);
        unInstalledIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(unInstalledIntent);
    }

    public void initView() {
        linkButton = findViewById(R.id.btn_link);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout must be set before bindListeners and initView, since both look up views
        // inside it.
        setContentView(R.layout.activity_alexa);
        setTitle("Alexa");
        bindListeners();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestLinkStatus();
    }

    public void bindListeners() {
        findViewById(R.id.btn_link).setOnClickListener((View view) -> {
            onLinkClicked(view);
        });
    }

    public void requestLinkStatus() {
        CloudUrlFetcher.getInstance().addListener((result, data) -> {
            parseLinkStatus(result, data);
        });
    }

    public void updateLinkViews() {
        // Any finished parse or unlink sets this, which unlocks clicks.
        statusLoaded = true;
        // The linked view and the unlink label show when linked; the unlink view and the link
        // label show otherwise.
        if (linked) {
            View view = findViewById(R.id.mView_unlink);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.mView_linked);
            view.setVisibility(View.VISIBLE);
            linkButton.setText(getResources().getString(R.string.txt_interation_alexa_unlink));
        } else {
            View view = findViewById(R.id.mView_unlink);
            view.setVisibility(View.VISIBLE);
            view = findViewById(R.id.mView_linked);
            view.setVisibility(View.GONE);
            linkButton.setText(getResources().getString(R.string.txt_interation_alexa_link));
        }
    }
}
