/*
 * Shows a full-screen popup for choosing how to add a device and reports each choice to a
 * listener. The constructor inflates the layout once and wires the click targets, so the same view
 * tree is reused each time the popup is shown. show() toggles: when no window exists it builds a
 * PopupWindow placed at the parent's vertical screen position, otherwise it closes the window.
 * mPopupWnd is null whenever nothing is showing, and it is cleared by show(), by dismiss() and by
 * the window's own dismiss callback. isBack and updateAutoAndRepeaterView change panel visibility
 * in the inflated layout while it is shown.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cydedex.R;

public class AddDeviceSelectPopupWnd implements View.OnClickListener {
	private View mCurrentView;
	private View mParentView;
	/**
	 * Null means no window exists, and the next show() builds a new one.
	 */
	PopupWindow mPopupWnd;
	private Context mContext;
	private OnAddDeviceSelectPopupWndListener mListener;

	private View mTvAddTypeSmartLinkChoose;
	private View mAddType;
	private View mAddTypeSmartlink;
	
	private View mAddTypeAutomaic;
	private View mAddTypeAutomaticNoRepeaterShade;
	private View mNoBeamTipView;
	
	private View mTvAddTypeRepeaterHasNoRepeater;
	private View mTvAddTypeRepeaterHasRepeater;
	
	public AddDeviceSelectPopupWnd(Context context, View parentView, OnAddDeviceSelectPopupWndListener listener) {
		mContext = context;
		mParentView = parentView;
		mListener = listener;
		
		initView();
	}
	
	private void initView() {
		// Inflating with a null root drops the root's layout params; the PopupWindow size set in
		// show() decides the size instead.
		mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_add_select_device, null);
		
		mTvAddTypeSmartLinkChoose = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_smartlink_choose);
		mTvAddTypeSmartLinkChoose.setVisibility(View.GONE);
		mAddType = mCurrentView.findViewById(R.id.fragment_adddevice_add_type);
		mAddTypeSmartlink = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_smartlink);
		
		// These targets only need the click listener, so they are kept as locals and not as
		// fields.
		View mAddTypeSmartLinkButton = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_smartlink_button);
		View mTvAddTypeZink = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_zink);
		mAddTypeAutomaic = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_automatic);
		mAddTypeAutomaticNoRepeaterShade = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_automatic_no_repeater_shade);
		mNoBeamTipView = mCurrentView.findViewById(R.id.tv_navibar_noordered);
		mTvAddTypeRepeaterHasNoRepeater = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_repeater_has_no_repeater);
		mTvAddTypeRepeaterHasRepeater = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_repeater_has_repeater);
		
		mAddTypeSmartLinkButton.setOnClickListener(this);
		mTvAddTypeZink.setOnClickListener(this);
		mAddTypeAutomaic.setOnClickListener(this);
		mTvAddTypeRepeaterHasNoRepeater.setOnClickListener(this);
		mTvAddTypeRepeaterHasRepeater.setOnClickListener(this);
		
		View mTvWirelessDevice = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_select_device_by_wireless_device);
		View mTvSmartKits = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_select_device_by_smart_kits);
		View mTvAccessories = mCurrentView.findViewById(R.id.fragment_adddevice_add_type_select_device_by_accessories);
		
		mTvWirelessDevice.setOnClickListener(this);
		mTvSmartKits.setOnClickListener(this);
		mTvAccessories.setOnClickListener(this);
	}
	
	/**
	 * mPopupWnd is used without a null check, so this may only be called while a window exists.
	 */
	public void dismiss() {
		if (mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
		}
		
		// Clearing the field makes the next show() build a fresh window instead of closing.
		mPopupWnd = null;
	}
	
	
	/**
	 * Returns false after stepping back from the smartlink panel to the type list, meaning the
	 * back press was handled. Returns true when already at the top level, so the caller may close
	 * the popup.
	 */
	public boolean isBack() {
		if (mAddTypeSmartlink.getVisibility() == View.VISIBLE) {
			mTvAddTypeSmartLinkChoose.setVisibility(View.GONE);
        	mAddType.setVisibility(View.VISIBLE);
        	mAddTypeSmartlink.setVisibility(View.GONE);
        	return false;
		}
		
        return true;
	}
	
	public boolean isShowing() {
		if (mPopupWnd == null) {
			return false;
		}
		
		return mPopupWnd.isShowing();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fragment_adddevice_add_type_select_device_by_wireless_device:
			if (mListener != null) {
				mListener.OnSelectWirelessDevice();
			}
			break;
			
		case R.id.fragment_adddevice_add_type_select_device_by_smart_kits:
			if (mListener != null) {
				mListener.OnSelectSmartKits();
			}
			break;
			
		case R.id.fragment_adddevice_add_type_select_device_by_accessories:
			if (mListener != null) {
				mListener.OnSelectAccessories();
			}
			break;
			
		// The smartlink entry swaps the type list for the smartlink panel. The choose view is made
		// INVISIBLE, so it keeps its space; isBack later sets it to GONE.
		case R.id.fragment_adddevice_add_type_smartlink_button:
	        mTvAddTypeSmartLinkChoose.setVisibility(View.INVISIBLE);
        	mAddType.setVisibility(View.GONE);
        	mAddTypeSmartlink.setVisibility(View.VISIBLE);
        	// Unlike the three category cases above, these cases call the listener directly, so
        	// they need a non-null listener.
        	mListener.OnSelectSmartLink();
			break;
			
		case R.id.fragment_adddevice_add_type_zink:
			mListener.OnSelectZink();
			break;
			
		case R.id.fragment_adddevice_add_type_automatic:
			mListener.OnSelectAutomatic();
			break;
			
		// Both repeater entries report the same callback, so the listener cannot tell them apart.
		case R.id.fragment_adddevice_add_type_repeater_has_no_repeater:
			mListener.OnSelectRepeater();
			break;
			
		case R.id.fragment_adddevice_add_type_repeater_has_repeater:
			mListener.OnSelectRepeater();
			break;
			
		default:
			break;
		}
	}
	
	public void show() {
		if (mPopupWnd == null && mParentView != null) {
			mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					mPopupWnd = null;
				}
			});
			
			// Only location[1] is used. The popup's top edge is lined up with the parent's top on
			// screen, and x is fixed at 0.
			int[] location = new int[2];
			mParentView.getLocationOnScreen(location);
			
			mPopupWnd.setAnimationStyle(2131296582);
			
			// If any step throws, the exception is printed and mPopupWnd stays assigned. The next
			// show() then finds it not showing, clears it, and the call after that builds a new
			// window.
			try {
				mPopupWnd.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.main_bkg)));
				mPopupWnd.update();
				mPopupWnd.showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, 0, location[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Reached when a window exists. The toggle closes it and clears the field, so
			// successive show() calls alternate between opening and closing.
			if (mPopupWnd.isShowing()) {
	            mPopupWnd.dismiss();
			}
			
			mPopupWnd = null;
		}
	}
	
	/**
	 * With true, the automatic entry is enabled, its shade and the tip view are hidden, and the
	 * has-repeater entry is shown. With false, all of this is reversed. The has-no-repeater entry
	 * is never changed here.
	 */
	public void updateAutoAndRepeaterView(boolean isCorrect) {
		mAddTypeAutomaic.setEnabled(isCorrect);
		mAddTypeAutomaticNoRepeaterShade.setVisibility(isCorrect ? View.GONE : View.VISIBLE);
		mNoBeamTipView.setVisibility(isCorrect ? View.GONE : View.VISIBLE);
		
		mTvAddTypeRepeaterHasRepeater.setVisibility(isCorrect ? View.VISIBLE : View.GONE);
	}
	
	/*------------------------------------------------------------------------*/
	
	public interface OnAddDeviceSelectPopupWndListener {
		/**
		 * These three category callbacks are only invoked when the listener is non-null.
		 */
		public void OnSelectWirelessDevice();
		public void OnSelectSmartKits();
		public void OnSelectAccessories();
		
		/**
		 * Called after the popup has already switched to the smartlink panel.
		 */
		public void OnSelectSmartLink();
		public void OnSelectZink();
		public void OnSelectAutomatic();
		public void OnSelectRepeater();
	}
}
