/*
 * Draws a horizontal time axis into a canvas: a time label at each section boundary, a long tick
 * per section, optional short ticks, a background band and coloured schedule intervals laid over
 * that band. Zoom is a float scale (sections per day). setStretchScale splits it into a discrete
 * TimeGrade plus a section width in pixels, then rebuilds a one-section tile that a repeating
 * shader paints across the axis. onDraw renders into an off-screen bitmap three times the visible
 * width, centred on the current position, and reuses it while the visible window stays inside it.
 * Setters that change the regions, the begin time or the tile discard that bitmap. Pixel positions
 * and times convert through the milliseconds per pixel derived from the grade and section width.
 */
package com.cydedex.support.widget;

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

import com.cydedex.R;
import com.cydedex.common.ScheduleItem;
import com.cydedex.support.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Time axis drawing content, supports zooming between time grades.
 */
public class TimeAxisContent {

    static final long   DAY_SECONDS = 86400L;
    static final long   DAY_MILLI_SECONDS = 86400000L;
    static final int    BITMAP_WIDTH_TIMES = 3;
    /**
     * Twice the ONE_MIN scale, 1440 * 2 = 2880 sections per day.
     */
    public static final float MAX_SCALE = gradeToScale(TimeGrade.ONE_MIN) * 2;
    public static final int DEF_LINE_COLOR = 0XFF7F7F7F;
    public static final int DEF_TEXT_COLOR = 0XFF7F7F7F;
    public static final int DEF_SECTION_COLOR = 0XFFEFEFF4;
    public static final int DEF_SECTION_HEIGHT = 12;
    public static final int DEF_LINE_HEIGHT = 62;
    public static final int DEF_SECTION_WIDTH = 180;
    public static final float DEF_LINE_HEIGHT_RATE = 0.3f;
    public static final int DEF_LINE_WIDTH = 2;

    /**
     * Returns how many sections, and so labels, one day is split into at a grade; for example
     * FIVE_MIN gives 288 sections of 5 minutes and TWO_HOUR gives 12.
     */
    static float gradeToScale(TimeGrade grade) {
        float scale;
        switch (grade) {
            case FIVE_MIN:      scale = 12 * 24;  break;
            case TWO_MIN:       scale = 30 * 24;  break;
            case ONE_MIN:       scale = 60 * 24;  break;
            case QUAR_HOUR:     scale = 4 * 24;   break;
            case HALF_HOUR:     scale = 2 * 24;   break;
            case ONE_HOUR:      scale = 24;       break;
            case TWO_HOUR:      scale = 24 / 2;   break;
            case FOUR_HOUR:     scale = 24 / 4;   break;
            case HALF_DAY:      scale = 24 / 12;  break;
            case ONE_DAY:
            default:            scale = 1; break;
        }
        return scale;
    }
    /**
     * Picks the finest grade whose sections per day do not exceed the scale. For example 100 falls
     * between 96 and 288, so it gives QUAR_HOUR; setStretchScale puts the leftover 100 / 96 into
     * the section width.
     */
    static TimeGrade scaleToGrade(float scale) {
        TimeGrade grade;
        if (60 * 24 <= scale) {
            grade = TimeGrade.ONE_MIN;
        } else if (30 * 24 <= scale) {
            grade = TimeGrade.TWO_MIN;
        } else if (12 * 24 <= scale) {
            grade = TimeGrade.FIVE_MIN;
        } else if (4 * 24 <= scale) {
            grade = TimeGrade.QUAR_HOUR;
        } else if (2 * 24 <= scale) {
            grade = TimeGrade.HALF_HOUR;
        } else if (24 <= scale) {
            grade = TimeGrade.ONE_HOUR;
        } else if (24 / 2 <= scale) {
            grade = TimeGrade.TWO_HOUR;
        } else if (24 / 4 <= scale) {
            grade = TimeGrade.FOUR_HOUR;
        } else if (24 / 12 <= scale) {
            grade = TimeGrade.HALF_DAY;
        } else {
            grade = TimeGrade.ONE_DAY;
        }
        return grade;
    }

