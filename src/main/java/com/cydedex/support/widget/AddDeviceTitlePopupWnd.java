/*
 * Shows a title-bar popup as wide as the parent's current width, placed at the parent's top on
 * screen, whose close button forwards to OnClose. The view is inflated once in the constructor, so
 * setTitle and setAddTypeSmartLinkChooseVisibility affect it whether or not the window is showing.
 * show() toggles in the same way as the select popup: it builds the window when none exists and
 * otherwise closes it and clears mPopupWnd.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;

public class AddDeviceTitlePopupWnd {
	private View mCurrentView;
	private View mParentView;
	PopupWindow mPopupWnd;
	private Context mContext;
	/**
	 * May be null; the close handler checks for null before calling it.
	 */
	OnAddDeviceTitlePopupWndListener mListener;

	private View mTvAddTypeSmartLinkChoose;
	
	public AddDeviceTitlePopupWnd(Context context, View parentView, OnAddDeviceTitlePopupWndListener listener) {
		mContext = context;
		mParentView = parentView;
		mListener = listener;
		
		initView();
	}
	
	private void initView() {
		mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_add_select_title, null);
		
		Button tvClose = (Button) mCurrentView.findViewById(R.id.tv_navibar_title_back);
		tvClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.OnClose();
				}
			}
		});
		
		// The smartlink choose view starts hidden, and only setAddTypeSmartLinkChooseVisibility
		// shows it again.
		mTvAddTypeSmartLinkChoose = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_smartlink_choose);
		mTvAddTypeSmartLinkChoose.setVisibility(View.GONE);
	}
	
	/**
	 * mPopupWnd is used without a null check, so this may only be called while a window exists.
	 */
	public void dismiss() {
		if (mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
		}
		
		mPopupWnd = null;
	}
	
	
	public boolean isShowing() {
		if (mPopupWnd == null) {
			return false;
		}
		
		return mPopupWnd.isShowing();
	}
	
	public void setAddTypeSmartLinkChooseVisibility(int visibility) {
		if (mTvAddTypeSmartLinkChoose != null) {
			mTvAddTypeSmartLinkChoose.setVisibility(visibility);
		}
	}
	
	/**
	 * Takes a string resource id and looks the title view up again on each call.
	 */
	public void setTitle(int id) {
		TextView tvNavibarTitle = (TextView) mCurrentView.findViewById(R.id.tv_navibar_title_content);
		tvNavibarTitle.setText(id);
	}
	
	public void show() {
		if (mPopupWnd == null && mParentView != null) {
			// The width is read from the parent at this moment. A parent that has not been laid
			// out yet reports 0.
			mPopupWnd = new PopupWindow(mCurrentView, mParentView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					mPopupWnd = null;
				}
			});
			
			int[] location = new int[2];
			mParentView.getLocationOnScreen(location);
			
			mPopupWnd.setAnimationStyle(2131296584);
			
			try {
				mPopupWnd.showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, 0, location[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A second call while a window exists closes it, and the dismiss listener also clears
			// the field.
			if (mPopupWnd.isShowing()) {
	            mPopupWnd.dismiss();
			}
			
			mPopupWnd = null;
		}
	}
	
	/*------------------------------------------------------------------------*/
	
	public interface OnAddDeviceTitlePopupWndListener {
		public void OnClose();
	}
}
