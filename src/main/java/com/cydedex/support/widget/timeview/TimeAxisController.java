/*
 * Renders a horizontally scrolling 24-hour time axis onto a caller's canvas. It draws a repeating
 * one-section tile of background band and tick lines, hour:minute labels at every section
 * boundary, colored blocks for layers of time slices, and one full-height highlight for a clip
 * slice. A stretch scale picks a TimeGrade (sections per day) and a section width in pixels. From
 * these, milliTimeByWidth gives the milliseconds per pixel that every time/position conversion
 * uses. onDraw keeps an offscreen bitmap three view widths wide around the scroll position and
 * redraws it through drawCanvas only when the visible span leaves it or resetCache has dropped it,
 * which is why setters that change content call resetCache or createDrawingCache. A grade must be
 * set, through the styled attributes or setStretchScale, before drawing or converting positions.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class TimeAxisController {

    /**
     * Zoom levels, from one label per day to one per minute; gradeToScale turns each into the
     * number of sections in a day.
     */
    enum TimeGrade {
        ONE_DAY(0),
        HALF_DAY(1),
        FOUR_HOUR(2),
        TWO_HOUR(3),
        ONE_HOUR(4),
        HALF_HOUR(5),
        QUAR_HOUR(6),
        FIVE_MIN(7),
        TWO_MIN(8),
        ONE_MIN(9);

        final int nativeInt;

        private TimeGrade(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    /**
     * Defaults in pixels or ARGB, used when the view's attributes omit a value; short ticks are
     * DEF_LINE_HEIGHT_RATE of the long line height.
     */
    public static final int DEF_TEXT_COLOR = 0xFF7F7F7F;
    public static final int DEF_SECTION_COLOR = 0xFFEFEFF4;
    public static final float DEF_LINE_HEIGHT_RATE = 0.3f;
    public static final int DEF_LINE_HEIGHT = 62;
    public static final int DEF_LINE_COLOR = DEF_TEXT_COLOR;
    public static final int DEF_SECTION_HEIGHT = 12;
    public static final int DEF_SECTION_WIDTH = 180;

    /**
     * Twice the one-minute scale; a stretch above 1440 keeps the ONE_MIN grade but widens its
     * sections up to twice mDefSectionWidth.
     */
    public static final float MAX_SCALE;

    static {
        MAX_SCALE = gradeToScale(TimeGrade.ONE_MIN) * 2;
    }

    /**
     * The cache bitmap is this many view widths wide, leaving one width of slack on each side of
     * the visible span.
     */
    private final int BITMAP_WIDTH_TIMES = 3;
    private final long DAY_SECONDS = 86400;
    private final long DAY_MILLI_SECONDS = DAY_SECONDS * 1000;

    /**
     * Negative means not yet read; the first call loads the dimension from resources, and later
     * calls return it without consulting their context.
     */
    private static float mMinDimension = -1.0f;

    /**
     * Used as a unit: twelve of it make the default text size and two the label margin.
     */
    public static float minDimension(Context context) {
        if (0 > mMinDimension) {
            mMinDimension = context.getResources().getDimension(R.dimen.one_dip);
        }
        return mMinDimension;
    }

    protected int mPaddingLeft;

    protected int mPaddingRight;

    private Context mContext = null;
    private int mTextSize = 0;
    private int mTimeAxisLineColor = DEF_LINE_COLOR;
    private int mTextColor = DEF_TEXT_COLOR;
    private int mSectionColor = DEF_SECTION_COLOR;
    private int mSectionHeight = DEF_SECTION_HEIGHT;
    private int mLongLineHeight = DEF_LINE_HEIGHT;
    private int mShortLineHeight = (int) (DEF_LINE_HEIGHT * DEF_LINE_HEIGHT_RATE);
    /**
     * Null until setStretchScale runs; gradeToScale switches on it, so drawing or converting
     * before then throws a NullPointerException.
     */
    private TimeGrade mTimeGrade = null;
    /**
     * Pixel width of one section at the current grade, zero until setStretchScale;
     * mDefSectionWidth is the width at a stretch equal to the grade's own scale.
     */
    private int mSectionWidth = 0;
    private int mDefSectionWidth = DEF_SECTION_WIDTH;
    private long mBeginTime = 0;
    private long mEndTime = 0;
    private boolean mIs12Hour = true;
    private float mMinScale = 1.0f;
    private float mMaxScale = MAX_SCALE;

    /**
     * Optional highlighted slice, drawn over the whole height after all region layers.
     */
    private TimeSliceItem mClipTimeRegion;
    
    /**
     * Layers of slices drawn in list order, each layer sorted by time, because beginIndex searches
     * it by halves and drawTimeRegion stops at the first slice past the visible span.
     */
    final List<List<TimeSliceItem>> mTimeRegion = new ArrayList<List<TimeSliceItem>>();

    /**
     * Content x of the cache bitmap's left edge and its width in pixels; both are zero and the
     * bitmap null after resetCache.
     */
    private int mCacheStart = 0;
    private int mCacheWidth = 0;
    private Bitmap mCacheBitmap = null;
    /**
     * Shared by every cache bitmap; onDraw rebinds it with setBitmap whenever it allocates a new
     * one.
     */
    private Canvas mCacheCanvas = new Canvas();

    private DrawInfo mDrawInfo = null;

    private Paint mFillBgPaint;
    private Paint mSelBgPaint;
    private Paint mClipPaint;
    private Paint mTextPaint;
    private Paint mLinePaint;
    /**
     * Paint whose repeating shader tiles mOneScaleBitmap, the band and ticks of a single section,
     * both built by createDrawingCache.
     */
    private Paint mOneScalePaint = null;
    private Bitmap mOneScaleBitmap = null;
    /**
     * When true, getDrawInfo reports only the section band's height.
     */
    private boolean mIsOnlyContentVisible = false;

    /**
     * Without attributes, only the context is stored and the grade stays unset. Scale attributes
     * are TimeGrade ordinals that index values() and become sections per day. setScaleRange runs
     * before setStretchScale so the default stretch is clamped to the configured range. With the
     * defaults ONE_DAY to ONE_MIN the range is 1 to 1440, and the FIVE_MIN stretch of 288 gives
     * sections exactly mDefSectionWidth wide.
     */
    public TimeAxisController(Context context, AttributeSet attrs) {
        mContext = context;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
            try {
                mTextColor = ta.getColor(R.styleable.TimeAxisView_timeAxisView_textColor, DEF_TEXT_COLOR);
                mTimeAxisLineColor = ta.getColor(R.styleable.TimeAxisView_timeAxisLineColor, DEF_LINE_COLOR);
                mSectionColor = ta.getColor(R.styleable.TimeAxisView_sectionColor, DEF_SECTION_COLOR);
                mSectionHeight = (int) ta.getDimension(R.styleable.TimeAxisView_sectionHeight, DEF_SECTION_HEIGHT);
                mDefSectionWidth = (int) ta.getDimension(R.styleable.TimeAxisView_defSectionWidth, DEF_SECTION_WIDTH);
                mLongLineHeight = (int) ta.getDimension(R.styleable.TimeAxisView_longLineHeight, DEF_LINE_HEIGHT);
                // Derived from the long line height just read, so a custom height keeps the same
                // ratio.
                mShortLineHeight = (int) (mLongLineHeight * DEF_LINE_HEIGHT_RATE);
                mIs12Hour = ta.getBoolean(R.styleable.TimeAxisView_is12Hour, mIs12Hour);
                mTextSize = ta.getDimensionPixelSize(R.styleable.TimeAxisView_timeAxisView_textSize, (int) (12 * minDimension(mContext)));
                int minScale = ta.getInt(R.styleable.TimeAxisView_minScale, TimeGrade.ONE_DAY.ordinal());
                int maxScale = ta.getInt(R.styleable.TimeAxisView_maxScale, TimeGrade.ONE_MIN.ordinal());
                float minGrade = TimeAxisController.gradeToScale(TimeGrade.values()[minScale]);
                float maxGrade = TimeAxisController.gradeToScale(TimeGrade.values()[maxScale]);
                setScaleRange(minGrade, maxGrade);
                int defaultStretch = ta.getInt(R.styleable.TimeAxisView_defaultStretch, TimeGrade.FIVE_MIN.ordinal());
                setStretchScale(TimeAxisController.gradeToScale(TimeGrade.values()[defaultStretch]));
            } finally {
                ta.recycle();
            }
        }
    }

    /**
     * Returns -1 for a null or empty list instead of searching.
     */
    static int beginIndex(List<TimeSliceItem> regions, long beginTime, long endTime) {
        if (SystemUtils.isListEmpty(regions)) {
            return -1;
        }
        return beginIndexIn(regions, 0, regions.size() - 1, beginTime, endTime);
    }

    // binary search for the first item overlapping [beginTime, endTime)
    static int beginIndexIn(List<TimeSliceItem> regions, int begin, int end, long beginTime, long endTime) {
        // A slice overlaps when item.start < endTime and beginTime < item.end. On a hit the search
        // narrows to [i, m], because an earlier slice may also overlap; m < j whenever i < j, so
        // the range shrinks, and i == m ends it. Example: slices [0,10) [10,20) [20,30) and window
        // [15,25): m=1 hits, the range becomes [0,1], m=0 ends before 15 so i=1, and 1 is
        // returned.
        int i = begin;
        int j = end;

        while (i <= j) {
            int m = (i + j) / 2;
            TimeSliceItem item = regions.get(m);
            if (endTime <= item.start) {
                j = m - 1;
            } else if (item.end <= beginTime) {
                i = m + 1;
            } else {
                if (i == m) {
                    return m;
                }
                return beginIndexIn(regions, i, m, beginTime, endTime);
            }
        }
        return -1;
    }

    private float caclMinLineSpace(TimeGrade grade, float minSectionWidth) {
        float fraction;
        int fractionalPart = 5;
        switch (grade) {
            case FIVE_MIN:
                fractionalPart = 5;
                break;
            case TWO_MIN:
            case ONE_HOUR:
            case TWO_HOUR:
            case FOUR_HOUR:
                fractionalPart = 4;
                break;
            default:
                fractionalPart = 3;
                break;
        }

        fraction = minSectionWidth / fractionalPart;
        if (minDimension(mContext) * 8 <= fraction) {
            return fraction;
        }

        return Float.MAX_VALUE;
    }

    private Paint getClipPaint() {
        if (null == mClipPaint) {
            mClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mClipPaint.setAntiAlias(true);
            mClipPaint.setStyle(Paint.Style.FILL);
            mClipPaint.setStrokeWidth(2F);
            mClipPaint.setColor(AppConfig.getAppIconRes());
        }
        return mClipPaint;
    }

    private int defaultTextMargin() {
        return (int) (2 * minDimension(mContext));
    }

    /**
     * Draws a span starting at content x scroll_x: tiled sections and labels, then region blocks,
     * then the clip highlight.
     */
    private void drawCanvas(Canvas canvas, int scroll_x, int width) {
        // A negative start, which onDraw produces near the left end, shifts everything right so
        // content x 0 lands at -scroll_x; drawing then proceeds as from 0.
        if (scroll_x < 0) {
            canvas.translate(-scroll_x, 0);
        }
        scroll_x = Math.max(scroll_x, 0);
        int state = canvas.save();
        // Labels repeat every day's width (gradeToScale times the section width). Example: 180 px
        // sections at FIVE_MIN (51840 px a day) and scroll_x 1000 give start 4 and remainder 280.
        // Translating by -280 puts the origin at content x 720, the boundary before the section
        // holding the left edge, so the half-visible centered label there is drawn.
        int remainder = scroll_x % ((int) gradeToScale(mTimeGrade) * mSectionWidth);
        int start = remainder / mSectionWidth - 1;
        remainder = remainder % mSectionWidth + mSectionWidth;
        // One extra section beyond the shifted span, so the last centered label is drawn too.
        int drawingSize = width + (mSectionWidth + remainder);
        canvas.translate(-remainder, 0);
        // Fills the clip with the section tile; the shader follows the translated origin, so tile
        // edges fall on section boundaries.
        canvas.drawPaint(mOneScalePaint);

        int curr = 0;
        // start may be -1, which the iterator wraps to the last slot before midnight.
        TimeIterator itr = new TimeIterator(mTimeGrade, start);
        while (curr < drawingSize) {
            canvas.drawText(itr.toString(mIs12Hour), curr, getDrawInfo().textTop, getTextPaint());
            curr += mSectionWidth;
            itr.next();
        }
        canvas.restoreToCount(state);

        // The visible span is converted to milliseconds from content x 0, with the same scale
        // later inverted to turn slice times back into x.
        if (!mTimeRegion.isEmpty()) {
            double milliPerWdith = milliTimeByWidth();
            long start_time = (long) (scroll_x * milliPerWdith);
            long end_time = start_time + (long) (drawingSize * milliPerWdith);
            for (List<TimeSliceItem> regions : mTimeRegion) {
                drawTimeRegion(canvas, regions, start_time, end_time, scroll_x);
            }
        }

        if (null != mClipTimeRegion) {
            double milliPerWdith = milliTimeByWidth();
            long start_time = (long) (scroll_x * milliPerWdith);
            TimeSliceItem item = mClipTimeRegion;
            // Drawn only when the clip overlaps the drawn span; the factor is then inverted to
            // pixels per millisecond, and its left edge is clamped at 0.
            if (item.start < start_time + (long) (drawingSize * milliPerWdith) && start_time < item.end) {
                milliPerWdith = 1 / milliTimeByWidth();
                float clipStart = (float) (item.start * milliPerWdith - scroll_x);
                float clipEnd = (float) (item.end * milliPerWdith - scroll_x);
                canvas.drawRect(Math.max(clipStart, 0), 0, clipEnd, getDrawInfo().height, getClipPaint());
            }
        }
    }

    private void drawTimeRegion(Canvas canvas, List<TimeSliceItem> regions, long start_time, long end_time, int scroll_x) {
        if (regions == null || regions.size() <= 0) {
            return;
        }
        // Starts at the first overlapping slice and walks forward until one lies wholly outside
        // the span; each block sets the slice's own color on the shared paint and fills the band
        // at sectionTop, mSectionHeight tall.
        int index = beginIndex(regions, start_time, end_time);
        int index2 = 0;
        if (0 <= index) {
            Paint paint = getSelBgPaint();
            double milliPerWdith = 1 / milliTimeByWidth();
            for (index2 = index; index2 < regions.size(); ++index2) {
                TimeSliceItem item = regions.get(index2);
                if (item.start >= end_time || start_time >= item.end) {
                    break;
                }
                paint.setColor(item.color);
                float start = (float) (item.start * milliPerWdith - scroll_x);
                float end = (float) (item.end * milliPerWdith - scroll_x);
                canvas.drawRect(Math.max(start, 0), getDrawInfo().sectionTop, end, getDrawInfo().sectionTop + mSectionHeight, paint);
            }
        }
    }

    /**
     * Height is recomputed on every call from the text paint's font metrics, but the y offsets are
     * set only when the object is first built. Top to bottom come the section band, the long
     * ticks, the margin, then the label, whose baseline textTop lies -metrics.top below the
     * label's top.
     */
    private DrawInfo getDrawInfo() {
        Paint.FontMetrics metrics = getTextPaint().getFontMetrics();
        int max = (int) (metrics.bottom - metrics.top);
        if (mIsOnlyContentVisible) {
            max = mSectionHeight;
        } else {
            max += defaultTextMargin() + mLongLineHeight + mSectionHeight;
        }
        if (null == mDrawInfo) {
            mDrawInfo = new DrawInfo(max, (int) -metrics.top);
            // color block
            mDrawInfo.sectionTop = 0;
            // long line
            mDrawInfo.longLineTop = mDrawInfo.sectionTop + mSectionHeight;
            // short line
            mDrawInfo.shortLineTop = mDrawInfo.longLineTop + mShortLineHeight / 2;
            // text
            mDrawInfo.textTop += (mDrawInfo.longLineTop + mLongLineHeight + defaultTextMargin());
        } else {
            mDrawInfo.height = max;
        }
        return mDrawInfo;
    }

    private Paint getFillBgPaint() {
        if (null == mFillBgPaint) {
            mFillBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFillBgPaint.setAntiAlias(true);
            mFillBgPaint.setColor(mSectionColor);
            mFillBgPaint.setStyle(Paint.Style.FILL);
            mFillBgPaint.setStrokeWidth(2F);
        }
        return mFillBgPaint;
    }

    private Paint getSelBgPaint() {
        if (null == mSelBgPaint) {
            mSelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSelBgPaint.setAntiAlias(true);
            mSelBgPaint.setStyle(Paint.Style.FILL);
            mSelBgPaint.setStrokeWidth(2F);
        }
        return mSelBgPaint;
    }

    /**
     * Center alignment makes a label's x its midpoint, so labels sit on section boundaries.
     */
    private Paint getTextPaint() {
        if (null == mTextPaint) {
            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setStrokeWidth(1F);
        }
        return mTextPaint;
    }

    private Paint getTimeAxisLinePaint() {
        if (null == mLinePaint) {
            mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(mTimeAxisLineColor);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.time_axis_scroll_line_width));
        }
        return mLinePaint;
    }

    /**
     * Sections per day for a grade, which is also the stretch at which that grade's sections are
     * mDefSectionWidth wide. Example: FIVE_MIN gives 24*60/5 = 288 five-minute sections.
     */
    static float gradeToScale(TimeGrade grade) {
        float ret = 1;
        switch (grade) {
            case FIVE_MIN:
                ret = 24 * 60 / 5;
                break;
            case TWO_MIN:
                ret = 24 * 60 / 2;
                break;
            case ONE_HOUR:
                ret = 24;
                break;
            case TWO_HOUR:
                ret = 24 / 2;
                break;
            case FOUR_HOUR:
                ret = 24 / 4;
                break;
            case ONE_MIN:
                ret = 24 * 60 ;
                break;
            case QUAR_HOUR:
                ret = 24 * 4;
                break;
            case HALF_DAY:
                ret = 24 / 12;
                break;
            default:
                ret = 1;
                break;
        }
        return ret;
    }

    /**
     * Milliseconds per pixel, a day's milliseconds over a day's width. Example: FIVE_MIN with 180
     * px sections gives 86,400,000 / 51,840 ≈ 1666.7 ms, so five minutes per section.
     */
    private double milliTimeByWidth() {
        return 24 * 60 * 60 * 1000.0 / ((gradeToScale(mTimeGrade) * mSectionWidth));
    }

    /**
     * The bitmap is recycled, so the next onDraw must allocate and redraw it.
     */
    private void resetCache() {
        if (null != mCacheBitmap && !mCacheBitmap.isRecycled()) {
            mCacheBitmap.recycle();
        }
        mCacheStart = 0;
        mCacheWidth = 0;
        mCacheBitmap = null;
    }

    /**
     * Returns the finest grade whose sections per day do not exceed scale. Example: 300 gives
     * FIVE_MIN (288), while anything below 2 gives ONE_DAY.
     */
    static TimeGrade scaleToGrade(float scale) {
        if (24 * 60 <= scale) {
            return TimeGrade.ONE_MIN;
        }

        if (24 * 60 / 2 <= scale) {
            return TimeGrade.TWO_MIN;
        }

        if (24 * 60 / 5 <= scale) {
            return TimeGrade.FIVE_MIN;
        }

        if (24 * 4 <= scale) {
            return TimeGrade.QUAR_HOUR;
        }

        if (24 <= scale) {
            return TimeGrade.ONE_HOUR;
        }

        if (24 / 2 <= scale) {
            return TimeGrade.TWO_HOUR;
        }

        if (24 / 4 <= scale) {
            return TimeGrade.FOUR_HOUR;
        }

        if (24 / 12 <= scale) {
            return TimeGrade.HALF_DAY;
        }

        return TimeGrade.ONE_DAY;
    }

    /**
     * Appends one layer drawn above the existing ones; a null or empty list is ignored and the
     * cache kept.
     */
    public void addRegionOfftime(List<TimeSliceItem> regions) {
        if (!SystemUtils.isListEmpty(regions)) {
            mTimeRegion.add(regions);
            resetCache();
        }
    }

    public int calcContentHeight() {
        return getDrawInfo().height;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    
    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    /**
     * Returns the live list, so changes made through it bypass resetCache and appear only after
     * the cache is next rebuilt.
     */
    public List<List<TimeSliceItem>> getRegionOfftime() {
        return mTimeRegion;
    }

    public PointF getScaleRange() {
        PointF range = new PointF(mMinScale, mMaxScale);
        return range;
    }

    /**
     * Inverse of setStretchScale up to the rounding of the section width: a requested 300 yields
     * 288 × 187 / 180 ≈ 299.2.
     */
    public float getStretchScale() {
        return (gradeToScale(mTimeGrade) * mSectionWidth) / mDefSectionWidth;
    }

    /**
     * When rebuilt, the cache starts one width left of the visible span. Example: width 400 gives
     * a 1200 px bitmap over content x scroll-400 to scroll+800, drawn at x -400 and reused until
     * scrolling moves more than 400 px either way.
     */
    public void onDraw(Canvas canvas, int scroll_x, int width) {
        if (0 < width) {
            scroll_x -= getPaddingLeft();
            boolean cache_valid = true;

            if (null == mCacheBitmap || mCacheStart > scroll_x) {
                cache_valid = false;
            }

            // A width change recycles the bitmap; resetCache zeroes mCacheWidth, so the new width
            // is stored after it.
            if (width * BITMAP_WIDTH_TIMES != mCacheWidth) {
                resetCache();
                mCacheWidth = width * BITMAP_WIDTH_TIMES;
                cache_valid = false;
            } else if ((mCacheStart + mCacheWidth) < (scroll_x + width)) {
                cache_valid = false;
            }

            if (!cache_valid) {
                if (null == mCacheBitmap || mCacheBitmap.isRecycled()) {
                    // Allocated at the current content height; a kept bitmap is cleared to
                    // transparent instead, since drawCanvas paints over it.
                    mCacheBitmap = Bitmap.createBitmap(mCacheWidth, getDrawInfo().height, Bitmap.Config.ARGB_8888);
                    mCacheCanvas.setBitmap(mCacheBitmap);
                } else {
                    mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                // May go negative near the start, which drawCanvas handles by shifting its drawing
                // right.
                mCacheStart = scroll_x - (mCacheWidth - width) / 2;
                int state = mCacheCanvas.save();
                drawCanvas(mCacheCanvas, mCacheStart, mCacheWidth);
                mCacheCanvas.restoreToCount(state);
            }
            canvas.drawBitmap(mCacheBitmap, mCacheStart - scroll_x, 0, null);
        }
    }

    /**
     * Linear in the current scale and measured from mBeginTime; timeToPosition is its inverse up
     * to truncation.
     */
    public long positionToTime(int position) {
        return mBeginTime + (long)(position * milliTimeByWidth());
    }

    public void removeClipTimeRegion() {
        mClipTimeRegion = null;
        resetCache();
    }

    public void setClipRegionTime(TimeSliceItem item) {
        mClipTimeRegion = item;
        resetCache();
    }

    public void setPadding(int left, int right) {
        mPaddingLeft = left;
        mPaddingRight = right;
    }

    /**
     * Replaces all layers, dropping null or empty ones; a null or empty argument clears them,
     * resetting the cache only if something was there.
     */
    public void setRegionOfftime(List<List<TimeSliceItem>> regions) {
        if (SystemUtils.isListEmpty(regions)) {
            if (!mTimeRegion.isEmpty()) {
                mTimeRegion.clear();
                resetCache();
            }
        } else {
            mTimeRegion.clear();
            for (List<TimeSliceItem> region : regions) {
                if (!SystemUtils.isListEmpty(region)) {
                    mTimeRegion.add(region);
                }
            }
            resetCache();
        }
    }

    /**
     * Outside 1 <= min < max <= MAX_SCALE the call is ignored without notice, and the current
     * stretch is not re-clamped.
     */
    public void setScaleRange(float min, float max) {
        if (1.0f <= min && min < max && max <= MAX_SCALE) {
            mMinScale = min;
            mMaxScale = max;
        }
    }

    /**
     * Clamps to the scale range, picks the grade, and sizes sections so a day spans about stretch
     * × mDefSectionWidth pixels. Example: stretch 300 with width 180 gives FIVE_MIN and
     * (int)(180*300/288) = 187 px. At the same grade, a change of one pixel or less returns false;
     * otherwise the tile and cache are rebuilt and true is returned.
     */
    public boolean setStretchScale(float stretch) {
        stretch = stretch < mMinScale ? mMinScale : stretch;
        stretch = mMaxScale < stretch ? mMaxScale : stretch;
        TimeGrade grade = scaleToGrade(stretch);
        int width = (int) (mDefSectionWidth * stretch / gradeToScale(grade));

        if (mTimeGrade != grade || 1 < Math.abs(mSectionWidth - width)) {
            mTimeGrade = grade;
            mSectionWidth = width;
            createDrawingCache();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the one-section tile at the current width and height, plus the paint that repeats
     * it; mSectionWidth must be positive, as Bitmap.createBitmap rejects a zero width.
     */
    private void createDrawingCache() {
        resetCache();
        if (null != mOneScaleBitmap) {
            mOneScaleBitmap.recycle();
        }

        DrawInfo draw_info = getDrawInfo();
        mOneScaleBitmap = Bitmap.createBitmap(mSectionWidth, draw_info.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mOneScaleBitmap);

        Paint paint = getTimeAxisLinePaint();
        int length = mSectionWidth;
        canvas.drawRect(0, draw_info.sectionTop, length, draw_info.sectionTop + mSectionHeight, getFillBgPaint());
        // four short ticks dividing the section into five parts
        for (int i = 1; i < 5; i++) {
            // Integer division puts ticks on whole pixels, 36, 72, 108 and 144 for 180 px; they
            // span the lower half of the long-tick area.
            float curr = length * i / 5;
            canvas.drawLine(curr, draw_info.sectionTop + mSectionHeight + mLongLineHeight / 2, curr, draw_info.sectionTop + mSectionHeight + mLongLineHeight, paint);
        }
        // The full tick at x 0 marks the boundary where a label is centered.
        canvas.drawLine(0, draw_info.sectionTop + mSectionHeight, 0, draw_info.sectionTop + mSectionHeight + mLongLineHeight, paint);
        BitmapShader bmp_shader = new BitmapShader(mOneScaleBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mOneScalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mOneScalePaint.setShader(bmp_shader);
    }

    /**
     * The tile is rebuilt because its height depends on this flag, so a grade must already be set.
     */
    public void setTimeAxisScrollOnlyContentVisible(boolean isOnly) {
        mIsOnlyContentVisible = isOnly;
        createDrawingCache();
    }

    /**
     * Orders the pair; only a change of begin clears the cache, since mEndTime is only returned by
     * getEndTime.
     */
    public void setTimeRange(long start, long end) {
        mEndTime = Math.max(start, end);
        long begin = Math.min(start, end);
        if (mBeginTime != begin) {
            mBeginTime = begin;
            resetCache();
        }
    }

    /**
     * The int cast truncates toward zero, so times before mBeginTime give negative positions.
     */
    public int timeToPosition(long time) {
        return (int)((time - mBeginTime) / milliTimeByWidth());
    }

    /**
     * Vertical layout in pixels within the axis, with height the full content height.
     */
    private class DrawInfo {
        public int height;
        public int sectionTop;
        public int longLineTop;
        public int shortLineTop;
        public int textTop;

        public DrawInfo(int max, int top) {
            height = max;
            textTop = top;
            sectionTop = longLineTop = shortLineTop = 0;
        }
    }

    /**
     * Walks wall-clock labels one section at a time from midnight; count is sections per day and
     * step the minutes in each, 288 and 5 for FIVE_MIN.
     */
    @SuppressLint("DefaultLocale")
    static class TimeIterator {
        private int curHour = 0;
        private int curMin = 0;
        private int count;
        private int step;

        public TimeIterator(TimeGrade grade) {
            count = (int) gradeToScale(grade);
            step = 24 * 60 / count;
        }

        /**
         * Starts startPosisiton sections after midnight; a negative value counts back, so -1 at
         * FIVE_MIN gives 23:55.
         */
        public TimeIterator(TimeGrade grade, int startPosisiton) {
            this(grade);
            if (startPosisiton != 0) {
                addMinutes(step * startPosisiton);
            }
        }

        /**
         * Adds minutes and wraps the hour into 0–23, returning false whenever midnight is crossed
         * either way. A negative amount borrows one extra hour: -5 from 00:00 adds 55 minutes and
         * takes one hour, and the resulting -1 wraps to 23, giving 23:55.
         */
        private boolean addMinutes(int min) {
            if (60 <= min) {
                curMin += min % 60;
                curHour += min / 60;
            } else if (min >= 0) {
                curMin += min;
            } else {
                curMin += 60 - (-min % 60);
                curHour -= -min / 60 + 1;
            }

            // One carry suffices, since both amounts added to curMin are below 60 or at most 60.
            if (60 <= curMin) {
                curMin -= 60;
                curHour += 1;
            }

            if (24 <= curHour) {
                curHour = curHour % 24;
                return false;
            }

            if(curHour < 0){
                curHour = 24 - (-curHour % 24);
                if (curHour == 24) {
                    curHour = 0;
                }
                return false;
            }

            return true;
        }

        public boolean next() {
            return addMinutes(step);
        }

        public int size() {
            return count;
        }

        @Override
        public String toString() {
            return toString(true);
        }

        /**
         * 12-hour form maps hour 0 to 12AM and 13–23 to 1–11PM, so 13:05 becomes 01:05PM.
         */
        public String toString(boolean is12Hour) {
            String str;
            if (is12Hour) {
                if(0 >= curHour){
                    str = String.format("%02d:%02dAM", 12, curMin );
                } else if (curHour < 12) {
                    str = String.format("%02d:%02dAM", curHour, curMin);
                } else if (curHour == 12) {
                    str = String.format("%02d:%02dPM", 12, curMin);
                } else {
                    str = String.format("%02d:%02dPM", curHour - 12, curMin);
                }
            } else {
                str = String.format("%02d:%02d", curHour, curMin);
            }

            return str;
        }
    }
}
