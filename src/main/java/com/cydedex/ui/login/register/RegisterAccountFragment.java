/*
 * Collects the address fields, stores them in the shared registerData and then sends the whole
 * registration through LoginManager, choosing the e-mail or phone call by login_type.
 * initComponents binds the views and prefills the country, so it must run before onClick. The
 * result callback stops the button's loading state and then either moves on or shows the error
 * message for the returned code.
 */
package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.RegisterParams;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

/**
 * register account: the last step. The address goes into registerData, then the account is
 * registered (e-mail or phone, as login_type says) and signed in. An e-mail account goes on to the
 * two-factor offer; a phone account goes home.
 */
public class RegisterAccountFragment extends RegisterBaseFragment implements View.OnClickListener {

    private InputEditTextView countryView, level1View, level2View, level3View, zipCodeView;
    private LoadingBtn submitButton;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // With a null parent, the layout params of the XML root are not applied.
        return inflater.inflate(R.layout.fragment_register_account, null);
    }

    @Override
    protected void initComponents() {
        setTitle(R.string.txt_register_account_info);
        countryView = findView(R.id.register_edit_country);
        level1View = findView(R.id.register_edit_location_level1);
        level2View = findView(R.id.register_edit_location_level2);
        level3View = findView(R.id.register_edit_location_level3);
        zipCodeView = findView(R.id.register_edit_zip_code);
        submitButton = findView(R.id.register_submit);
        submitButton.setOnClickListener(this);
        // Only the country is prefilled from registerData; the other fields start as the layout
        // leaves them.
        countryView.setText(registerData.country);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register_submit) {
            submitAccount();
        }
    }

    private void submitAccount() {
        // Each field is trimmed, so a field of spaces becomes an empty string; nothing here checks
        // the fields before submitting.
        registerData.country = countryView.getText().toString().trim();
        registerData.location_level1 = level1View.getText().toString().trim();
        registerData.location_level2 = level2View.getText().toString().trim();
        registerData.location_level3 = level3View.getText().toString().trim();
        registerData.zip_code = zipCodeView.getText().toString().trim();
        // The loading state starts before the request, and the callback stops it first on every
        // outcome.
        submitButton.startLoading();
        // This is the same object as registerData, and the callback reads login_type, email and
        // password from it.
        final RegisterParams data = registerData;
        LoginManager.LoginResultListener listener = new LoginManager.LoginResultListener() {
            @Override
            public void onLoginResult(int ret, JSONObject resJsonObj) {
                submitButton.stopLoading();
                // Success needs both a success code and stored login info; otherwise the message
                // for ret is shown.
                if (ResponseUtils.isSuccess(ret) && LoginManager.getLoginInfoLazy() != null) {
                    // An e-mail account passes its e-mail and password on to RegisterAuthActivity,
                    // and this screen closes.
                    if (data.login_type == RegisterParams.LOGIN_TYPE_EMAIL) {
                        Intent intent = new Intent(getActivity(), RegisterAuthActivity.class);
                        intent.putExtra("email", data.email);
                        intent.putExtra("password", data.password);
                        startActivity(intent);
                        finishActivity();
                    } else {
                        goHome();
                    }
                } else {
                    showToast(ResponseUtils.getErrorMessage(ret));
                }
            }
        };
        // The same login_type test picks the request; only the e-mail request sends keep_informed.
        if (data.login_type == RegisterParams.LOGIN_TYPE_EMAIL) {
            LoginManager.registerByEmail(data.email, data.password, data.verify_id, data.verify_code,
                    data.firstname, data.lastname, data.birthday, data.gender, data.country,
                    data.location_level1, data.location_level2, data.location_level3, data.zip_code,
                    true, data.keep_informed, listener);
        } else {
            LoginManager.registerByPhoneFull(data.phone_region, data.phone_number, data.verify_id,
                    data.verify_code, data.password, data.firstname, data.lastname, data.birthday,
                    data.gender, data.country, data.location_level1, data.location_level2,
                    data.location_level3, data.zip_code, true, listener);
        }
    }

    /**
     * As RegisterAuthActivity does: the register pages close (event 321), then the guide or home.
     */
    private void goHome() {
        // Event 321 is posted before the next screen starts.
        PermissionResultPoster.postResult(new EventMessage(321));
        // The guide opens only when shouldShowAppGuide is true and isBrandThrowBuild is false;
        // otherwise MainActivity opens.
        if (AppConfig.shouldShowAppGuide() && !AppConfig.isBrandThrowBuild()) {
            startActivity(new Intent(getActivity(), IntroduceActivity.class));
        } else {
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
        finishActivity();
    }
}
