/*
 * Full-screen popup offering take photo, choose photo and cancel. The take and choose clicks go to
 * the listener the caller passes in, and every click, including cancel, dismisses the popup
 * afterwards.
 */
package com.cydedex.face;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cydedex.R;

/**
 *	当用户点击人脸档案人头像，
 *	所出现的popwindow
 */
public class FaceProfilePopupWindow extends PopupWindow implements View.OnClickListener {

	private View contentView;
	private LinearLayout takePhotoButton;
	private LinearLayout choosePhotoButton;
	private LinearLayout cancelButton;
	private View.OnClickListener clickListener;
	
	
	
	/**
	 * The listener is stored before the buttons are wired, so all forwarded clicks reach the
	 * caller's handler.
	 */
	public FaceProfilePopupWindow(Context context,View.OnClickListener clickListener) {
		super(context);
		this.clickListener = clickListener;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.face_dectect_profile_popwindow, null);	
		
		takePhotoButton = contentView.findViewById(R.id.ll_take_photo);
		choosePhotoButton = contentView.findViewById(R.id.ll_choose_photo);
		cancelButton = contentView.findViewById(R.id.ll_cancel);
		
		takePhotoButton.setOnClickListener(this);
		choosePhotoButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		this.setContentView(contentView);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
	}


	@Override
	public void onClick(View v) {
		
		// Only the two photo buttons are forwarded; the dismiss after the switch applies to every
		// button.
		switch (v.getId()) {
			case R.id.ll_choose_photo:
				clickListener.onClick(v);
				break;
			case R.id.ll_take_photo:
				clickListener.onClick(v);
				break;
			default:
				break;
		}
		
		this.dismiss();
	} 
	
	
   
   
}
