/*
 * Base for the temperature fragments: it holds the device, query start, time offset, scroll and
 * touch state and the unit-change listener, and leaves its lifecycle hooks empty for subclasses to
 * fill.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.graphics.Point;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;

public class TemperatureBaseFragment extends BaseFragment2 {
    protected ImageView unitSwitchIcon;
    protected DeviceItem device;

    protected long startQueryTime;

    protected OnUnitChangedListener unitChangeListener = null;
    protected Point scrollOffset = new Point();
    protected float touchDownX = 0.0f;
    protected float touchDownY = 0.0f;
    protected int timeOffset = 0;

    public interface OnUnitChangedListener {
        void onUnitChanged();
    }

    public enum TemperatureUnit {
        DEGREE,
        FAHRENHEIT
    }

    /**
     * Static, so one unit is shared by every fragment in the process, and a change made in one is
     * seen by all.
     */
    public static TemperatureUnit currentUnit = TemperatureUnit.FAHRENHEIT;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnUnitChangedListener, otherwise this cast throws
        // ClassCastException.
        unitChangeListener = (OnUnitChangedListener) activity;
    }

    /**
     * Called by the activity after a unit change; empty here, so subclasses override it to redraw.
     */
    public void refreshData() {
    }

    @Override
    protected void onLazyLoad(Bundle savedInstanceState) {

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void initViews() {

    }
}
