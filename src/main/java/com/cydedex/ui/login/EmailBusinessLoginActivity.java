package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.BusinessMainActivity;

import h.a0;
import h.e_2;
import h.f_2;
import h.t;
import h.v;
import h.y;
import h.z;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailBusinessLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private InputEditTextView emailInput, passwordInput;
    private LoadingBtn submitButton;
    private String authorization;
    private String authToken;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.business_login_activity);
        setTitle(R.string.title_business_login);

        emailInput = (InputEditTextView) findViewById(R.id.login_edit_email);
        passwordInput = (InputEditTextView) findViewById(R.id.login_edit_password);
        emailInput.setText(LoginManager.getAccountEmail());
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        submitButton = (LoadingBtn) findViewById(R.id.login_btn_submit);

        passwordInput.setOnEditorActionListener(this);
        passwordInput.addTextChangedListener(textWatcher);
        emailInput.addTextChangedListener(textWatcher);

        submitButton.setEnabled(true);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_btn_submit:
                attemptLogin();
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    };


    public String openBusinessPage(String token) {
        String url = "https://portal.example/#/mobile/" + token;
        Intent intent = new Intent(this, BusinessMainActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
        return url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                    INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        }
        return false;
    }

    public void attemptLogin() {

        String username = emailInput.getText().toString();
        String password = hashPassword(passwordInput.getText().toString());
        requestLogin(username, password);

    }

    public String hashPassword(String password) {
        String md5Hash = CryptoUtil.md5((password));
        return md5Hash.toUpperCase();
    }

    private void requestLogin(String email, String hashedPassword) {

        final v client = new v();
        final t JSON = t.for_("application/json;charset=utf-8");

        JSONObject json = new JSONObject();

        try {

            json.put("email", email);
            json.put("password", hashedPassword);
            json.put("for_mobile", "1");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        z body = z.new_(JSON, String.valueOf(json));
        y request = new y.a_2().else_("https://portal.example/api/login")
                .try_(body).do_();

        client.while_(request).const_(new f_2() {

            @Override
            public void if_(e_2 call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Wrong Email or Password", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void do_(final e_2 call, final a0 response) {

                if (response.d()) {

                    response.for_().d();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            authorization = response.a("authorization");
                            authToken = authorization.replaceAll("Bearer", "").trim();
                            openBusinessPage(authToken);

                        }
                    });

                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(mContext, "Wrong Email or Password", Toast.LENGTH_SHORT).show();

                        }
                    });

                }

            }

        });

    }


}
