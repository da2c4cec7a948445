/*
 * Draws a list of strings in one row, spaced so that the first string starts at the left padding
 * edge and a string as wide as the widest ends at the right padding edge, each drawn at the
 * vertical middle. Text size and colour come from XML attributes. The paint and the spacing are
 * both computed lazily on the first draw and kept in fields. setStrings drops the cached spacing
 * and calls invalidate, so the next onDraw recomputes it from the current content width.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class TxtArrayView extends View
{
    /**
     * Chooses whether the width or the height is the length handed to the spacing calculation;
     * drawing itself always steps along x.
     */
    protected boolean mHorizontal   = true;                 //横向VS纵向
    protected List<String> 	mStrings = null;           

    private Paint 		mPaint 		= null;					//刻画参数
    /**
     * Null until first needed, and reset to null whenever the strings change.
     */
    private CacheInfo 	mCache  	= null;					//缓存参数
    /**
     * In pixels; it reaches the paint only when the paint is first created.
     */
    private int     	mTextSize 	= 35;					//字体大小
    private int     	mTextColor 	= Color.BLACK;			//字体颜色
	
    private class CacheInfo
    {
        /**
         * Width in pixels of the widest string, measured with the text paint.
         */
        int txtSize = 0;						//使对齐
        /**
         * Pixel step between the centres of neighbouring strings.
         */
        int distance = 0;						//字符间隔
    }

    public TxtArrayView(Context context) {
        this(context, null);
    }

    public TxtArrayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TxtArrayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without attributes, the defaults of 35 px and black stay in place.
        if( null == attrs )
        {
            return;
        }

        //加载属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
        // An absent attribute keeps the default.
        mTextSize 	= ta.getDimensionPixelSize(R.styleable.cydedex_textSize, mTextSize);
        mTextColor 	= ta.getColor(R.styleable.cydedex_cydedex_textColor, mTextColor);
        ta.recycle();
    }

    //设置字体
    public void setStrings(String[] strings)
    {
        // An empty input clears both the strings and the cached spacing, so nothing is drawn.
        if( SystemUtils.isArrayEmpty(strings) )
        {
            mStrings = null;
            mCache = null;
            invalidate();
            return;
        }

        // Copying into a new list means the identity check in the list overload never
        // short-circuits this path.
        List<String> newStrings = new ArrayList<String>();
        for(String txt : strings)
        {
            newStrings.add(txt);
        }

        setStrings(newStrings);
    }

    //设置字体
    public void setStrings(List<String> strings)
    {
        // Only a different list object resets the cache; passing the same list again, even after
        // editing it in place, keeps the old spacing.
        if( mStrings == strings )
        {
            return;
        }

        mStrings = strings;
        mCache = null;

        invalidate();
    }

    //获得绘制参数
    private CacheInfo getPaintCache(int maxlength)
    {
        // Reused until setStrings clears it; an empty or null list leaves it null.
        if( null == mCache && !SystemUtils.isListEmpty(mStrings) )
        {
            //初始化缓存
            mCache = new CacheInfo();

            //页面平均间隔
            mCache.distance = maxlength / mStrings.size();

            for(String txt : mStrings)
            {
                //获得字体尺寸
                Rect rect = new Rect();
                getTxtPaint().getTextBounds(txt, 0, txt.length(), rect);
                if( mCache.txtSize < rect.width() )
                {
                    mCache.txtSize = rect.width();
                }
            }

            //纠正间隔
            if( 2 <= mStrings.size() )
            {
                // The spare room is spread over the gaps so the last slot reaches the far edge:
                // width 600, three strings and widest 60 give 200, then 200 + (200 - 60) / 2 =
                // 270, so centres fall at 30, 300 and 570.
                mCache.distance += ( mCache.distance - mCache.txtSize ) / ( mStrings.size() - 1 );
            }
        }

        return mCache;
    }

    private Paint getTxtPaint()
    {
        if( null == mPaint )
        {
            mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            // Centre alignment makes the x passed to drawText the middle of the string, which is
            // why onDraw adds half of txtSize.
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setStrokeWidth(1);
        }

        return mPaint;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();

        // Skipping while there is no content area keeps a zero or negative length out of the
        // spacing calculation.
        if( mStrings == null || width <= 0 || height <= 0 )
        {
            return;
        }

        CacheInfo cacheInfo = getPaintCache( mHorizontal ? width : height );	//横屏为width，竖屏为height
        for(int i = 0; i < mStrings.size(); i++)
        {
            // The y value is the text baseline, not its centre. mPaint is already set here because
            // measuring in getPaintCache created it.
            canvas.drawText(mStrings.get(i), left + cacheInfo.distance * i + ( cacheInfo.txtSize ) / 2, top + height / 2, mPaint);
        }
    }
}