    /**
     * Read from resources on the first call and then shared by all instances, so later calls
     * ignore the context they pass.
     */
    private static float mMinDimension = -1;
    public static float minDimension(Context context) {
        if (mMinDimension < 0) {
            mMinDimension = context.getResources().getDimension(R.dimen.timeaxis_line_width_factor);
        }
        return mMinDimension;
    }

    protected Context mContext;
    protected TimeGrade mTimeGrade;
    protected boolean mTextAbove = true;
    protected int mTextSize = 0;
    protected int mLineColor = DEF_LINE_COLOR;
    protected int mTextColor = DEF_TEXT_COLOR;
    protected int mSectionColor = DEF_SECTION_COLOR;
    protected int mSectionHeight = DEF_SECTION_HEIGHT;
    protected int mLongLineHeight = DEF_LINE_HEIGHT;
    /**
     * Derived from the default long line height; initAttrs recomputes it after reading the
     * lineHeight attribute.
     */
    protected int mShortLineHeight = (int) (mLongLineHeight * DEF_LINE_HEIGHT_RATE);
    protected int mSectionWidth = 0;
    protected int mDefSectionWidth = DEF_SECTION_WIDTH;
    protected long mBeginTime = 0, mEndTime = 0;
    protected boolean mIs12Hour = true;
    protected boolean mShow2ndTime = false;

    /**
     * Zoom bounds that setStretchScale clamps to; setScaleRange only replaces them when 1 <= min <
     * max <= MAX_SCALE.
     */
    private float mMinScale = 1;
    private float mMaxScale = MAX_SCALE;

    /**
     * Each inner list is searched by binary search and walked with an early break, so items are
     * expected in time order without overlaps.
     */
    final List<List<ScheduleItem>> mTimeRegion = new ArrayList<List<ScheduleItem>>();

    /** left padding size, for actual display */
    protected int mPaddingLeft = 0;
    protected int mPaddingRight = 0;

    /**
     * Content x, with padding removed, of the cache bitmap's left edge; mCacheWidth is three times
     * the view width, or 0 when no cache exists.
     */
    private int mCacheStart = 0;
    private int mCacheWidth = 0;
    private Bitmap mCacheBitmap = null;
    private Canvas mCacheCanvas = new Canvas();

    private Paint mTextPaint;
    private Paint mLinePaint;
    private Paint mFillBgPaint;
    private Paint mSelBgPaint;
    private Paint mOneScalePaint = null;
    private Bitmap mOneScaleBitmap = null;
    private DrawInfo mDrawInfo = null;

    /**
     * Returns -1 when NetworkUtils.isEmpty reports the list empty, otherwise searches the whole
     * list.
     */
    static int beginIndex(List<ScheduleItem> source, long startTime, long endTime) {
        int result = -1;
        if (false == NetworkUtils.isEmpty(source)) {
            result = beginIndexIn(source, 0, source.size() - 1, startTime, endTime);
        }
        return result;
    }

    /**
     * Get the index of the first element of the source list that overlaps the specified time range
     * @param startTime Specifies the range start time
     * @param endTime   Specifies the range end time
     * @return the index of the first overlapping element of the source list or -1 if there is no such index
     */
    static int beginIndexIn(List<ScheduleItem> source, int begIndex, int endIndex,  long startTime, long endTime) {
        // Binary search over half-open overlaps, so an item that only touches the range does not
        // count. When the middle item overlaps, the search recurses on the left part including
        // that item to find an earlier overlap. Example: items 0-10, 10-20, 20-30 with range 5-25:
        // pos 1 overlaps, recurse on 0..1, pos 0 overlaps and equals begIndex, so it returns 0.
        while (begIndex <= endIndex) {
            int pos = (begIndex + endIndex) / 2;
            ScheduleItem iden = source.get(pos);
            if (endTime <= iden.beginTime) {
                endIndex = pos - 1;
            } else if (iden.endTime <= startTime) {
                begIndex = pos + 1;
            } else {
                return (begIndex == pos) ? pos : beginIndexIn(source, begIndex, pos, startTime, endTime);
            }
        }
        return -1;
    }
    
    public TimeAxisContent(Context context, AttributeSet attrs) {
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        mContext = context;
        initAttrs(attrs);
    }

