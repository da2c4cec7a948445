/*
 * Lets the user name a new scene mode and creates it through LoginManager.createMode. initViews
 * wires the name input and the next button, and the button's click handler leads to
 * submitModeName. On a successful response, submitModeName reads the server-assigned mode_type and
 * registers the mode with ModeInfo. It then posts event 27 and opens ModeDeviceListFragment for
 * the new mode. An empty name, a failed request or a malformed response each end in a toast
 * instead.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Set mode fragment
 */

public class CreateModeNameFragment extends BaseFragment2 {
    /**
     * Name field bound in initViews; submitModeName reads and trims its text.
     */
    private InputEditTextView nameInput;

    /**
     * Button that starts the submission and shows a loading state while the request runs.
     */
    private LoadingBtn nextButton;

    /**
     * Trims before checking, so a name of only spaces passes the click handler's untrimmed check
     * but stops here with the empty-name tip.
     */
    private void submitModeName() {
        final String modeName = nameInput.getText().toString().trim();
        if (!TextUtils.isEmpty(modeName)) {
            // Loading starts before the request and is stopped first thing in the callback,
            // whether the result is a success or a failure.
            nextButton.startLoading();
            LoginManager.createMode(modeName, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int error, JSONObject jsonObject) {
                    nextButton.stopLoading();
                    if (ResponseUtils.isSuccess(error)) {
                        try {
                            // The response must carry a data object with an integer mode_type; if
                            // either is missing, a JSONException leads to the same error toast as
                            // a failed request.
                            JSONObject data = jsonObject.getJSONObject("data");
                            int mode_type = data.getInt("mode_type");
                            // The mode is built from the server's type and the trimmed name the
                            // user typed, not from a name echoed back by the server.
                            ModeInfo mode = new ModeInfo(mode_type, modeName);
                            ModeInfo.addModeInfo(modeName, mode_type);
                            // Event 27 is posted after the mode is registered locally and before
                            // the screen moves on.
                            PermissionResultPoster.postResult(new EventMessage(27));
                            addFragment(ModeDeviceListFragment.newInstance(mode, true, null), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showShortToastRes(R.string.errcode_100100107);
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                }
            });
        } else {
            AppUtils.showShortToastRes(R.string.tip_mode_name_empty);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_sm_set_name, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_scene_mode_setting_add_mode);
        nameInput = (InputEditTextView) findView(R.id.edit_new_name);
        nextButton = (LoadingBtn) findView(R.id.button_next);

        if (AppConfig.isBrandThrowBuild()) {
            nameInput.setHint("");
        } else {
            nameInput.setHint("");
        }
        // The hint text and colour are set on the inner EditText rather than on the wrapper.
        nameInput.getEditText().setHint(R.string.mode_length_tips);
        nameInput.getEditText().setHintTextColor(getColorCompat(R.color.text_color_gray));
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the Done action the keyboard is hidden, but nothing is submitted; only the
                // next button calls submitModeName.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // Consumes the action only when the trimmed text is non-empty, so an empty
                    // field leaves the default Done handling in place.
                    return !TextUtils.isEmpty(nameInput.getText().toString().trim());
                }
                // Any other editor action is left to default handling.
                return false;
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the raw text without trimming; whitespace is caught later, inside
                // submitModeName.
                String input = nameInput.getEditText().getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    submitModeName();
                } else {
                    AppUtils.showShortToastRes(R.string.tip_mode_name_empty);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected boolean shouldAddToBackStack() {
        // Keeps this screen on the back stack so that back returns here from the device list.
        return true;
    }

    @Override
    protected void onMessageEvent(EventMessage event) {
        super.onMessageEvent(event);
        // No event is handled beyond what the base class does.
        switch (event.what) {
            default:
                break;
        }
    }
}
