/*
 * Completes an account link from the deep link in its intent. The done button finishes the screen.
 * When data is present, the URI text is split at "code=" and then at "&state=". The resulting code
 * and state go to DeviceApi.linkAlexaAccount, and the reply is only logged. A link without data,
 * or missing either marker, makes no request.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.http.RequestManager;
import com.cydedex.library.activity.BaseActivity2;

import org.json.JSONObject;

public class AuthSmartzActivity extends BaseActivity2 {


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alexa_auth);
        setTitle("Alexa");

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent=getIntent();
        if (intent.getData()==null){
            return;
        }
        String appLinkData = intent.getData().toString();
        // the link carries the authorization code, so it is not logged
        Log.e("aaa","appLinkData received");
        String[] codeParts = appLinkData.split("code=");
        String[] stateParts = codeParts.length > 1 ? codeParts[1].split("&state=") : new String[0];
        if (stateParts.length > 1) {
            String authCode = stateParts[0];
            // Text after the state, for example "&k=v", stays attached to state.
            String state = stateParts[1];

            DeviceApi.linkAlexaAccount(authCode, state, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int result, JSONObject data) {
                    Log.e("aaa","绑定结果   "+data.toString());
                }
            });
        }
    }
}