    /**
     * The zoom and stretch attributes are read as TimeGrade ordinals. The range is set before the
     * stretch so the initial scale is clamped to it. Defaults are ONE_DAY to ONE_MIN and an
     * ONE_HOUR stretch, which is 24 sections per day.
     */
    private void initAttrs(AttributeSet attrs) {
        if (null != attrs) {
            TypedArray types = mContext.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
            try {
                mTextColor = types.getColor(R.styleable.TimeAxisView_textColor, DEF_TEXT_COLOR);
                mLineColor = types.getColor(R.styleable.TimeAxisView_lineColor, DEF_LINE_COLOR);
                mSectionColor = types.getColor(R.styleable.TimeAxisView_sectionColor, DEF_SECTION_COLOR);
                mSectionHeight = (int) types.getDimension(R.styleable.TimeAxisView_sectionHeight, DEF_SECTION_HEIGHT);
                mDefSectionWidth = (int) types.getDimension(R.styleable.TimeAxisView_sectionWidth, DEF_SECTION_WIDTH);
                mLongLineHeight = (int) types.getDimension(R.styleable.TimeAxisView_lineHeight, DEF_LINE_HEIGHT);
                mShortLineHeight = (int) (mLongLineHeight * DEF_LINE_HEIGHT_RATE);
                mTextAbove = types.getBoolean(R.styleable.TimeAxisView_textAbove, true);
                mIs12Hour = types.getBoolean(R.styleable.TimeAxisView_is12HourTy, mIs12Hour);
                mShow2ndTime = types.getBoolean(R.styleable.TimeAxisView_show2ndTime, mShow2ndTime);
                mTextSize = types.getDimensionPixelSize(R.styleable.TimeAxisView_textSize, (int)(12 * minDimension(mContext)));
                int minzoom = types.getInt(R.styleable.TimeAxisView_minzoom, TimeGrade.ONE_DAY.ordinal());
                int maxzoom = types.getInt(R.styleable.TimeAxisView_maxzoom, TimeGrade.ONE_MIN.ordinal());
                setScaleRange(gradeToScale(TimeGrade.values()[minzoom]), gradeToScale(TimeGrade.values()[maxzoom]));
                int stretch = types.getInt(R.styleable.TimeAxisView_stretch, TimeGrade.ONE_HOUR.ordinal());
                setStretchScale(gradeToScale(TimeGrade.values()[stretch]));
            } finally {
                types.recycle();
            }
        } else {
            // Without attributes the scale range keeps its field defaults of 1 to MAX_SCALE.
            mTextSize = (int) (12 * minDimension(mContext));
            setStretchScale(gradeToScale(TimeGrade.ONE_HOUR));
        }
    }

