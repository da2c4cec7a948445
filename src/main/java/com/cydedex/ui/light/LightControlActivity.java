/*
 * Drives a light device's settings screen. It loads the device named by the intent id, builds a
 * four-page view pager (switch, brightness, color and theme fragments), and fetches the device's
 * current state from the server to choose a page. Tab clicks and debounced picker changes both go
 * through sendLightSetting, which copies the values into the shared device object only after the
 * server accepts them, saves the device through DeviceManager, and then moves or refreshes the
 * pager. The device field stays null until the async load returns, and initViews must run before
 * updateViewPager because the pager is created there.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import org.json.JSONException;
import org.json.JSONObject;

public class LightControlActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Exposed through getDevice and changed in place by both kinds of server response; null until
     * onDeviceLoaded runs.
     */
    private DeviceItem device;

    /**
     * Page index last handed to the adapter's getItem; sendLightSetting and updateViewPager
     * compare against it to choose between refreshing and switching pages.
     */
    private int currentPage = 0;
    private TextView turnOffText;
    private TextView sunLightText;
    private TextView colorText;
    private TextView themeText;
    private TextView titleText;
    private FrameLayout container;
    private LazyViewPager viewPager;
    /**
     * Holds the most recent loading dialog; each sendLightSetting call replaces it, and that
     * call's response clears it.
     */
    private Dialog loadingDialog;

    /**
     * Time of the last accepted onColorChanged call, used for its 500 ms debounce; rejected calls
     * do not move it.
     */
    private long lastClickTime = 0L;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_control);
        setTitle("");
        titleText = (TextView) mToolbar.findViewById(R.id.common_toolbar_title);
        titleText.setText(R.string.txt_setting_light);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setVisibility(View.VISIBLE);

        Logger.logInfo("getIntentExtraId:" + getIntentExtraId());
        // Created before the device load so that DeviceInfoCallback has a dialog to cancel when
        // the first fetch returns.
        loadingDialog = DialogHelper.createLoadingDialog(this, R.string.txt_wait_please);

        DeviceManager deviceManager = DeviceManager.getInstance();
        // Without a DeviceManager instance nothing is loaded, and the views and pager are never
        // set up.
        if (deviceManager != null) {
            deviceManager.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem device) {
                    if (device != null) {
                        Logger.logInfo("getIntentExtraId id :" + device.physical_id);
                        LightControlActivity.this.device = device;

                        // Views and the pager must exist before the fetch below, because its
                        // callback calls updateViewPager.
                        initViews();

                        DeviceApi.getDeviceList(LightControlActivity.this.device.physical_id, new DeviceInfoCallback());
                    } else {
                        // An id with no matching device closes the screen instead of showing
                        // controls with nothing behind them.
                        finish();
                    }
                }
            });
        }
    }


    /**
     * Returns null until the async device load has delivered a device.
     */
    public DeviceItem getDevice() {
        return device;
    }

    /**
     * Merges the first element of the response's data array into the device and picks the page for
     * the fresh state; a failed request shows the error and closes the screen. Any exception, such
     * as an empty data array, is only printed and the current page stays.
     */
    class DeviceInfoCallback implements RequestManager.HttpResultListener {
        @Override
        public void onHttpResult(int result, JSONObject jsonResult) {
            try {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                if (ResponseUtils.isSuccess(result)) {
                    JSONObject data = jsonResult.getJSONArray("data").getJSONObject(0);
                    device.fromJsonObj(data);
                    updateViewPager();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after a setting succeeds, but sendLightSetting calls it only when the pager stays on
     * the current page.
     */
    public interface OnActionDoneListener {
        void onActionDone();
    }

    @Override
    public void onClick(View v) {
        // Each tab sends the setting for its mode along with its page index, so a success moves
        // the pager to that page.
        switch (v.getId()) {
            case R.id.tv_turn_off:
                // Switching off targets page 0 directly. Switching on passes -1, so on success
                // updateViewPager picks the page from the stored state: with white_switch still 1,
                // for example, it lands on page 1.
                if (device.light_switch == 1) {
                    sendLightSetting("2", null, null, null, -1, -1, -1, 0, null);
                } else {
                    sendLightSetting("1", null, null, null, -1, -1, -1, -1, null);
                }
                break;
            case R.id.tv_sun_light: // brightness adjustment
                // Brightness is sent only while the light is on and not already in white mode.
                if (device.light_switch == 1 && device.white_switch != 1) {
                    sendLightSetting(null, "1", null, null, -1, -1, -1, 1, null);
                }
                break;
            case R.id.tv_color: // color adjustment
                if (device.light_switch == 1) {
                    sendLightSetting(null, "2", null, LightColorFragment.getTemplateColorString(device), 1, device.color_id, -1, 2, null);
                }
                break;
            case R.id.tv_theme:
                if (device.light_switch == 1) {
                    String breatheSwitch = null;
                    String rgbStr = null;

                    // Theme 49 is sent with breathe_switch 1 and rgb 0,0,0; any other theme takes
                    // its color from ThemeFragment and leaves breathe_switch null. theme_id is
                    // also passed as color_template_id, so updateViewPager's test
                    // color_template_id > 6 sees the theme id.
                    if (device.theme_id == 49) {
                        breatheSwitch = "1";
                    }

                    rgbStr = device.theme_id == 49 ? "0,0,0" : ThemeFragment.themeColorOf(device.theme_id);
                    sendLightSetting(null, "2", breatheSwitch, rgbStr, device.theme_id, -1, device.theme_id, 3, null);
                }
                break;
        }
    }

    /**
     * Debounced path into sendLightSetting that leaves light_switch and white_switch null. A call
     * arriving less than 500 ms after the last accepted one is dropped: calls at 0, 300 and 600 ms
     * send the first and third, because 300 - 0 < 500 while 600 - 0 >= 500.
     */
    public void onColorChanged(String color, int template_id, String breately_switch, int color_id, int theme_id, int position, OnActionDoneListener done) {
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        Logger.logInfoWithTag("aaa",
                "rgb:" + color + "   color_template_id:" + template_id + "   breathe_switch:" + breately_switch + "   color_id:" + color_id + "   theme_id:" + theme_id + "   position:" + position);
        sendLightSetting(null, null, breately_switch, color, template_id, color_id, theme_id, position, done);
    }

    /**
     * A null string or -1 int leaves the matching device field untouched on success. position is
     * the page to show after success, or -1 to let updateViewPager choose from the new state.
     */
    public void sendLightSetting(String light_switch, String white_switch, String breathe_switch, String rgb,
                                 int color_template_id, int color_id, int theme_id, int position, OnActionDoneListener done) {
        // Each call keeps its own dialog and also stores it in the shared field. Each response
        // cancels its own dialog and clears the field only if the field still holds that dialog,
        // so overlapping responses are all applied to the device.
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(this);
        loadingDialog = dialog;
        DeviceApi.setLightSettings(device.physical_id, light_switch, white_switch, breathe_switch, rgb, color_template_id, 0, null, null, color_id, theme_id, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int code) {
                if (dialog != null) {
                    dialog.cancel();
                    if (loadingDialog == dialog) {
                        loadingDialog = null;
                    }
                    // Device fields change only after the server confirms, so a failed call leaves
                    // both the state and the page as they were.
                    if (ResponseUtils.isSuccess(code)) {
                        if (light_switch != null) {
                            // The switch strings are parsed back to ints; the callers in this file
                            // pass only "1", "2" or null.
                            device.light_switch = Integer.parseInt(light_switch);
                        }
                        if (white_switch != null) {
                            device.white_switch = Integer.parseInt(white_switch);
                        }
                        Logger.logInfo("mColor,breathe_switch=" + breathe_switch);
                        if (breathe_switch != null) {
                            device.breathe_switch = Integer.parseInt(breathe_switch);
                            Logger.logInfo("mColor,breathe_switch parseInt=" + breathe_switch);
                        }
                        if (rgb != null) {
                            device.rgb = rgb;
                        }
                        if (color_template_id != -1) {
                            device.color_template_id = color_template_id;
                        }
                        if (color_id != -1) {
                            device.color_id = color_id;
                        }
                        if (theme_id != -1) {
                            device.theme_id = theme_id;
                        }
                        // set color template
                        if (position == 2) {
                            // Page 2 is the color tab, and its rgb is written into the template
                            // list before the device is saved below.
                            saveColorTemplate(rgb);
                        }
                        DeviceManager manager = DeviceManager.getInstance();
                        if (manager != null) {
                            manager.saveDevice(device, null);
                        }
                        // With no target page, or a target equal to currentPage, the page is
                        // re-derived from state and done runs. A different target jumps straight
                        // there and skips done: tapping the color tab while on page 1 passes 2, so
                        // the pager moves to page 2.
                        if (position == -1 || position == currentPage) {
                            updateViewPager();
                            if (done != null) {
                                done.onActionDone();
                            }
                        } else {
                            viewPager.setCurrentItem(position, false);
                        }

                    } else {
                        showToast(getString(R.string.tip_operation_failed));
                    }
                }
            }
        });
    }

    /**
     * Stores rgb under key "1" of the JSON template list, replacing any earlier value for that key
     * and keeping the others; a null list starts a new object. If the stored string is not valid
     * JSON, the exception is printed and the list is left unchanged.
     */
    public void saveColorTemplate(String rgb) {
        try {
            if (device.color_template_list == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("1", rgb);
                device.color_template_list = jsonObject.toString();
            } else {
                JSONObject jsonObject = new JSONObject(device.color_template_list);
                jsonObject.put("1", rgb);
                device.color_template_list = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds the four tabs to onClick and installs a four-page adapter whose getItem restyles the
     * tabs each time it builds a page.
     */
    private void initViews() {
        container = (FrameLayout) findViewById(R.id.fl_container);
        turnOffText = (TextView) findViewById(R.id.tv_turn_off);
        sunLightText = (TextView) findViewById(R.id.tv_sun_light);
        colorText = (TextView) findViewById(R.id.tv_color);
        themeText = (TextView) findViewById(R.id.tv_theme);


        turnOffText.setOnClickListener(this);
        sunLightText.setOnClickListener(this);
        colorText.setOnClickListener(this);
        themeText.setOnClickListener(this);
        turnOffText.setTextColor(getResources().getColor(R.color.white));

        viewPager = (LazyViewPager) this.findViewById(R.id.view_pager);

        viewPager.setTouchable(false);
        viewPager.setAdapter(new LazyBaseViewPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                // currentPage is set whenever getItem builds a page, not from a page-change
                // listener.
                currentPage = position;
                //reset
                turnOffText.setTextColor(getResources().getColor(R.color.text_color_gray));
                turnOffText.setText(R.string.light_switch_turn_off);
                setTabsSelected(false);
                titleText.setTextColor(getResources().getColor(R.color.black));

                switch (position) {
                    case 0:
                        // Page 0 is the light-off page: the other three tabs are disabled and the
                        // switch tab shows the turn-on text.
                        setTabsEnabled(false);
                        turnOffText.setSelected(true);
                        titleText.setTextColor(getResources().getColor(R.color.white));
                        container.setBackgroundColor(getResources().getColor(R.color.gray_14));
                        turnOffText.setText(R.string.light_switch_turn_on);
                        turnOffText.setTextColor(getResources().getColor(R.color.white));
                        return new SwitchFragment();
                    case 1:
                        setTabsEnabled(true);
                        sunLightText.setSelected(true);

                        titleText.setTextColor(getResources().getColor(R.color.white));
                        container.setBackgroundColor(getResources().getColor(R.color.gray_14));
                        return new BrightnessFragment();
                    case 2:
                        setTabsEnabled(true);
                        colorText.setSelected(true);
                        container.setBackgroundColor(getResources().getColor(R.color.pink_2));
                        return new LightColorFragment();
                    case 3:
                        setTabsEnabled(true);
                        themeText.setSelected(true);
                        container.setBackgroundColor(getResources().getColor(R.color.pink_2));
                        return new ThemeFragment();
                    default:
                        return new LightColorFragment();
                }
            }
        });
        // Picks a first page from the cached device before the server refresh replies.
        updateViewPager();
    }

    private void setTabsEnabled(boolean enabled) {
        sunLightText.setEnabled(enabled);
        colorText.setEnabled(enabled);
        themeText.setEnabled(enabled);
    }

    /**
     * Maps device state to a page. Light not on gives 0, white mode gives 1, otherwise a template
     * id above 6 gives 3 and anything else gives 2. For example light 1, white 0 and template 7
     * gives 3. The pager moves only when the result differs from currentPage.
     */
    private void updateViewPager() {
        int position = 0;

        if (device.light_switch == 1) {
            if (device.white_switch == 1) {
                position = 1;
            } else { //light just on
                if(device.color_template_id>6){//theme position is 3
                    position = 3;
                }else{ //normal color position is2
                    position = 2;
                }
            }
        }

        if (position != currentPage) {
            viewPager.setCurrentItem(position, false);
        }
    }


    private void setTabsSelected(boolean selected){
        sunLightText.setSelected(selected);
        colorText.setSelected(selected);
        themeText.setSelected(selected);
        turnOffText.setSelected(selected);
    }
}
