/*
 * Lets a homeowner pick one of four residence types. Each choice sends the chosen label to the
 * server as the secondary role with an empty primary role, then moves on to the intro screen and
 * closes this one. Navigation does not wait for the server's reply.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.http.RequestManager;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;

import org.json.JSONObject;

public class ResidenceTypeActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gg);
        findViewById(R.id.block_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty first argument leaves the primary role blank; the residence label goes
                // in the second, other_role, slot.
                setResidenceType("", getResources().getString(R.string.txt_activitygg_primaryresidence));
                Intent intent = new Intent(ResidenceTypeActivity.this, IntroActivity.class);
                startActivity(intent);
                // Finishing here drops this screen from the back stack, so backing out of the
                // intro screen skips the residence choice.
                finish();
            }
        });
        findViewById(R.id.block_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResidenceType("", getResources().getString(R.string.txt_activitygg_secondaryresidence));
                Intent intent = new Intent(ResidenceTypeActivity.this, IntroActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.block_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResidenceType("", getResources().getString(R.string.txt_activitygg_vacationhome));
                Intent intent = new Intent(ResidenceTypeActivity.this, IntroActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.block_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResidenceType("", getResources().getString(R.string.txt_activitygg_investmentproperty));
                Intent intent = new Intent(ResidenceTypeActivity.this, IntroActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.mIv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the existing RoleSelectActivity below, clearing this screen, so no
                // new instance is created.
                Intent intent = new Intent(ResidenceTypeActivity.this, RoleSelectActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends the role pair through LoginManager and only logs the reply; success or failure has no
     * effect on the screen flow, which has already moved on.
     */
    public void setResidenceType(String role, String other_role) {
        LoginManager.setUserRole(role, other_role, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jResp) {
                Log.e("aaa", "设置角色   " + jResp.toString());
            }
        });
    }
}