    /**
     * Needs mSectionWidth already set, since it sizes the tile bitmap. Any cached axis image is
     * dropped because it was painted with the old tile.
     */
    private void createDrawingCache() {
        resetCache();
        if (null != mOneScaleBitmap) {
            mOneScaleBitmap.recycle();
        }
        DrawInfo info = getDrawInfo();
        mOneScaleBitmap = Bitmap.createBitmap(mSectionWidth, info.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mOneScaleBitmap);
        Paint paint = getLinePaint();
        // The stroke is doubled and centred on x 0, so only its right half lands inside the tile.
        // It is restored afterwards because the line paint is shared with the short ticks.
        paint.setStrokeWidth(DEF_LINE_WIDTH * 2);
        canvas.drawLine(0, info.longLineTop, 0, info.longLineTop + mLongLineHeight, paint);
        paint.setStrokeWidth(DEF_LINE_WIDTH);
        if (mShow2ndTime) {
            int beginx = 0;
            // caclMinLineSpace returns Float.MAX_VALUE when ticks would be too dense, so this loop
            // then draws nothing.
            float space = caclMinLineSpace(mTimeGrade, mSectionWidth);
            float x = space;
            // The 0.9 px margin keeps a tick from landing on the section's right edge through
            // float rounding, where the next tile's long line sits.
            while (x + 0.9f < mSectionWidth) {
                canvas.drawLine(beginx + x, info.shortLineTop, beginx + x, info.shortLineTop + mShortLineHeight, paint);
                x += space;
            }
        }
        canvas.drawRect(0, info.sectionTop, mSectionWidth, info.sectionTop + mSectionHeight, getFillBgPaint());

        // REPEAT tiling lets drawCanvas fill any width with one drawPaint call. The tile edges
        // line up with section boundaries when the canvas origin is on one.
        BitmapShader shader = new BitmapShader(mOneScaleBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mOneScalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mOneScalePaint.setShader(shader);
    }

    private DrawInfo getDrawInfo() {
        if (null == mDrawInfo) {
            Paint.FontMetrics fm = getTextPaint().getFontMetrics();
            int textHeight = (int) (fm.bottom - fm.top);
            mDrawInfo = new DrawInfo(textHeight + mLongLineHeight + defaultTextMargin(), (int) -fm.top);
            if (mTextAbove) {
                mDrawInfo.longLineTop = textHeight + defaultTextMargin();
                mDrawInfo.shortLineTop = mDrawInfo.height - mShortLineHeight;
                mDrawInfo.sectionTop += mDrawInfo.longLineTop / 2;
            } else {
                // With text below, the baseline moves past the long line and margin, and the band
                // moves up by half the text block so it stays centred on the line.
                mDrawInfo.textTop += mLongLineHeight + defaultTextMargin();
                mDrawInfo.sectionTop -= (mDrawInfo.height - mLongLineHeight) / 2;
            }
        }
        return mDrawInfo;
    }

    private Paint getTextPaint() {
        if (null == mTextPaint) {
            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            // Integer division gives a stroke width of 1.
            mTextPaint.setStrokeWidth(DEF_LINE_WIDTH / 2);
        }
        return mTextPaint;
    }

    private Paint getLinePaint() {
        if (null == mLinePaint) {
            mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(mLineColor);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(DEF_LINE_WIDTH / 1);
        }
        return mLinePaint;
    }

    private Paint getFillBgPaint() {
        if (null == mFillBgPaint) {
            mFillBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFillBgPaint.setAntiAlias(true);
            mFillBgPaint.setColor(mSectionColor);
            mFillBgPaint.setStyle(Paint.Style.FILL);
            mFillBgPaint.setStrokeWidth(DEF_LINE_WIDTH / 1);
        }
        return mFillBgPaint;
    }

    private Paint getSelBgPaint() {
        if (null == mSelBgPaint) {
            mSelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSelBgPaint.setAntiAlias(true);
            mSelBgPaint.setStyle(Paint.Style.FILL);
            mSelBgPaint.setStrokeWidth(DEF_LINE_WIDTH / 1);
        }
        return mSelBgPaint;
    }

    private void resetCache() {
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
        }
        mCacheStart = 0;
        mCacheWidth = 0;
        mCacheBitmap = null;
    }

    private int defaultTextMargin() {
        return (int) (2 * minDimension(mContext));
    }

    /**
     * Milliseconds per pixel, which is one day's milliseconds over one day's width in pixels.
     * Example: ONE_HOUR with 180 px sections gives 86,400,000 / 4320 = 20,000 ms per pixel.
     */
    private double milliTimeByWidth() {
        return 24.0 * 3600 * 1000 / (gradeToScale(mTimeGrade) * mSectionWidth);
    }

    /**
     * Splits a section into 5 parts for FIVE_MIN, 4 for the grades listed below and 3 otherwise.
     * FIVE_MIN sections therefore get one tick per minute.
     */
    private float caclMinLineSpace(TimeGrade timeGrade, float areaWidth) {
        int nLineCount = 3;
        switch (timeGrade) {
        case FIVE_MIN:
            nLineCount = 5;
            break;
        case TWO_MIN:
        case ONE_HOUR:
        case TWO_HOUR:
        case FOUR_HOUR:
            nLineCount = 4;
            break;
        default:
            break;
        }
        float space = areaWidth / nLineCount;
        float maxDimension = 8 * minDimension(mContext);
        // Spacing narrower than 8 minimum dimensions suppresses short ticks by returning a spacing
        // that never fits.
        return (maxDimension <= space) ? space : Float.MAX_VALUE;
    }

