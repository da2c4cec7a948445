package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydedex.R;

/**
 * GridEditText:
 *     an EditText that hides its own text and draws each input character in a row of five boxes.
 */
public class GridEditText extends EditText {

    private Context mContext;

    /**
     * default spacing between boxes
     */
    private final int TEXT_SPACING = 5;

    /**
     * input text size
     */
    private final int TEXT_SIZE = 56;

    /**
     * number of boxes, set to show five digits
     */
    private final int TEXT_LENGTH = 5;


    /**
     * width of the view
     */
    private int mWidth = 0;

    /**
     * height of the view
     */
    private int mHeight = 0;

    /**
     * spacing between boxes
     */
    private int mSpace;

    /**
     * Grid area
     */
    private Rect mRect;

    /**
     * Input Box
     */
    private Paint mRectPaint;
    /**
     * Input text
     */
    private Paint mTextPaint;

    /**
     * input length
     */
    private int mInputLength;

    private OnInputFinishListener mOnInputFinishListener;

    public GridEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GridEditText);
            // Without attrs, mSpace stays 0.
            mSpace = typedArray.getDimensionPixelOffset(R.styleable.GridEditText_space, TEXT_SPACING);
            typedArray.recycle();
        }
		//input invisible color
        this.setTextColor(0);
		//input text color
        mTextPaint = new Paint();
        mTextPaint.setColor(0xff000000);
		//filling
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(TEXT_SIZE);
        mTextPaint.setAntiAlias(true);
		//Rectangular box color
        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(0xffcccccc);
        mRectPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mWidth = this.getWidth();
        mHeight = this.getHeight();

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        // For example, width 300 and spacing 5 give (300 - 20) / 5 - 1 = 55 per box. The boxes
        // start at x = 1, 61, 121, 181 and 241, and the last one ends at 296.
        int singleRectWidth = (mWidth - mSpace * (TEXT_LENGTH - 1)) / TEXT_LENGTH - 1;
		//Draw appropriate grid
        for (int i = 0; i < TEXT_LENGTH; i++) {
            int xAxis = (singleRectWidth + mSpace) * i + 1;
            int yAxis = mHeight - 1;
            mRect = new Rect(xAxis, 1, xAxis + singleRectWidth, yAxis);
            canvas.drawRect(mRect, paint);
            canvas.drawRect(mRect, mRectPaint);
        }

        String inputText = this.getText().toString();
        String str;
		//Input box for filling text
        for (int i = 0; i < mInputLength; i++) {
            str = inputText.substring(i, i + 1);
            float strWidth = mTextPaint.measureText(str);
            int dx = (int) (singleRectWidth / 2 + (singleRectWidth + mSpace) * i - strWidth / 2);
            // The baseline sits half the text size below the vertical middle, which roughly
            // centres the glyph in its box.
            canvas.drawText(str, dx, mHeight / 2 + TEXT_SIZE / 2, mTextPaint);
        }
        // Runs on every draw to keep the cursor at the end, so new input always appends.
        setSelection(inputText.length());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The listener hears every change. isFinished is true only when the length equals
        // TEXT_LENGTH exactly.
        mInputLength = text.toString().length();
        invalidate();

        if (mOnInputFinishListener != null) {
            if (mInputLength == TEXT_LENGTH) {
                mOnInputFinishListener.onInputFinish(true, text.toString());
            } else {
                mOnInputFinishListener.onInputFinish(false, text.toString());
            }
        }
    }

    public interface OnInputFinishListener {
        /**
         * Called whenever the input changes.
         *
         * @param isFinished Is input finished
         * @param inputText  input string
         */
        void onInputFinish(boolean isFinished, String inputText);
    }

    /**
     * Input monitor
     *
     * @param onInputFinishListener {@link OnInputFinishListener}
     */
    public void setOnInputFinishListener(OnInputFinishListener onInputFinishListener) {
        mOnInputFinishListener = onInputFinishListener;
    }
}
