/*
 * Shows a grid of light themes, marks the one the device is currently using, and applies a new
 * theme when the user taps an icon. createView inflates the layout, and bindViews wires nine icons
 * and their matching check marks. onResume and onClick then call updateSelectedMark with the
 * DeviceItem held by the host LightOptionActivity. A tap rewrites breathe_switch, white_switch and
 * color_template_id on that item, stores them in UserPrefs under the device's physical_id,
 * refreshes the marks and calls sendState(2) on the host, which onAttach requires to be a
 * LightControl.LightStateListener. selectedViewId remembers the marked icon, so tapping it again
 * sends nothing.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.Logger;

/**
 * 灯光主题
 */
@SuppressLint("ValidFragment")
public class LightThemesFragment extends BaseFragment2 implements View.OnClickListener {
    protected ImageView breathingIcon, whiteIcon, candleIcon, roseIcon;
    protected ImageView orangeIcon, lemonIcon, leafIcon, renegadeIcon;
    protected ImageView lavendersIcon;

    /**
     * Check-mark images paired one to one with the icons above; only their visibility is ever
     * changed.
     */
    private ImageView breathingSelected, whiteSelected, candleSelected, roseSelected;
    private ImageView orangeSelected, lemonSelected, leafSelected, renegadeSelected;
    private ImageView lavendersSelected;

    /**
     * Id of the icon currently marked, or -1 after updateSelection clears the color marks; onClick
     * compares against it to skip repeat taps.
     */
    private int selectedViewId;
    public LightControl.LightStateListener themeListener;

    public LightThemesFragment() {
        super();

    }

    /**
     * Takes no arguments: the device comes from the host activity each time it is needed.
     */
    public static LightThemesFragment newInstance() {
        LightThemesFragment fragment = new LightThemesFragment();
        return fragment;
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    @Override
    public boolean hasOptionsMenu() {
        return false;
    };

    @Override
    protected void initViews() {

    }

    /**
     * Must run before any mark update, since every update method dereferences these fields;
     * createView calls it on the freshly inflated view.
     */
    public void bindViews(View view) {
        breathingIcon = (ImageView) view.findViewById(R.id.light_breathing_id);
        whiteIcon = (ImageView) view.findViewById(R.id.light_white_id);
        candleIcon = (ImageView) view.findViewById(R.id.light_candle_id);
        roseIcon = (ImageView) view.findViewById(R.id.light_rose_id);
        orangeIcon = (ImageView) view.findViewById(R.id.light_orange_id);
        lemonIcon = (ImageView) view.findViewById(R.id.light_lemon_id);
        leafIcon = (ImageView) view.findViewById(R.id.light_leaf_id);
        renegadeIcon = (ImageView) view.findViewById(R.id.light_renegade_id);
        lavendersIcon = (ImageView) view.findViewById(R.id.light_lavenders_id);

        breathingSelected = (ImageView) view.findViewById(R.id.iv_breathing_selected);
        whiteSelected = (ImageView) view.findViewById(R.id.iv_white_selected);
        candleSelected = (ImageView) view.findViewById(R.id.iv_candle_selected);
        roseSelected = (ImageView) view.findViewById(R.id.iv_rose_selected);
        orangeSelected = (ImageView) view.findViewById(R.id.iv_orange_selected);
        lemonSelected = (ImageView) view.findViewById(R.id.iv_lemon_selected);
        leafSelected = (ImageView) view.findViewById(R.id.iv_leaf_selected);
        renegadeSelected = (ImageView) view.findViewById(R.id.iv_renegade_selected);
        lavendersSelected = (ImageView) view.findViewById(R.id.iv_lavenders_selected);

        breathingIcon.setOnClickListener(this);
        whiteIcon.setOnClickListener(this);
        candleIcon.setOnClickListener(this);
        roseIcon.setOnClickListener(this);
        orangeIcon.setOnClickListener(this);
        lemonIcon.setOnClickListener(this);
        leafIcon.setOnClickListener(this);
        renegadeIcon.setOnClickListener(this);
        lavendersIcon.setOnClickListener(this);

    }

    /**
     * Derives the marked theme from the item's switch values. Breathing needs breathe_switch 1
     * with white_switch 2, white needs breathe_switch 2 with white_switch 1, and the seven color
     * themes need both switches at 2 plus a matching color_template_id from 50 to 56. Each check
     * runs independently: a non-matching mark is always hidden, while a matching one is shown only
     * when the show_selected_pic_of_color_theme resource is true. For example, breathe 2, white 2
     * and template 53 show only the lemon mark and set selectedViewId to the lemon icon.
     * selectedViewId is left unchanged when nothing matches.
     */
    public void updateSelectedMark(DeviceItem item) {
        if ((item.breathe_switch == 1) && (item.white_switch == 2)) {
            if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                breathingSelected.setVisibility(View.VISIBLE);
            }
            selectedViewId = R.id.light_breathing_id;
        } else {
            breathingSelected.setVisibility(View.INVISIBLE);
        }

        if ((item.breathe_switch == 2) && (item.white_switch == 1)) {
            if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                whiteSelected.setVisibility(View.VISIBLE);
            }
            selectedViewId = R.id.light_white_id;
        } else {
            whiteSelected.setVisibility(View.INVISIBLE);
        }

        if ((item.breathe_switch == 2) && (item.white_switch == 2)) {
            // Within the color branch the template ids 50 to 56 are tested one after another, and
            // only the equal one ends up visible.
            if (item.color_template_id == 50) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    candleSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_candle_id;
            } else {
                candleSelected.setVisibility(View.INVISIBLE);

            }