    /**
     * beginX is a content x and width is the area to fill.
     */
    private void drawCanvas(Canvas canvas, int beginX, int width) {
        if (beginX < 0) {
            // A negative start moves drawing right so content x 0 stays at its place. The
            // translate is applied before save, so it also shifts the region drawing below.
            canvas.translate(-beginX, 0);
        }
        beginX = Math.max(beginX, 0);
        int saveCount = canvas.save();
        // Labels repeat every day, so only the offset within one day's width matters. The cast
        // binds to the scale before the multiply.
        int gridDrawBeginX = beginX % ((int) gradeToScale(mTimeGrade) * mSectionWidth);
        // Drawing starts one section to the left so the label straddling the left edge is still
        // drawn centred on its boundary. Example: 180 px ONE_HOUR sections and beginX 500 give
        // offset 500, index 1 and a shift of 320, so 01:00 is drawn at content x 180.
        int index = (gridDrawBeginX / mSectionWidth) - 1;
        // Widened by the extra section and partial section the translate below moves off to the
        // left.
        width += mSectionWidth + (gridDrawBeginX % mSectionWidth) + mSectionWidth;
        canvas.translate(-(gridDrawBeginX % mSectionWidth + mSectionWidth), 0);
        // After the translate, the shader's tile origin sits on a section boundary.
        canvas.drawPaint(mOneScalePaint);
        TimeIterator iter = new TimeIterator(mTimeGrade, index);
        int x = 0;
        while (x < width) {
            canvas.drawText(iter.toString(mIs12Hour), x, getDrawInfo().textTop, getTextPaint());
            iter.next();
            x += mSectionWidth;
        }
        canvas.restoreToCount(saveCount);
        // Region times are compared as milliseconds from content x 0 and are not offset by
        // mBeginTime.
        if (false == mTimeRegion.isEmpty()) {
            double milliPerPx = milliTimeByWidth();
            long beginTime = (long) (beginX * milliPerPx);
            long endTime = beginTime + (long) (milliPerPx * width);
            for (List<ScheduleItem> region : mTimeRegion) {
                drawTimeRegion(canvas, region, beginTime, endTime, beginX);
            }
        }
    }

    /**
     * Draws from the first overlapping item onward and stops at the first item outside the range,
     * relying on time order. fromX is clamped to 0; toX is left to the canvas clip. ratio is
     * pixels per millisecond.
     */
    private void drawTimeRegion(Canvas canvas, List<ScheduleItem> region, long startTime, long endTime, int beginX) {
        if (null != region && 0 < region.size()) {
            int beginIndex = beginIndex(region, startTime, endTime);
            if (0 <= beginIndex) {
                int size = region.size();
                Paint paint = getSelBgPaint();
                double ratio = 1 / milliTimeByWidth();
                for (int index = beginIndex; index < size; ++index) {
                    ScheduleItem scheduleItem = region.get(index);
                    if (scheduleItem.beginTime < endTime && startTime < scheduleItem.endTime) {
                        paint.setColor(scheduleItem.color);
                        float fromX = (float) (scheduleItem.beginTime * ratio - beginX);
                        float toX = (float) (scheduleItem.endTime * ratio - beginX);
                        canvas.drawRect(Math.max(fromX, 0), getDrawInfo().sectionTop, toX, getDrawInfo().sectionTop + mSectionHeight, paint);
                    } else
                        break;
                }
            }
        }
    }

