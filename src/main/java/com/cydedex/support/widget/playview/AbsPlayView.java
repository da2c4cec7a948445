package com.cydedex.support.widget.playview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Base of the views that render a camera stream (YuvPlayView). The players and the play screens
 * talk to it: stream size and frames go in, snapshots come out, and the view reports drags that
 * it cannot take itself (to turn the camera) and the visible angle of a panoramic picture.
 */
public abstract class AbsPlayView extends GLSurfaceView {

    /** How the picture is fitted into the view; read by ordinal from the scale_type attributes. */
    public enum ScaleType {
        FIT_XY,
        FIT_X,
        FIT_Y
    }

    public enum Direction {
        LEFT,
        UP,
        RIGHT,
        DOWN,
        NULL
    }

    /** Called when a swipe goes past the edge of the picture, so the camera itself can turn. */
    public interface PlayViewMoveListener {
        void canMoveFrame(float distanceX, float distanceY, boolean isVertical);
    }

    /** Reports the horizontal part of a 180 degree picture that is on screen. */
    public interface PlayerObserver {
        void onAngleChanged(float offset, float entire);
    }

    public AbsPlayView(Context context) {
        super(context);
    }

    public AbsPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setVideoSize(int w, int h);

    public abstract Point getVideoSize();

    public abstract void setViewRatio(float ratio);

    public abstract void setVideoData(byte[] yBuffer, byte[] uBuffer, byte[] vBuffer);

    public abstract void setRenderRgb(int[] rgbData);

    public abstract void resetScale();

    public abstract void setScaleType(ScaleType scaleType);

    public abstract void setPlayViewMoveListener(PlayViewMoveListener moveListener);

    public abstract Bitmap getSnapBitmap();

    public abstract Bitmap getSnapBitmap(int width, int height);

    public abstract void setFullscreen(boolean isFullscreen);

    public abstract void sendAutoScrollMsg(Direction dir);

    public abstract void cancelAutoScroll();

    public abstract boolean checkNeedMove(Direction dir);
}