            if (item.color_template_id == 51) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    roseSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_rose_id;
            } else {
                roseSelected.setVisibility(View.INVISIBLE);

            }

            if (item.color_template_id == 52) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    orangeSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_orange_id;
            } else {
                orangeSelected.setVisibility(View.INVISIBLE);
            }

            if (item.color_template_id == 53) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    lemonSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_lemon_id;
            } else {
                lemonSelected.setVisibility(View.INVISIBLE);
            }

            if (item.color_template_id == 54) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    leafSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_leaf_id;
            } else {
                leafSelected.setVisibility(View.INVISIBLE);
            }

            if (item.color_template_id == 55) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    renegadeSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_renegade_id;
            } else {
                renegadeSelected.setVisibility(View.INVISIBLE);
            }

            if (item.color_template_id == 56) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    lavendersSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_lavenders_id;
            } else {
                lavendersSelected.setVisibility(View.INVISIBLE);
            }

        } else {
            // Neither switch pair allows a color theme here, so every color mark is hidden.
            candleSelected.setVisibility(View.INVISIBLE);
            roseSelected.setVisibility(View.INVISIBLE);
            orangeSelected.setVisibility(View.INVISIBLE);
            lemonSelected.setVisibility(View.INVISIBLE);
            leafSelected.setVisibility(View.INVISIBLE);
            renegadeSelected.setVisibility(View.INVISIBLE);
            lavendersSelected.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ids above 6 take the full recomputation in updateSelectedMark. Otherwise all color marks are
     * hidden and selectedViewId is reset to -1. Only the breathing and white conditions are then
     * re-checked against the host's DeviceItem, so this branch never marks a color theme.
     */
    public void updateSelection(int lightViewId) {

        if (lightViewId > 6) {
            updateSelectedMark(((LightOptionActivity) getActivity()).getDeviceItem());

        } else {
            candleSelected.setVisibility(View.INVISIBLE);
            roseSelected.setVisibility(View.INVISIBLE);
            orangeSelected.setVisibility(View.INVISIBLE);
            lemonSelected.setVisibility(View.INVISIBLE);
            leafSelected.setVisibility(View.INVISIBLE);
            renegadeSelected.setVisibility(View.INVISIBLE);
            lavendersSelected.setVisibility(View.INVISIBLE);

            selectedViewId = -1;
            DeviceItem item = ((LightOptionActivity) getActivity()).getDeviceItem();
            if ((item.breathe_switch == 1) && (item.white_switch == 2)) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    breathingSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_breathing_id;
            } else {
                breathingSelected.setVisibility(View.INVISIBLE);
            }

            if ((item.breathe_switch == 2) && (item.white_switch == 1)) {
                if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme)) {
                    whiteSelected.setVisibility(View.VISIBLE);
                }
                selectedViewId = R.id.light_white_id;
            } else {
                whiteSelected.setVisibility(View.INVISIBLE);
            }
        }
        Logger.logInfo("LightThemesFragment=============mIvCandle=" + candleSelected);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            themeListener = (LightControl.LightStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Keys are prefixed with the device's physical_id, so each device keeps its own three theme
     * values.
     */
    private void saveThemeSettings(DeviceItem item) {

        UserPrefs.putInt(item.physical_id + ":light_theme_breathe_switch",
                         item.breathe_switch);
        UserPrefs.putInt(item.physical_id + ":light_theme_white_switch",
                         item.white_switch);
        UserPrefs.putInt(item.physical_id + ":light_theme_color_template_id",
                         item.color_template_id);
    }

    @Override
    public void onClick(View v) {
        if (selectedViewId == v.getId()) {
            return;
        }
        DeviceItem item = ((LightOptionActivity) getActivity()).getDeviceItem();
        switch (v.getId()) {
        case R.id.light_breathing_id:

            item.white_switch = 2;
            if (item.breathe_switch == 1) {
                item.breathe_switch = 2;
            } else {
                item.breathe_switch = 1;
            }

            break;
        case R.id.light_white_id:
            item.breathe_switch = 2;
            if (item.white_switch == 1) {
                item.white_switch = 2;
            } else {
                item.white_switch = 1;
            }
            break;
        case R.id.light_candle_id:
            item.breathe_switch = 2;
            item.white_switch = 2;
            item.color_template_id = 50;
            break;
        case R.id.light_rose_id:
            item.breathe_switch = 2;
            item.white_switch = 2;
            item.color_template_id = 51;

            break;
        case R.id.light_orange_id:
            item.breathe_switch = 2;
            item.white_switch = 2;
            item.color_template_id = 52;

            break;
        case R.id.light_lemon_id:
            item.breathe_switch = 2;
            item.white_switch = 2;
            item.color_template_id = 53;

            break;
        case R.id.light_leaf_id:
            item.breathe_switch = 2;
            item.white_switch = 2;
            item.color_template_id = 54;

            break;
        case R.id.light_renegade_id:
            item.breathe_switch = 2;
            item.white_switch = 2;
            item.color_template_id = 55;

            break;
        case R.id.light_lavenders_id:
            item.breathe_switch = 2;
            item.white_switch = 2;
            item.color_template_id = 56;

            break;
        }
        saveThemeSettings(item);
        updateSelectedMark(item);
        themeListener.sendState(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceItem item = ((LightOptionActivity) getActivity()).getDeviceItem();
        updateSelectedMark(item);
    }

    // UI
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflating with container but attachToRoot false lets the root's layout parameters apply
        // without adding it to container here.
        View view = inflater.inflate(R.layout.fragment_light_themes, container, false);
        bindViews(view);
        return view;
    }

}