    public void setPadding(int left, int right) {
        mPaddingLeft = left;
        mPaddingRight = right;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public void onDraw(Canvas canvas, int left, int width) {
        if (0 < width) {
            // Content position of the view's left edge, with the left padding removed.
            int location = left - getPaddingLeft();
            // The cache is reused only if it exists, starts at or before this position, has the
            // width for the current view width and still covers the right edge.
            boolean isUseExist = (null != mCacheBitmap  && mCacheStart <= location);
            if (width * BITMAP_WIDTH_TIMES != mCacheWidth) {
                isUseExist = false;
                // A new view width needs a differently sized bitmap, so the old one is released
                // here and recreated below.
                resetCache();
                mCacheWidth = width * BITMAP_WIDTH_TIMES;
            } else if (mCacheStart + mCacheWidth < location + width) {
                isUseExist = false;
            }
            if (false == isUseExist) {
                if (null == mCacheBitmap) {
                    mCacheBitmap = Bitmap.createBitmap(mCacheWidth, getDrawInfo().height, Bitmap.Config.ARGB_8888);
                    mCacheCanvas.setBitmap(mCacheBitmap);
                } else {
                    // A reused bitmap is cleared to transparent, since the tile and labels do not
                    // cover every pixel.
                    mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                // Centres the cache, leaving one view width of margin each side. Example: width
                // 400 at location 1000 caches content 600 to 1800; scrolling to 1300 reuses it,
                // while 1401 redraws.
                mCacheStart = location - (mCacheWidth - width) / 2;
                int saveCount = mCacheCanvas.save();
                drawCanvas(mCacheCanvas, mCacheStart, mCacheWidth);
                mCacheCanvas.restoreToCount(saveCount);
            }
            // The offset is usually negative, shifting the larger cache left so the visible part
            // lands at x 0.
            canvas.drawBitmap(mCacheBitmap, mCacheStart - location,  0, null);
        }
    }

    /**
     * An empty argument clears existing regions; otherwise the lists replace them, with empty ones
     * skipped. The list references are stored, not copied. The cache is reset so regions are
     * redrawn.
     */
    public void setRegionOfftime(List<List<ScheduleItem>> regions) {
        if (NetworkUtils.isEmpty(regions)) {
            if (false == mTimeRegion.isEmpty()) {
                mTimeRegion.clear();
                resetCache();
            }
        } else {
            mTimeRegion.clear();
            for (List<ScheduleItem> region : regions) {
                if (false == NetworkUtils.isEmpty(region)) {
                    mTimeRegion.add(region);
                }
            }
            resetCache();
        }
    }

    /**
     * Empty lists are ignored; a non-empty one is appended and forces a redraw.
     */
    public void addRegionOfftime(List<ScheduleItem> region) {
        if (false == NetworkUtils.isEmpty(region)) {
            mTimeRegion.add(region);
            resetCache();
        }
    }

    public List<List<ScheduleItem>> getRegionOfftime() {
        return mTimeRegion;
    }

    /**
     * The two times are put in order. Only a change of begin time resets the cache; the end time
     * only feeds calcContentWidth.
     */
    public void setTimeRange(long beginTime, long endTime) {
        mEndTime = Math.max(beginTime, endTime);
        beginTime = Math.min(beginTime, endTime);
        if (mBeginTime != beginTime) {
            mBeginTime = beginTime;
            resetCache();
        }
    }
    
    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int calcContentHeight() {
        return getDrawInfo().height;
    }

    public int calcContentWidth() {
        // Pixel span from begin to end time plus 2. Example: one day at 20,000 ms per pixel gives
        // 4322.
        int contentWidth = (int) ((mEndTime - mBeginTime) / milliTimeByWidth() + 2);
        return contentWidth;
    }

    /**
     * Pixel offset from mBeginTime, truncated toward zero.
     */
    public int timeToPosition(long currentTime) {
        return (int) ((currentTime - mBeginTime)  / milliTimeByWidth());
    }

    /**
     * Inverse of timeToPosition, truncated to whole milliseconds.
     */
    public long positionToTime(int posX) {
        return mBeginTime + (long) (posX * milliTimeByWidth());
    }

    /**
     * the max/min scale value can zoom, default is 1 and MAX_SCALE
     */
    public void setScaleRange(float minScale, float maxScale) {
        if (1 <= minScale && minScale < maxScale && (maxScale <= MAX_SCALE)) {
            mMinScale = minScale;
            mMaxScale = maxScale;
        }
    }

    public PointF getScaleRange() {
        return new PointF(mMinScale, mMaxScale);
    }

    /**
     * Clamps the scale to the zoom range, then splits it into a grade and a section width.
     * Example: scale 100 with a default width of 180 gives QUAR_HOUR and 180 * 100 / 96 = 187 px.
     * The tile is rebuilt only when the grade changes or the width moves by more than 1 px, so
     * tiny pinch steps skip the rebuild. mTimeGrade starts null, so the first call always builds.
     * Returns whether a rebuild happened.
     */
    public boolean setStretchScale(float scale) {
        boolean grandChanged = false;
        if (scale < mMinScale) {
            scale = mMinScale;
        }
        if (mMaxScale < scale) {
            scale = mMaxScale;
        }
        TimeGrade grade = scaleToGrade(scale);
        int sectionWidth = (int) (mDefSectionWidth * scale / gradeToScale(grade));
        if (mTimeGrade != grade || 1 < Math.abs(mSectionWidth - sectionWidth)) {
            mTimeGrade = grade;
            mSectionWidth = sectionWidth;
            grandChanged = true;
            createDrawingCache();
        }
        return grandChanged;
    }

    /**
     * Inverse of setStretchScale; width truncation makes it inexact, for example 96 * 187 / 180 is
     * about 99.7 rather than 100.
     */
    public float getStretchScale() {
        return gradeToScale(mTimeGrade) * mSectionWidth / mDefSectionWidth;
    }

    /**
     * Wrap some value related to drawing.
     */
    static class DrawInfo {
        public int height;
        public int sectionTop;
        public int textTop;
        public int longLineTop;
        public int shortLineTop;

        public DrawInfo(int totalHeight, int txtTop) {
            height = totalHeight;
            textTop = txtTop;
            sectionTop = height / 2;
            longLineTop = 0;
            shortLineTop = 0;
        }
    }

    /**
     * enum of time grade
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

        /**
         * Equals the ordinal; initAttrs indexes values() by ordinal rather than reading this.
         */
        final int nativeInt;
        private TimeGrade(int ni) {
            nativeInt = ni;
        }
    }

    /**
     * Time iterator, steps through the day by the minutes of one time grade
     */
    @SuppressLint("DefaultLocale")
    static class TimeIterator {
        /**
         * Current label time, with count sections per day and step minutes per section, for
         * example 24 and 60 for ONE_HOUR.
         */
        private int curMin = 0;
        private int curHour = 0;
        private int step = 0;
        private int count = 0;
        
        public TimeIterator(TimeGrade grade) {
            count = (int) TimeAxisContent.gradeToScale(grade);
            step = (60 * 24) / count;
        }
        
        /**
         * The index may be negative. Example: ONE_HOUR with index -1 adds -60 minutes, so curMin
         * goes to 60 and curHour to -2, then normalises to 0 and -1, and wraps to 23:00.
         */
        public TimeIterator(TimeGrade grade, int index) {
            this(grade);
            if (0 != index) {
                addMinutes(step * index);
            }
        }
        
        /** returns false when the hour wrapped past the day bounds */
        private boolean addMinutes(int minutes) {
            boolean endHour = false;
            if (60 <= minutes) {
                curMin += minutes % 60;
                curHour += minutes / 60;
            } else if (minutes >= 0) {
                curMin += minutes;
            } else {
                curMin += 60 - (-minutes) % 60;
                curHour -= (-minutes) / 60 + 1;
            }
            if (60 <= curMin) {
                curMin -= 60;
                ++curHour;
            }
            if (24 <= curHour) {
                endHour = true;
                curHour %= 24;
            } else if (curHour < 0) {
                curHour = 24 - (-curHour) % 24;
                curHour = (24 == curHour) ? 0 : curHour;
                endHour = true;
            }
            return false == endHour;
        }

        public boolean next() {
            boolean endHour = addMinutes(step);
            return endHour;
        }

        public int size() {
            return count;
        }
        
        @Override
        public String toString() {
            return toString(true);
        }

        /**
         * In 12-hour form, hour 0 shows as 12AM and hour 13 as 01PM. Hours are already normalised
         * to 0-23, so the first 12-hour branch only matches midnight.
         */
        public String toString(boolean is12Hour) {
            String ts;
            if (false == is12Hour) {
                ts = String.format("%02d:%02d", curHour, curMin);
            } else if (curHour <= 0) {
                ts = String.format("%02d:%02dAM", 12, curMin);
            } else if (curHour < 12) {
                ts = String.format("%02d:%02dAM", curHour, curMin);
            } else if (curHour == 12) {
                ts = String.format("%02d:%02dPM", 12, curMin);
            } else {
                ts = String.format("%02d:%02dPM", curHour - 12, curMin);
            }
            return ts;
        }

    }

}
