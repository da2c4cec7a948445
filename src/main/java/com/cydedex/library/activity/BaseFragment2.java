package com.cydedex.library.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.swipeback.SwipeBackLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fragment base for the pages shown in a FragmentNavigator activity (FragmentHostActivity).
 * <p>
 * The page gives its content view, then its views are set up, then its data (with the saved
 * state). The content sits under the common title bar (updateStatus) unless the page turns it off
 * or its activity has a title bar of its own; while a page of the activity shows, its bar is the
 * activity's action bar, which holds the page's menu items. The content sits in a SwipeBackLayout
 * when the page allows swipe-back. The pages name these hooks in several ways; each group below is
 * one hook, and a page overrides one name of it.
 */
public abstract class BaseFragment2 extends Fragment {

    protected FragmentActivity activity;
    public FragmentActivity hostActivity;
    protected FragmentActivity context;
    protected Context mContext;
    protected Context hostContext;
    protected FragmentActivity activityContext;

    /** The whole page: title bar and content. */
    protected View rootView;
    protected View mRootView;
    /** The common title bar, null when the page has none. */
    protected Toolbar updateStatus;
    private boolean noTitleBar;
    /** The activity's action bar made of updateStatus, while it is. */
    private ActionBar actionBar;
    protected ImmersionBar immersionBar;

    private View contentView;
    private View statusBarView;
    private View loadingView;
    private TextView emptyView;
    private SwipeBackLayout swipeBackLayout;
    private boolean swipeBackPopping;
    private boolean eventBusRegistered;
    private boolean lazyLoaded;
    private Bundle savedState;
    private boolean dataPending;

    private Fragment forwardFragment;
    private int requestCode = -1;
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---- content view: one of these returns the page's view ----

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View createListView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    private View createPageView(LayoutInflater inflater, ViewGroup container) {
        View v = createView(inflater, container);
        if (v == null) v = createContentView(inflater, container);
        if (v == null) v = createListView(inflater, container);
        if (v == null) v = inflateLayout(inflater, container);
        if (v == null) v = inflateView(inflater, container);
        if (v == null) v = onCreateContentView(inflater, container);
        if (v == null) v = onCreateView(inflater, container);
        return v;
    }

    // ---- views: called once the content view is there ----

    protected void initViews() {
    }

    protected void setupViews() {
    }

    protected void bindViews() {
    }

    protected void findViews() {
    }

    protected void init() {
    }

    protected void initComponents() {
    }

    protected void initContent() {
    }

    protected void initViewsAndEvents() {
    }

    protected void setup() {
    }

    protected void initToolbar() {
    }

    private void setUpViews() {
        initViews();
        setupViews();
        bindViews();
        findViews();
        init();
        initComponents();
        initContent();
        initViewsAndEvents();
        setup();
        initToolbar();
    }

    // ---- data: called after the views, with the saved state (null on a first start) ----

    protected void initData(Bundle savedInstanceState) {
    }

    protected void loadData(Bundle savedInstanceState) {
    }

    protected void onInitData(Bundle savedInstanceState) {
    }

    protected void init(Bundle savedInstanceState) {
    }

    protected void initialize(Bundle savedInstanceState) {
    }

