/*
 * Shows a popup inflated from popup_no_voice_msg. It is as wide as the parent view and as tall as
 * the screen, and is placed at the top-left of the parent's window. The cancel button dismisses
 * it. The dismiss listener and a failed show both reset mPopupWnd to null, so the next show()
 * builds a new window, and calls made while a window exists do nothing.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cydedex.R;

public class NoVoiceMsgPopupWnd
{
	private View mParentView;
	private View mCurrentView;
	private Context mContext;
	private PopupWindow mPopupWnd;
	
	public NoVoiceMsgPopupWnd(Context context, View pareView)
	{
		mContext = context;
		mParentView = pareView;

		initView();
	}

	/** get screen height */
	public static int getScreenHeight(final Context con)
	{
		WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		// Reads metrics from the default display, not from the parent view's own window.
		wm.getDefaultDisplay().getMetrics(outMetrics);

		return outMetrics.heightPixels;
	}
	
	private void initView()
	{
		mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_no_voice_msg, null);

		mCurrentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (mPopupWnd != null && mPopupWnd.isShowing())
				{
					mPopupWnd.dismiss();
				}
			}
		});
	}
		
	public void show()
	{
		if (mPopupWnd == null && mParentView != null)
		{
			// getWidth is 0 until the parent has been laid out, so call show() after layout.
			mPopupWnd = new PopupWindow(mCurrentView, mParentView.getWidth(), getScreenHeight(mContext));
			mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				
				@Override
				public void onDismiss()
				{
					mPopupWnd = null;
				}
			});
			// The animation style must be set before the window is shown to take effect on its
			// entrance.
			mPopupWnd.setAnimationStyle(R.style.anim_popup_bottom_500);
			// Throws if the parent's window token is no longer valid; the error is printed and the window dropped.
			try
			{
				// Gravity LEFT|TOP with offset 0,0 puts the window's top-left corner at the
				// top-left of the parent's window.
				mPopupWnd.showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, 0, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mPopupWnd = null;
			}
		}
	}
}
