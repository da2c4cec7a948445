/*
 * Shows seven check boxes for a repeat bit mask in a full-width dialog anchored to the bottom, and
 * reports the edited mask through OnRepeatSelectListener. The constructor stores the initial mask;
 * onCreate inflates the layout, sets the boxes from the mask and binds the buttons. Confirm
 * rebuilds the mask from the boxes before calling the listener, while Cancel only closes the
 * dialog.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.cydedex.R;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;

public class RepeatDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Initial mask; only bits 0 to 6 are shown, so any higher bits are dropped when Confirm
	 * rebuilds the mask.
	 */
	private int repeatMask ;
	private OnRepeatSelectListener listener;
	ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	
	
	public interface OnRepeatSelectListener{
		void onRepeatSelected(int mask); 
	}

	public RepeatDialog(Context context, int mask, OnRepeatSelectListener listener) {
		super(context, R.style.Theme_Light_NoTitle_Dialog);
		// Negative values are clamped to 0, which leaves every box unchecked.
		if(mask < 0)mask=0;
		this.repeatMask = mask;
		this.listener = listener;
	}
	
	public void bindClickListeners() {
		findViewById(R.id.mTvCancel).setOnClickListener(this);
		findViewById(R.id.mTvConfirm).setOnClickListener(this);
	}
	
	public void initCheckBoxes() {
		CheckBox checkBox1 = (CheckBox) findViewById(R.id.mCheckBox1);
		CheckBox checkBox2= (CheckBox) findViewById(R.id.mCheckBox2);
		CheckBox checkBox3 = (CheckBox) findViewById(R.id.mCheckBox3);
		CheckBox checkBox4= (CheckBox) findViewById(R.id.mCheckBox4);
		CheckBox checkBox5 = (CheckBox) findViewById(R.id.mCheckBox5);
		CheckBox checkBox6= (CheckBox) findViewById(R.id.mCheckBox6);
		CheckBox checkBox0= (CheckBox) findViewById(R.id.mCheckBox0);
		// Cleared first so that repeated calls do not append a second set of boxes.
		checkBoxes.clear();
		checkBoxes.add(checkBox0);
		checkBoxes.add(checkBox1);
		checkBoxes.add(checkBox2);
		checkBoxes.add(checkBox3);
		checkBoxes.add(checkBox4);
		checkBoxes.add(checkBox5);
		checkBoxes.add(checkBox6);

		// Bit i of the mask corresponds to the i-th check box
		for(int i=0;i<checkBoxes.size();i++){
			boolean bset = SystemUtils.isBitSet(repeatMask, i);
			checkBoxes.get(i).setChecked(bset);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mTvCancel:
			dismiss();
			break;
		case R.id.mTvConfirm:
			dismiss();
			int repeatMask = 0;
			// Example: boxes 0 and 2 checked give 1 | 4 = 5; with no boxes checked, 0 is still
			// passed to the listener.
			for (int i=0;i<7;i++){
				if (checkBoxes.get(i).isChecked())
					repeatMask =(int) (repeatMask | (1L << i));
			}
			// The dialog is dismissed before the listener runs, and the listener must not be null.
			listener.onRepeatSelected(repeatMask);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_cruise_repeat);
		Window window = getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		window.setGravity(Gravity.BOTTOM);
		// Both calls come after setContentView because findViewById needs the inflated layout.
		initCheckBoxes();
		bindClickListeners();
	}
	
}
