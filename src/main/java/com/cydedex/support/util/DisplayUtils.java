/*
 * Screen-size helpers: converts dp to pixels with round-half-up, and reads screen width and height
 * from a DisplayMetrics object cached statically on first use.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils {
	public static DisplayMetrics displayMetrics = null;
	
	/**
	 * Convert Dp to Pixel
	 */
	public static int dpToPx(Context context, int dp) {
	    float density = context.getResources().getDisplayMetrics().density;
	    // Rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5, giving 28 px.
	    int px = (int)(dp * density + 0.5f);
	    return px;
	}

	public static int getScreenHeight(Context context) {
		// Once a non-null context has filled the cache, later contexts are not consulted. Before
		// that, a null context returns 0.
		if (displayMetrics == null) {
			if (context == null) {
				return 0;
			}
			displayMetrics = context.getResources().getDisplayMetrics();
		}
		return displayMetrics.heightPixels;
	}

	public static int getHeightFor16By9(Context context) {
		// A width of 1080 gives 607.5, rounded to 608; a zero width gives 0.
		return (int)(getScreenWidth(context) * 9.0 / 16.0 + 0.5);
	}
	
	public static int getScreenWidth(Context context) {
		if (displayMetrics == null) {
			if (context == null) {
				return 0;
			}
			displayMetrics = context.getResources().getDisplayMetrics();
		}
		return displayMetrics.widthPixels;
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
