/*
 * Shows the splash layout for the build's brand, then routes based on the saved session:
 * MainActivity or the guide when the session is usable, otherwise StartActivity. The session check
 * is posted to the handler after setup and sends message 1 (continue) or 2 (start screen), each
 * delayed by splashDelayMs, or it calls autoLogin. onLoginResult maps a login result to the same
 * two messages. onDestroy clears and nulls the handler, so pending messages and late results are
 * dropped.
 */
package com.cydedex.ui.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.LoginInfo;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityStack;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.activity.ActivityConfig.TransitionMode;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

public class Splash extends BaseActivity implements LoginManager.LoginResultListener{
    private TextView tvSmartHomeLife;
    private TextView tvCopyRight;
    private TextView tvCopyRightBrand;
    //显示短暂LOGO时间(ms)
    private final int splashDelayMs = 500;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Logger.logInfo("msg = " + msg.what);
            switch (msg.what){
                case 1:
                    navigateNext();
                    break;
                case 2:
                    readyGoThenKill(StartActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    private void navigateNext() {
        // The guide is shown only when it is due and the build is neither guide-excluded nor
        // brand-throw. Every other case goes to MainActivity.
        if(AppConfig.shouldShowAppGuide() && !AppConfig.isGuideExcludedBuild() && !AppConfig.isBrandThrowBuild()) {
            readyGoThenKill(IntroduceActivity.class);
        } else {
            readyGoThenKill(MainActivity.class);
        }
    }

    @Override
    protected TransitionMode getOverridePendingTransitionMode()
    {
        return TransitionMode.FADE;
    }

    @Override
    public void onLoginResult(int result, JSONObject data) {
        // A result arriving after onDestroy finds the handler null and is ignored.
        if (handler == null) {
            return;
        }
        if(ResponseUtils.isSuccess(result)){
            handler.sendEmptyMessageDelayed(1,splashDelayMs);
        }else{
            handler.sendEmptyMessageDelayed(2,splashDelayMs);
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        Logger.logInfoWithCaller();

        // Attempt to reset API host when no session in pref.
        if (LoginManager.getLoginInfoLazy() == null) {
            ApiUrls.updateHosts(JsonUtil.readRawJsonObject(this, R.raw.default_host));
        }

        DisplayUtils.getScreenWidth(this);

        // Window features must be requested before setContentView, so this runs before the layout
        // is chosen.
        if (AppConfig.isPrimaryBrandBuild() || AppConfig.isSecondaryBrandBuild()) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (AppConfig.isSecondaryBrandBuild()) {
            setContentView(R.layout.activity_splash_evdavel);
        } else {
            setContentView(R.layout.activity_splash);
        }
        mImmersionBar.statusBarDarkFont(true,0.2f).init();
        tvSmartHomeLife = (TextView)findViewById(R.id.tv_smart_home_life);
        tvCopyRight = (TextView)findViewById(R.id.tv_copy_right);
        tvCopyRightBrand = (TextView)findViewById(R.id.tv_copy_right_cydedex);
        if (AppConfig.isPrimaryBrandBuild()) {
            tvCopyRight.setVisibility(View.GONE);
        } else if (!AppConfig.isLicensedBrandBuild() && !AppConfig.isResellerBuild()) {
            tvCopyRightBrand.setVisibility(View.GONE);
            tvCopyRight.setVisibility(View.VISIBLE);
        }

        if(AppConfig.isGlobalBuild()){
            tvSmartHomeLife.setText("meKeep");
        }

        // White-label builds hide all branding, overriding the choices above.
        if(AppConfig.isWhiteLabelBuild()){
            tvSmartHomeLife.setVisibility(View.GONE);
            tvCopyRightBrand.setVisibility(View.GONE);
            tvCopyRight.setVisibility(View.GONE);
            findViewById(R.id.mIv_log).setVisibility(View.GONE);
        }
        // Posting runs the session check after initViewsAndEvents returns.
        handler.post(new Runnable() {

            @Override
            public void run() {
                LoginInfo info = LoginManager.getLoginInfoLazy();
                // Without saved login info or a stored password, the splash goes straight to the
                // start screen.
                if(info == null || TextUtils.isEmpty(info.password())){
                    handler.sendEmptyMessageDelayed(2,splashDelayMs);
                }else if(SystemUtils.isNetworkAvailable(Splash.this)){
                    //如果session尚未失效，那么返回true
                    if(LoginManager.isTokenValid()){
                        handler.sendEmptyMessageDelayed(1,splashDelayMs);
                    }else{
                        // When autoLogin returns true nothing is sent here, and navigation is left
                        // to onLoginResult.
                        if (!LoginManager.autoLogin(Splash.this))
                        {
                            handler.sendEmptyMessageDelayed(2,splashDelayMs);
                        }
                    }
                }
                else{
                    //发送延迟消息返回启动界面
                    handler.sendEmptyMessageDelayed(2,splashDelayMs);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing every callback and message stops pending navigation. Nulling the field makes
        // later onLoginResult calls return early.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        ActivityStack.finishActivity(this);
        super.onDestroy();
    }
}
