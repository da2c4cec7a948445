/*
 * Draws a row of codeLength cells for entering a numeric code and collects digits from the soft or
 * hardware keyboard. onMeasure sets the size and then calls layoutCells, which fills the
 * cellRects, charBounds and charCenters arrays that onDraw reads, so drawing relies on a measure
 * pass having run. onKeyDown edits the shared text buffer, notifies listeners and invalidates.
 * While focused, the cell after the last digit is drawn in activeColor. A touch requests focus and
 * opens the keyboard, and filling the last cell can report the code and close the keyboard.
 */
package com.cydedex.ui.smartz.vertify;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.cydedex.R;

public class CodeView extends View {
    private float textSize = 36;

    private Typeface typeface = Typeface.DEFAULT;

    private int textColor = 0xFF000000;
    private Paint textPaint;

    private float cellSpacing = 6;
    private CellRenderer cellRenderer = new CellRenderer();
    private int strokeColor = 0xFF000000;
    private float strokeWidth = 1;
    private Paint strokePaint;

    private OnTextChangedListener textChangedListener;

    private OnAllFilledListener allFilledListener;
    private int activeColor = 0xFF000000;

    /**
     * When true, filling the last cell reports onAllFilled, drops focus and hides the keyboard;
     * the all-filled listener is called only on this path.
     */
    private boolean autoHide = true;

    /**
     * Number of cells; attribute values below 2 are rejected, and this value fixes the size of
     * text and of the three layout arrays.
     */
    private int codeLength = 4;
    private StringBuilder text;

    /**
     * Measured size in pixels, set in onMeasure and read by layoutCells.
     */
    private int width, height;

    private RectF[] cellRects;
    private RectF[] charBounds;
    private PointF[] charCenters;

    /**
     * Display size cached at construction, used by onMeasure as the size for wrap_content.
     */
    private int screenWidth;
    private int screenHeight;

    public CodeView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    // Splits the view width into equally spaced cells and computes text positions for each.
    private void layoutCells() {
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // The width of "8" sets the width of every character box.
        float oneWidth = textPaint.measureText("8");
        float oneHeight = metrics.bottom - metrics.top;
        // height / 2 is integer division; adding half the font box height and subtracting bottom
        // centers the glyph box vertically in the view.
        float baseline = height / 2 + oneHeight / 2f - metrics.bottom;
        // Each cell gets the width left after codeLength - 1 gaps. For example, width 300, spacing
        // 6 and length 4 give (300 - 18) / 4 = 70.5, so cell 1 spans 76.5 to 147 with its center
        // at 111.75.
        float singleCellWidth = (width - (cellSpacing * (codeLength - 1))) / codeLength;
        for (int i = 0; i < codeLength; i++) {
            charCenters[i] = new PointF(singleCellWidth * i + singleCellWidth / 2f + cellSpacing * i, baseline);
            cellRects[i] = new RectF(singleCellWidth * i + cellSpacing * i, 0, singleCellWidth * (i + 1) + cellSpacing * i, height);
            charBounds[i] = new RectF(charCenters[i].x - oneWidth / 2, charCenters[i].y + metrics.top, charCenters[i].x + oneWidth / 2, charCenters[i].y + metrics.bottom);

        }
    }

