/*
 * Lets the user pick one of three gender codes and save it to their profile. initViews binds the
 * three rows and their check images, then marks the row matching the gender LoginManager already
 * holds. onClick maps the tapped row to a code (1, 2 or 0), and submitGender sends a UserInfo
 * carrying only that code. Only when the server reports success are the checks moved, a RESULT_OK
 * result set and the page closed, so a failed request leaves the old selection on screen.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;

public class GenderFragment extends BaseFragment2 implements View.OnClickListener {

    private RelativeLayout	   maleRow;
    private RelativeLayout	   femaleRow;
    private RelativeLayout	  hardsayRow;
    private ImageView          maleCheck;
    private ImageView          femaleCheck;
    private ImageView          hardsayCheck;


    /**
     * 设置选中状态
     */
    private void updateCheckState (int gender) {
        // Exactly one check is visible for codes 0, 1 and 2, and any other code hides all three
        // (gender 3 shows no check). INVISIBLE rather than GONE keeps each image's space, so the
        // rows do not shift.
        maleCheck.setVisibility(gender == 1 ? View.VISIBLE : View.INVISIBLE);
        femaleCheck.setVisibility(gender == 2 ? View.VISIBLE : View.INVISIBLE);
        hardsayCheck.setVisibility(gender == 0 ? View.VISIBLE : View.INVISIBLE);

    }

    private void submitGender(final int gender) {
        final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(this.getContext());
        // A fresh UserInfo carries only the gender field, so the update request is built from this
        // one value.
        UserInfo info = new UserInfo();
        info.gender = gender;
        LoginManager.updateUserInfo(info, new LoginManager.ResultListener() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // On failure nothing on screen changes and the page stays open for another pick.
                if (ResponseUtils.isSuccess(result)) {
                    updateCheckState(gender);
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finishPage();
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.gender);

    }

    @Override
    protected void initViews() {
        maleRow = (RelativeLayout) findViewById(R.id.rl_more_account_gender_male);
        femaleRow = (RelativeLayout) findViewById(R.id.rl_account_gender_female);
        hardsayRow = (RelativeLayout) findViewById(R.id.rl_account_gender_hardsay);
        maleCheck = (ImageView) findViewById(R.id.img_account_gender_male);
        femaleCheck = (ImageView) findViewById(R.id.img_account_gender_female);
        hardsayCheck = (ImageView) findViewById(R.id.img_account_gender_hardsay);
        maleRow.setOnClickListener(this);
        femaleRow.setOnClickListener(this);
        hardsayRow.setOnClickListener(this);
        // Pre-selects from the cached login user info by reading its gender field directly.
        updateCheckState(LoginManager.getUserInfo().gender);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_more_account_gender_male:
                submitGender(1);
                break;
            case R.id.rl_account_gender_female:
                submitGender(2);
                break;
            case R.id.rl_account_gender_hardsay:
                submitGender(0);
                break;
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_modify_gender, null);
    }
}
