/*
 * Builds a screen of developer switches, each stored as a boolean in CommonPrefs, plus actions
 * that copy the system ANR trace file and open the LAN scan screen. initViews binds every switch
 * and click target and works out isReleaseOnLine from the version name. initData then sets each
 * switch from its stored flag, so it needs initViews to have run first. One shared listener maps
 * each switch to its key, and a tap counter on the tips text reveals the hidden MD5 item. The
 * trace copy runs on a worker thread and reports back as toasts through a Handler.
 */
package com.cydedex.ui.settings.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class TestSettingFragment extends BaseFragment2 implements View.OnClickListener
{
    private TextTextItemView md5Item, lanScanItem;

    private LoadingSwitch closeMd5Switch;

    private LoadingSwitch forceLogSwitch;

    private LoadingSwitch imageLogSwitch;

    private LoadingSwitch saveRawSwitch;

    private LoadingSwitch saveYSwitch;

    private LoadingSwitch webviewDebugSwitch;

    private LoadingSwitch hideTimeStampSwitch;

    private TextView tipsView;

    /**
     * Counts taps on the tips text; it goes back to 0 only when it reaches 10 on a non-release
     * build.
     */
    private int tapCount = 0;
    
    private TextTextItemView copyAnrItem;

    /**
     * Shared by all seven switches; it tells them apart by comparing the view with each stored
     * switch field, and stores state 1 as true and any other value as false.
     */
    private LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener()
    {

        @Override
        public void onCheckedChanged(View view, int onOff)
        {
            if (view == closeMd5Switch) {
                CommonPrefs.putBoolean("key_is_close_md5", onOff == 1);

            }
            else if (view == forceLogSwitch) {
                 CommonPrefs.putBoolean("key_is_force_open_log", onOff ==
                 1);
                 Logger.printDebugStatus();
            }
            else if (view == imageLogSwitch) {
                CommonPrefs.putBoolean("key_is_open_image_log", onOff == 1);
            }
            else if (view == saveRawSwitch) {
                CommonPrefs.putBoolean("key_is_save_raw_data", onOff == 1);
            }
            else if (view == saveYSwitch) {
                CommonPrefs.putBoolean("key_is_save_y_data", onOff == 1);
            }
            else if (view == webviewDebugSwitch) {
                CommonPrefs.putBoolean("key_is_webview_debug", onOff == 1);
            }
            else if (view == hideTimeStampSwitch) {
                CommonPrefs.putBoolean("key_is_hide_time_stamp", onOff == 1);
            }
        }
    };

    /**
     * Stays false until initViews parses the version name, so until then the tap counter is not
     * blocked.
     */
    private boolean isReleaseOnLine = false;

    /**
     * Copies the system ANR trace on a new thread so the file I/O stays off the main thread; the
     * user is told of progress by toasts sent through messageHandler.
     */
    private void copyAnrTrace()
    {
        new Thread(){

            @Override
            public void run()
            {
                // The target goes under the directory CacheFileUtils gives for the crash/anr path,
                // with a millisecond timestamp in the name so later copies do not overwrite
                // earlier ones.
                String destName = CacheFileUtils.getDirPath("/cydedex/crash/anr/") + "trace_" + System.currentTimeMillis() + ".txt";
                Logger.logInfo("targetPath = " + destName);
                FileReader fr = null;
                FileWriter fw = null;
                try {
                    File file = new File("/data/anr/traces.txt");
                    Logger.logInfo("originalFile.exists() = " + file.exists());
                    if(file.exists()){
                        Logger.logInfo("originalFile.length() = " + file.length());
                    }
                    // A missing or empty trace file means no copy and no toast at all.
                    if(file.exists() && file.length()>0){
                        // A new Message is built for each toast, since a Message must not be
                        // reused once it has been sent.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "存在Trace文件";
                        messageHandler.sendMessage(msg);
                        
                        fr = new FileReader(file);
                        fw = new FileWriter(destName);
                        // Copies one character at a time until read returns -1 at end of file,
                        // writing a log line for each character.
                        int ch = fr.read();
                        while (ch != (-1)) {
                            Logger.logInfo("正在copy ...");
                            fw.write(ch);
                            ch = fr.read();
                        }
                        msg = new Message();
                        msg.what = 1;
                        msg.obj = "文件拷贝完成: " + destName;
                        messageHandler.sendMessage(msg);
                    }
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The two streams are closed in separate try blocks, so a failure closing the
                    // reader still lets the writer flush and close.
                    if (fr != null) {
                        try {
                            fr.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (fw != null) {
                        try {
                            fw.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }.start();

    }

    /**
     * A Handler made without a Looper binds to the thread that creates the fragment, so messages
     * sent from the copy thread are handled there, where toasts can be shown.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Only messages with what == 1 are handled, and their obj must be a String or the cast
            // fails.
            if (msg.what == 1) {
                String content = (String) msg.obj;
                AppUtils.showLongToast(content);
            }
        }

    };

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitleRes(R.string.setting_test);
        Logger.logInfo("KEY_IS_CLOSE_MD5 = " + CommonPrefs.getBoolean("key_is_close_md5", false));
        Logger.logInfo("KEY_IS_FORCE_OPEN_LOGGER = " + CommonPrefs.getBoolean("key_is_force_open_log", false));
        Logger.logInfo("KEY_IS_IMAGE_LOGGER = " + CommonPrefs.getBoolean("key_is_open_image_log", false));
        Logger.logInfo("KEY_IS_SAVE_RAW_DATA = " + CommonPrefs.getBoolean("key_is_save_raw_data", false));
        Logger.logInfo("KEY_IS_WEBVIEW_DEBUG = " + CommonPrefs.getBoolean("key_is_webview_debug", false));

        // Each switch starts from its stored flag, with a missing key read as false, which gives
        // state 0.
        closeMd5Switch.setState(CommonPrefs.getBoolean("key_is_close_md5", false) ? 1 : 0);

        forceLogSwitch.setState(CommonPrefs.getBoolean("key_is_force_open_log", false) ? 1 : 0);
        imageLogSwitch.setState(CommonPrefs.getBoolean("key_is_open_image_log", false) ? 1 : 0);
        saveRawSwitch.setState(CommonPrefs.getBoolean("key_is_save_raw_data", false) ? 1 : 0);
        saveYSwitch.setState(CommonPrefs.getBoolean("key_is_save_y_data", false) ? 1 : 0);
        webviewDebugSwitch.setState(CommonPrefs.getBoolean("key_is_webview_debug", false) ? 1 : 0);
        hideTimeStampSwitch.setState(CommonPrefs.getBoolean("key_is_hide_time_stamp", false) ? 1 : 0);
    }

    @Override
    protected void initViews()
    {
        tipsView = (TextView) findView(R.id.test_tips);

        copyAnrItem = (TextTextItemView) findView(R.id.item_copy_anr);
        md5Item = (TextTextItemView) findView(R.id.item_md5);
        lanScanItem = (TextTextItemView) findView(R.id.item_lan_dev_scan);

        closeMd5Switch = md5Item.getLoadingSwitchView();

        TextTextItemView logItem = (TextTextItemView) findView(R.id.item_logger);
        forceLogSwitch = logItem.getLoadingSwitchView();

        TextTextItemView saveRawVideoItem = (TextTextItemView) findView(R.id.item_save_raw_video);
        saveRawSwitch = saveRawVideoItem.getLoadingSwitchView();

        TextTextItemView saveYVideoItem = (TextTextItemView) findView(R.id.item_save_y_video);
        saveYSwitch = saveYVideoItem.getLoadingSwitchView();

        TextTextItemView imageLogItem = (TextTextItemView) findView(R.id.item_image_log);
        imageLogSwitch = imageLogItem.getLoadingSwitchView();

        TextTextItemView webviewItem = (TextTextItemView) findView(R.id.item_browser_debug);
        webviewDebugSwitch = webviewItem.getLoadingSwitchView();

        // 添加隐藏时间戳开关
        TextTextItemView hideTimeStampItem = (TextTextItemView) findView(R.id.item_hide_time_stamp);
        hideTimeStampSwitch = hideTimeStampItem.getLoadingSwitchView();

        closeMd5Switch.setOnCheckedChangedListener(checkedListener);
        forceLogSwitch.setOnCheckedChangedListener(checkedListener);
        imageLogSwitch.setOnCheckedChangedListener(checkedListener);
        saveRawSwitch.setOnCheckedChangedListener(checkedListener);
        saveYSwitch.setOnCheckedChangedListener(checkedListener);
        webviewDebugSwitch.setOnCheckedChangedListener(checkedListener);
        hideTimeStampSwitch.setOnCheckedChangedListener(checkedListener);
        
        copyAnrItem.setOnClickListener(this);
        tipsView.setOnClickListener(this);
        lanScanItem.setOnClickListener(this);

        // The MD5 item starts hidden; only the tap sequence on the tips text makes it visible.
        md5Item.setVisibility(View.GONE);

        // The version name is split on dots, and the build counts as a release when its last part
        // is not exactly five characters long. For example, "1.2.3" ends in "3", which has length
        // 1, so isReleaseOnLine becomes true.
        String[] versionNameArray = CydedexApp.getVersionName().split("\\.");
        if (versionNameArray != null && versionNameArray.length > 0) {
            isReleaseOnLine = (versionNameArray[versionNameArray.length - 1].length() != 5);
            Logger.logInfo("isReleaseOnLine = " + isReleaseOnLine);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
        case R.id.test_tips: {
            // Taps 1 to 6 show nothing. From the seventh tap on, a release build returns without a
            // toast, while other builds show the count. On the tenth tap the MD5 item becomes
            // visible and the count starts again from 0.
            tapCount++;
            if (tapCount >= 7) {
                if (isReleaseOnLine) {
                    return;
                }
                AppUtils.showShortToast("按压次数：" + tapCount);
                if (tapCount >= 10) {
                    md5Item.setVisibility(View.VISIBLE);
                    tapCount = 0;
                }
            }
            break;
        }
        case R.id.item_copy_anr:{
            copyAnrTrace();
            break;
        }
        case R.id.item_lan_dev_scan: {
            // Opens the LAN scan screen, which starts its own search as soon as its views are
            // built.
            startFragment(LanScanFragment.class);
            break;
        }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        // Inflated without a parent, so the root's layout parameters are not applied from a
        // container here.
        return inflater.inflate(R.layout.test_fragment_setting, null);
    }
}
