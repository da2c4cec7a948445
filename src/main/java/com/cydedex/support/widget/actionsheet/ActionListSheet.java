/*
 * Shows a bottom sheet dialog with a column of action rows and a separate cancel row beneath them.
 * Builder puts the cancel title, the action titles and the cancelable flag into the argument
 * Bundle, then creates the fragment, attaches the listener and shows it under a tag. initView
 * builds the rows from those arguments. A click turns the row id back into a title index, records
 * whether cancel was pressed and dismisses; onDismiss then reports that flag. The listener lives
 * only on the instance and is not stored in the arguments.
 */
package com.cydedex.support.widget.actionsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment;
import com.cydedex.support.util.AppUtils;

/**
 * 仿ios ActionSheet的fragmentDialog</br>
 */
public class ActionListSheet extends BaseFragment implements View.OnClickListener
{

	/**
	 * onOtherButtonClick receives the zero-based position in the array given to
	 * setOtherButtonTitles. onDismiss gets false only after an action row click, and true for the
	 * cancel row or any other dismissal.
	 */
	public static interface ActionSheetListener
	{

		/**
		 * 
		 * @param index
		 *            index
		 */
		public void onOtherButtonClick(int index);

		/**
		 * 
		 * @param cancel
		 *            whether it is canceled
		 */
		public void onDismiss(boolean cancel);

	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager)
	{
		return new Builder(context, fragmentManager);
	}

	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";

	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";

	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

	/**
	 * Set only through Builder.show, so a fragment recreated from its arguments alone has no
	 * listener.
	 */
	private ActionSheetListener mListener;

	private LinearLayout itemContainer;

	/**
	 * Starts true, so a dismissal with no row click reports a cancel.
	 */
	private boolean mCancel = true;

	/**
	 * Action rows take the ids above this one, 100 + 1 + i; for example, the third title (i = 2)
	 * gets id 103.
	 */
	private final int CANCEL_BUTTON_ID = 100;

