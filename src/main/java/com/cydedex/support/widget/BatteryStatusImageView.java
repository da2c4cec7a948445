/*
 * Shows a battery level icon and an optional charging icon inside an inflated child layout, and
 * can make the whole view pulse. setChargingLevel and setChargingLevelAndStatus map a BatteryLevel
 * value to an icon, and setChargingStatus toggles the charging icon. setBatteryLevel starts the
 * pulse for level 3 and stops it for any other value. The pulse is two alpha animations whose end
 * listeners start each other while isGleam is true; stopGleam clears the flag and cancels both.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.BatteryLevel;

/**
 * 电池状态控件
 *
 */
public class BatteryStatusImageView extends LinearLayout {
    private ImageView mIvBatteryLevel;      // 当前状态
    private ImageView mIvBatteryCharging;   // 充电状态

    /**
     * Both end listeners read this flag; once it is false, the next animation end starts nothing
     * and the pulse stops.
     */
    private boolean isGleam = false;
    private Animation animationIn;
    private Animation animationOut;

    public BatteryStatusImageView(Context context) {
        this(context, null);
    }

    public BatteryStatusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryStatusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with a null root drops the layout_ attributes on the layout's root, so addView
        // gives it this LinearLayout's default parameters.
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_battery_status, null);
        mIvBatteryLevel = rootView.findViewById(R.id.iv_battery_level);
        mIvBatteryCharging = rootView.findViewById(R.id.iv_battery_status_charging);

        /*加入视图*/
        addView(rootView);
    }

    /**
     * Fades from opaque to transparent over 500 ms with acceleration. getAlphaAnimationOut below
     * is the reverse, transparent to opaque.
     */
    private Animation getAlphaAnimationIn() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(500);
        return anim;
    }

    private Animation getAlphaAnimationOut() {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(500);
        return anim;
    }

    /**
     * 设置电池level
     *
     * @param level
     */
    public void setBatteryLevel(int level){
        // Only the value 3 starts the pulse, and each such call builds new animation objects and
        // listeners.
        if (level == 3) {
            isGleam = true;
            animationIn = getAlphaAnimationIn();
            animationOut = getAlphaAnimationOut();
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isGleam) {
                        startAnimation(animationIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isGleam) {
                        startAnimation(animationOut);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // A view holds one animation at a time, so the second call replaces the first. The
            // cycle therefore begins with animationOut (the fade in) on the view's next draw, and
            // its end starts animationIn (the fade out).
            setAnimation(animationIn);
            setAnimation(animationOut);
        } else {
            stopGleam();
        }
    }

    /**
     * 设置电池电量图标
     *
     * @param level
     */
    public void setChargingLevel(BatteryLevel level){
        // Switching on a null level throws NullPointerException. A value with no case here, such
        // as UNSUPPORT, leaves the current icon unchanged.
        switch (level) {
            case EMPTY:                      // 空电量
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_urgent);
                break;
            case LOW: // 低电量
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_low);
                break;
            case HIGH_50: // 一半电量
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_50);
                break;
            case HIGH_75: // 高电量
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_75);
                break;
            case HIGH_80: // 高电量
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_80);
                break;
            case FULL:
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_full);
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * 设置电池电量图标
     *
     * @param level
     */
    public void setChargingLevelAndStatus(BatteryLevel level, boolean charging){
        // Charging visibility is set first so that the UNSUPPORT case below can override it and
        // hide both icons.
        mIvBatteryCharging.setVisibility(charging ? VISIBLE : GONE);

        switch (level) {
            case EMPTY:                      // 空电量
                // Each known level makes the level icon visible again, undoing an earlier
                // UNSUPPORT.
                mIvBatteryLevel.setVisibility(VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_urgent);
                break;
            case LOW: // 低电量
                mIvBatteryLevel.setVisibility(VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_low);
                break;
            case HIGH_50: // 一半电量
                mIvBatteryLevel.setVisibility(VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_50);
                break;
            case HIGH_75: // 高电量
                mIvBatteryLevel.setVisibility(VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_75);
                break;
            case HIGH_80: // 高电量
                mIvBatteryLevel.setVisibility(VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_80);
                break;
            case FULL:
                mIvBatteryLevel.setVisibility(VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_full);
                break;
            case UNSUPPORT:
                mIvBatteryLevel.setVisibility(GONE);
                mIvBatteryCharging.setVisibility(GONE);
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * 设置电池充电状态
     *
     * @param charging
     */
    public void setChargingStatus(boolean charging){
        mIvBatteryCharging.setVisibility(charging ? VISIBLE : GONE);
        invalidate();
    }

    public void stopGleam() {
        // The flag is cleared before cancelling because cancel ends the running animation and
        // calls its end listener, which would otherwise start the other one.
        isGleam = false;
        if (animationIn != null) {
            animationIn.cancel();
        }
        if (animationOut != null) {
            animationOut.cancel();
        }
    }
}
