/*
 * Signs a business user in by posting the email and an upper-case MD5 of the password as JSON with
 * OkHttp. On a successful response it takes the bearer token from the authorization header and
 * opens BusinessMainActivity on a portal URL built from it. A button click runs attemptLogin, then
 * hashPassword, then requestLogin. The network callback arrives on a background thread and uses
 * runOnUiThread before it touches views or starts activities. A network failure and a non-2xx
 * response both show the same toast, and the password field's Done action only hides the keyboard.
 */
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

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailBusinessLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private InputEditTextView emailInput, passwordInput;
    private LoadingBtn submitButton;
    /**
     * Written only in the success path on the UI thread; authToken is the header value with the
     * scheme word removed.
     */
    private String authorization;
    private String authToken;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.business_login_activity);
        setTitle(R.string.title_business_login);

        emailInput = (InputEditTextView) findViewById(R.id.login_edit_email);
        passwordInput = (InputEditTextView) findViewById(R.id.login_edit_password);
        // Prefills the email with the account email stored by LoginManager.
        emailInput.setText(LoginManager.getAccountEmail());
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        submitButton = (LoadingBtn) findViewById(R.id.login_btn_submit);

        passwordInput.setOnEditorActionListener(this);
        passwordInput.addTextChangedListener(textWatcher);
        emailInput.addTextChangedListener(textWatcher);

        // Enabled from the start and never toggled again, because the attached watcher's callbacks
        // are all empty.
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


    /**
     * Appends the token to the portal path and hands the full URL to BusinessMainActivity under
     * the "url" extra. It finishes this screen so that Back does not return to the login form, and
     * it returns the URL it built.
     */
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
        // Only IME_ACTION_DONE is handled; returning false lets the default editor handling run as
        // well.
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

        // The email is sent exactly as typed, with no trimming.
        String username = emailInput.getText().toString();
        String password = hashPassword(passwordInput.getText().toString());
        requestLogin(username, password);

    }

    /**
     * The upper-case MD5 digest of the password is what the server receives; the plain password
     * never goes into the request.
     */
    public String hashPassword(String password) {
        String md5Hash = CryptoUtil.md5((password));
        return md5Hash.toUpperCase();
    }

    private void requestLogin(String email, String hashedPassword) {

        // A new client is built for each login request.
        final OkHttpClient client = new OkHttpClient();
        final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

        JSONObject json = new JSONObject();

        try {

            json.put("email", email);
            json.put("password", hashedPassword);
            // for_mobile is sent as the string "1", not as a number.
            json.put("for_mobile", "1");

        } catch (JSONException e) {

            // A JSONException is only logged; the request is still sent with whatever fields were
            // added before the error.
            e.printStackTrace();

        }

        RequestBody body = RequestBody.create(JSON, String.valueOf(json));
        Request request = new Request.Builder().url("https://portal.example/api/login")
                .post(body).build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Toasts must run on the main thread, and OkHttp delivers this callback on one of
                // its own threads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Wrong Email or Password", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {

                    // Reading the whole body releases the connection; its content is not used.
                    response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            authorization = response.header("authorization");
                            // replaceAll removes every "Bearer" and trim drops the space left
                            // over, so "Bearer abc123" becomes "abc123".
                            authToken = authorization.replaceAll("Bearer", "").trim();
                            openBusinessPage(authToken);

                        }
                    });

                } else {

                    // An unsuccessful response's body is never read, so it is closed here to
                    // release the connection.
                    response.close();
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
