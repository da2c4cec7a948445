/*
 * A drop-down popup that lists scene modes below an anchor view and extends to the bottom of the
 * screen. show() builds the PopupWindow only when none exists. The dismiss listener and a failed
 * show both reset mPopupWnd to null, so the next show builds a fresh window. Tapping the
 * background or Cancel only dismisses. Done first reports cType, cDesc, deviceId and deviceName to
 * the filter listener, if one exists, and then dismisses. Tapping a row either applies that mode
 * and marks it as the single selection, or, for type 1001, launches SceneModeActivity; it closes
 * the popup in both cases.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.scene.SceneModeActivity;

import java.util.ArrayList;
import java.util.List;

public class ModePopupWnd implements View.OnClickListener
{
	private ListView mListView;
	private TextView mTvtAlarmFilterTitle;
	private View mParentView;
	private View mCurrentView;
	private Context mContext;
	private PopupWindow mPopupWnd;
	private View mBackground;
	private TextView tvCancel;
	private TextView tvDone;
	private String mDeviceId="";
	private String mPassiveId="";
	private OnFilterListener mOnFilterListener;
	private List<ModeInfo> modeInfoList = new ArrayList<>();
	private Fragment fragment;

	private String deviceId="";
	private String cType = "";
	private String cDesc = "";
	private String deviceName;
	private ModeAdapter mModeAdapter = null;
	public interface OnFilterListener
	{
		void onFilterResult(String type,String desc,String deviceId,String deviceName);
		void onDismiss();
	}

	/**
	 * The raw list is stored as List<ModeInfo>. The adapter keeps the same reference, so selection
	 * flags are written into the caller's ModeInfo objects.
	 */
	public ModePopupWnd(Context context, View pareView, List modeList, Fragment fragment)
	{
		mContext = context;
		mParentView = pareView;
		modeInfoList = modeList;
		this.fragment = fragment;
		initView();
	}

	private void initView()
	{
		// Inflated with no root, so the layout's own root params are ignored. The PopupWindow sets
		// the size.
		mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_mode, null);
		mBackground = mCurrentView.findViewById(R.id.event_filter_background);
		mBackground.setOnClickListener(this);
		mDeviceId = deviceId;

		mTvtAlarmFilterTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_title);
		mListView = (ListView) mCurrentView.findViewById(R.id.mode_list);
		mModeAdapter = new ModeAdapter(mContext, modeInfoList);

		mListView.setAdapter(mModeAdapter);

		tvCancel = (TextView) mCurrentView.findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(this);
		tvDone = (TextView) mCurrentView.findViewById(R.id.tv_done);
		tvDone.setOnClickListener(this);
	}

	public void dismiss()
	{
		if (mPopupWnd != null && mPopupWnd.isShowing())
		{
			mPopupWnd.dismiss();
		}
	}

	public boolean isShowing()
	{
		return mPopupWnd != null && mPopupWnd.isShowing();
	}



	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			// Background and Cancel fall through to the same branch and dismiss without calling
			// onFilterResult.
			case R.id.event_filter_background:
			case R.id.tv_cancel:
				if (mPopupWnd != null && mPopupWnd.isShowing())
				{
					mPopupWnd.dismiss();
				}
				break;
			case R.id.tv_done:
				if(mOnFilterListener!=null){
					// Runs before dismiss, so onFilterResult reaches the listener before onDismiss
					// does.
					mOnFilterListener.onFilterResult(cType,cDesc,deviceId,deviceName);
				}
				if (mPopupWnd != null && mPopupWnd.isShowing())
				{
					mPopupWnd.dismiss();
				}

				break;
		}
	}

	public void show()
	{
		// While a window exists this does nothing, so calling show twice does not stack popups.
		if (mPopupWnd == null && mParentView != null)
		{
			int[] location = new int[2];
			mParentView.getLocationOnScreen(location);
			// The window starts at the anchor's bottom edge. For example, a 1920 px screen with an
			// anchor at y 200 and 120 px tall gives a height of 1920 - 320 = 1600 px.
			location[1] += mParentView.getHeight();
			int wndHeight = DisplayUtils.getScreenHeight(mContext) - location[1];

			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = wndHeight;


			mPopupWnd = new PopupWindow(mCurrentView, width, height);
			// Focusable so the window takes key input, including the back key that dismisses it.
			mPopupWnd.setFocusable(true);
			mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
			mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener()
			{

				@Override
				public void onDismiss()
				{
					if(mOnFilterListener!=null){
						mOnFilterListener.onDismiss();
					}
					// Cleared here so a later show() builds a new window instead of returning
					// early.
					mPopupWnd = null;

				}
			});
			// Showing throws if the anchor's window is no longer attached; the error is printed
			// and the window dropped so a later show builds a fresh one.
			try{
				mPopupWnd.showAsDropDown(mParentView);
			}catch (Exception e){
				e.printStackTrace();
				mPopupWnd = null;
			}

		}
	}

	class ModeAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mInflater;
		private List<ModeInfo> mList = new ArrayList<>();

		public ModeAdapter(Context context, List<ModeInfo> list)
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			setList(list);
		}

		@Override
		public int getCount()
		{
			// getCount and getItem return 0 and null when SystemUtils.isListEmpty reports mList as
			// empty.
			if (!SystemUtils.isListEmpty(mList))
				return mList.size();
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			if (!SystemUtils.isListEmpty(mList))
				return mList.get(position);
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		public List<ModeInfo> getList()
		{
			return mList;
		}

		public void setList(List<ModeInfo> list)
		{
			// An empty input keeps the current list. Otherwise clear() empties the previous list
			// object, which after an earlier setList is the caller's list, and the new list is
			// then stored without copying.
			if (SystemUtils.isListEmpty(list))
			{
				return;
			}
			mList.clear();
			mList = list;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent)
		{
			final ModeInfo item = (ModeInfo) getItem(pos);

			// Reuses recycled rows and rebinds every field each time, because a recycled row still
			// holds its previous item's state.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_new_mode, parent, false);
			}

			bindView(convertView, item, pos);

			return convertView;
		}

		private void bindView(View view, final ModeInfo item, final int pos)
		{
			ImageView iv_mode_icon = (ImageView)view.findViewById(R.id.iv_mode_icon);
			if(item.mode_type == 0){//arm
				iv_mode_icon.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
			}else if(item.mode_type == 1){//disarm
				iv_mode_icon.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
			}else if(item.mode_type == 1001){//set
				iv_mode_icon.setImageResource(R.drawable.icon_system_settings);
			}else{//custom
				iv_mode_icon.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
			}


			ImageView iv_select = (ImageView)view.findViewById(R.id.iv_select);
			iv_select.setVisibility(item.isSelect?View.VISIBLE:View.INVISIBLE);
			iv_select.setSelected(item.isSelect);

			TextView tv_mode_name = (TextView)view.findViewById(R.id.tv_mode_name);
			tv_mode_name.setText(item.mode_name);

			LinearLayout ll_line = (LinearLayout)view.findViewById(R.id.ll_line);
			// Hides the divider only on the last row, and only when there are at least three rows.
			// With 2 rows the last row (pos 1) keeps it; with 4 rows, pos 3 hides it.
			if(pos > 1 && pos == mList.size()-1){
				Logger.logInfo("pos="+pos);
				ll_line.setVisibility(View.GONE);
			}else{
				ll_line.setVisibility(View.VISIBLE);
			}



			View layoutMode = view.findViewById(R.id.ll_mode);
			// The listener is set again on each bind, so the captured pos and item follow the row
			// a recycled view now shows.
			layoutMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.logInfo("mode pop:"+pos);
					int mode_type = item.mode_type;
					if(mode_type!=1001){
						LoginManager.updateModeSchedule( mode_type, -1, null);
						// Single selection: only the tapped index gets isSelect true, and
						// notifyDataSetChanged redraws the check marks.
						for (int i = 0; i <mList.size() ; i++) {
							if(i== pos){
								mList.get(i).isSelect = true;
							}else{
								mList.get(i).isSelect = false;
							}
						}
						notifyDataSetChanged();
					}else{
						// Type 1001 opens the settings screen through the fragment with request
						// code 10001 and leaves the selection unchanged.
						SceneModeActivity.launch(fragment , mContext , 10001 );
					}

					// Calls the outer popup's dismiss, which closes the window in both branches.
					dismiss();
				}
			});



		}


	}
}
