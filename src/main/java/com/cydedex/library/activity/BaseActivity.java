package com.cydedex.library.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.R;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.event.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;

/**
 * Activity base: onCreate pushes the activity on the ActivityStack, hands the intent extras to
 * getBundleExtras, registers on the event bus when isBindEventBusHere() and then calls
 * initViewsAndEvents, where the subclass sets its content view; that sets up the title bar
 * (mToolbar, with a back arrow) and the immersion bar (mImmersionBar).
 */
public abstract class BaseActivity extends BaseAppCompatActivity {
    public final String TAG = getClass().getSimpleName();

    /**
     * The app's screens use a white status bar with dark text.
     */
    public static boolean IS_USE_WHITE_THEME = true;

    public final static String EXTRA_DEVICE_ID = "extra_device_id";

    public String mDeviceId = null;

    protected Context mContext;
    /** The layout's common title bar (id common_toolbar), made the support action bar. */
    protected Toolbar mToolbar;
    protected ImmersionBar mImmersionBar;

    protected abstract void initViewsAndEvents(Bundle savedInstanceState);

    /**
     * Called with the intent extras, when there are any, before initViewsAndEvents.
     */
    protected void getBundleExtras(Bundle extras) {
    }

    protected boolean isBindEventBusHere() {
        return false;
    }

    /**
     * Receives every EventMessage posted while the activity is registered (isBindEventBusHere).
     */
    protected void onEventComming(EventMessage eventMessage) {
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ActivityStack.getInstance().pushActivity(this);

        // An id already set keeps priority over the one restored from saved state.
        if (mDeviceId == null && savedInstanceState != null) {
            mDeviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);
        }
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            getBundleExtras(extras);
        }
        if (isBindEventBusHere()) {
            EventBus.getDefault().register(this);
        }
        initViewsAndEvents(savedInstanceState);
    }

    /**
     * The title bar and the immersion bar are set up once the content is there, so a subclass may
     * still request window features before its setContentView.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentViewSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentViewSet();
    }

    private void onContentViewSet() {
        View bar = findViewById(R.id.common_toolbar);
        if (bar instanceof Toolbar && bar != mToolbar) {
            mToolbar = (Toolbar) bar;
            try {
                setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (IllegalStateException e) {
                // The theme already gives the window an action bar; the toolbar stays a plain bar.
            }
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (mImmersionBar == null && isImmersionBarEnabled()) {
            initImmersionBar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        if (IS_USE_WHITE_THEME) {
            mImmersionBar.statusBarDarkFont(true, 0.2f);
        }
        mImmersionBar.init();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        if (eventMessage != null) {
            onEventComming(eventMessage);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so the device id survives re-creation.
        outState.putString(EXTRA_DEVICE_ID, mDeviceId);
    }

    @Override
    protected void onDestroy() {
        if (isBindEventBusHere()) {
            EventBus.getDefault().unregister(this);
        }
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
        super.onDestroy();
        // Only a finished activity leaves the stack, so a re-created one is not finished again.
        if (isFinishing()) {
            ActivityStack.getInstance().removeActivity(this);
        }
    }

    protected void readyGo(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    protected void readyGoThenKill(Class<?> clazz) {
        readyGo(clazz);
        finish();
    }

    protected void readyGoForResult(Class<?> clazz, int requestCode) {
        startActivityForResult(new Intent(this, clazz), requestCode);
    }

    protected void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected int getIntFromExtra(String name, int defVal) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            defVal = intent.getIntExtra(name, defVal);
        }
        return defVal;
    }

    /**
     * A cached id wins over the intent extra.
     */
    protected String getIntentExtraId() {
        if (mDeviceId != null) {
            return mDeviceId;
        } else {
            return getStringFromExtra(EXTRA_DEVICE_ID);
        }
    }

    protected <T extends Parcelable> T getParcelableFromExtra(String name) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            return intent.getParcelableExtra(name);
        }
        return null;
    }

    protected <T extends Serializable> T getSerializeFromExtra(String name) {
        T obj = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            obj = (T) intent.getSerializableExtra(name);
        }
        return obj;
    }

    protected String getStringFromExtra(String name) {
        String ret = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(name)) {
            // Only EXTRA_DEVICE_ID read through this method is also cached in mDeviceId.
            ret = intent.getStringExtra(name);
            if (EXTRA_DEVICE_ID.equals(name)) {
                mDeviceId = ret;
            }
        }
        return ret;
    }
}
