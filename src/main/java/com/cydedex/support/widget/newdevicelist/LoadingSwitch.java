/*
 * A switch made from an inflated layout: an image whose selected flag holds on or off, and a
 * progress bar shown in the image's place while loading. No state field exists, so getState reads
 * the state back from the bar's visibility and the image's selection. Any change to those views
 * therefore changes the reported state. Clicks land only on the image, which forwards them to an
 * optional plain click listener and then to an optional switch listener. The control never toggles
 * itself on click, so callers move it with setState or switchState.
 */
package com.cydedex.support.widget.newdevicelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cydedex.R;

public class LoadingSwitch extends FrameLayout {
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_CANCEL = 3;

    protected View.OnClickListener mOnClickListener = null;

    protected OnSwitchListener mOnSwitchListener = null;

    private ImageView mImage;
    private ProgressBar mLoadingBar;

    public LoadingSwitch(Context context) {
        super(context);
        initView(context, null);
    }

    public LoadingSwitch(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        initView(context, paramAttributeSet);
    }

    public LoadingSwitch(Context context, AttributeSet paramAttributeSet, int defStyle) {
        super(context, paramAttributeSet, defStyle);
        initView(context, paramAttributeSet);
    }

    private void initView(Context context, AttributeSet paramAttributeSet) {
        // Fields are still null when a constructor runs, so the layout is inflated here; the guard
        // keeps it from being added twice.
        if (mImage == null || mLoadingBar == null) {
            View layout = LayoutInflater.from(context).inflate(R.layout.newdevicelist_loading_switch, null);
            mImage = (ImageView) layout.findViewById(R.id.loading_switch_image);
            mLoadingBar = (ProgressBar) layout.findViewById(R.id.loading_switch_pbar);
            // The layout is inflated without a root, so these params make it fill the frame.
            addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        if (paramAttributeSet != null) {
            // Indices 20, 17 and 18 are positions inside R.styleable.cydedex. Reordering that
            // attribute array changes what they read.
            TypedArray localTypedArray = context.obtainStyledAttributes(paramAttributeSet, R.styleable.cydedex);
            Drawable imageDrawable = localTypedArray.getDrawable(20);
            if (imageDrawable != null) {
                setImageDrawable(imageDrawable);
            }
            Drawable pbarDrawable = localTypedArray.getDrawable(17);
            if (pbarDrawable != null) {
                setPbarDrawable(pbarDrawable);
            }
            // When the attribute is absent, the switch starts off.
            setState(localTypedArray.getInt(18, STATE_OFF));
            localTypedArray.recycle();
        }
    }

    private void innerSetImageListener() {
        // The same shared listener serves both setters because it checks both listener fields at
        // click time.
        mImage.setOnClickListener(onClickListener);
    }

    public int getState() {
        // Loading is checked first because setState hides the image during loading but keeps its
        // selected flag.
        if (mLoadingBar.getVisibility() == View.VISIBLE) {
            return STATE_LOADING;
        }

        if (mImage.isSelected()) {
            return STATE_ON;
        }

        return STATE_OFF;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The image is the view that takes clicks, so it must be enabled or disabled with the
        // frame.
        mImage.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setImageDrawable(Drawable paramDrawable) {
        mImage.setImageDrawable(paramDrawable);
    }

    public void setImageResource(int paramInt) {
        mImage.setImageResource(paramInt);
    }

    @Override
    public void setOnClickListener(View.OnClickListener paramOnClickListener) {
        // The frame itself gets no listener; only taps on the image reach this one.
        mOnClickListener = paramOnClickListener;
        innerSetImageListener();
    }

    public void setOnSwitchListener(OnSwitchListener paramOnSwitchListener) {
        mOnSwitchListener = paramOnSwitchListener;
        innerSetImageListener();
    }

    public void setPbarDrawable(Drawable paramDrawable) {
        mLoadingBar.setIndeterminateDrawable(paramDrawable);
    }

    public void setPbarResource(int paramInt) {
        setPbarDrawable(getResources().getDrawable(paramInt));
    }

    public void setState(int state) {
        mImage.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mLoadingBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);

        // Other values, such as STATE_CANCEL, only show the image and keep its previous selection.
        if (state == STATE_OFF) {
            mImage.setSelected(false);
        } else if (state == STATE_ON) {
            mImage.setSelected(true);
        }
    }

    public int switchState() {
        // The state from before the toggle is returned, so ON becomes OFF and STATE_ON is
        // returned; loading is left unchanged.
        int state = getState();

        if (state == STATE_ON) {
            setState(STATE_OFF);
        } else if (state == STATE_OFF) {
            setState(STATE_ON);
        }

        return state;
    }

    final View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View paramView) {
            if (mOnClickListener != null) {
                // Listeners receive the LoadingSwitch, not the inner image.
                mOnClickListener.onClick(LoadingSwitch.this);
            }

            if (mOnSwitchListener != null) {
                // The reported state is the image's selection at click time, unchanged by the
                // click.
                mOnSwitchListener.onSwitchClick(LoadingSwitch.this, paramView.isSelected() ? STATE_ON : STATE_OFF);
            }
        }
    };


    public interface OnSwitchListener {
        void onSwitchClick(View paramView, int state);
    }
}