	private void createItems()
	{
		String[] otherButtonTitles = getOtherButtonTitles();
		// With no title array, only the cancel row is built.
		if (otherButtonTitles != null)
		{
			for (int i = 0; i < otherButtonTitles.length; i++)
			{
				TextView itemTextView = new TextView(getActivity());
				itemTextView.setGravity(Gravity.CENTER);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				itemTextView.setHeight((int) getResources().getDimensionPixelSize(R.dimen.action_bar_height));
				itemTextView.setLayoutParams(layoutParams);
				itemTextView.setId(CANCEL_BUTTON_ID + 1 + i);
				itemTextView.setOnClickListener(this);
				// The background depends on the row's position, so the group reads as one rounded
				// block.
				itemTextView.setBackgroundDrawable(getOtherButtonBg(otherButtonTitles.length, i));
				itemTextView.setText(otherButtonTitles[i]);
				itemContainer.addView(itemTextView);
			}
		}
		TextView cancelTextView = new TextView(getActivity());
		cancelTextView.setGravity(Gravity.CENTER);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		cancelTextView.setHeight((int) getResources().getDimensionPixelSize(R.dimen.action_bar_height));
		cancelTextView.setLayoutParams(layoutParams);
		cancelTextView.getPaint().setFakeBoldText(true);
		cancelTextView.setId(CANCEL_BUTTON_ID);
		// The cancel row always uses the single-button background, and the stored title or else the R.string.cancel text.
		cancelTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_single));
		String cancelButtonTitle = getCancelButtonTitle();
		if (cancelButtonTitle != null)
		{
			cancelTextView.setText(cancelButtonTitle);
		}
		else
		{
			cancelTextView.setText(R.string.cancel);
		}
		cancelTextView.setOnClickListener(this);
		// The same x12 dimension sets the gap above the cancel row and the padding around the
		// whole container.
		int x12 = (int) getResources().getDimension(R.dimen.x12);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = x12;
		itemContainer.addView(cancelTextView, params);
		itemContainer.setPadding(x12, x12, x12, x12);
	}

	private String getCancelButtonTitle()
	{
		return getArguments().getString(ARG_CANCEL_BUTTON_TITLE);
	}

	private boolean getCancelableOnTouchOutside()
	{
		return getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE);
	}

	/**
	 * Picks the background by row count and position: a lone row uses single, the first uses top,
	 * the last uses bottom and the rest use middle. For example, with count 4, index 0 is top, 1
	 * and 2 are middle and 3 is bottom.
	 */
	private Drawable getOtherButtonBg(int count, int index)
	{
		switch (count)
		{
			case 1:
				return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_single);
			case 2:
				if (index == 0)
				{
					return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_top);
				}
				else
				{
					if (index == 1)
					{
						return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_bottom);
					}
					return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_middle);
				}
			default:
				// A count below 1 lands here and gets middle, but createItems never calls this
				// when the array is empty.
				if (count > 2)
				{
					if (index == 0)
					{
						return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_top);
					}
					else if (index == count - 1)
					{
						return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_bottom);
					}
					return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_middle);
				}
				else
				{
					return getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_middle);
				}
		}
	}

	private String[] getOtherButtonTitles()
	{
		return getArguments().getStringArray(ARG_OTHER_BUTTON_TITLES);
	}

	@Override
	protected void initView()
	{
		super.initView();
		// The layout from setLayoutId must contain item_container, or the cast and addView calls
		// fail.
		itemContainer = (LinearLayout) mRootView.findViewById(R.id.item_container);
		createItems();
	}

	@Override
	public void onClick(View view)
	{
		// Undoes the id scheme: id 103 gives 103 - 100 - 1 = 2.
		if (view.getId() != 100 && mListener != null)
		{
			mListener.onOtherButtonClick(view.getId() - CANCEL_BUTTON_ID - 1);
		}
		// Set before dismiss so that onDismiss reports the right value.
		mCancel = view.getId() == 100;
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (mListener != null)
		{
			mListener.onDismiss(mCancel);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Applied on every start, placing the window at the bottom with the BottomDialog enter and
		// exit animations.
		mWindow.setGravity(Gravity.BOTTOM);
		mWindow.setWindowAnimations(R.style.BottomDialog);
	}

	public static class Builder
	{

		private Context mContext;

		private FragmentManager mFragmentManager;

		private String mCancelButtonTitle;

		private String[] mOtherButtonTitles;

		private boolean mCancelableOnTouchOutside;

		private ActionSheetListener mListener;

		/**
		 * Used when setTag is not called.
		 */
		private String mTag = "actionSheet";

		public Builder(Context context, FragmentManager fragmentManager) {
			this.mContext = context;
			this.mFragmentManager = fragmentManager;
		}

		/**
		 * Null titles are stored as-is; the fragment then falls back to R.string.cancel or builds
		 * no action rows.
		 */
		public Bundle prepareArguments()
		{
			Bundle bundle = new Bundle();
			bundle.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			bundle.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			return bundle;
		}

		/**
		 * 设置取消按钮的标题
		 */
		public Builder setCancelButtonTitle(int cancelButtonTitle)
		{
			return setCancelButtonTitle(AppUtils.getStringById(cancelButtonTitle));
		}

		public Builder setCancelButtonTitle(String cancelButtonTitle)
		{
			this.mCancelButtonTitle = cancelButtonTitle;
			return this;
		}

		/**
		 * 是否能通过点击屏幕其他任何地方取消dialog 默认为:false
		 */
		public Builder setCancelableOnTouchOutside(boolean cancelableOnTouchOutside)
		{
			this.mCancelableOnTouchOutside = cancelableOnTouchOutside;
			return this;
		}

		public Builder setListener(ActionSheetListener listener)
		{
			this.mListener = listener;
			return this;
		}

		/**
		 * 设置其他按钮的标题
		 */
		public Builder setOtherButtonTitles(String... otherButtonTitles)
		{
			this.mOtherButtonTitles = otherButtonTitles;
			return this;
		}

		public Builder setTag(String tag)
		{
			this.mTag = tag;
			return this;
		}

		public ActionListSheet show()
		{
			// The Bundle becomes the fragment's arguments; the listener and cancelable flag are
			// set directly on the instance afterwards.
			ActionListSheet fragment = (ActionListSheet) ActionListSheet.instantiate(mContext, ActionListSheet.class.getName(), prepareArguments());
			fragment.setListener(mListener);
			// The Builder's touch-outside flag is passed to setCancelable.
			fragment.setCancelable(mCancelableOnTouchOutside);
			fragment.show(mFragmentManager, mTag);
			return fragment;
		}
	}

	@Override
	protected int setLayoutId()
	{
		return R.layout.action_sheet_voice_msg;
	}

	private void setListener(ActionSheetListener listener)
	{
		this.mListener = listener;
	}
}
