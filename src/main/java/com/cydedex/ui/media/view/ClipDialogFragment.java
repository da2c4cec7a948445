/*
 * Shows a picker for a clip length that follows a fixed start time. onCreate reads the
 * orientation, the start time and whether to show OSD from the arguments that newInstance packs,
 * and setLayoutId then picks the portrait or landscape layout from that orientation. initView
 * wires the views. The seek bar value is a count of minutes: it is restored from the
 * key_clip_length preference, saved back on each change, and each change recomputes the shown end
 * time. Confirming hands the minutes and the OSD checkbox state to the ClipListener and dismisses;
 * closing only dismisses.
 */
package com.cydedex.ui.media.view;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.widget.indicator_seekbar.IndicatorSeekBar;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.ClipTipsFragment;

/**
 * Dialog that picks a clip length in minutes after a fixed start time and, if enabled, whether to
 * add the OSD. The result goes to the listener set through setClipListener.
 */
public class ClipDialogFragment extends BaseFragment implements View.OnClickListener
{

    private TextView        tipsView;

    private TextView		minClipTimeView;

    private TextView		maxClipTimeView;

    private TextView        startClippingView;

    private ImageButton closeButton;

    private IndicatorSeekBar seekBar;

    /**
     * Clip start in milliseconds, read from the extra_start_time argument with 0 as the fallback;
     * the end time shown is derived from it.
     */
    private long            startTime;

    private TextView    startTimeView;

    private TextView    endTimeView;

    private LinearLayout    osdLayout ;

    private CheckBox        addOsdCheckBox;

    /**
     * Starts as true, so the portrait layout, bottom gravity and manual width apply unless the
     * arguments say otherwise.
     */
    private boolean         isPortrait  = true;

    /**
     * Controls only whether the OSD row is visible, while addOsd holds the user's choice; with the
     * row hidden the checkbox can't be ticked and addOsd stays false.
     */
    private boolean         showOsd     = false;

    private boolean         addOsd      = false;

    private ClipListener    listener;

