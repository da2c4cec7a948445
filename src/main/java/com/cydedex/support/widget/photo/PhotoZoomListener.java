package com.cydedex.support.widget.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import androidx.viewpager.widget.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A touch listener for an ImageView inside a ViewPager that pans the image with one finger and
 * pinch-zooms it with two. It keeps a working matrix and a snapshot taken at gesture start, so
 * each move rebuilds the transform from the snapshot instead of adding up small changes. On each
 * move it maps the image bounds through the matrix to decide whether the pager may take the swipe.
 * A double tap replaces the transform with a plain translation to pf. setImageMatrix only takes
 * effect when the ImageView uses the MATRIX scale type.
 */
public class PhotoZoomListener implements View.OnTouchListener {
    
    private ViewPager mViewPager;
    
    private GestureDetector mGestureDetector;
    
    /**
     * NONE means no gesture, DRAG starts on the first finger down, and ZOOM starts when a second
     * finger lands far enough away.
     */
    private static final int NONE=0;
    private static final int DRAG=1;
    private static final int ZOOM=2;
    Matrix matrix=new Matrix();
    /**
     * Snapshot taken at gesture start, and every move resets matrix to it.
     */
    private Matrix savedMatrix=new Matrix();
    private int mode=NONE;
    private PointF start=new PointF();
    private PointF mid=new PointF();  
    private float oldDist; 

    public PhotoZoomListener(ViewPager viewPager, Context context, final ImageView imageView, final PointF pf) {
        mViewPager = viewPager;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any scale is dropped, leaving only the translation given at construction.
                matrix.setTranslate(pf.x, pf.y);
                imageView.setImageMatrix(matrix);
                return true;
            }
            
        });
    }
    
    /**
     * Returns the drawable's bounds in view coordinates under the current matrix, or an empty rect
     * when there is no drawable.
     */
    private RectF getRectFbyMatrix(ImageView v) {
        RectF rect=new RectF();
        Drawable d=v.getDrawable();
        if(d!=null){
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }
    
    /**
     * Midpoint of the first two pointers, e.g. (100,200) and (300,400) give (200,300).
     */
    private void midPoint(PointF point, MotionEvent event) {  
        float x= event.getX(0) + event.getX(1);  
        float y= event.getY(0) + event.getY(1);  
        point.set(x / 2, y / 2);  
    }
    
    /**
     * Straight-line distance between the first two pointers, e.g. offsets of 3 and 4 give 5.
     */
    private float spacing(MotionEvent event) {  
        float x= event.getX(0) - event.getX(1);  
        float y= event.getY(0) - event.getY(1);  
        return (float)Math.sqrt(x * x + y * y);  
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView imageview = (ImageView) v;
        // When the detector handles the event, such as a double tap, manual handling and the
        // matrix update below are skipped.
        if (!mGestureDetector.onTouchEvent(event)) {
            // Masking removes the pointer index, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {   
            case MotionEvent.ACTION_DOWN:   
                // Starts from the matrix the image is showing now, so a new drag continues from
                // where the last gesture left off.
                matrix.set(imageview.getImageMatrix());   
                savedMatrix.set(matrix);   
                start.set(event.getX(), event.getY());   
                mode = DRAG;   
                break;   
            case MotionEvent.ACTION_POINTER_UP:   
                // Lifting one of two fingers ends the gesture, and the remaining finger does not
                // pan until a new ACTION_DOWN.
                mode= NONE;   
                break;   
            case MotionEvent.ACTION_UP:  
                if (mode == DRAG) { }
                mode = NONE;   
                break; 
            case MotionEvent.ACTION_MOVE:   
                RectF rectF=getRectFbyMatrix(imageview);  
                // The pager is blocked only while the image is larger than the view and both side
                // edges lie past a 10px margin. For example, with width 1080, left -50 and right
                // 1500, it is blocked; once left rises to 10, the pager can take the swipe.
                if (((rectF.width() > imageview.getWidth() || rectF.height() > imageview.getHeight())   
                        && (rectF.left < 10 && rectF.right > imageview.getWidth() - 10))) {   
                    mViewPager.requestDisallowInterceptTouchEvent(true);   
                } else {
                    mViewPager.requestDisallowInterceptTouchEvent(false);   
                }   
                if (mode == DRAG) {     
                    matrix.set(savedMatrix);   
                    // This is the total offset since the finger went down, e.g. a start of
                    // (100,100) and a current point of (160,80) give a shift of (60,-20).
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); 
                } else if (mode == ZOOM) {   
                    float newDist = spacing(event);   
                    if (newDist > 10f) {   
                        matrix.set(savedMatrix);   
                        // The scale is relative to the spacing when the pinch began, e.g. 200
                        // growing to 300 gives 1.5 about the midpoint.
                        float scale = newDist / oldDist;     
                        matrix.postScale(scale, scale, mid.x, mid.y); 
                    }   
                }   
                break;   
            case MotionEvent.ACTION_POINTER_DOWN:  
                oldDist = spacing(event);   
                // ZOOM is entered only when the fingers are more than 10px apart, so oldDist is
                // never a tiny divisor in the scale ratio.
                if (oldDist > 10f) {   
                    savedMatrix.set(matrix);   
                    midPoint(mid, event);   
                    mode = ZOOM;   
                }  
                break;
            }   
            
            imageview.setImageMatrix(matrix);
        }
        // Always consuming the event keeps the whole gesture coming to this listener.
        return true;
    }
}
