/*
 * Confirmation screen that ends two-factor setup. Its Next button calls navigateToMain, which
 * posts event 321 and sets RESULT_OK. It then opens IntroduceActivity when AppConfig asks for the
 * guide and the build is not a brand-throw build, otherwise MainActivity, and closes itself.
 */
package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

public class RegisterAuthOkActivity extends BaseActivity {

    private void onNextClicked(View v) {
        navigateToMain();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bb);
        findViewById(R.id.next).setOnClickListener(view -> onNextClicked(view));
    }

    protected void navigateToMain() {
        PermissionResultPoster.postResult(new EventMessage(321));
        setResult(RESULT_OK);

        if (AppConfig.shouldShowAppGuide() && !AppConfig.isBrandThrowBuild()) {
            startActivity(new Intent(mContext, IntroduceActivity.class));
        } else {
            startActivity(new Intent(mContext, MainActivity.class));
        }
        // The screen finishes after startActivity, so it leaves the back stack once the next
        // screen is launched.
        finish();
    }
}
