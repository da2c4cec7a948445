/*
 * Entry screen for a signed-out user. It clears the tracked activity stack, plays a zoom and
 * cross-fade loop over welcome images, and routes the login and register buttons according to
 * AppConfig build flags. Some builds open the email or phone screens directly, while others first
 * slide up a choice panel. switchPanel swaps the panels, and a back press closes an open login or
 * register panel. On setup, checkAutoLogin marks the session as logged out and opens the matching
 * login screen when a saved email or phone exists. Any child screen that returns RESULT_OK
 * finishes this screen. Ten taps on the logo open a test-mode password dialog.
 */
package com.cydedex.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.ActivityStack;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.settings.test.TestModeActivity;

import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes handed to child screens; onActivityResult ignores the code and reacts only to
     * the result code.
     */
    private final int loginRequestCode = 1;
    private final int registerRequestCode = 2;
    private View loginOrRegisterContainer;
    private ScaleAnimation scaleAnimation;
    private LoadingBtn loginButton; //登录
    private LoadingBtn registerButton; //注册
    private View loginContainer; //登录布局
    private View thirdLoginContainer; //第三方登录view
    private TextView loginPhoneText; //手机登录
    private TextView loginEmailText; //邮箱登录
    private TextView loginCancelText; //登录布局取消
    private View registerContainer; //注册布局控件
    private TextView registerPhoneText;  //手机注册
    private TextView registerEmailText; //邮箱注册
    private TextView registerCancelText; //注册布局取消
    private Dialog progressDialog = null;
    private SocialUser socialUser = null;

    private View businessPersonalContainer; //布局
    private TextView loginCancel2Text; //取消
    private TextView loginBusinessText; //business
    private TextView loginPersonalText; //Personal

    /**
     * Counts finished fades; the value modulo 3 picks the drawables for the front and back views.
     */
    private int welcomeIndex = 0;
    private BitmapDrawable[] welcomeDrawables;
    private ImageView backgroundView;
    private ImageView startBgView;
    private AlphaAnimation fadeAnimation;
    /**
     * Each message runs one fade step; startWelcomeAnimation posts it with a 3 s delay, so the
     * loop is scale, fade, scale and so on.
     */
    private Handler welcomeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            showNextWelcomeImage();
        }
    };
    private int[] welcomeImageIds;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Closes the activities tracked by ActivityStack before this screen's own setup in
        // super.onCreate runs.
        ActivityStack.finishAll();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }


    @Override
    protected void onDestroy() {

        if (scaleAnimation != null) {
            scaleAnimation.cancel();
            scaleAnimation = null;
        }

        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }

        if (welcomeHandler != null) {
            welcomeHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops the pending fade message; onResume restarts the scale and posts a new one,
        // so the loop continues after returning.
        welcomeHandler.removeCallbacksAndMessages(null);

        // Dark status bar icons while paused; onResume switches them back to light over the
        // welcome images.
        mImmersionBar.statusBarDarkFont(true, 0.2f)
                .updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startWelcomeAnimation();
        mImmersionBar.statusBarDarkFont(false, 0.2f)
                .updateStatus();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_start);
        // A missing network only shows a toast; setup continues either way.
        boolean networkAvailable = SystemUtils.isNetworkAvailable(this);
        if (!networkAvailable) {
            AppUtils.showShortToastRes(R.string.tip_network_unavailable);
        }

        // initView must come first because the listeners need the views; checkAutoLogin loads the
        // slide animations that switchPanel plays.
        initView();

        bindClickListeners();
        checkAutoLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child that reports success, whether login or register, closes this screen.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With the choice panel hidden, back closes whichever of the register or login panels is
        // visible instead of leaving the screen.
        if (loginOrRegisterContainer.getVisibility() != View.VISIBLE) {
            if (registerContainer.getVisibility() == View.VISIBLE) {
                switchPanel(R.id.register_tv_cancel);
            }

            if (loginContainer.getVisibility() == View.VISIBLE) {
                switchPanel(R.id.login_tv_cancel);
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Direct-login builds open email login without touching the panels.
                if (AppConfig.isDirectLoginBuild()) {
                    readyGoForResult(EmailLoginActivity.class, loginRequestCode);
                    break;
                }
                // These builds also open email login, then switch the panels back to the choice
                // view so it is showing on return.
                if (AppConfig.isStaticWelcomeBuild() || AppConfig.isGlobalBuild()
                        || AppConfig.isEmailLoginBuild() || AppConfig.isQuickLoginBuild() || AppConfig.isSkipLoginPanelBuild()) {
                    //直接跳转，
                    readyGoForResult(EmailLoginActivity.class, loginRequestCode);
                    switchPanel(R.id.login_tv_cancel);
                    break;
                }
                // Otherwise the login panel slides in, or the business/personal panel in business
                // builds.
                switchPanel(v.getId());
                break;
            case R.id.btn_register:
                Log.e("aaa", "注册===");
                // Direct-login builds use their own register screen; all others open email
                // registration and reset the panels to the choice view.
                if (AppConfig.isDirectLoginBuild()) {
                    readyGoForResult(EmailRegisterActivitySmartz.class, registerRequestCode);
                    break;
                }
                readyGoForResult(EmailRegisterActivity.class, registerRequestCode);
                switchPanel(R.id.register_tv_cancel);
                break;
            case R.id.iv_smart_home_life:
                onLogoTapped();
                break;
            //登录布局
            case R.id.login_tv_phone:
                // Each launch from a panel is followed by a switch back to the choice view, so
                // returning does not leave the panel open.
                readyGoForResult(PhoneLoginActivity.class, loginRequestCode);
                switchPanel(R.id.login_tv_cancel);
                break;
            case R.id.login_tv_email:
                readyGoForResult(EmailLoginActivity.class, loginRequestCode);
                switchPanel(R.id.login_tv_cancel);
                break;
            case R.id.login_tv_cancel:
            case R.id.register_tv_cancel:
                switchPanel(v.getId());
                break;
            //注册布局
            case R.id.register_tv_phone:
                readyGoForResult(PhoneRegisterActivity.class, registerRequestCode);
                switchPanel(R.id.register_tv_cancel);
                break;
            case R.id.register_tv_email:
                readyGoForResult(EmailRegisterActivity.class, registerRequestCode);
                switchPanel(R.id.register_tv_cancel);
                break;
            //business/personal 布局取消
            case R.id.login_tv_cancel2:
                //回到登录注册
                switchPanel(v.getId());
                break;
            //business布局
            case R.id.login_business:
                // Business login opens its own screen and leaves the panels as they are.
                readyGoForResult(EmailBusinessLoginActivity.class, loginRequestCode);
                break;
            //personal布局
            case R.id.login_personal:
                //切换到Email布局
                switchPanel(R.id.login_personal);
                break;
            default:
                break;
        }
    }

    /**
     * Counts every logo tap for the activity's lifetime with no time limit; nine taps and one much
     * later still reach 10.
     */
    private int tapCount = 0;

    //solution to show test password
    //连续点击图标10次以上
    public void onLogoTapped() {
        // 连续触发
        if (++tapCount >= 10) {
            // Reset to 0 so that each later dialog needs another ten taps.
            tapCount = 0;

            final EditText editText = new EditText(mContext);
            // The field is prefilled with the same text onTestPasswordEntered expects only when
            // the "key_is_mode_vertify" preference is true; dismissing the dialog does nothing.
            boolean needVertifyMode = CommonPrefs.getBoolean("key_is_mode_vertify", false);
            DialogHelper.createEditTextDialog(mContext, editText, "请输入密码", needVertifyMode ? "<TEST_MODE_PASSWORD>" : "", R.string.ok, R.string.cancel, false,
                    (dialog, which) -> onTestPasswordEntered(editText, dialog, which),
                    dialog -> {
                    });
        }
    }

    /**
     * Only the positive button acts; an exact text match opens TestModeActivity and anything else
     * shows an error toast.
     */
    private void onTestPasswordEntered(EditText editText, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (editText.getText().toString().contentEquals("<TEST_MODE_PASSWORD>")) {
                startActivity(new Intent(this, TestModeActivity.class));
            } else {
                Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fades the front view from opaque to transparent over 1 s. fillAfter keeps it hidden until
     * the end callback puts new images in place. Static and global builds stop here because they
     * have only one image.
     */
    private void showNextWelcomeImage() {
        if (AppConfig.isStaticWelcomeBuild() || AppConfig.isGlobalBuild()) {
            return;
        }
        // 透明度变化设置
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        // 设置动画完成时间
        fadeAnimation.setDuration(1000L);
        // 设置动画播放完成后,是否保持图片消失时的状态
        fadeAnimation.setFillAfter(true);
        // 对动画设置监听事件。方法
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 交换背景图片和渐渐消失的图片位置 ImageView
                welcomeIndex++;
                backgroundView.setBackground(welcomeDrawables[(welcomeIndex + 1) % 3]);
                startBgView.setBackground(welcomeDrawables[welcomeIndex % 3]);

                // Restarting here posts the next message, which keeps the loop going until a pause
                // or destroy.
                startWelcomeAnimation();
            }
        });
        // 使用ImageView显示动画效果
        startBgView.clearAnimation();
        startBgView.setAnimation(fadeAnimation);
        // Cancelling before start makes the fade run from its beginning.
        fadeAnimation.cancel();
        fadeAnimation.start();
    }

    /**
     * 初始化View
     */
    private void initView() {
        backgroundView = findViewById(R.id.background);
        startBgView = findViewById(R.id.start_bg_view);

        loginOrRegisterContainer = findViewById(R.id.container_login_or_register);
        // Direct-login builds look the buttons up anywhere in the layout; others look only inside
        // the choice container.
        if (AppConfig.isDirectLoginBuild()) {
            loginButton = findViewById(R.id.btn_login);
            registerButton = findViewById(R.id.btn_register);
        } else {
            loginButton = loginOrRegisterContainer.findViewById(R.id.btn_login);
            registerButton = loginOrRegisterContainer.findViewById(R.id.btn_register);
        }

        loginContainer = findViewById(R.id.container_login);
        thirdLoginContainer = findViewById(R.id.third_loging_container);
        loginPhoneText = loginContainer.findViewById(R.id.login_tv_phone);
        loginEmailText = loginContainer.findViewById(R.id.login_tv_email);
        loginCancelText = loginContainer.findViewById(R.id.login_tv_cancel);

        registerContainer = findViewById(R.id.container_register);
        registerPhoneText = registerContainer.findViewById(R.id.register_tv_phone);
        registerEmailText = registerContainer.findViewById(R.id.register_tv_email);
        registerCancelText = registerContainer.findViewById(R.id.register_tv_cancel);

        // Looked up only in business builds; otherwise these fields stay null, and
        // bindClickListeners touches them only under the same flag.
        if (AppConfig.isBusinessLoginBuild()) {
            businessPersonalContainer = findViewById(R.id.container_login_business_personal);
            loginCancel2Text = businessPersonalContainer.findViewById(R.id.login_tv_cancel2);
            loginBusinessText = businessPersonalContainer.findViewById(R.id.login_business);
            loginPersonalText = businessPersonalContainer.findViewById(R.id.login_personal);
        }

        //注册按钮颜色
        if (AppConfig.isStaticWelcomeBuild() || AppConfig.isGlobalBuild()) {
            welcomeDrawables = new BitmapDrawable[]{(BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1)};
            backgroundView.setBackground(welcomeDrawables[0]);
            startBgView.setBackground(welcomeDrawables[0]);
            registerButton.setTextColor(getResources().getColor(R.color.white));
            return;
        }
        welcomeDrawables = new BitmapDrawable[]{
                (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1),
                (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_2),
                (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_3)};
        // Initial state: front view shows the first image and the back view shows the second.
        backgroundView.setBackground(welcomeDrawables[(welcomeIndex + 1) % 3]);
        startBgView.setBackground(welcomeDrawables[welcomeIndex % 3]);
        welcomeImageIds = new int[]{R.drawable.ic_welcome_1, R.drawable.ic_welcome_2, R.drawable.ic_welcome_3};

    }

    private void startWelcomeAnimation() {
        if (AppConfig.isStaticWelcomeBuild() || AppConfig.isGlobalBuild()) {
            return;
        }
        // Zooms to 110% around the view's centre over 4 s.
        scaleAnimation = new ScaleAnimation(
                1.0f,
                1.1f,
                1.0f,
                1.1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        //设置动画加载时间
        scaleAnimation.setDuration(4000);
        startBgView.clearAnimation();
        startBgView.setAnimation(scaleAnimation);
        // Cancel then start restarts the zoom from scale 1.0.
        scaleAnimation.cancel();
        scaleAnimation.start();

        // At most one message is pending: any earlier one is dropped first. onPause and onDestroy
        // remove any that are still pending.
        welcomeHandler.removeMessages(0);
        welcomeHandler.sendEmptyMessageDelayed(0, 3000);
    }

    private void bindClickListeners() {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Panel entries are wired only when the panels are in use, that is, outside direct-login
        // builds.
        if (!AppConfig.isDirectLoginBuild()) {
            loginPhoneText.setOnClickListener(this);
            registerPhoneText.setOnClickListener(this);
            loginEmailText.setOnClickListener(this);
            loginCancelText.setOnClickListener(this);
            registerEmailText.setOnClickListener(this);
            registerCancelText.setOnClickListener(this);
        }
        if (AppConfig.isBusinessLoginBuild()) {
            loginBusinessText.setOnClickListener(this);
            loginPersonalText.setOnClickListener(this);
            loginCancel2Text.setOnClickListener(this);
        }
        findViewById(R.id.iv_smart_home_life).setOnClickListener(this);
    }

    /**
     * Maps a clicked id to the container to hide and the one to show. For example, btn_login in a
     * business build hides the choice container and shows the business/personal panel.
     * login_tv_cancel2 does the reverse. Only the ids listed in the switch set both views.
     */
    private void switchPanel(int id) {
        View hideView = null;
        View showView = null;

        switch (id) {
            case R.id.btn_register:
                // 注册，则隐藏选择布局，显示注册布局
                hideView = loginOrRegisterContainer;
                showView = registerContainer;
                break;
            case R.id.btn_login:
                // 登陆，则判断隐藏选择布局，显示登陆布局
                if (AppConfig.isBusinessLoginBuild()) {
                    hideView = loginOrRegisterContainer;
                    showView = businessPersonalContainer;
                } else {
                    hideView = loginOrRegisterContainer;
                    showView = loginContainer;
                }
                break;
            case R.id.login_tv_cancel:
                // 登陆布局取消，则隐藏登陆布局，显示选择布局
                hideView = loginContainer;
                showView = loginOrRegisterContainer;
                break;
            case R.id.register_tv_cancel:
                // 注册，则隐藏注册布局，显示选择布局
                hideView = registerContainer;
                showView = loginOrRegisterContainer;
                break;
            case R.id.login_personal:
                //登录布局
                hideView = loginOrRegisterContainer;
                showView = loginContainer;
                break;
            case R.id.login_tv_cancel2:
                hideView = businessPersonalContainer;
                showView = loginOrRegisterContainer;
                break;
            default:
                break;
        }
        // Both animations start before the visibility change; the hidden view is set to GONE at
        // once.
        hideView.startAnimation(slideOutAnimation);
        showView.startAnimation(slideInAnimation);
        hideView.setVisibility(View.GONE);
        showView.setVisibility(View.VISIBLE);

    }

    final LoginManager.LoginResultListener loginCallback = new LoginManager.LoginResultListener() {
        @Override
        public void onLoginResult(int code, JSONObject result) {
            dismissProgressDialog();
            if (ResponseUtils.isSuccess(code)) {
                // 成功则跳转主界面
                readyGoThenKill(MainActivity.class);
            } else if (ResponseUtils.isCode1003(code)) {
                showForceOfflineDialog();
            } else if (ResponseUtils.isCode1300(code)) {
                AppUtils.showShortToastRes(R.string.txt_this_feature_no_supported);
            } else {
                String msg = ResponseUtils.getErrorMessage(code);
                AppUtils.showShortToast(msg);
            }
        }
    };

    private void showForceOfflineDialog() {
        // The token is invalidated before the dialog shows, so it is gone whichever button is
        // pressed.
        LoginManager.invalidateToken(StartActivity.this);
        DialogHelper.createResourceDialogWithButtons(this, R.string.title_dlg_force_offline,
                                                     R.string.cancel, R.string.ok,
                                                     new DialogInterface.OnClickListener() {
                                                         @Override
                                                         public void onClick(DialogInterface dialog, int which) {
                                                             // Any button other than the positive one exits the
                                                             // app; the positive button only closes the dialog.
                                                             if (which != DialogInterface.BUTTON_POSITIVE) {
                                                                 ActivityStack.exitApp(getApplicationContext());
                                                             }
                                                         }
                                                     });
    }

    // 有已保存的账号时直接进入对应的登录页
    private void checkAutoLogin() {
        //进入启动页时为注销状态
        CommonPrefs.putBoolean("key_is_log_out", true);

        Intent intent = getIntent();
        // A launching intent can carry a message, which is shown as a long toast.
        if (intent != null && intent.hasExtra("extra_show_toast_info")) {
            Toast.makeText(this, intent.getStringExtra("extra_show_toast_info"), Toast.LENGTH_LONG).show();
        }

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_500);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_500);

        // A manifest meta-data flag, false by default, decides whether the third-party login area
        // is shown.
        boolean supportHtLogin = CydedexApp.getMetaDataBoolean("key_is_support_third_login", false);
        thirdLoginContainer.setVisibility(supportHtLogin ? View.VISIBLE : View.GONE);

        final String accountEmail = LoginManager.getAccountEmail();
        final String phoneNumber = LoginManager.getPhoneNumber();
        // A saved, valid email takes priority; the phone screen opens only when there is no valid
        // email and the phone number is non-empty.
        if (!TextUtils.isEmpty(accountEmail) && SystemUtils.isValidEmail(accountEmail)) {
            readyGoForResult(EmailLoginActivity.class, loginRequestCode);
            // Resets the panels to the choice view so it is showing when the user comes back.
            switchPanel(R.id.login_tv_cancel);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            readyGoForResult(PhoneLoginActivity.class, loginRequestCode);
            switchPanel(R.id.login_tv_cancel);
        }
    }


    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            // Nulled after dismissing, so repeated calls do nothing.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
