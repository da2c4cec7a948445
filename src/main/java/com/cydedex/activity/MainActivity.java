/*
 * Hosts the logged-in main screen: a sliding side menu, an action bar and four tab fragments that
 * share one container and are shown or hidden rather than replaced. onCreate first sets up
 * background work (worker, bound service, broadcast receiver, multicast lock), then builds the
 * views, which creates the fragments and selects tab 0. updateBadges recomputes badge visibility
 * from stored flags whenever a broadcast arrives, a tab or sub-tab changes, or the activity
 * resumes. setTitle and selectSubTab drive the header's sub-tabs, and the per-tab sub-tab indices
 * are kept across tab switches. releaseResources undoes the setup and is null-guarded, so exitApp
 * and onDestroy can both call it.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.cydedex.ActivityTracker;
import com.cydedex.CydedexApp;
import com.cydedex.CydedexService;
import com.cydedex.R;
import com.cydedex.account.AccountManager;
import com.cydedex.control.MainWorker;
import com.cydedex.data.AlarmInfo;
import com.cydedex.fragment.DeviceFragment;
import com.cydedex.fragment.MenuFragment;
import com.cydedex.fragment.MessageFragment;
import com.cydedex.fragment.UserFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.VersionManager;
import com.cydedex.support.prefs.AppSettings;
import com.cydedex.support.prefs.PreferenceStore;
import com.cydedex.support.widget.BadgeViewEx;
import com.cydedex.support.widget.SlidingMenu;
import com.cydedex.ui.discovery.DiscoveryFragment;

/**
 * 类描述:该主界面
 */
public class MainActivity extends SlidingMenuActivity implements View.OnClickListener
{
    // 第一层tab
    private View[] tabViews = null;

    // fragment集合：0~3 对应 tab[0~3]
    private Fragment[] fragments = null;

    // 当前第一层tab，保存他的值为 fragments 的索引：例：当前tab为消息（@ref：fragments[1]），则currentTab为1
    private int currentTab = -1;

    // 消息的二级tab
    private int firstSubTabIndex = 1;

    // 用户的二级tab
    private int secondSubTabIndex = 0;

    // 是否指向消息tab
    private boolean messageTabActive = false;

    // 是否指向二级消息tab
    private boolean firstSubTabSelected = false;

    /**
     * UI文件控件定义
     */
    private ImageView logoView;
    private TextView titleView;
    private TextView actionText;
    private ImageView menuButton;
    private ImageView actionIcon;

    private TextView leftSubTab;
    private TextView rightSubTab;

    /**
     * Badge on the message tab button; updateBadges shows it when either stored flag, unread
     * message or new friend, is set.
     */
    BadgeViewEx tabBadge;
    /**
     * Badge on the right sub-tab; shown only for unread messages while messageTabActive is true,
     * and coloured by firstSubTabSelected.
     */
    private BadgeViewEx subTabBadge;

    /**
     * Registered in setupNetworking and unregistered in releaseResources; reset to null after
     * release, so a second release skips it.
     */
    private BroadcastReceiver receiver = null;

    /**
     * Acquired once in setupNetworking; because the lock is reference-counted, the single release
     * in releaseResources matches that one acquire.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * Rebuilt on each back press by showExitDialog; held in a field so both button listeners can
     * dismiss it.
     */
    Dialog exitDialog;

    /**
     * Filled in only when the asynchronous bind completes and cleared on disconnect or release, so
     * it can be null at any time; releaseResources checks it before deactivating the session.
     */
    CydedexService service = null;

    private ServiceConnection serviceConnection = null;

