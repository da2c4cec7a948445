/*
 * Plays video like VideoView but rejects all touch and trackball input, so taps do not reach
 * VideoView's own handling and go to the parent.
 */
package com.cydedex.support.widget.playview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

public class VideoViewEx extends VideoView
{
    public VideoViewEx(Context context)
    {
        super(context);
    }

    public VideoViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VideoViewEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Returning false leaves the gesture unconsumed.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        return false;
    }
}
