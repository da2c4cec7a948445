/*
 * Lets the user switch a light device on or off and pick its colour or theme, sending each change
 * to the server. Setup is chained: the device is loaded asynchronously by the intent id, its
 * details are then requested from the server, and only after that reply is merged are the colour
 * and theme tabs built. Meanwhile, on Wi-Fi, a search looks for the device on the local network;
 * if it is found, accepted changes are also sent to it over LAN. sendState, the LightStateListener
 * callback, passes each change to sendLightSwitch, which builds the request from mDeviceItem and
 * saves the item locally once the server accepts it.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.activity.TabPagerAdapter;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page:照明灯设置
 */
public class LightOptionActivity extends BaseActivity2 implements DeviceLanSetEngine.LanOperateCallback, LightColorFragment2.LightStateListener {
    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;
    /**
     * Null until onDeviceLoaded sets it. The light request, the page listener and the info reply
     * all read and update this one shared item, so none of them may run before the device has
     * loaded.
     */
    private DeviceItem        mDeviceItem = null;
    private DeviceLanSetEngine mLanSetEngine = null;
    private DeviceSearcher     mLanSetHelper = null;
    /**
     * Stays false unless the LAN search in checkLanSetting succeeds and finds the device; when
     * true, changes the server accepts are also pushed to the device over LAN.
     */
    private boolean            mbNeedLanSet = false; //是否要设置局域网

    /**
     * Only sendState creates this, and only for state 2. Whether it exists decides if a reply
     * shows a toast and triggers the LAN push.
     */
    private Dialog            mOperationDialog = null;
	private LightColorFragment2 colorFragment;
	private LightThemesFragment themeFragment;
    private TabPagerAdapter mAdapter;
	private Dialog          loadingDialog;
	/**
	 * Cleared whenever a light request returns.
	 */
	public static boolean     bOperation;
    
    /**
     * Runs only on Wi-Fi. The search answers later, so a change whose reply arrives before the
     * search has answered is not pushed over LAN.
     */
    private void checkLanSetting() {
	    if (SystemUtils.isWifiNetwork(this)) {
            mLanSetHelper = new DeviceSearcher();
            	mLanSetHelper.checkDeviceExists(mDeviceItem.physical_id, new DeviceSearcher.StatusListener() {

                @Override
                public void onExistResult(int result, boolean bExist) {
                    if (ResponseUtils.isSuccess(result)) {
                        if (bExist) {
                            mbNeedLanSet = true;
                        }
                    }
                }

        	});
		}
    }
    
    /**
     * Called only from the device-info reply, after mDeviceItem has been refreshed, because the
     * page listener reads its color_template_id. Tab 0 is the colour page and tab 1 the themes
     * page, in the same order in getFragments and getTitles.
     */
    private void setupViewPager() {
		mPager = (ViewPager) findViewById(R.id.view_pager);
		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		colorFragment = LightColorFragment2.newInstance();
		themeFragment = LightThemesFragment.newInstance();
		mAdapter = new TabPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment[] getFragments() {
				return new Fragment[] { colorFragment, themeFragment };
			}

			@Override
			public CharSequence[] getTitles() {
				return new CharSequence[] { LightOptionActivity.this.getResources().getString(R.string.light_colors), LightOptionActivity.this.getResources().getString(R.string.light_themes) };
			}
		};
		mPager.setAdapter(mAdapter);
		mTabs.setViewPager(mPager);

		mTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
                super.onPageSelected(arg0);
                Logger.logInfo(arg0 + "===============mDeviceItem.color_template_id=" + mDeviceItem.color_template_id);
                // Re-syncs the page just shown with the device: the colour page refreshes itself,
                // and the themes page selects the device's current template id. Other indexes do
                // nothing.
                switch (arg0) {
                
                case 0:
                    colorFragment.refreshColor();
                    break;
                case 1:
                    themeFragment.selectTemplate(mDeviceItem.color_template_id);
                    break;
                }
            }

		});
	}
    
    @Override
    protected void onResume() {
        super.onResume();
 
    }
    
    /**
     * Hands the launching intent back with RESULT_OK, so the back button also reports success to
     * the caller.
     */
    private void finishWithResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }
    
    private long lastClickTime = 0;
    
    /**
     * Sends the light state held in mDeviceItem to the server. With regArg 0 only the on/off flag
     * is sent: the white, breathe and rgb fields are null and the template id is -1. Any other
     * value sends the full state. The template id must be a decimal string, because
     * Integer.valueOf throws otherwise.
     */
    public void sendLightSwitch(int regArg) {
    	
    	// ignore repeated requests within 500 ms
    	if ((System.currentTimeMillis() - lastClickTime) < 500) {
    		return;
    	}

    	// Stamped before the request, so both this check and the one in sendState measure from the
    	// last accepted call.
    	lastClickTime = System.currentTimeMillis();
    	
    	int light_switch = mDeviceItem.light_switch, white_switch = mDeviceItem.white_switch, breathe_switch = mDeviceItem.breathe_switch;
        String rgb = mDeviceItem.rgb, key = mDeviceItem.color_template_id, light_switch_str = String.valueOf(light_switch), white_switch_str = String.valueOf(white_switch), breathe_switch_str = String.valueOf(breathe_switch);
        int color_template_id = Integer.valueOf(key);
        // templates above 6 take their rgb from the local color table
        if (color_template_id > 6) {
            // For example, id 53 gives "255,120,0", and an id above 6 that is not in the table
            // gives a null rgb. The value is written back so that the item saved after success
            // carries the colour that was sent.
            rgb = colorTemplates.get(color_template_id);
            mDeviceItem.rgb = rgb;
            mDeviceItem.breathe_switch = breathe_switch;
            mDeviceItem.white_switch = white_switch;
            mDeviceItem.rgb = rgb;
        }
    	
        switch (regArg) {
            case 0:
            	white_switch_str = null;
            	breathe_switch_str = null;
            	rgb = null;
            	color_template_id = -1;
                break;
            default:
                break;
        }
        
    	DeviceApi.setLightSettings(mDeviceItem.physical_id, light_switch_str, white_switch_str, breathe_switch_str, rgb, color_template_id, 0, null, null, -1, -1, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                bOperation = false;
                // Only calls that came with a loading dialog, that is state 2 from sendState, show
                // a result toast and push the change over LAN.
                if (mOperationDialog != null) {
                    mOperationDialog.cancel();
                    mOperationDialog = null;
                    if (errCode == 0) {
                        if (mbNeedLanSet) {
                            mLanSetEngine.setDoorLight(mDeviceItem, mDeviceItem.upnp_ip, mDeviceItem.upnp_port);
                        }
                        showToast(getString(R.string.tip_operation_success));
                    } else {
                        showToast(getString(R.string.tip_operation_failed));
                    }
                }

                // Saved locally on every successful reply, with or without a dialog, so the stored
                // item keeps the state just sent.
                if (errCode == 0) {
                    DeviceManager.getInstance().saveDevice(mDeviceItem, null);
                }
            }
        });
    }
    
	@Override
	public void sendState(int state) {
		if (state == 2) {
            // The dialog opens only when the call below will pass the 500 ms debounce, so a call
            // that is about to be dropped does not open a dialog.
            if (mOperationDialog == null && (System.currentTimeMillis() - lastClickTime) >= 500) {
                mOperationDialog = DialogHelper.createDefaultLoadingDialog(this);
            }
            sendLightSwitch(state);
        } else {
            sendLightSwitch(state);
        }
	}

	public DeviceItem getDeviceItem() {
		return mDeviceItem;
	}

	/**
	 * Maps template ids to "r,g,b" strings. It stays empty until initColorTemplates runs after the
	 * device loads.
	 */
	public HashMap<Integer, String> colorTemplates = new HashMap<Integer, String>();
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_option);
        setTitle(R.string.txt_setting_light);
        loadingDialog = DialogHelper.createLoadingDialog(LightOptionActivity.this, R.string.txt_wait_please);
        DeviceManager deviceManager = DeviceManager.getInstance();
        if(null != deviceManager){
	        // The order matters: the colour table and the LAN engine must exist before any light
	        // request is made, and a missing device closes the page.
	        deviceManager.getDeviceAsync(getIntentExtraId(), new DeviceManager.ItemCallback(){
	
	             @Override
	             public void onDeviceLoaded(DeviceItem d) {
	                 if (d != null) {
	                     mDeviceItem = d;
	                     initColorTemplates();
	                     // The reply goes to DeviceInfoCallback, which builds the tabs only after
	                     // merging the server's copy of the device.
	                     DeviceApi.getDeviceList(mDeviceItem.physical_id, new DeviceInfoCallback());
	                     loadingDialog.setCanceledOnTouchOutside(false);
	                     mLanSetEngine = new DeviceLanSetEngine(mDeviceItem.physical_id);
	                     mLanSetEngine.setCallback(LightOptionActivity.this);
	                     
	                     checkLanSetting();
	                 } else {
	                     loadingDialog.cancel();
	                     finish();
	                 }
	             }
	        });
        }
    }


    public void initColorTemplates() {
        colorTemplates.put(50, "255,50,0");
        colorTemplates.put(51, "255,0,7");
        colorTemplates.put(52, "204,30,0");
        colorTemplates.put(53, "255,120,0");
        colorTemplates.put(54, "138,255,0");
        colorTemplates.put(55, "88,0,255");
        colorTemplates.put(56, "200,0,100");
        
        colorTemplates.put(100, "255,255,255");
    }
    
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine exists only if the device loaded.
        if (mLanSetEngine != null) {
            mLanSetEngine.release();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        
    }
    
    /**
     * Handles the device-info reply. On success, the first entry of the "data" array is merged
     * into mDeviceItem and the tabs are built; on failure, the error is shown and the page closes.
     * A parsing error, such as an empty array, is caught and printed, and the page is left without
     * tabs.
     */
    class DeviceInfoCallback implements RequestManager.HttpResultListener {
        @Override
        public void onHttpResult(int reqId, JSONObject json) {
            try {
                // Cancelled first, so it closes on success and on failure alike.
                if(loadingDialog != null){
                   loadingDialog.cancel();
                }
                if (ResponseUtils.isSuccess(reqId)) {
                    JSONArray jsonArr = json.getJSONArray("data");
                    JSONObject jsonObj = jsonArr.getJSONObject(0);
                    mDeviceItem.fromJsonObj(jsonObj);
                    setupViewPager();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(reqId));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


	/**
	 * LAN operation results are ignored; only the server reply decides the toast.
	 */
	@Override
	public void onResult(int result, boolean state, String action) {
	}
}