    /**
     * Looks up the header, sub-tab and tab views inside the given root, attaches badges and click
     * handlers, then runs updateBadges, createFragments and loadData in that order; both badges
     * must exist before updateBadges and selectTab touch them, which is why fragment creation
     * comes last.
     */
    private void bindViews(View view) {
        logoView = (ImageView) view.findViewById(R.id.img_actbar_title);
        titleView = (TextView) view.findViewById(R.id.txt_actbar_title);
        actionText = (TextView) view.findViewById(R.id.txt_actbar_action);
        menuButton = (ImageView) view.findViewById(R.id.img_actbar_menu);
        actionIcon = (ImageView) view.findViewById(R.id.img_actbar_action);

        leftSubTab = (TextView) view.findViewById(R.id.txt_tab_subtab0);
        rightSubTab = (TextView) view.findViewById(R.id.txt_tab_subtab1);

        View deviceTab = view.findViewById(R.id.btn_tab_device);
        View msgTab = view.findViewById(R.id.btn_tab_msg);
        View monitorTab = view.findViewById(R.id.btn_tab_monitor);
        View userTab = view.findViewById(R.id.btn_tab_user);

        tabBadge = new BadgeViewEx(this);
        tabBadge.setTargetView(msgTab);
        tabBadge.setBadgeMargin(13, 0, 0, 0);
        tabBadge.setVisibility(View.GONE);

        subTabBadge = new BadgeViewEx(this);
        // With English as the language the sub-tab badge gets a left margin of 30 instead of 21;
        // the other margins are the same.
        if (CydedexApp.getLanguage().equals("en")) {
            subTabBadge.setBadgeMargin(30, 5, 0, 0);
        } else {
            subTabBadge.setBadgeMargin(21, 5, 0, 0);
        }
        subTabBadge.setTargetView(rightSubTab);
        subTabBadge.setVisibility(View.GONE);

        deviceTab.setOnClickListener(this);
        msgTab.setOnClickListener(this);
        monitorTab.setOnClickListener(this);
        userTab.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // The order here fixes the index selectTab uses for the tab views: 0 device, 1 message, 2
        // monitor, 3 user, matched position by position against fragments.
        tabViews = new View[] { deviceTab, msgTab, monitorTab, userTab };

        // Starting header state is the same as setTitle(R.string.app_name): logo shown, title and
        // both sub-tabs hidden.
        logoView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        leftSubTab.setVisibility(View.GONE);
        rightSubTab.setVisibility(View.GONE);
        leftSubTab.setOnClickListener(this);
        rightSubTab.setOnClickListener(this);

        updateBadges();
        createFragments();
        loadData();
    }

    /**
     * Hides both badges first and then re-shows them from the two stored flags, so each call fully
     * recomputes visibility; for example, unread message set, no new friend and messageTabActive
     * false leaves only the tab badge visible.
     */
    final void updateBadges() {
        tabBadge.setVisibility(View.GONE);
        subTabBadge.setVisibility(View.GONE);

        // White background while the left message sub-tab is selected, red otherwise.
        if (firstSubTabSelected) {
            subTabBadge.setBackground(6, BadgeViewEx.COLOR_WHITE);
        } else {
            subTabBadge.setBackground(6, BadgeViewEx.COLOR_RED);
        }

        if (AppSettings.getBoolean("has_unread_message", false)) {
            tabBadge.setVisibility(View.VISIBLE);
            if (messageTabActive) {
                subTabBadge.setVisibility(View.VISIBLE);
            }
        }
        if (AppSettings.getBoolean("has_new_friend", false)) {
            tabBadge.setVisibility(View.VISIBLE);
        }

        subTabBadge.invalidate();
        tabBadge.invalidate();
    }

    private void setupNetworking() {
        // Defaults to keep running after an exit; in this class only exitApp(false) sets it back
        // to false.
        PreferenceStore.putBoolean("run_after_exit", true);

        MainWorker.start(this, AccountManager.getLoginUser());

        // Until onServiceConnected runs, the service field stays null even though bindService has
        // been called.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((CydedexService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not already running.
        this.bindService(new Intent(this, CydedexService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // New-message and friend-list broadcasts only recompute badges; the forced-offline
        // broadcast calls exitApp(false), which also stops the service.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Intents without an action are ignored.
                if (action == null)
                    return;

                if ("com.cydedex.receiver.CHAT_NEW_MSG.ACTION".equals(action)) {
                    updateBadges();
                } else if ("com.cydedex.receiver.FRIENDS_LIST_CHANGED.ACTION".equals(action)) {
                    updateBadges();
                } else if ("com.cydedex.receiver.TOKENID_FORCE.OFFLINE".equals(action)) {
                    exitApp(false);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cydedex.receiver.TOKENID_FORCE.OFFLINE");
        filter.addAction("com.cydedex.receiver.CHAT_NEW_MSG.ACTION");
        filter.addAction("com.cydedex.receiver.FRIENDS_LIST_CHANGED.ACTION");
        registerReceiver(receiver, filter);

        // 接收 UDP 广播需要持有组播锁
        WifiManager mgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        multicastLock = mgr.createMulticastLock("udp broadcast");
        // With reference counting on, each acquire needs its own release.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    /**
     * Tears down in the order lock, service session, binding, receiver, worker; each field is
     * nulled after release, so a second call, as when exitApp is followed by onDestroy, skips
     * them, while MainWorker.stop() runs on every call.
     */
    private void releaseResources() {
        if (null != multicastLock) {
            multicastLock.release();
            multicastLock = null;
        }

        if (null != service) {
            // The session is deactivated through the service while the reference is still held,
            // before the binding is dropped.
            service.deactivateSession();
            service = null;
        }

        if (null != serviceConnection) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        MainWorker.stop();
    }

    final void loadData() {
        // Starts the version request; the result goes to a VersionListener holding this activity.
        VersionManager.requestVersions(false, new VersionListener(this));
    }

    /**
     * Builds a fresh dialog on each call: Leave dismisses it and passes the checkbox state to
     * exitApp as keepRunning, Stay only dismisses it, and a touch outside cancels it.
     */
    private void showExitDialog() {
        exitDialog = new Dialog(this, R.style.dialog);
        // An empty BitmapDrawable replaces the dialog window's default background.
        exitDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.common_dialog_exit, null);
        exitDialog.setContentView(dialogLayout);
        final CheckBox checkbox = (CheckBox) dialogLayout.findViewById(R.id.checkbox_leave);
        Button btnLeave = (Button) dialogLayout.findViewById(R.id.btn_leave);
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitApp(checkbox.isChecked());
            }
        });
        Button btnStay = (Button) dialogLayout.findViewById(R.id.btn_stay);
        btnStay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        exitDialog.setCanceledOnTouchOutside(true);
        exitDialog.show();
    }

