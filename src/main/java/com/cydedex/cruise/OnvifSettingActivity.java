/*
 * Collects a new ONVIF password twice and sends it for the device id passed in the intent.
 * Submitting first checks the length, then that both entries match, and only then calls
 * DeviceApi.setOnvifPassword. The result appears as a success or failure toast. A too-short
 * password shows an inline tip, which any edit to either field hides again; a mismatch opens a
 * modal dialog instead.
 */
package com.cydedex.cruise;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

public class OnvifSettingActivity extends BaseActivity {


    private LoadingBtn submitButton;
    private TextView tipText;
    private InputEditTextView    passwordInput, confirmInput;
    private String deviceId;


    @Override
    protected void initViewsAndEvents ( Bundle savedInstanceState ) {
        LoginManager.clearPendingRequests();
        setContentView (R.layout.courise_onvif_setting_activity);
        setTitle ( "Password" );
        deviceId=getIntent().getStringExtra( "extra_device_id");
        submitButton=(LoadingBtn)findViewById(R.id.mSubmit);
        tipText=(TextView)findViewById(R.id.mTv_tip);
        passwordInput = (InputEditTextView) findViewById(R.id.mEditText0);
        confirmInput = (InputEditTextView) findViewById(R.id.mEditText1);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passWord=passwordInput.getContent();
                String confirmWord=confirmInput.getContent();
                // The length check runs before the match check, so "12345" shows the tip even if
                // the confirmation differs, while "123456" goes on to the comparison.
                if(TextUtils.isEmpty(passWord)||passWord.length()<6){
                    Log.e("aaa","至少六位  ");
                    tipText.setVisibility(View.VISIBLE);
                    return;
                }
                // The comparison is case- and whitespace-sensitive, so "abcdef" and "abcdef "
                // count as different.
                if(!passWord.equals(confirmWord)){
                    showMismatchDialog();
                    return ;
                }
                changePassword(passWord);
                Log.e("aaa","ok  ");




            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to either field hides the length tip, so it stays up only until the
                // user edits.
                tipText.setVisibility(View.GONE);
            }
        });
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tipText.setVisibility(View.GONE);
            }
        });
    }
    public void changePassword(final String password){
        DeviceApi.setOnvifPassword(deviceId, password, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonObject) {
                // The whole server response is logged before checking the code, whether or not it
                // succeeded.
                Log.e("aaa","修改密码    "+jsonObject.toString());
                if (ResponseUtils.isSuccess(code)) {
                    AppUtils.showShortToastRes(R.string.tip_success);
                }
                else {
                    AppUtils.showShortToastRes(R.string.tip_failed);
                }
            }
        });
    }
    public void showMismatchDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setMessage( "Two passwords do not match,\nplease re-enter.");
        builder.setCancelable(true);
        // The inflated layout is hidden at once, so the dialog shows only the message and the OK
        // button.
        View view=LayoutInflater.from(OnvifSettingActivity.this).inflate(R.layout.dialog_force_upgrade,null);
        view.setVisibility(View.GONE);
        builder.setView(view);

        // This later call overrides the earlier setCancelable(true), so the dialog can only be
        // closed with OK.
        builder.setCancelable(false);
        // A null listener means OK just dismisses the dialog and leaves both fields as they are.
        builder.setPositiveButton(R.string.ok,null) ;
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
