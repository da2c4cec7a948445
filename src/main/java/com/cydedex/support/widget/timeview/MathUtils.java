/*
 * Returns the angle of (xTouch, yTouch) in radians, counter-clockwise from the positive x axis,
 * from 0 up to but not including 2π; the origin itself gives π.
 */
package com.cydedex.support.widget.timeview;

/**
 * 数学运算工具类
 * 
 */
public class MathUtils {

	/**
	 * 计算一个点x,y和原点的夹角
	 * 
	 * @param xTouch
	 * @param yTouch
	 * @return
	 */
	public static double calculateAngle(float xTouch, float yTouch) {
		// y 大于 0：第一、二象限
		if (yTouch > 0) {
			if (xTouch == 0) {
				return Math.PI / 2;
			}
			if (xTouch > 0) {
				return Math.atan(yTouch / xTouch);
			} else {
				return Math.PI + Math.atan(yTouch / xTouch);
			}
		} else if (yTouch < 0) {
			if (xTouch == 0) {
				return Math.PI * 3 / 2;
			} else if (xTouch > 0) {
				// atan is negative here, so the point (1, -1) gives 7π/4.
				return Math.PI * 2 + Math.atan(yTouch / xTouch);
			} else {
				return Math.PI + Math.atan(yTouch / xTouch);
			}
		} else {
			if (xTouch > 0) {
				return 0;
			} else {
				return Math.PI;
			}
		}
	}
}
