package com.cydedex.support.widget.playview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The snapshot shown in place of the live picture until the stream starts. It is sized the way
 * the play view beside it fits the stream (see {@link AbsPlayView.ScaleType}), so the picture
 * does not jump when the live frames take over.
 */
public class PlayImgView extends SimpleDraweeView {

    private AbsPlayView.ScaleType yuvScaleType = AbsPlayView.ScaleType.FIT_XY;

    public PlayImgView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public PlayImgView(Context context) {
        super(context);
    }

    public PlayImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * FIT_X fills the width and takes the height from the aspect ratio, FIT_Y fills the height and
     * takes the width from it, FIT_XY measures as the drawee view does.
     */
    public void setYuvScaleType(AbsPlayView.ScaleType scaleType) {
        if (scaleType != null && yuvScaleType != scaleType) {
            yuvScaleType = scaleType;
            requestLayout();
        }
    }

    public AbsPlayView.ScaleType getYuvScaleType() {
        return yuvScaleType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = getAspectRatio();
        if (ratio > 0 && yuvScaleType == AbsPlayView.ScaleType.FIT_X
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(w, (int) (w / ratio));
        } else if (ratio > 0 && yuvScaleType == AbsPlayView.ScaleType.FIT_Y
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension((int) (h * ratio), h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
