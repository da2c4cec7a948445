/*
 * Base for dialog fragments. A subclass supplies a layout id, and the base inflates it and looks
 * up an optional common_toolbar. onViewCreated then runs initData, initView, the ImmersionBar
 * setup and setListener in that order. When shown as a dialog, onStart makes the window
 * transparent and closeable by an outside touch, and stretches it to the full screen width or
 * height. The remaining helpers read typed values from the arguments Bundle, falling back to a
 * default or null when there are no arguments or no such key.
 */
package com.cydedex.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends DialogFragment {

	protected Activity mActivity;
	protected View mRootView;
	protected ImmersionBar mImmersionBar;

	protected Toolbar mToolBar;
	protected Window mWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(setLayoutId(), container, false);
		// Null when the layout has no view with this id; initImmersionBar then skips the title bar
		// setup.
		mToolBar = (Toolbar) mRootView.findViewById(R.id.common_toolbar);

		return mRootView;
	}

	protected abstract int setLayoutId();

	protected void initData(){

	}

	protected boolean isImmersionBarEnabled() {
		return true;
	}
	protected void initView() {}
	protected void setListener() {}

	protected boolean manualSetWidth() {
		return true;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initData();
		initView();
		if (isImmersionBarEnabled())
			initImmersionBar();
		setListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImmersionBar != null) {
			mImmersionBar.destroy();
		}
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		// The cast assumes the host context is an Activity; findActivityViewById depends on this
		// field.
		this.mActivity = (Activity) context;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		// getDialog is null when the fragment is embedded rather than shown as a dialog, so no
		// window changes apply.
		if (null == dialog) {
			return;
		}
		dialog.setCanceledOnTouchOutside(true);
		mWindow = dialog.getWindow();
		mWindow.setBackgroundDrawableResource(R.drawable.transparent);

		int width = 0;
		int height = 0;
		// From KitKat on, getRealMetrics reports the full physical display size, including system
		// bars, rather than the area available to the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			width = dm.widthPixels;
			height = dm.heightPixels;
		} else {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		android.view.WindowManager.LayoutParams params = mWindow.getAttributes();
		// Only one dimension is set: true stretches the width, false stretches the height, and the
		// other keeps its window default.
		if (manualSetWidth()) {
			params.width = width;
		} else {
			params.height = height;
		}
		mWindow.setAttributes(params);
	}

	protected void initImmersionBar() {
		mImmersionBar = ImmersionBar.with(this, getDialog());
		if (mToolBar != null) {
			mImmersionBar.titleBar(mToolBar).init();
		} else {
			mImmersionBar.init();
		}
	}

	protected boolean booleanFromArguments(String key, boolean def) {
		Bundle b = getArguments();
		if (null != b) {
			return b.getBoolean(key, def);
		}
		return def;
	}

	protected String stringFromArguments(String key) {
		Bundle b = getArguments();
		return b != null ? b.getString(key,null) : null;
	}

	protected int intFromArguments(String key, int def) {
		Bundle b = getArguments();
		if (null != b) {
			return b.getInt(key, def);
		}
		return def;
	}

	protected long longFromArguments(String key, long def) {
		Bundle b = getArguments();
		if (null != b) {
			return b.getLong(key, def);
		}
		return def;
	}

	protected <T extends Parcelable> T parcelableFromArguments(String key) {
		Bundle b = getArguments();
		if (null != b) {
			if (b.containsKey(key)) {
				return b.getParcelable(key);
			}
		}
		return null;
	}

	public <T extends Parcelable> ArrayList<T> parcelableArrayListFromArguments(String key) {
		Bundle b = getArguments();
		if (null != b) {
			if (b.containsKey(key)) {
				return b.getParcelableArrayList(key);
			}
		}
		return null;
	}

	protected <T extends Serializable> T serializeFromArguments(String key) {
		Bundle b = getArguments();
		if (null != b) {
			if (b.containsKey(key)) {
				return (T) b.getSerializable(key);
			}
		}
		return null;
	}

	protected <T extends View> T findActivityViewById(int id) {
		return mActivity.findViewById(id);
	}
}