    /**
     * Called with the launching intent from onCreate and with each later intent from onNewIntent;
     * only intents carrying alarm_info trigger a device refresh, whose listener receives the
     * alarm.
     */
    private void handleAlarmIntent(Intent intent) {
        if (null != intent && intent.hasExtra("alarm_info")) {
            AlarmInfo info = (AlarmInfo) intent.getSerializableExtra("alarm_info");
            DeviceManager.getInstance().refreshDevices(new AlarmDeviceListener(this, info));
        }
    }

    private void initFragmentContainer() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = new MenuFragment();

        // replace removes whatever is already in the menu container, so only one MenuFragment ends
        // up attached there.
        fm.beginTransaction().replace(R.id.container_frag_menu, f).commit();
    }

    /**
     * Builds the four tab fragments in tab order and shows the first; selectTab(0) adds
     * DeviceFragment because currentTab is still -1.
     */
    private void createFragments() {
        // Tab fragments restored from saved state are removed, so only the new ones below remain.
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> restored = fm.getFragments();
        if (restored != null) {
            FragmentTransaction removeTx = fm.beginTransaction();
            for (Fragment old : restored) {
                // Only fragments in the tab container are removed; the menu fragment uses a
                // different container.
                if (old != null && old.getId() == R.id.container_fragment) {
                    removeTx.remove(old);
                }
            }
            // Committed before the new fragments are added, so the add transaction from selectTab
            // runs after the removals.
            removeTx.commit();
        }
        fragments = new Fragment[] {
                new DeviceFragment(),
                new MessageFragment(),
                new UserFragment(),
                new DiscoveryFragment()
        };
        selectTab(0);
    }

    /**
     * 函数介绍:UI文件控件事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // messageTabActive is cleared on every click and set again only here for the message tab,
        // or by selectSubTab while the message tab is current; updateBadges uses it to decide on
        // the sub-tab badge.
        messageTabActive = false;
        switch (v.getId()) {
        case R.id.btn_tab_device:
            selectTab(0);
            break;
        case R.id.btn_tab_msg: {
            messageTabActive = true;
            selectTab(1);
            break;
        }
        case R.id.btn_tab_monitor:
            selectTab(2);
            break;
        case R.id.btn_tab_user:
            selectTab(3);
            break;
        case R.id.img_actbar_menu:
            toggleMenu();
            break;
        case R.id.txt_tab_subtab0:
            selectSubTab(0);
            break;
        case R.id.txt_tab_subtab1:
            selectSubTab(1);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTracker.init();

        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without a logged-in user the activity finishes before any networking or views are set
        // up; releaseResources in onDestroy then finds every field null and only calls
        // MainWorker.stop().
        if (!AccountManager.isLoggedIn()) {
            finish();
            return;
        }

        // Networking starts before the layout exists; the service binding completes later and only
        // fills the service field.
        setupNetworking();

        setContentView(R.layout.activity_main);

        // set behind view
        SlidingMenu menu = getSlidingMenu();
        setBehindLayout(R.layout.menu_frame);
        menu.setTouchModeAbove(1);

        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeEnabled(false);

        menu.setSlidingEnabled(true);
        menu.setBehindScrollScale(0.3f);
        menu.setFadeDegree(0.3f);
        menu.setBackgroundImage(R.drawable.main_bg);

        // Both canvas transformers leave the canvas unchanged while the menu slides.
        menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
            }
        });
        menu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
            }
        });

        View root = findViewById(R.id.container_main);
        // bindViews creates the fragments and selects tab 0, so getFirstFragment can be used from
        // here on.
        bindViews(root);
        initFragmentContainer();

        handleAlarmIntent(getIntent());

        // The init-tasks listener is attached only on a fresh start, not when the activity is
        // recreated from saved state.
        if (null == savedInstanceState)
            getFirstFragment().setOnInitTasksListener(new InitTasksListener(this));
    }

    /**
     * 函数介绍:Activity的事件响应
     */
    @Override
    protected void onDestroy() {
        // Once fragments is null, a late selectTab call does nothing except hide the sub-tab
        // badge.
        tabViews = null;
        fragments = null;

        releaseResources();

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The sliding menu gets the key first; only unhandled keys reach the checks below.
        if (slidingHelper.onKeyUp(keyCode, event)) {
            return true;
        }

        // Back opens the exit dialog instead of finishing the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }

        return handleKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAlarmIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Home is consumed with no action.
        case android.R.id.home:
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored badge flags each time the activity returns to the foreground.
        updateBadges();
    }

    /**
     * 函数介绍:加载页面 --> 第一层的标签
     *
     * @param idx
     *            第一层标签索引
     */
    public void selectTab(int idx) {
        // The sub-tab badge is hidden on every call, even when the tab does not change; for idx 1,
        // updateBadges may show it again.
        subTabBadge.setVisibility(View.GONE);
        // Reselecting the current tab, or an index at or past fragments.length, does nothing more.
        // Example: with currentTab 0 and idx 1, fragments[0] is hidden, tab 0 deselected,
        // fragments[1] added or shown, tab 1 selected and currentTab set to 1.
        if (fragments != null && idx < fragments.length && currentTab != idx) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            // currentTab is -1 only before the first selection, when there is nothing to hide.
            if (currentTab != -1) {
                ft.hide(fragments[currentTab]);
                tabViews[currentTab].setSelected(false);
            }
            if (idx == 1) { // show badge
                updateBadges();
            }
            Fragment f = fragments[idx];
            // A fragment is added on its first selection and only shown after that, so each one
            // keeps its state while hidden.
            if (!f.isAdded()) {
                ft.add(R.id.container_fragment, f).commit();
            } else {
                ft.show(f).commit();
            }
            tabViews[idx].setSelected(true);
            currentTab = idx;
        }
    }

    /**
     * 加载页面 --> 第二层的标签
     *
     * @param idx
     */
    public void selectSubTab(int idx) {
        // Only indices 0 and 1 are handled, and only while tab 1 or tab 2 is current; on any other
        // tab the call changes nothing.
        if (fragments[idx] == null || idx > 1) {
            return;
        }

        if (currentTab == 1) {
            messageTabActive = true;
            // Example: idx 1 on the message tab sets firstSubTabSelected false, so the badge turns
            // red and shows if there is an unread message, the right sub-tab is selected and
            // MessageFragment switches to 1.
            if (idx == 0) {
                firstSubTabSelected = true;
            } else {
                firstSubTabSelected = false;
            }
            updateBadges();
            firstSubTabIndex = idx;
            leftSubTab.setSelected(firstSubTabIndex == 0);
            rightSubTab.setSelected(firstSubTabIndex == 1);
            MessageFragment msgFrag = (MessageFragment) fragments[currentTab];
            msgFrag.switchTab(idx);
        } else if (currentTab == 2) {
            // The sub-tab badge is never shown on tab 2.
            subTabBadge.setVisibility(View.GONE);
            secondSubTabIndex = idx;
            leftSubTab.setSelected(secondSubTabIndex == 0);
            rightSubTab.setSelected(secondSubTabIndex == 1);
            UserFragment usrFrag = (UserFragment) fragments[currentTab];
            usrFrag.switchTab(idx);
        }
    }

    /**
     * Overrides the activity title to drive the header: app_name shows the logo, title_user and
     * title_msg show the two sub-tabs with their stored selection, and any other resource is shown
     * as text next to the action text. Example: title_msg with firstSubTabIndex 1 shows the
     * message and alarm-list sub-tabs with the right one selected.
     */
    @Override
    public void setTitle(int resId) {
        if (resId == R.string.app_name) {
            logoView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);

            leftSubTab.setVisibility(View.GONE);
            rightSubTab.setVisibility(View.GONE);
        } else if (resId == R.string.title_user) {
            leftSubTab.setVisibility(View.VISIBLE);
            leftSubTab.setText(R.string.title_contact);
            rightSubTab.setVisibility(View.VISIBLE);
            rightSubTab.setText(R.string.title_group);

            leftSubTab.setSelected(secondSubTabIndex == 0);
            rightSubTab.setSelected(secondSubTabIndex == 1);

            titleView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);

            logoView.setVisibility(View.GONE);
        } else if (resId == R.string.title_msg) {
            leftSubTab.setVisibility(View.VISIBLE);
            leftSubTab.setText(R.string.tab_msg);
            rightSubTab.setVisibility(View.VISIBLE);
            rightSubTab.setText(R.string.title_alarmlist);

            leftSubTab.setSelected(firstSubTabIndex == 0);
            rightSubTab.setSelected(firstSubTabIndex == 1);

            titleView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);

            logoView.setVisibility(View.GONE);
        } else {
            titleView.setText(resId);

            titleView.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);

            leftSubTab.setVisibility(View.GONE);
            rightSubTab.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses among the same four header states as setTitle(int) by comparing the text with the
     * resolved strings; a null title throws NullPointerException at the first equals call.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (title.equals(this.getResources().getString(R.string.app_name))) {
            logoView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);

            leftSubTab.setVisibility(View.GONE);
            rightSubTab.setVisibility(View.GONE);
        } else if (title.equals(this.getResources().getString(R.string.title_user))) {
            leftSubTab.setVisibility(View.VISIBLE);
            leftSubTab.setText(R.string.title_contact);
            rightSubTab.setVisibility(View.VISIBLE);
            rightSubTab.setText(R.string.title_group);

            leftSubTab.setSelected(secondSubTabIndex == 0);
            rightSubTab.setSelected(secondSubTabIndex == 1);

            titleView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);

            logoView.setVisibility(View.GONE);
        } else if (title.equals(this.getResources().getString(R.string.title_msg))) {
            leftSubTab.setVisibility(View.VISIBLE);
            leftSubTab.setText(R.string.tab_msg);
            rightSubTab.setVisibility(View.VISIBLE);
            rightSubTab.setText(R.string.title_alarmlist);

            leftSubTab.setSelected(firstSubTabIndex == 0);
            rightSubTab.setSelected(firstSubTabIndex == 1);

            titleView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);

            logoView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);

            titleView.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);

            leftSubTab.setVisibility(View.GONE);
            rightSubTab.setVisibility(View.GONE);
        }
    }

    /**
     * Releases resources first. With keepRunning false it clears run_after_exit and stops the
     * service by its action, limited to this package; with keepRunning true the service keeps
     * running and run_after_exit stays true as setupNetworking left it. Either way the activity
     * finishes.
     */
    protected void exitApp(boolean keepRunning) {
        releaseResources();

        if (!keepRunning) {
            PreferenceStore.putBoolean("run_after_exit", false);

            Intent serviceIntent = new Intent("com.cydedex.service.CYDEDEX_SERVICE.ACTION");
            serviceIntent.setPackage(getPackageName());
            stopService(serviceIntent);
        }
        finish();
    }

    public DeviceFragment getFirstFragment() {
        // Valid only between createFragments and onDestroy, which sets fragments to null.
        return (DeviceFragment) fragments[0];
    }

    /**
     * The action text and icon setters below only touch views found in bindViews, so they work
     * only after onCreate has run it.
     */
    public void setActionText(int resId) {
        actionText.setText(resId);
    }

    public void setActionIconResource(int resId) {
        actionIcon.setBackgroundResource(resId);
    }

    public void setActionIconListener(View.OnClickListener listener) {
        actionIcon.setOnClickListener(listener);
    }

    public void setActionIconVisibility(int visibility) {
        actionIcon.setVisibility(visibility);
    }

    public void setActionTextListener(View.OnClickListener listener) {
        actionText.setOnClickListener(listener);
    }

    public void setActionTextVisibility(int visibility) {
        actionText.setVisibility(visibility);
    }
}
