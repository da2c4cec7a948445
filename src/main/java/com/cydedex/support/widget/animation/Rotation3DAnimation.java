/*
 * Spins a view one full turn around its vertical axis, pivoting on its center. initialize records
 * the center and fixes the duration at 3000 ms with deceleration, overriding any earlier settings.
 * Each frame rotates the camera by 360 × interpolatedTime; for example, 0.5 gives 180 degrees.
 */
package com.cydedex.support.widget.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class Rotation3DAnimation extends Animation
{
	private Camera camera = new Camera();

	private int centerX;
	private int centerY;

	public Rotation3DAnimation()
	{
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		final Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(360.0f * interpolatedTime);// 渐变数值
		camera.getMatrix(matrix);
		// Moving the origin to the center before the rotation and back after makes the view turn
		// about its middle rather than its left edge.
		matrix.preTranslate(-centerX, -centerY);// 向左向上移动
		matrix.postTranslate(centerX, centerY);// 右、下平移
		camera.restore();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2;
		centerY = height / 2;
		setDuration(3000);
		setInterpolator(new DecelerateInterpolator());
	}
}
