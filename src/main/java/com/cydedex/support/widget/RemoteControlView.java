/*
 * Inflates a five-button directional pad and turns touches on its up, down, left, right and OK
 * images into press and release callbacks. All five buttons share one touch handler. It marks the
 * image selected while it is held, and passes the single listener, if there is one, a fixed code
 * for that button together with action 0 on down and 1 on up or cancel.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;

public class RemoteControlView extends LinearLayout implements View.OnTouchListener
{
    /**
     * Set on down and cleared on up or cancel.
     */
    protected boolean mActioning = false;
    
    private ImageView mUpBt;
    private ImageView mDownBt;
    private ImageView mLeftBt;
    private ImageView mRightBt;
    private ImageView mOKBt;
    
    private RemoteControlListener mListener;
    
    public RemoteControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public RemoteControlView(Context context)
    {
        super(context);
    }
    
    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching the inflated layout to this view puts the button ids among its children.
        View view = inflater.inflate(R.layout.remote_control_view, this, true);
        mUpBt = (ImageView)view.findViewById(R.id.up_bt);
        mDownBt = (ImageView)view.findViewById(R.id.down_bt);
        mLeftBt = (ImageView)view.findViewById(R.id.left_bt);
        mRightBt = (ImageView)view.findViewById(R.id.right_bt);
        mOKBt = (ImageView)view.findViewById(R.id.ok_bt);
        
        mUpBt.setOnTouchListener(this);
        mDownBt.setOnTouchListener(this);
        mLeftBt.setOnTouchListener(this);
        mRightBt.setOnTouchListener(this);
        mOKBt.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The mask strips pointer-index bits; other actions, such as move, are ignored but still
        // consumed.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mActioning = true;
                v.setSelected(true);
                // The image is marked selected before the start callback and cleared only after
                // the stop callback.
                onAction(v, 0); // start
                
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mActioning = false;
                onAction(v, 1); // stop
                v.setSelected(false);
                
                break;
        }
        // Returning true consumes every event, so the button keeps receiving the following move,
        // up and cancel events.
        return true;
    }
    
    private void onAction(View v, int action)
    {
        // With no listener set, touches only toggle the selected state.
        if (mListener != null)
        {
            // Each button id maps to its own fixed code; any other id is ignored.
            switch (v.getId())
            {
                case R.id.ok_bt:
                    mListener.onRemoteControlClick(268435476, action); // ok
                    break;
                case R.id.up_bt:
                    mListener.onRemoteControlClick(268435474, action); // up
                    break;
                case R.id.down_bt:
                    mListener.onRemoteControlClick(268435475, action); // down
                    break;
                case R.id.left_bt:
                    mListener.onRemoteControlClick(268435472, action); // left
                    break;
                case R.id.right_bt:
                    mListener.onRemoteControlClick(268435473, action); // right
                    break;
            }
        }
    }
    
    /**
     * Overloads View.setOnClickListener rather than overriding it, since the parameter type
     * differs; it replaces any earlier listener, and null stops the callbacks.
     */
    public void setOnClickListener(RemoteControlListener listener)
    {
        mListener = listener;
    }

    public interface RemoteControlListener
    {
        public void onRemoteControlClick(int direction, int action);
    }
}