    protected void setupData(Bundle savedInstanceState) {
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected void onRestoreState(Bundle savedInstanceState) {
    }

    protected void initState(Bundle savedInstanceState) {
    }

    protected void initTimeZone(Bundle savedInstanceState) {
    }

    protected void initFragments(Bundle savedInstanceState) {
    }

    protected void initTitle(Bundle savedInstanceState) {
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    protected void initViewsAndEvents(Bundle savedInstanceState) {
    }

    protected void loadRecordInfo(Bundle savedInstanceState) {
    }

    protected void loadSharedFrom(Bundle savedInstanceState) {
    }

    protected void onAfterCreate(Bundle savedInstanceState) {
    }

    protected void onFragmentReady(Bundle savedInstanceState) {
    }

    protected void onSetup(Bundle savedInstanceState) {
    }

    protected void onViewCreated(Bundle savedInstanceState) {
    }

    protected void onViewReady(Bundle savedInstanceState) {
    }

    protected void onPreInit(Bundle savedInstanceState) {
    }

    protected void onPageCreated(Bundle savedInstanceState) {
    }

    protected void setupFragment(Bundle savedInstanceState) {
    }

    protected void setupTitle(Bundle savedInstanceState) {
    }

    protected void setupView(Bundle savedInstanceState) {
    }

    protected void setupViews(Bundle savedInstanceState) {
    }

    protected void updateFilterVisibility(Bundle savedInstanceState) {
    }

    protected void applyBusinessMode(Bundle savedInstanceState) {
    }

    protected void readArguments(Bundle savedInstanceState) {
    }

    protected void onLazyLoad(Bundle savedInstanceState) {
    }

    protected void onPageCreate(Bundle savedInstanceState) {
    }

    protected void bindDeviceInfo(Bundle savedInstanceState) {
    }

    protected void initControllers(Bundle savedInstanceState) {
    }

    protected void initPlayer(Bundle savedInstanceState) {
    }

    protected void initPresenter(Bundle savedInstanceState) {
    }

    protected void setupPlaybackViews(Bundle savedInstanceState) {
    }

    public void initPlayerView(Bundle savedInstanceState) {
    }

    private void setUpData(Bundle b) {
        initData(b);
        loadData(b);
        onInitData(b);
        init(b);
        initialize(b);
        setupData(b);
        restoreState(b);
        onRestoreState(b);
        initState(b);
        initTimeZone(b);
        initFragments(b);
        initTitle(b);
        initViews(b);
        initViewsAndEvents(b);
        loadRecordInfo(b);
        loadSharedFrom(b);
        onAfterCreate(b);
        onFragmentReady(b);
        onSetup(b);
        onViewCreated(b);
        onViewReady(b);
        onPreInit(b);
        onPageCreated(b);
        setupFragment(b);
        setupTitle(b);
        setupView(b);
        setupViews(b);
        updateFilterVisibility(b);
        applyBusinessMode(b);
        readArguments(b);
        onPageCreate(b);
        bindDeviceInfo(b);
        initControllers(b);
        initPlayer(b);
        initPresenter(b);
        setupPlaybackViews(b);
        initPlayerView(b);
    }

    /**
     * A lazy page loads its data (onLazyLoad) the first time it is resumed instead of at once.
     */
    public boolean isLazyLoad() {
        return false;
    }

    // ---- events: a page that turns one of these on, or handles EventMessage, gets each one posted ----

    protected boolean isBindEventBusHere() {
        return false;
    }

    protected boolean isEventEnabled() {
        return false;
    }

    protected boolean handlesEvents() {
        return false;
    }

    protected boolean receiveEvents() {
        return false;
    }

    protected boolean shouldRegisterEvents() {
        return false;
    }

    protected boolean useEventBus() {
        return false;
    }

    protected void onEvent(EventMessage msg) {
    }

    protected void onEventComming(EventMessage msg) {
    }

    protected void onEventMessage(EventMessage msg) {
    }

    protected void onEventReceived(EventMessage msg) {
    }

    protected void onMessage(EventMessage msg) {
    }

    protected void onMessageEvent(EventMessage msg) {
    }

    protected void handleEvent(EventMessage msg) {
    }

    protected void handleMessage(EventMessage msg) {
    }

    protected void handleResponse(EventMessage msg) {
    }

    protected void handleLibraryEvent(EventMessage msg) {
    }

    protected void handleUpgradeEvent(EventMessage msg) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage msg) {
        if (msg == null) {
            return;
        }
        onEvent(msg);
        onEventComming(msg);
        onEventMessage(msg);
        onEventReceived(msg);
        onMessage(msg);
        onMessageEvent(msg);
        handleEvent(msg);
        handleMessage(msg);
        handleResponse(msg);
        handleLibraryEvent(msg);
        handleUpgradeEvent(msg);
    }

    private boolean wantsEvents() {
        return isBindEventBusHere() || isEventEnabled() || handlesEvents() || receiveEvents()
                || shouldRegisterEvents() || useEventBus() || handlesEventMessages();
    }

    /** A page that overrides one of the EventMessage handlers above gets the events too. */
    private boolean handlesEventMessages() {
        for (Class<?> c = getClass(); c != BaseFragment2.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (types.length == 1 && types[0] == EventMessage.class) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- title bar ----

    protected boolean hasTitleBar() {
        return true;
    }

    protected boolean isTitleBarEnabled() {
        return true;
    }

    protected boolean isTitleBarShown() {
        return true;
    }

    protected boolean shouldShowTitle() {
        return true;
    }

    protected boolean useDefaultTitle() {
        return true;
    }

    protected boolean hasToolbar() {
        return true;
    }

    /**
     * true: the title bar shows the title and a back arrow. false: it shows its custom container
     * instead (left text, title, right text), as ToolbarFragment binds it.
     */
    protected boolean usesCustomToolbar() {
        return true;
    }

    /** Back arrow on the title bar. */
    protected boolean isBackEnabled() {
        return true;
    }

    protected boolean isHomeEnabled() {
        return true;
    }

    protected boolean allowsBackNavigation() {
        return true;
    }

    /**
     * Binds the title bar: its back arrow goes back. ToolbarFragment binds its custom views here.
     */
    protected void setupToolbar() {
        if (updateStatus == null) {
            return;
        }
        if (!usesCustomToolbar()) {
            View custom = updateStatus.findViewById(R.id.common_toolbar_custom_container);
            if (custom != null) {
                custom.setVisibility(View.VISIBLE);
            }
            setBackEnable(false);
            return;
        }
        setBackEnable(isBackEnabled() && isHomeEnabled() && allowsBackNavigation());
        updateStatus.setNavigationOnClickListener(backListener);
    }

    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!onBackPressed()) {
                goBack();
            }
        }
    };