    /**
     * Creates the two paints once but reapplies every style field on each call, because onDraw
     * calls this every frame and drawDot changes the stroke width.
     */
    private void initPaints() {
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    private void initAttributes(Context context, AttributeSet attrs) {

        if (attrs != null) {
            // The getters below use positional indexes into the CodeView styleable array.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CodeView);

            codeLength = typedArray.getInt(3, codeLength);
            // Checked only when attributes are given; the single-argument constructor keeps the
            // default of 4.
            if (codeLength < 2) {
                throw new IllegalArgumentException("The Text Length should more than 1");
            }
            textColor = typedArray.getColor(2, textColor);
            // Defaults are converted from sp or dp to pixels only on this path; without
            // attributes, textSize, cellSpacing and strokeWidth stay as raw pixel values.
            textSize = typedArray.getDimension(5, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
            cellSpacing = typedArray.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellSpacing, context.getResources().getDisplayMetrics()));
            cellRenderer = new CellRenderer();
            strokeWidth = typedArray.getDimension(8, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, context.getResources().getDisplayMetrics()));
            strokeColor = typedArray.getColor(7, strokeColor);
            activeColor = typedArray.getColor(1, activeColor);

            String assetsTtfFile = typedArray.getString(4);
            if (!TextUtils.isEmpty(assetsTtfFile)) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetsTtfFile);
            }
            typedArray.recycle();
        }

        // Allocated after codeLength is final, so the buffer and arrays match the attribute value.
        text = new StringBuilder(codeLength);

        charCenters = new PointF[codeLength];
        cellRects = new RectF[codeLength];
        charBounds = new RectF[codeLength];

        initPaints();

        // Being focusable in touch mode lets a tap give the view focus, so it receives key events
        // from the soft keyboard.
        setFocusableInTouchMode(true);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With fullEditor false, text the keyboard commits is passed on as key events, which
        // onKeyDown then handles.
        BaseInputConnection connection = new BaseInputConnection(this, false) {

            // Soft keyboards may delete via the input connection; forward it as a DEL key press.
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

        };
        outAttrs.actionLabel = null;
        // The phone input type may offer keys other than digits, but onKeyDown keeps only keys 0
        // to 9.
        outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
        return connection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Resets the paint state each frame, undoing drawDot's stroke width and the white text
        // color set below.
        initPaints();
        int inputLength = text.length();

        for (int i = 0; i < codeLength; i++) {
            // Only the cell at index text.length(), the next one to fill, gets activeColor while
            // focused; once the code is full the index equals codeLength and no cell is
            // highlighted.
            strokePaint.setColor(hasFocus() && i == inputLength ? activeColor : strokeColor);
            // The default CellRenderer.isHidden returns false, so every cell gets a dot, filled or
            // not.
            if (!(cellRenderer.isHidden()) || i >= inputLength) {
                cellRenderer.drawDot(canvas, strokePaint, cellRects[i], charBounds[i]);
            }
        }
        for (int i = 0; i < codeLength; i++) {
            // Text is drawn in white here, replacing textColor for this frame.
            textPaint.setColor(Color.WHITE);
            if (i < inputLength) {
                // Draws only the character at index i, centered on that cell's center and
                // baseline.
                canvas.drawText(text.toString(), i, i + 1, charCenters[i].x, charCenters[i].y, textPaint);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean justFilled = false;
        // Delete on an empty buffer changes nothing and falls through to super.
        if (keyCode == KeyEvent.KEYCODE_DEL && text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
            if (textChangedListener != null) {
                textChangedListener.onTextChanged(text.toString());
            }
            invalidate();
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digits typed once all cells are filled are dropped without notifying listeners or
            // redrawing.
            if (text.length() < codeLength) {
                // getDisplayLabel gives the key's printed character, e.g. '7' for KEYCODE_7.
                text.append(event.getDisplayLabel());
                justFilled = text.length() == codeLength;
                if (textChangedListener != null) {
                    textChangedListener.onTextChanged(text.toString());
                }
                invalidate();
            }
        }
        // Reported only when this key press appended the last digit.
        if (justFilled) {
            if (autoHide) {
                if (allFilledListener != null) {
                    allFilledListener.onAllFilled(text.toString());
                }
                clearFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }

        // Every key, handled or not, is also passed to super, whose default handling decides the
        // return value.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // wrap_content arrives as AT_MOST, so the spec size is replaced by two thirds of the
        // screen width and a fifth of its height, e.g. 720 by 384 on a 1080 by 1920 screen. Other
        // modes use the spec size as given.
        if (widthSpecMode == MeasureSpec.AT_MOST) {
            width = screenWidth * 2 / 3;
        }
        if (heightSpecMode == MeasureSpec.AT_MOST) {
            height = screenHeight / 5;
        }
        // Cells are laid out again on each measure so they follow the final size.
        layoutCells();
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
            }
        }
        // Returns true for every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setOnAllFilledListener(OnAllFilledListener allFilledListener) {
        this.allFilledListener = allFilledListener;
    }

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    public interface OnAllFilledListener {
        void onAllFilled(String text);
    }

    /**
     * Draws the marker for each cell; onDraw asks isHidden whether filled cells should skip their
     * marker.
     */
    public static class CellRenderer {

        public boolean isHidden() {
            return false;
        }

        public void drawDot(Canvas canvas, Paint paint,  RectF cellRect, RectF charRect) {
            // Stroking a circle of radius r / 2 with stroke width r fills a disc from the center
            // out to r. For example, a 70.5 by 100 cell gives r = 35.25 - 2 = 33.25.
            float radius = Math.min(cellRect.width(), cellRect.height()) / 2f - 2;
            paint.setStrokeWidth(radius);
            canvas.drawCircle(cellRect.left + cellRect.width() / 2, cellRect.top + cellRect.height() / 2, radius / 2, paint);
        }
    }
}
