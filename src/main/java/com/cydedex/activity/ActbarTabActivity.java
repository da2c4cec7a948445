/*
 * Replaces the plain bar title with two tabs, with index 0 for the left tab and index 1 for the
 * right. onCreateActionBar inflates the tab layout, keeps its controls in fields, selects the left
 * tab, and wires both tabs to the shared listener. The overridden onActbarClick turns tab clicks
 * into onTabClick calls carrying the index and passes every other id to the parent dispatch. The
 * right-button setters work directly on the stored button whenever STYLE_RBTN is set.
 */
package com.cydedex.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;

/**
 * 带ActionBar和TAB标签的Activity。
 */
public abstract class ActbarTabActivity extends ActbarActivity {
	protected TextView tabLeft;
	protected TextView tabRight;
	protected TextView titleView;
	protected View leftButton;
	protected View rightButton;

	public void setTabTexts(int lId, int rId) {
		// The tab fields are filled in onCreateActionBar, so this method needs setContentView to
		// have run first.
		tabLeft.setText(lId);
		tabRight.setText(rId);
	}
	
	public void setTabSelected(int sel){
		// 0 selects the left tab and 1 selects the right one; any other value deselects both.
		tabLeft.setSelected(sel == 0);
		tabRight.setSelected(sel == 1);
	}
	
	@Override
	void onActbarClick(View view) {
		switch (view.getId()) {
		case R.id.ctrl_tab_left:
			onTabClick(view, 0);
			break;
		case R.id.ctrl_tab_right:
			onTabClick(view, 1);
			break;
		default:
			super.onActbarClick(view);
			break;
		}
	}

	@Override
	protected View onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
		View root = inflater.inflate(R.layout.layout_actionbar_tab, container, false);
        root.setBackgroundResource(R.color.actbar_bg_light);
	
		leftButton = root.findViewById(R.id.ctrl_left);
		rightButton = root.findViewById(R.id.ctrl_right);
		titleView = (TextView) root.findViewById(R.id.ctrl_title);
		tabLeft = (TextView) root.findViewById(R.id.ctrl_tab_left);
		tabRight = (TextView) root.findViewById(R.id.ctrl_tab_right);
		
		leftButton.setBackgroundResource(R.drawable.selector_image_back_white);
        leftButton.setOnClickListener(onActbarClickListener);
		
		titleView.setVisibility(View.GONE);
		tabLeft.setSelected(true);
		tabLeft.setVisibility(View.VISIBLE);
		tabLeft.setBackgroundResource(R.drawable.btn_act_tab_1);
		tabLeft.setOnClickListener(onActbarClickListener);
		tabRight.setVisibility(View.VISIBLE);
		tabRight.setBackgroundResource(R.drawable.btn_act_tab_2);
		tabRight.setOnClickListener(onActbarClickListener);
		
		// Only STYLE_RBTN shows the right button here; unlike the parent, STYLE_OVERLAP alone
		// leaves it hidden.
		if ((mStyle & STYLE_RBTN) != 0) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(onActbarClickListener);
		} else {
			rightButton.setVisibility(View.GONE);
		}
		
		return root;
	}

	/**
	 * 用于响应标签被点击。
	 * @param tabId
	 */
	protected abstract void onTabClick(View view, int tabId);

	/**
	 * 设置R按钮图标
	 */
	@Override
	public void setRBtnDrawable(int res) {
		if ((mStyle & STYLE_RBTN) != 0) {
			// An ImageView gets the resource as its image, and any other view type gets it as its
			// background.
			if (rightButton instanceof ImageView)
				((ImageView)rightButton).setImageResource(res);
			else
				rightButton.setBackgroundResource(res);
		}
	}

	/**
	 * 设置R按钮有效性
	 */
	@Override
	public void setRBtnEnabled(boolean enabled){
		if ((mStyle & STYLE_RBTN) != 0) {
            rightButton.setEnabled(enabled);
		}
	}
	
	/**
	 * 设置R按钮可见性
	 */
	@Override
	public void setRBtnVisibility(int visible){
		if ((mStyle & STYLE_RBTN) != 0) {
            rightButton.setVisibility(visible);
		}
	}
}