    /** The activity has a title bar of its own (BaseActivity's common_toolbar): it is the page's. */
    private boolean hostHasBar() {
        return getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).mToolbar != null;
    }

    /**
     * Makes the page's bar the activity's action bar while the page shows (a page of the activity
     * itself), so that the menu items of the page go on it. The bar keeps the page's title and
     * back arrow.
     */
    private void takeActionBar() {
        if (updateStatus == null || getParentFragment() != null || isHidden() || !(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity host = (AppCompatActivity) getActivity();
        if (actionBar != null && host.getSupportActionBar() == actionBar) {
            return;
        }
        if (updateStatus.getTitle() == null) {
            // Until the page gives its title, the bar shows the activity's (a custom bar has its
            // own title view); given, the title stays, whatever the activity's.
            updateStatus.setTitle(usesCustomToolbar() ? host.getTitle() : "");
        }
        host.setSupportActionBar(updateStatus);
        actionBar = host.getSupportActionBar();
        // The action bar took the back arrow's clicks.
        updateStatus.setNavigationOnClickListener(backListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            takeActionBar();
        }
    }

    /** The title goes on the page's bar, or on its activity's when that is the page's. */
    public void setTitle(int resId) {
        if (updateStatus != null) {
            updateStatus.setTitle(resId);
        } else if (hostHasBar()) {
            getActivity().setTitle(resId);
        }
    }

    public void setTitle(CharSequence title) {
        if (updateStatus != null) {
            updateStatus.setTitle(title);
        } else if (hostHasBar()) {
            getActivity().setTitle(title);
        }
    }

    protected void setTitleText(String title) {
        setTitle(title);
    }

    protected void setTitleRes(int resId) {
        setTitle(resId);
    }

    protected void setRightEnabled(boolean enabled) {
        View right = findView(R.id.text_right);
        if (right != null) {
            right.setEnabled(enabled);
        }
    }

    protected Toolbar getToolbar() {
        return updateStatus;
    }

    protected View getTitleBarView() {
        return updateStatus;
    }

    /** The strip under the status bar that the immersion bar sizes. */
    protected View getStatusBarView() {
        return statusBarView;
    }

    protected void setTitleBarVisible(boolean visible) {
        setTitleBarVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setTitleBarVisibility(int visibility) {
        if (updateStatus != null) {
            updateStatus.setVisibility(visibility);
        } else {
            // Hidden while the page's content is made: the page brings its own bar.
            noTitleBar = visibility == View.GONE;
        }
    }

    protected void setBackEnable(boolean enable) {
        if (updateStatus == null) {
            return;
        }
        if (enable) {
            updateStatus.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        } else {
            updateStatus.setNavigationIcon(null);
        }
    }

    // ---- swipe-back ----

    protected boolean isSwipeBackEnabled() {
        return false;
    }

    protected boolean isSwipeBackSupported() {
        return false;
    }

    protected boolean isSwipeEnabled() {
        return false;
    }

    public void setSwipeBackEnable(boolean enable) {
        if (swipeBackLayout != null) {
            swipeBackLayout.setEnableGesture(enable);
        }
    }

    protected void setSwipeBackEnabled(boolean enable) {
        setSwipeBackEnable(enable);
    }

    protected void setSwipeBack(boolean enable) {
        setSwipeBackEnable(enable);
    }

    /**
     * Set by SwipeBackLayout while it pops this page, so no page animation runs on top of the swipe.
     */
    public void setSwipeBackPopping(boolean popping) {
        swipeBackPopping = popping;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (swipeBackPopping) {
            Animation none = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            none.setDuration(0);
            return none;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // ---- other page settings the pages give ----

    protected boolean isKeepScreenOn() {
        return false;
    }

    private boolean loadingEnabled = true;

    protected boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    protected void setLoadingEnabled(boolean enabled) {
        loadingEnabled = enabled;
        if (!enabled) {
            dismissLoading();
        }
    }

    protected boolean isPullEnabled() {
        return false;
    }

    public boolean isAutoRefresh() {
        return true;
    }

    public boolean allowsRefresh() {
        return true;
    }

    protected boolean hasDevice() {
        return false;
    }

    protected boolean isNetworkCheckEnabled() {
        return true;
    }

    /**
     * False, with a toast, when the page checks the network and there is none.
     */
    protected boolean checkNetwork() {
        if (!isNetworkCheckEnabled() || getContext() == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            return true;
        }
        Toast.makeText(getContext(), R.string.tip_network_unavailable, Toast.LENGTH_SHORT).show();
        return false;
    }

    protected boolean isOverlay() {
        return false;
    }

    /** A retained page keeps its instance across a configuration change. */
    protected boolean isRetainable() {
        return false;
    }

    protected boolean shouldAddToBackStack() {
        return true;
    }

    /** Views and data set up in onCreateView already, rather than once the view is created. */
    protected boolean shouldInitOnCreate() {
        return false;
    }

    protected boolean isFullScreenSupported() {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }

    // ---- lifecycle ----

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        activity = hostActivity = context = activityContext = getActivity();
        mContext = hostContext = ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRetainable()) {
            setRetainInstance(true);
        }
        if (wantsEvents() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = createPageView(inflater, container);
        if (contentView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        boolean titleBar = !noTitleBar && hasTitleBar() && isTitleBarEnabled() && isTitleBarShown()
                && shouldShowTitle() && useDefaultTitle() && hasToolbar() && !hostHasBar();
        View page = contentView;
        View ownBar = contentView.findViewById(R.id.common_toolbar);
        if (titleBar && ownBar instanceof Toolbar) {
            // The page's layout has its own title bar.
            updateStatus = (Toolbar) ownBar;
        } else if (titleBar) {
            page = inflater.inflate(R.layout.common_fragment_page, container, false);
            updateStatus = (Toolbar) page.findViewById(R.id.common_toolbar);
            statusBarView = page.findViewById(R.id.common_status_bar);
            loadingView = page.findViewById(R.id.common_loading);
            emptyView = (TextView) page.findViewById(R.id.common_empty);
            ((ViewGroup) page.findViewById(R.id.common_content)).addView(contentView, 0,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (isKeepScreenOn()) {
            page.setKeepScreenOn(true);
        }
        rootView = mRootView = page;
        if (isSwipeBackEnabled() || isSwipeBackSupported() || isSwipeEnabled()) {
            swipeBackLayout = new SwipeBackLayout(inflater.getContext());
            swipeBackLayout.attachFragment(this, page);
            page = swipeBackLayout;
        }
        if (titleBar) {
            takeActionBar();
            setupToolbar();
        }
        if (shouldInitOnCreate()) {
            setUpPage(savedInstanceState);
        }
        return page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (contentView != null && !shouldInitOnCreate()) {
            setUpPage(savedInstanceState);
        }
    }

    private void setUpPage(Bundle savedInstanceState) {
        immersionBar = ImmersionBar.with(this);
        setUpViews();
        savedState = savedInstanceState;
        // The data hooks follow in onActivityCreated: a play page builds its player there first
        // (BasePlayFragment), and its views are bound to it in those hooks.
        dataPending = !isLazyLoad();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (dataPending) {
            dataPending = false;
            setUpData(savedState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        takeActionBar();
        if (isLazyLoad() && !lazyLoaded && contentView != null) {
            lazyLoaded = true;
            onLazyLoad(savedState);
            setUpData(savedState);
        }
    }

    @Override
    public void onDestroy() {
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A page shown again from the back stack gets a new view, which loads its data again.
        lazyLoaded = false;
        actionBar = null;
        if (immersionBar != null) {
            immersionBar.destroy();
            immersionBar = null;
        }
        super.onDestroyView();
    }

    // ---- views ----

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return rootView != null ? (T) rootView.findViewById(id) : null;
    }

    protected <T extends View> T findViewById(int id) {
        return findView(id);
    }

    // ---- state ----

    private boolean isAlivePage() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing() && !isRemoving() && !isDetached();
    }

    public boolean isActive() {
        return isAlivePage();
    }

    public boolean isAlive() {
        return isAlivePage();
    }

    public boolean isAttached() {
        return isAlivePage();
    }

    public boolean isFragmentActive() {
        return isAlivePage();
    }

    public boolean isFragmentAttached() {
        return isAlivePage();
    }

    public boolean isFragmentReady() {
        return isAlivePage() && getView() != null;
    }

    public boolean isFragmentValid() {
        return isAlivePage();
    }

    public boolean isViewAlive() {
        return isAlivePage() && getView() != null;
    }

    public boolean isViewReady() {
        return isAlivePage() && getView() != null;
    }

    /**
     * Runs r at once on the main thread, else posts it there; posts still pending when the page
     * is destroyed are dropped.
     */
    protected void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    protected void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    protected void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    protected void setRetainInstanceState(boolean retain) {
        setRetainInstance(retain);
    }

    protected void showToast(String msg) {
        if (getContext() != null && msg != null && msg.length() > 0) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected int getColor(int resId) {
        return ContextCompat.getColor(requireContext(), resId);
    }

    protected int getColorCompat(int resId) {
        return getColor(resId);
    }

    protected int getResColor(int resId) {
        return getColor(resId);
    }

    protected float getDimension(int resId) {
        return getResources().getDimension(resId);
    }

    protected FragmentManager getSheetFragmentManager() {
        return getParentFragmentManager();
    }

    protected FragmentManager getPageFragmentManager() {
        return getChildFragmentManager();
    }

    // ---- loading and empty states ----

    protected void showLoading() {
        if (loadingView != null && isLoadingEnabled()) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    protected void hideLoading() {
        dismissLoading();
    }

    /** Also ends the loading state: the list has come back. */
    protected void setEmptyVisible(boolean visible) {
        dismissLoading();
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The page's list: when its adapter reports a change, the loading state ends and the empty
     * text shows while the adapter is empty.
     */
    protected void setListView(final AbsListView listView) {
        setCustomView(listView);
    }

    protected void setCustomView(final AbsListView listView) {
        if (listView == null) {
            return;
        }
        final Adapter[] watched = new Adapter[1];
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                setEmptyVisible(listView.getAdapter() != null && listView.getAdapter().isEmpty());
            }
        };
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            Adapter adapter = listView.getAdapter();
            if (adapter == null || adapter == watched[0]) {
                return;
            }
            if (watched[0] != null) {
                watched[0].unregisterDataSetObserver(observer);
            }
            watched[0] = adapter;
            adapter.registerDataSetObserver(observer);
        };
        if (ViewCompat.isAttachedToWindow(listView)) {
            listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                if (watched[0] != null) {
                    watched[0].unregisterDataSetObserver(observer);
                    watched[0] = null;
                }
            }
        });
    }

    // ---- back ----

    /**
     * Return true when the page has handled the back press itself.
     */
    public boolean onBackPressed() {
        return handleBack() || isBackHandled();
    }

    public boolean handleBack() {
        return false;
    }

    protected boolean isBackHandled() {
        return false;
    }

    /** Asked by the host activity: true when the page takes the back press. */
    public boolean canPopBack() {
        return onBackPressed();
    }

    public boolean shouldInterceptBack() {
        return onBackPressed();
    }

    public boolean handleBackPressed() {
        return onBackPressed();
    }

    // ---- results ----

    /** The page that opened this one and the request code it asked with (-1: no result). */
    public void setForwardFragment(Fragment fragment) {
        forwardFragment = fragment;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * The result goes to the page that opened this one when it leaves, and to the activity.
     */
    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    protected void setActivityResult(int resultCode, Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    // ---- leaving ----

    /**
     * Leaves the page: the result goes to the page that opened it, then the page is popped, or the
     * activity finishes when this is its last page.
     */
    protected void goBack() {
        if (!isAdded()) {
            return;
        }
        if (forwardFragment != null && requestCode != -1) {
            forwardFragment.onActivityResult(requestCode, resultCode, resultData);
            forwardFragment = null;
        }
        FragmentManager fm = getParentFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected void finish() {
        goBack();
    }

    protected void finishFragment() {
        goBack();
    }

    protected void finishPage() {
        goBack();
    }

    protected void closePage() {
        goBack();
    }

    protected void navigateBack() {
        goBack();
    }

    protected void popBackStack() {
        goBack();
    }

    protected void popFragment() {
        goBack();
    }

    protected void finishEditing() {
        goBack();
    }

    protected void finishAdding() {
        goBack();
    }

    /** The page's device could not be loaded: the page leaves. */
    protected void onDeviceLoadFailed() {
        goBack();
    }

    protected void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // ---- opening other pages ----

    private FragmentNavigator navigator() {
        return getActivity() instanceof FragmentNavigator ? (FragmentNavigator) getActivity() : null;
    }

    /**
     * Opens target on top of this page (on the back stack), asking for a result when requestCode
     * is not -1. Without a FragmentNavigator host the page is put in this page's container.
     */
    private void open(Fragment target, int requestCode, boolean addToBackStack) {
        FragmentNavigator nav = navigator();
        if (nav != null) {
            if (addToBackStack) {
                nav.forwardResult(this, target, requestCode);
            } else {
                nav.setFragmentHidden(target, false);
            }
            return;
        }
        if (target instanceof BaseFragment2) {
            ((BaseFragment2) target).setForwardFragment(this);
            ((BaseFragment2) target).setRequestCode(requestCode);
        }
        View v = getView();
        int containerId = v != null && v.getParent() instanceof View ? ((View) v.getParent()).getId() : getId();
        androidx.fragment.app.FragmentTransaction ft = getParentFragmentManager().beginTransaction()
                .replace(containerId, target, target.getClass().getSimpleName());
        if (addToBackStack) {
            ft.addToBackStack(target.getClass().getSimpleName());
        }
        ft.commitAllowingStateLoss();
    }

    private Fragment newPage(Class<? extends Fragment> clz, Bundle args) {
        try {
            Fragment f = clz.newInstance();
            f.setArguments(args != null ? args : new Bundle());
            return f;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + clz.getName(), e);
        }
    }

    public void startFragment(Fragment target) {
        open(target, -1, true);
    }

    public void startFragment(Fragment target, boolean addToBackStack) {
        open(target, -1, addToBackStack);
    }

    public void startFragment(Class<? extends Fragment> clz) {
        startFragment(clz, null);
    }

    public void startFragment(Class<? extends Fragment> clz, Bundle args) {
        open(newPage(clz, args), -1, true);
    }

    public void startFragmentForResult(Fragment target, int requestCode) {
        open(target, requestCode, true);
    }

    public void startFragmentForResult(Class<? extends Fragment> clz, int requestCode) {
        startFragmentForResult(clz, null, requestCode);
    }

    public void startFragmentForResult(Class<? extends Fragment> clz, Bundle args, int requestCode) {
        open(newPage(clz, args), requestCode, true);
    }

    public void startFragmentWithArgsForResult(Class<? extends Fragment> clz, Bundle args, int requestCode) {
        startFragmentForResult(clz, args, requestCode);
    }

    public void startForResult(Fragment target, int requestCode) {
        startFragmentForResult(target, requestCode);
    }

    public void startPage(Class<? extends Fragment> clz) {
        startFragment(clz);
    }

    public void pushFragment(Fragment target) {
        startFragment(target);
    }

    public void openFragment(Fragment target) {
        startFragment(target);
    }

    public void navigateTo(Fragment target) {
        startFragment(target);
    }

    public void navigateTo(Fragment target, boolean addToBackStack) {
        startFragment(target, addToBackStack);
    }

    public void addFragment(Fragment target) {
        startFragment(target);
    }

    public void addFragment(Fragment target, boolean addToBackStack) {
        startFragment(target, addToBackStack);
    }

    public void showFragment(Fragment target, boolean addToBackStack) {
        startFragment(target, addToBackStack);
    }

    public void replaceFragment(Fragment target) {
        startFragment(target);
    }

    /** Puts target in this page's place: this page leaves the screen (paused and stopped), kept on the back stack if asked. */
    public void replaceFragment(Fragment target, boolean addToBackStack) {
        if (navigator() != null) {
            navigator().setFragmentHidden(target, addToBackStack);
        } else {
            startFragment(target, addToBackStack);
        }
    }

    public void switchFragment(Fragment target, boolean addToBackStack) {
        startFragment(target, addToBackStack);
    }

    protected void openActivity(Class<?> clz) {
        startActivity(new Intent(getActivity(), clz));
    }

    // ---- arguments ----

    protected boolean booleanFromArguments(String key, boolean def) {
        Bundle b = getArguments();
        return b != null ? b.getBoolean(key, def) : def;
    }

    protected String stringFromArguments(String key) {
        Bundle b = getArguments();
        return b != null ? b.getString(key, null) : null;
    }

    protected int intFromArguments(String key, int def) {
        Bundle b = getArguments();
        return b != null ? b.getInt(key, def) : def;
    }

    protected long longFromArguments(String key, long def) {
        Bundle b = getArguments();
        return b != null ? b.getLong(key, def) : def;
    }

    protected <T extends Parcelable> T parcelableFromArguments(String key) {
        Bundle b = getArguments();
        // A missing key returns null rather than whatever the Bundle would give.
        return b != null && b.containsKey(key) ? (T) b.getParcelable(key) : null;
    }

    public <T extends Parcelable> ArrayList<T> parcelableArrayListFromArguments(String key) {
        Bundle b = getArguments();
        return b != null && b.containsKey(key) ? b.<T>getParcelableArrayList(key) : null;
    }

    protected <T extends Serializable> T serializeFromArguments(String key) {
        Bundle b = getArguments();
        return b != null && b.containsKey(key) ? (T) b.getSerializable(key) : null;
    }
}
