/*
 * Draws a draggable knob inside a circular wheel and turns drags past the wheel's rim into
 * four-way direction callbacks. init must run first: it sizes knob and wheel from a density scale,
 * loads and scales the normal and pressed bitmaps, and places the wheel centre mCtrlPoint.
 * onTouchEvent moves mRockerPosition, which onDraw uses to paint the knob. calcRadian,
 * distanceOfBorder and getDirection turn the touch offset into an angle, a clamped rim point and a
 * direction code. The listener gets 0 before each new direction and on release.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;

public class PtzControlView extends View 
{

    /**
     * Wheel centre in view coordinates, fixed by init.
     */
    public Point mCtrlPoint;

    /**
     * Centre of the drawn knob; replaced by a copy of mCtrlPoint on release.
     */
    public Point mRockerPosition;

    public Canvas canvas;
   	/**
   	 * Last touch distance from the wheel centre, in pixels.
   	 */
   	int len ;

    private Paint mPaint;

    private int mRudderRadius = 25;

    public int mWheelRadius = 80;

    /**
     * Nonzero makes onTouchEvent ignore gestures, only sleeping 200 ms and requesting a redraw.
     */
    public int isHide = 0;

    /**
     * Direction last sent to the listener, or -1; it suppresses repeat callbacks for an unchanged
     * direction.
     */
    private int currDirection = -1;

    private Bitmap currentBitmap; 
    private Bitmap normalBitmap; 
    private Bitmap pressedBitmap; 
    private Bitmap normalRawBitmap;  
    private Bitmap pressedRawBitmap; 
        

    private SingleRudderListener listener = null;
    
    public PtzControlView(Context context) 
    {
	super(context);
	
    }
    
    public PtzControlView(Context context, AttributeSet aset) 
    {
	super(context, aset);
	
    }
    
    /**
     * Angle of o seen from p, in radians within (-π, π], measured from +x. Positive values lie
     * below p because screen y grows downward. acos of dx over the distance gives the size and dy
     * gives the sign; coincident points give NaN. Example: p=(0,0), o=(0,-50) gives acos(0)=π/2,
     * negated to -π/2.
     */
    public static float calcRadian(Point p, Point o)
    {
        float dx = (o.x - p.x);
        float dy = (o.y - p.y);
        float c = (float) Math.sqrt((dx * dx) + (dy * dy));
        float ang = (float) Math.acos(dx / c);
        return (o.y >= p.y ? 1 : -1) * ang;
    }
    

    /**
     * Keeps target's angle but moves it onto the circle of radius limit around center, so the knob
     * stays on the rim while the finger is beyond it. Coordinates are truncated to int.
     */
    public static Point distanceOfBorder(Point center, Point target, int limit) 
    {
        float ang = calcRadian(center, target);
        int x = center.x + (int) (limit * (Math.cos(ang)));
        int y = center.y + (int) (limit * (Math.sin(ang)));
        return new Point(x, y);
    }
    
    /**
     * Euclidean distance, truncated toward zero.
     */
    public static int distanceOfPoint(float sx, float sy, float ex, float ey) {
		return (int) Math.sqrt(Math.pow((sx - ex), 2) + Math.pow((sy - ey), 2));
	}
    
    /**
     * Converts calcRadian's angle to degrees counter-clockwise with y up. Negative angles are
     * negated into 0..180, and the rest become 360 minus the angle, so 0 becomes 360. (45,135]
     * gives 3, (135,225] gives 1 and (225,315] gives 4; anything else gives 2, so every input
     * yields 1 to 4. Example: straight above gives -π/2, -90, 90, direction 3.
     */
    private int getDirection(float ang)
    {
 
	int direction = -1;
    	
    	int degree = (int)Math.round((ang/Math.PI)*180);
        if (degree < 0) {
            degree = -degree;
        }
        else
        {
            degree = (180 - degree) + 180;
        }
        
        if (degree <= 315 && degree > 45 ) 
        {
            if (degree > 45 && degree <= 135) 
            {
                direction = 3;
            }
            else 
            {
                if (degree > 135 && degree <= 225) 
                {
                    direction = 1;
                }
                else
                {
                    if (degree > 225 && degree <= 315) 
                    {
                        direction = 4;
                    }
                }
            }
        }
        else
        {
            direction = 2;
        }
        
        return direction;
    }
    
    private float scale;
    /**
     * Rounds to the nearest pixel for non-negative values; scale comes from init and is 0 before
     * it, giving 0.
     */
    public int dip2px(float dpValue) 
    {  
        return (int) (dpValue * scale + 0.5f);  
    }
    
    /**
     * The centre sits at knob radius plus wheel radius on both axes, so a knob touching the rim
     * still fits in the view. With scale 2 the radii are 30 and 90 px, the centre is (120,120),
     * and the view needs 240 px square.
     */
    public void init(float scale) 
    {
    	this.scale = scale;
    	
    	mRudderRadius = dip2px(15);
        mWheelRadius = dip2px(45);
        normalRawBitmap 	= BitmapFactory.decodeResource(getResources(), R.drawable.rotate_n);  
        pressedRawBitmap 	= BitmapFactory.decodeResource(getResources(), R.drawable.rotate_p);  
        // Both bitmaps are scaled to the knob's diameter, which is why onDraw offsets by
        // mRudderRadius to centre them.
        normalBitmap 		= Bitmap.createScaledBitmap(normalRawBitmap,  mRudderRadius*2, mRudderRadius*2, false);  
        pressedBitmap 		= Bitmap.createScaledBitmap(pressedRawBitmap,  mRudderRadius*2, mRudderRadius*2, false);  
        currentBitmap = normalBitmap;
        
        mCtrlPoint = new Point(mRudderRadius + mWheelRadius, mRudderRadius + mWheelRadius);
       
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mRockerPosition = new Point(mCtrlPoint);
    }
    
    protected void onDraw(Canvas canvas) 
    {
    	// Nothing is drawn until init has loaded the bitmaps.
    	if (currentBitmap != null)
    	{
    		this.canvas = canvas;
    	    canvas.drawBitmap(currentBitmap, mRockerPosition.x - mRudderRadius, mRockerPosition.y - mRudderRadius, mPaint);
    	}
    	
    	super.onDraw(canvas);	
    }
    
    public boolean onTouchEvent(MotionEvent event) 
    {
		try {
			if (isHide == 0) 
			{	
				switch (event.getAction()) 
				{
				// A press outside the wheel returns at once, skipping the sleep and redraw.
				// Returning true still delivers the following MOVE events.
				case MotionEvent.ACTION_DOWN:
					currDirection = -1;

					len = distanceOfPoint(mCtrlPoint.x, mCtrlPoint.y, event.getX(), event.getY());
					if (len > mWheelRadius)
						return true;
					break;
				case MotionEvent.ACTION_MOVE:
					// Inside the wheel the knob follows the finger and no direction is sent. Only
					// beyond the rim is the knob clamped and a direction computed.
					currentBitmap = pressedBitmap;		
					len = distanceOfPoint(mCtrlPoint.x, mCtrlPoint.y, event.getX(), event.getY());
					
					if (len <= mWheelRadius) 
					{
						mRockerPosition.set((int)event.getX(), (int)event.getY());
					}
					else 
					{
						mRockerPosition = distanceOfBorder(mCtrlPoint, new Point((int)event.getX(), (int)event.getY()), mWheelRadius);
						float ang = calcRadian(mCtrlPoint, new Point((int)event.getX(), (int)event.getY()));
				        int direction = getDirection(ang);
				        if ((listener != null) && (direction != -1)) {
				        	// A new direction sends 0 and then the new code; a repeated direction
				        	// sends nothing.
				        	if (direction != currDirection) {
				        		currDirection = direction;
				        		listener.onSteeringWheelChanged(0);
				        		listener.onSteeringWheelChanged(currDirection);
				        	} 
				        }
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Release recentres the knob, restores the normal bitmap and sends 0, even if
					// no direction was ever sent.
					currDirection = -1;
					currentBitmap = normalBitmap;
					mRockerPosition = new Point(mCtrlPoint);
					if (listener != null)
					    listener.onSteeringWheelChanged(0);
					break;
				}
				// Blocks 40 ms per handled event, or 200 ms while hidden, limiting how fast events
				// are processed.
				Thread.sleep(40);
			}
			else {
				Thread.sleep(200);
			}
		} catch (Exception e) {
		}
		// Reached for every event except a press outside the wheel, so the knob is repainted after
		// each move or release.
		invalidate();
		return true;
	}
    
    
    /**
     * 设置方向盘监听器
     *
     * @param listener 监听对象
     */
    public void setSingleRudderListener(SingleRudderListener listener)
    {
		this.listener = listener;
    }
    
    /**
     * 设置大小
     */
    public void setSize(int width, int height)
    {
    	// Edits the layout params already attached, so the view must have params, e.g. after being
    	// added to a parent.
    	ViewGroup.LayoutParams lp = this.getLayoutParams();
    	lp.width = width;
    	lp.height = height;
    }

    /**
     * 方向盘事件监听器
     *
     */
    public interface SingleRudderListener {

        /**
         * 方向盘改变事件处理
         *
         * @param direction 方向
         */
         public void onSteeringWheelChanged(int direction);
    }

}
