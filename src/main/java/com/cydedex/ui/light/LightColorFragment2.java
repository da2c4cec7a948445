/*
 * Lets the user edit a light's color and on/off state and reports each change to the hosting
 * activity. The shared `hsv` array is the working color: the ColorPicker sets its hue, the
 * LoopView wheel sets its saturation (index / 100), and the BrightnessBar sets its value. Six
 * CustomCircleView slots show color templates parsed from the device item, and the static
 * `selectedIndex` records which slot receives edits, with -1 meaning none. Each edit writes the
 * color as an "r,g,b" string into the activity's DeviceItem and calls `listener.sendState(1)`,
 * while toggling the switcher calls `sendState(0)`. `initView` must bind views and load templates
 * before it reads `selectedIndex` to set up the widgets.
 */
package com.cydedex.ui.light;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.CustomCircleView;
import com.cydedex.support.widget.LightSwitcherView;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.lightcolor.ColorPicker;
import com.cydedex.support.widget.lightcolor.LoopView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LightColorFragment2 extends BaseFragment2 implements View.OnClickListener, LoopView.motionAction_up_listener,
        BrightnessBar.OnBrightnessChangedListener, ColorPicker.OnColorPickerChangedListener {

    /**
     * Fires onColorPickerChanged with a hue angle that becomes hsv[0].
     */
    private ColorPicker  colorPicker;
    /**
     * Fires onBrightnessChanged with a value that becomes hsv[2].
     */
    private BrightnessBar brightnessBar;
    /**
     * Wheel whose selected index is shown as a percentage and divided by 100 into saturation
     * hsv[1]; it also reports finger up and down through actionUpListener.
     */
    private LoopView  loopView;
    private TextView brightnessText, lightNameText;

    private CustomCircleView customView1;
    private CustomCircleView customView2;
    private CustomCircleView customView3;
    private CustomCircleView customView4;
    private CustomCircleView customView5;
    private CustomCircleView customView6;
    private ScrollView       scrollView;
    private RelativeLayout   containerLayout;

    /**
     * Static, so every instance of this fragment shares it and it keeps its value after a view is
     * rebuilt; -1 means no slot is selected, and 0 to 5 index customView1 to customView6, whose
     * template id is the index plus one.
     */
    public static int       selectedIndex = -1;
    /**
     * Popup over the wheel that shows the current percentage; null until the first
     * showBrightnessPopup call and reset to null when dismissed on finger down or when the view is
     * destroyed.
     */
    private       PopupWindow popupWindow;
    /**
     * Working color that the three controls share; it is also overwritten in place by
     * Color.colorToHSV whenever a template color is loaded, so the hue, saturation and value it
     * holds always belong to the last color read or edited.
     */
    private       float[]     hsv           = {0, 1, 1}; // hue, saturation, value
    /**
     * Last value received from the brightness bar or computed by clampBrightness during a template
     * click.
     */
    private       float       brightness;

    /**
     * Most recent ARGB color built from hsv or read from a circle; its RGB parts are what gets
     * written into the device item.
     */
    private int currentColor;

    private LightSwitcherView     lightSwitcher;
    /**
     * Assigned in onAttach from the host activity; called with 1 after a color change and with 0
     * after the light switch is toggled.
     */
    public  LightStateListener    listener;
    private TextView              popupBrightnessText;
    private CustomCircleView      selectedView;
    /**
     * Used only to post the scroll-to-bottom so that it runs after the current layout pass.
     */
    private Handler               handler       = new Handler();
    private View                  popupView;

    /**
     * Callback the host activity must implement; the argument is 1 for a color update and 0 for an
     * on/off toggle.
     */
    public interface LightStateListener{
        public void sendState(int isOnline);
    }

    /**
     * Clamps hsv[2] into the range 0.01 to 1.0 without writing it back, so the brightness shown is
     * never 0%; for example 0.004 becomes 0.01, which displays as (int)(0.01 * 100) = 1%.
     */
    private float clampBrightness() {
        float newBrightness = hsv[2];
        if (newBrightness < 0.01f) {
            newBrightness = 0.01f;
        } else if (newBrightness > 1.0f) {
            newBrightness = 1.0f;
        }
        Logger.logInfo("brightness-------------1-" + newBrightness);
        return newBrightness;
    }

    public static LightColorFragment2 newInstance() {
        LightColorFragment2 f = new LightColorFragment2();
        return f;
    }

    /**
     * Must run before any listener or template code touches these fields; it also makes
     * customView1 the default selectedView, so selectedView is set even when no template is
     * selected.
     */
    private void bindViews(View v) {

        customView1 = (CustomCircleView) v.findViewById(R.id.light_custom1);
        customView2 = (CustomCircleView) v.findViewById(R.id.light_custom2);
        customView3 = (CustomCircleView) v.findViewById(R.id.light_custom3);
        customView4 = (CustomCircleView) v.findViewById(R.id.light_custom4);
        customView5 = (CustomCircleView) v.findViewById(R.id.light_custom5);
        customView6 = (CustomCircleView) v.findViewById(R.id.light_custom6);
        selectedView = customView1;
        colorPicker = (ColorPicker) v.findViewById(R.id.picker);
        brightnessBar = (BrightnessBar) v.findViewById(R.id.saturationbar);
        loopView = (LoopView) v.findViewById(R.id.loopview);
        brightnessText = (TextView) v.findViewById(R.id.tv_brightness);
        lightNameText = (TextView) v.findViewById(R.id.tv_light_name);
        lightSwitcher = (LightSwitcherView) v.findViewById(R.id.light_switcher);
        scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
        containerLayout = (RelativeLayout) v.findViewById(R.id.rl_container);
    }

    /**
     * Re-shows the existing popup with a new percentage. A drop-down is placed below the anchor,
     * so the y offset of -(anchor height + popup height) moves it above the anchor; for example,
     * with a 200 px wheel and an 80 px popup the offset is -280, and the popup's bottom lines up
     * with the wheel's top. The x offset is a quarter of the wheel's width.
     */
    private void updatePopupBrightness(View parent, int progress) {
        float parent_height = parent.getHeight();
        float parent_width = parent.getWidth();
        popupBrightnessText.setText(progress + "%");
        popupWindow.showAsDropDown(parent, (int) parent_width / 4, -((int) parent_height + popupWindow.getHeight()));
    }

    /**
     * Builds a fresh popup each time, after dismissing any popup that is showing, and sizes and
     * places it from dimension resources. It does nothing while the anchor has zero height, which
     * is the case before the anchor has been laid out.
     */
    private void showBrightnessPopup(View parent, int progress) {
        float parent_height = parent.getHeight();
        float parent_width = parent.getWidth();
        if (parent_height == 0) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        popupView = LayoutInflater.from(getActivity()).inflate(R.layout.light_pop_window, null);
        popupBrightnessText = (TextView) popupView.findViewById(R.id.light_bright_num);
        int w = (int) getResources().getDimension(R.dimen.popup_w);
        int h = (int) getResources().getDimension(R.dimen.popup_h);
        popupWindow = new PopupWindow(popupView, w, h, true);
        // Not focusable and not touchable outside, so the wheel under it keeps getting the drag
        // events.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupBrightnessText.setText(progress + "%");
        int y = (int) getResources().getDimension(R.dimen.popup_y);
        // A negative y offset lifts the popup up from its usual drop-down place below the wheel by
        // the popup_y dimension.
        popupWindow.showAsDropDown(parent, 0, - y);
    }

    /**
     * Reads the light state and the template JSON from the activity's DeviceItem, paints up to six
     * circles, and then sets selectedIndex and selectedView from color_template_id. A
     * JSONException stops the parsing and is only printed, so circles painted before it keep their
     * colors.
     */
    public void loadColorTemplates() {
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        // A light_switch value of 2 is off; any other value, including 0, shows the light as on.
        lightSwitcher.setLightOn(mDeviceItem.light_switch != 2);
        try {
            if (!TextUtils.isEmpty(mDeviceItem.color_template_list)) {
                JSONObject mJSONObject = new JSONObject(mDeviceItem.color_template_list);
                Logger.logInfo("mDeviceItem.color_template_list=" + mDeviceItem.color_template_list);
                if (mJSONObject.length() <= 0) {
                    Logger.logInfo("color_template_list is empty");
                }
                // Keys are read as "1", "2", ..., up to the object's length; for example
                // {"1":"255,0,0","2":"0,0,255"} fills customView1 with red and customView2 with
                // blue.
                for (int i = 0; i < mJSONObject.length(); i++) {
                    String[] color_template_list = mJSONObject.getString(String.valueOf(i + 1)).split(",");
                    int[] rgb = new int[color_template_list.length];
                    for (int j = 0; j < color_template_list.length; j++) {
                        rgb[j] = Integer.parseInt(color_template_list[j]);
                    }
                    // An entry with two or fewer comma-separated numbers, such as "255,0", stops
                    // the loop, so later entries are neither stored nor shown.
                    if (rgb.length <= 2) {
                        break;
                    }
                    // Stores the parsed color back in the device item's color_templates array at
                    // the slot's index.
                    mDeviceItem.color_templates[i] = SystemUtils.rgbToColor(rgb);
                    int colorValue = mDeviceItem.color_templates[i];
                    // A local array that hides the field of the same name, so building these log
                    // lines leaves the working color untouched.
                    float[] hsv = new float[3];
                    Color.colorToHSV(colorValue, hsv);
                    switch (i) {

                        case 0:
                            customView1.setCircleColor(colorValue, 0);
                            Logger.logInfo("mCustomView1 : hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);

                            break;
                        case 1:
                            customView2.setCircleColor(colorValue, 0);
                            Logger.logInfo("mCustomView2 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                            break;
                        case 2:
                            customView3.setCircleColor(colorValue, 0);
                            Logger.logInfo("mCustomView3 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                            break;
                        case 3:
                            customView4.setCircleColor(colorValue, 0);
                            Logger.logInfo("mCustomView4 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                            break;
                        case 4:
                            customView5.setCircleColor(colorValue, 0);
                            Logger.logInfo("mCustomView5:hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                            break;
                        case 5:
                            customView6.setCircleColor(colorValue, 0);
                            Logger.logInfo("mCustomView6:hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                            break;
                    }
                }
            }

            Logger.logInfo("mDeviceItem.color_template_id=" + mDeviceItem.color_template_id);

            // No slot is selected when the template id is above 6 or when exactly one of
            // breathe_switch and white_switch is 1 and the other is 2. Otherwise the slot index is
            // the template id minus one; for example id 3 selects customView3.
            if (((mDeviceItem.color_template_id > 6
                    ||
                    (
                            (mDeviceItem.breathe_switch == 1 && mDeviceItem.white_switch == 2)
                                    || (mDeviceItem.breathe_switch == 2 && mDeviceItem.white_switch == 1)))))// 自定义
            {
                selectedIndex = -1;
            } else {
                // Only the values 0 to 5 change selectedView; any other value leaves selectedView
                // as it was, for example customView1 from bindViews.
                selectedIndex = mDeviceItem.color_template_id - 1;
                switch (selectedIndex) {
                    case 0:
                        selectedIndex = 0;
                        selectedView = customView1;
                        break;
                    case 1:
                        selectedIndex = 1;
                        selectedView = customView2;
                        break;
                    case 2:
                        selectedIndex = 2;
                        selectedView = customView3;
                        break;
                    case 3:
                        selectedIndex = 3;
                        selectedView = customView4;
                        break;
                    case 4:
                        selectedIndex = 4;
                        selectedView = customView5;
                        break;
                    case 5:
                        selectedIndex = 5;
                        selectedView = customView6;
                        break;
                }

            }
            Logger.logInfo("========mSelectCustomIndex:" + selectedIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters. Listeners are registered first, then loadColorTemplates fills the circles and
     * sets selectedIndex, and only then do the widgets take their starting color from customView1
     * (no selection) or from the selected circle.
     */
    public void initView(View view) {

        bindViews(view);
        colorPicker.setOnColorPickerChangedListener(this);
        // Wheel callback: turns the wheel index into saturation, keeps the popup's percentage up
        // to date during drags, and sends the new color only while a slot is selected.
        loopView.setListener(new LoopView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean fromUser) {
                DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();

                Logger.logInfo("wheel.setListener=============");
                // 判断自定义选择逻辑
                if (selectedIndex == -1 && fromUser) {
                    // Only a user drag makes slot 1 the selection when none is selected; changes
                    // made from code leave the -1 state as it is.
                    selectedIndex = 0;
                    selectedView = customView1;
                    selectedView.setSelected(true);
                    currentColor = selectedView.getCircleColor();
                    mDeviceItem.color_template_id = 1;
                }
                // Index 0 or below is ignored, so the wheel never sets saturation to 0 and shows
                // no popup for it; the selection made just above still stands.
                if (index <= 0) return;

                if (fromUser) {
                    if (popupWindow != null) {
                        // Once a popup exists it is moved and updated instead of being rebuilt;
                        // actionUpListener sets it back to null on finger down, so the next drag
                        // builds a new one.
                        updatePopupBrightness(loopView, index);
                    } else {
                        showBrightnessPopup(loopView, index);
                    }
                }
                // For example index 45 gives saturation 0.45, and hue and value stay as they are
                // in hsv.
                float brightness = (float) index / 100; //0.0 - 1.0 ;   1.0 is max
                hsv[1] = brightness;
                currentColor = Color.HSVToColor(hsv);
                // 自定义选择
                if (selectedIndex != -1) {
                    // The second argument is 1 here and 0 when loadColorTemplates paints the
                    // circles.
                    selectedView.setCircleColor(currentColor, 1);
                    int[] rgbValue = SystemUtils.colorToRgb(currentColor);
                    mDeviceItem.rgb = rgbValue[0] + "," + rgbValue[1] + "," + rgbValue[2];
                    listener.sendState(1);
                }
            }
        });
        // Finger up and down on the wheel go to actionUpListener, which shows or dismisses the
        // popup.
        loopView.setMotionUp(this);
        lightSwitcher.setOnClickListener(this);
        customView1.setOnClickListener(this);
        customView2.setOnClickListener(this);
        customView3.setOnClickListener(this);
        customView4.setOnClickListener(this);
        customView5.setOnClickListener(this);
        customView6.setOnClickListener(this);
        brightnessBar.setOnBrightnessChangedListener(this);
        loadColorTemplates();
        // Read after loadColorTemplates, which may already have set the switcher state and
        // selectedIndex from this same item.
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        Logger.logInfo("=====mDeviceItem==========" + mDeviceItem);
        if (selectedIndex == -1)// 判断是否为自定义
        {
            // All three branches take customView1's color; they differ only in the logging.
            if (mDeviceItem.white_switch == 1)// 开启白光模式
            {
                currentColor = customView1.getCircleColor();
            }else if(mDeviceItem.breathe_switch == 1)// 开启呼吸模式
            {
                currentColor = customView1.getCircleColor();
            } else {
                Logger.logInfo("mRGBCache==============" + mDeviceItem.color_template_id);
                currentColor = customView1.getCircleColor();
            }
            // Fills the shared hsv from the chosen color; clampBrightness below reads hsv[2], so
            // it must run after this.
            Color.colorToHSV(currentColor, hsv);
            colorPicker.setColorAngle(hsv[0]);
            lightSwitcher.setBgColor(colorPicker.getColor());
            brightnessBar.setColor(colorPicker.getColor());
            float ab = clampBrightness();
            brightnessBar.setBrightness(ab);
            // Saturation becomes a wheel position, for example 0.455 rounds to 46.
            loopView.setPosition(Math.round(hsv[1] * 100));
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (ab * 100) + "%"));
            lightNameText.setText(mDeviceItem.device_name);
        } else {
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();
            Color.colorToHSV(currentColor, hsv);
            colorPicker.setColorAngle(hsv[0]);
            // In this branch the wheel position is set before the brightness bar, while the branch
            // above sets the bar first.
            float ab = clampBrightness();
            loopView.setPosition(Math.round(hsv[1] * 100));
            brightnessBar.setBrightness(ab);
            brightnessBar.setColor(colorPicker.getColor());
            lightSwitcher.setBgColor(colorPicker.getColor());
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (ab * 100) + "%"));
            lightNameText.setText(mDeviceItem.device_name);
            // Posted so that the scroll runs after the current layout pass, when fullScroll can
            // reach the bottom of the laid-out content.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Inflates the layout and sets it up right away through initView, which casts getActivity() to
     * LightOptionActivity, so the fragment must already be attached to one.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_light_colors, container, false);
        initView(view);
        return view;
    }

    @Override
    protected void initViews() {
    }

    /**
     * Gets the state listener from the host activity and throws ClassCastException if the host
     * does not implement LightStateListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (LightStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Handles brightness bar changes. With no slot selected it first selects slot 1 even when the
     * change did not come from the user. The label and the circle are redrawn only when the value
     * differs from hsv[2]. The RGB string is rewritten on every call, but it is sent only for user
     * changes.
     */
    @Override
    public void onBrightnessChanged(float brightness, boolean fromUser) {
        Logger.logInfo("onBrightnessChanged=============" + brightness);
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        // 判断自定义选择逻辑
        if (selectedIndex == -1) {
            selectedIndex = 0;
            selectedView = customView1;
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();
            mDeviceItem.color_template_id = 1;
        }
        this.brightness = brightness;
        // The new brightness is compared against hsv[2], the current brightness.
        if (this.brightness != hsv[2]) {
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (this.brightness * 100) + "%"));
            hsv[2] = brightness;
            // This copies hsv after hsv[2] has been updated, so endColor equals
            // Color.HSVToColor(hsv).
            float[] endHsv = new float[]{0f, 1f, 1f};
            endHsv[2] = brightness;
            endHsv[0] = hsv[0];
            endHsv[1] = hsv[1];
            int endColor = Color.HSVToColor(endHsv);
            if (selectedIndex != -1) {
                selectedView.setCircleColor(endColor, 1);
            }
        }

        // Worked example: hue 0, saturation 1 and value 0.5 give the RGB parts 127 or 128, 0, 0,
        // depending on rounding, stored as a string like "128,0,0".
        currentColor = Color.HSVToColor(hsv);
        int[] rgbValue = SystemUtils.colorToRgb(currentColor);
        if (selectedIndex != -1) {
            mDeviceItem.rgb = rgbValue[0] + "," + rgbValue[1] + "," + rgbValue[2];
            if (fromUser) {
                listener.sendState(1);
            }
        }
    }

    /**
     * mIsUp true rebuilds the popup with the wheel's current percentage; false dismisses a showing
     * popup and clears it. When nothing is selected it selects slot 1, but unlike the other
     * handlers it leaves color_template_id unchanged.
     */
    @Override
    public void actionUpListener(boolean mIsUp) {
        Logger.logInfo("actionUpListener=============");
        if (selectedIndex == -1)// 判断是否为自定义
        {
            selectedIndex = 0;
            selectedView = customView1;
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();
        }
        if (mIsUp) {
            showBrightnessPopup(loopView, loopView.getSelectedItem());
        } else {
            if (popupWindow != null) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    /**
     * Handles hue changes. Because the first block always leaves a slot selected, the later checks
     * on selectedIndex are always true, so every hue change turns off breathe and white mode
     * (value 2), recolors the selected circle, and writes the RGB string.
     */
    @Override
    public void onColorPickerChanged(float colorAngle, boolean fromUser) {
        Logger.logInfo("onColorPickerChanged=============");
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        // 判断自定义选择逻辑
        if (selectedIndex == -1) {
            selectedIndex = 0;
            selectedView = customView1;
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();
            mDeviceItem.color_template_id = 1;
        }
        if (selectedIndex != -1) {
            mDeviceItem.breathe_switch = 2;
            mDeviceItem.white_switch = 2;
        }
        hsv[0] = colorAngle;
        // The switcher background and the bar tint follow the picker's own color, not the combined
        // HSV color in currentColor.
        lightSwitcher.setBgColor(colorPicker.getColor());
        brightnessBar.setColor(colorPicker.getColor());
        currentColor = Color.HSVToColor(hsv);
        // 自定义界面
        if (selectedIndex != -1) {
            selectedView.setCircleColor(currentColor, 1);
            int[] rgbValue = SystemUtils.colorToRgb(currentColor);
            mDeviceItem.rgb = rgbValue[0] + "," + rgbValue[1] + "," + rgbValue[2];
            if (fromUser) {
                listener.sendState(1);
            }
            Logger.logInfo("=============sendToServer=" + fromUser);
        }
    }

    /**
     * A circle click makes that one circle the only selected slot and sets the template id to its
     * position (1 to 6). It then loads the circle's color into the controls and sends it with
     * sendState(1). A click on the switcher toggles light_switch between 1 (on) and 2 (off), sends
     * sendState(0), and returns early.
     */
    @Override
    public void onClick(View v) {
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        switch (v.getId()) {
            case R.id.light_custom1:
                customView1.setSelected(true);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView1;
                selectedIndex = 0;
                mDeviceItem.color_template_id = 1;
                break;
            case R.id.light_custom2:
                customView2.setSelected(true);
                customView1.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView2;
                selectedIndex = 1;
                mDeviceItem.color_template_id = 2;
                break;
            case R.id.light_custom3:
                customView3.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView3;
                selectedIndex = 2;
                mDeviceItem.color_template_id = 3;
                break;
            case R.id.light_custom4:
                customView4.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView4;
                selectedIndex = 3;
                mDeviceItem.color_template_id = 4;
                break;
            case R.id.light_custom5:
                customView5.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView5;
                selectedIndex = 4;
                mDeviceItem.color_template_id = 5;
                break;
            case R.id.light_custom6:
                customView6.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                selectedView = customView6;
                selectedIndex = 5;
                mDeviceItem.color_template_id = 6;
                break;
            case R.id.light_switcher:
                if (lightSwitcher.isLightOn()) {
                    lightSwitcher.setLightOn(false);
                    mDeviceItem.light_switch = 2;
                } else {
                    lightSwitcher.setLightOn(true);
                    mDeviceItem.light_switch = 1;
                }
                // Only the on/off state is reported here; the color fields of the device item are
                // not changed.
                listener.sendState(0);
                return;
            default:
                break;
        }
        // The switcher case has already returned, so this runs for the circle clicks; another view
        // id with no slot selected exits at the check below.
        if (v.getId() != R.id.light_switcher) {
            if (selectedIndex == -1) {
                return; // 当前不是自定义颜色
            }
            mDeviceItem.breathe_switch = 2;
            mDeviceItem.white_switch = 2;
            int toColor = selectedView.getCircleColor();
            currentColor = toColor;

            // The previous hue must be read before colorToHSV overwrites hsv with the clicked
            // circle's color, because it is the animation's start angle.
            float animateFrom = hsv[0];
            Color.colorToHSV(toColor, hsv);
            AnimationHelper.animateColorAngle(colorPicker, animateFrom, hsv[0], new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The bar and switcher tints are set when the hue animation ends, once the
                    // picker has reached the target angle.
                    brightnessBar.setColor(colorPicker.getColor());
                    lightSwitcher.setBgColor(colorPicker.getColor());
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationStart(Animator arg0) {
                }
            });
            // The clicked template's value, clamped to at least 0.01, drives the bar and the
            // label, for example 0.25 shows 25%.
            brightness = clampBrightness();
            loopView.setInitPosition(Math.round(hsv[1] * 100));
            brightnessBar.setBrightness(brightness);

            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (brightness * 100) + "%"));
            // currentColor is the circle's exact color, so the RGB string sent matches the
            // template and not the clamped brightness.
            int[] rgbValue = SystemUtils.colorToRgb(currentColor);
            mDeviceItem.rgb = rgbValue[0] + "," + rgbValue[1] + "," + rgbValue[2];
            listener.sendState(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dismisses the popup before the view is torn down, so that it does not stay on screen
        // with a detached anchor; clearing the field makes the next drag build a new one.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void initData(Bundle data) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Leaves custom selection and shows the first template's color when no custom color applies
    public void updateFromDevice() {
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        // The same test that loadColorTemplates uses to pick no slot. When it is false the method
        // changes nothing, and the current selection and widgets stay as they are.
        if ((mDeviceItem.color_template_id > 6
                ||
                ((mDeviceItem.breathe_switch == 1 && mDeviceItem.white_switch == 2) ||
                        (mDeviceItem.breathe_switch == 2 && mDeviceItem.white_switch == 1))
        )) {
            selectedIndex = -1;
            // selectedView still points to the last selected circle; only its highlight is
            // removed.
            selectedView.setSelected(false);
            currentColor = customView1.getCircleColor();
            Color.colorToHSV(currentColor, hsv);
            colorPicker.setColorAngle(hsv[0]);

            lightSwitcher.setBgColor(colorPicker.getColor());
            brightnessBar.setColor(colorPicker.getColor());
            // Unlike initView, the brightness here is not clamped, so a template value below 0.01
            // reaches the bar and the label as it is, for example 0.004 shows 0%.
            brightnessBar.setBrightness(hsv[2]);
            loopView.setPosition(Math.round(hsv[1] * 100));
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (hsv[2] * 100) + "%"));
            lightNameText.setText(mDeviceItem.device_name);
        }
    }
}
