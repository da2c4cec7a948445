/*
 * A password field that starts masked and shows an eye icon as its right compound drawable. When a
 * touch is released inside the icon's horizontal band, mIsPasswordShow flips, and showPassword
 * swaps both the icon and the transformation method that masks or reveals the text. shakeAnimation
 * builds a diagonal back-and-forth translation, and setShakeAnimation attaches one with five
 * cycles.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.widget.AppCompatEditText;

import com.cydedex.R;

public class PasswordEdit extends AppCompatEditText {
    private Drawable mRightDrawable;
    private boolean mIsPasswordShow = false;

    public PasswordEdit(Context context) {
        super(context);
        init();
    }


    public PasswordEdit(Context context, AttributeSet attrs) { super(context, attrs);
        init();
    }

    public PasswordEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // The password input type tells the keyboard this is a password field. The masking itself
        // comes from the transformation method set in showPassword.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        showPassword(false);
    }

    private void showPassword(boolean show)
    {
        if(show)
        {
            mRightDrawable = getResources().getDrawable(R.drawable.eye_open);
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else
        {
            mRightDrawable = getResources().getDrawable(R.drawable.eye_close);
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // setCompoundDrawables draws nothing for a drawable whose bounds are unset, so bounds are
        // set to the drawable's intrinsic size.
        mRightDrawable.setBounds(0, 0, mRightDrawable.getIntrinsicWidth(), mRightDrawable.getIntrinsicHeight());

        // Replaces only the right drawable and keeps the left, top and bottom ones.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], mRightDrawable, getCompoundDrawables()[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_UP:
            {
                // touch released on the right drawable toggles password visibility
                boolean isInnerWidth =   (event.getX() > (getWidth() - getTotalPaddingRight()))
                        && (event.getX() < (getWidth() - getPaddingRight()));

                if(isInnerWidth)
                {
                    mIsPasswordShow = !mIsPasswordShow;
                    showPassword(mIsPasswordShow);
                }

                break;
            }
        }

        // The event still reaches the superclass, so focus and cursor handling work after a
        // toggle.
        return super.onTouchEvent(event);
    }

    /**
     * show shake animation
     */
    public void setShakeAnimation()
    {
        this.setAnimation(shakeAnimation(5));
    }

    /**
     * shake animation
     */
    public Animation shakeAnimation(int counts)
    {
        // CycleInterpolator returns sin(2π·counts·t), which swings between -1 and 1. The view
        // therefore moves from -10 px to +10 px on both axes. With counts 5, that is five swings
        // of 200 ms each over the 1000 ms.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 10);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);

        return translateAnimation;
    }
}