    @Override
    protected void initView()
    {
        super.initView();

        closeButton = (ImageButton) mRootView.findViewById(R.id.iv_clip_close);

        minClipTimeView = (TextView) mRootView.findViewById(R.id.tv_min_clip_time);
        maxClipTimeView = (TextView) mRootView.findViewById(R.id.tv_max_clip_time);
        startClippingView = (TextView) mRootView.findViewById(R.id.tv_start_clipping);
        seekBar = (IndicatorSeekBar) mRootView.findViewById(R.id.seek_bar);
        startTimeView = (TextView) mRootView.findViewById(R.id.tv_start_time);
        endTimeView = (TextView) mRootView.findViewById(R.id.tv_end_time);

        tipsView = (TextView) mRootView.findViewById(R.id.clip_sub_tips);

        osdLayout = (LinearLayout) mRootView.findViewById(R.id.ll_add_osd);
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when OSD
        // is not offered.
        osdLayout.setVisibility(showOsd ? View.VISIBLE : View.INVISIBLE);
        addOsdCheckBox = (CheckBox) mRootView.findViewById(R.id.cb_add_osd);
        addOsdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only records the state; it is read when the confirm button is tapped.
                addOsd = isChecked;
            }
        });

        // Restored before the change listener is attached, so this initial value is not written
        // back by that listener; with no stored value the bar starts at 1 minute.
        seekBar.setProgress(UserPrefs.getInt("key_clip_length", 1));
        seekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onSectionChanged(IndicatorSeekBar indicatorSeekBar, int i, String s, boolean b)
            {
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar, int i)
            {
            }

            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float v1, boolean b)
            {
                // Saves on every progress step, so the next dialog opens at the last chosen length
                // even if this one is closed without confirming.
                UserPrefs.putInt("key_clip_length", ClipDialogFragment.this.seekBar.getProgress());
                updateEndTime();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar)
            {
            }
        });
        tipsView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        startClippingView.setOnClickListener(this);
 
        // Brand builds switch the confirm text and the seek bar indicator text to black.
        if (AppConfig.isBrandThrowBuild()){
            startClippingView.setTextColor(getActivity().getResources().getColor(R.color.black));
            seekBar.getBuilder().setIndicatorTextColor(getActivity().getResources().getColor(R.color.black)).apply();
        }

        startTimeView.setText(getString(R.string.clip_time_start) + " " + TimeUtils.formatGmtValue("hh:mm:ss a", startTime));
		// Called once here so the end label is filled before any seek bar change happens.
		updateEndTime();
    }

	// Shows the clip end time (start time plus the selected minutes) with the time part highlighted.
	private void updateEndTime() {
		String prefix = getString(R.string.clip_time_end) + " ";
		// The minutes are turned into milliseconds; for example, a progress of 5 adds 5 * 60000 =
		// 300000 ms, five minutes after startTime.
		String time_text = prefix + TimeUtils.formatGmtValue("hh:mm:ss a", startTime + seekBar.getProgress() * 60000);
		SpannableString spannable = new SpannableString(time_text);
		// The span runs from the end of the prefix to the end of the text, so only the formatted
		// time gets the gray (brand build) or accent color.
		spannable.setSpan(new ForegroundColorSpan(AppUtils.getColorValue(AppConfig.isBrandThrowBuild() ? R.color.text_color_gray : R.color.color_accent)), prefix.length(), time_text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		endTimeView.setText(spannable);
	}

    @Override
    protected boolean manualSetWidth()
    {
        // Manual width is requested only for the portrait layout.
        if (isPortrait) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_start_clipping:
                Logger.logInfo("clip length = " + seekBar.getProgress());

                // A listener must be set through setClipListener before the confirm button is tapped.
                // The dialog is dismissed right after it is notified.
                listener.onClipConfirmed(seekBar.getProgress(), addOsd);
                dismiss();
                break;
            // Closing skips the listener, so no clip length is reported.
            case R.id.iv_clip_close:
                dismiss();
                break;
            case R.id.clip_sub_tips:
                // Opens the tips screen without dismissing this dialog.
                StandardActivity.startFragment(getActivity(), ClipTipsFragment.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The keys match those written in newInstance; the current field values are passed as the
        // fallbacks.
        isPortrait = booleanFromArguments("extra_orientation", isPortrait);
        startTime = longFromArguments("extra_start_time", 0L);
        showOsd = booleanFromArguments("extra_show_osd", showOsd);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Portrait docks the dialog at the bottom with the bottom animation; landscape docks it at
        // the right edge with the right-side animation.
        if (isPortrait) {
            mWindow.setGravity(Gravity.BOTTOM);
            mWindow.setWindowAnimations(R.style.BottomDialog);
        } else {
            mWindow.setGravity(Gravity.RIGHT);
            mWindow.setWindowAnimations(R.style.RightDialog);
        }
        // Hides the navigation bar when the dialog starts; the listener below hides the bars again
        // whenever the system UI visibility changes.
        mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        mWindow.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            // Hides the system bars again whenever they become visible.
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                int visibilityResult;
                // IMMERSIVE_STICKY exists from API 19; older versions fall back to LOW_PROFILE,
                // which dims the bars instead of keeping them hidden.
                if (Build.VERSION.SDK_INT >= 19) {
                    visibilityResult = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    visibilityResult = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                mWindow.getDecorView().setSystemUiVisibility(visibilityResult);
            }
        });
    }

    @Override
    protected int setLayoutId()
    {
        Logger.logInfo("isPortScreen = " + isPortrait);
        // Reads isPortrait, so the landscape layout is chosen only if onCreate has already loaded
        // false from the arguments.
        return isPortrait ? R.layout.media_dialog_clip_port : R.layout.media_dialog_clip_land;
    }

    /**
     * Packs the three values under the keys that onCreate reads; time is the clip start in
     * milliseconds.
     */
    public static ClipDialogFragment newInstance(boolean isPortrait, long time, boolean showOsd)
    {
        Logger.logInfoWithCaller();
        Log.e("aaa", "ClipViewFragment");

        ClipDialogFragment fragment = new ClipDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_orientation", isPortrait);
        args.putLong("extra_start_time", time);
        args.putBoolean("extra_show_osd", showOsd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public ClipDialogFragment setClipListener(ClipListener listener)
    {
        this.listener = listener;
        return this;
    }

    /**
     * length is the seek bar value in minutes; addOsd is the checkbox state at the moment of
     * confirming.
     */
    public interface ClipListener
    {
        void onClipConfirmed(int length, boolean addOsd);
    }
}
