/*
 * Shows one device's channels as a single-row grid that scrolls sideways, with one thumbnail cell
 * per channel. setDevice sets each column to the view's inner width divided by mShowCount and
 * makes the grid as wide as all columns together. It then gives an adapter the channel indexes 0
 * to count-1. A tap on a cell, or a call to setSelIndex, goes through innerSelIndex, which stores
 * the selection, redraws the cells so the marker moves, and calls the listener. A show count read
 * from attributes or passed to setShowCount only takes effect the next time setDevice measures the
 * columns.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.cydedex.R;
import com.cydedex.adapter.CommonAdapter;
import com.cydedex.adapter.ViewHolder;
import com.cydedex.data.DeviceItem;
import com.cydedex.util.DeviceThumbnails;
import com.cydedex.support.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView like. But Horizontal scroll, and only one row.
 */
public class ScrollGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener {

	/**
	 * Callback select.
	 */
	public interface OnSelectListener {
		/**
		 * fromUser is true when a grid cell was tapped (onItemClick) and false when the change
		 * came from setSelIndex.
		 */
		public void onSelected(int position , boolean fromUser);
	}

	/**
	 * Callback select listener.
	 */
	protected OnSelectListener mListener;

	/**
	 * Image loader.
	 */
	protected ImageLoader mImageLoader = null;

	/**
	 * Adapter.
	 */
	protected ListAdapter mGridAdapter = null;

	/**
	 * Data list.
	 */
	protected GridView mGridList = null;

	/**
	 * How many images can show in one interface.
	 */
	protected int mShowCount = 4;

	/**
	 * The width of column.
	 */
	protected int mColumnWidth = -1;

	/**
	 * Need layout again because the display change.
	 */
	private boolean mNeedLayout = true;

	/**
	 * Selected position.
	 */
	protected int mSelIndex = -1;

	/**
	 * Device item.
	 */
	protected DeviceItem mDeviceItem = null;

	public ScrollGridView(Context context) {
		super(context);

		init(context,null);
	}

	public ScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context,attrs);
	}

	public ScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context,attrs);
	}

	/**
	 * Init
	 * @param context
	 * @param attrs	attributes
	 */
	private void init(Context context,AttributeSet attrs)
	{
		mImageLoader = new ImageLoader();

		setHorizontalScrollBarEnabled(false);

		// Inflating with a null root means the inflated view gets its layout params from the
		// addView call at the end of init.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_scroll_gridview,null);

		mGridList = (GridView) view.findViewById(R.id.grid_voice_list);
		mGridList.setOnItemClickListener(this);

		if (attrs != null) {
			TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.cydedex);
			try
			{
				// setShowCount ignores values outside 1 to 255, so an out-of-range attribute keeps
				// the default of 4.
				setShowCount(ta.getInteger(R.styleable.cydedex_showCount, mShowCount));
			}
			finally
			{
				// Recycling in finally returns the typed array even if reading the attribute
				// throws.
				ta.recycle();
			}
		}

		// The width is wrap-content so the child can grow to the grid's full width, which gives
		// the scroll view room to scroll.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);

		addView(view,lp);
	}

	/**
	 * Update the selected position and notify the listener.
	 *
	 * @param position
	 * @param fromUser
	 */
	private void innerSelIndex(int position,boolean fromUser)
	{
		// Negative positions and a repeat of the current selection are ignored: there is no redraw
		// and no callback. There is no upper bound check here.
		if ( position >= 0 && mSelIndex != position )
		{
			mSelIndex = position;

			// The redraw makes every cell compare itself with the new mSelIndex again in bindView.
			if ( mGridAdapter != null && mGridAdapter instanceof ChannelAdapter) {
				((ChannelAdapter)mGridAdapter).notifyDataSetChanged();
			}

			if ( mListener != null )
			{
				mListener.onSelected(mSelIndex,fromUser);
			}
		}
	}

	/**
	 * 获取显示宽度
	 *
	 * @return
	 */
	private int measureViewWidth() {

		int width = getWidth();
		// getWidth() is 0 before the first layout pass, so the screen width is used instead.
		if ( width <= 0 )
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();

			width = dm.widthPixels;
		}

		return width;
	}

	/**
	 * Get selected position.
	 *
	 * @return
	 */
	public int getSelIndex() {
		return mSelIndex;
	}

	/**
	 * Measure column width.
	 *
	 * @return
	 */
	protected int measureColumnWidth() {
		if ( mNeedLayout || mColumnWidth <= 0 )
		{
			int width = measureViewWidth();
			// Example: width 1080, padding 20 on each side, mShowCount 4 gives (1080 - 40) / 4 =
			// 260 pixels per column.
			mColumnWidth = (width - getPaddingLeft() - getPaddingRight())/mShowCount;
			mNeedLayout = false;
		}
		return mColumnWidth;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		innerSelIndex(position,true);
	}

	/**
	 * Set device
	 *
	 * @param item
	 */
	public void setDevice(DeviceItem item) {
		// A null item is ignored, and an item equal to the current device skips the rebuild.
		if (item == null || item.equals(mDeviceItem) ) {
			return;
		}

		int count = item.getChannelCount();

		int columnWidth = measureColumnWidth();

		/*
		 * 计算此控件空间的宽度
		 */
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(count,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// This replaces the width given to the constructor. For example, 8 channels at 260 pixels
		// give a grid 2080 pixels wide.
		lp.width = columnWidth * count;

		mGridList.setLayoutParams(lp);
		mGridList.setColumnWidth(columnWidth);
		// One column per channel keeps all cells in a single row.
		mGridList.setNumColumns(count);

		// The device is stored before the adapter updates, so bindView loads thumbnails for the
		// new device.
		mDeviceItem = item;

		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			list.add(i);
		}

		// The first call creates and attaches the adapter. Later calls only swap its list and
		// refresh it.
		if (mGridAdapter == null) {
			mGridAdapter = new ChannelAdapter(this, getContext(), list);
			mGridList.setAdapter(mGridAdapter);
		} else if (mGridAdapter instanceof ChannelAdapter) {
			((ChannelAdapter) mGridAdapter).setList(list);
			((ChannelAdapter) mGridAdapter).notifyDataSetChanged();
		}
	}

	/**
	 * Set listener.
	 *
	 * @param listener
	 */
	public void setOnSelectListener(OnSelectListener listener)
	{
		mListener = listener;
	}

	/**
	 * Set selected position.
	 *
	 * @param position
	 */
	public void setSelIndex(int position)
	{
		// Any exception from innerSelIndex, including one thrown by the listener, is printed and
		// swallowed.
		try
		{
			innerSelIndex(position,false);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * How many images can be shown on one interface.
	 *
	 * @param num
	 */
	public void setShowCount(int num)
	{
		// Values that are out of range or unchanged leave mNeedLayout as it is.
		if ( 1 <= num && num <= 255 )
		{
			if ( mShowCount != num )
			{
				mShowCount = num;

				mNeedLayout = true;
			}
		}
	}

	/**
	 * A simple adapter.
	 */
	class ChannelAdapter extends CommonAdapter<Integer>
	{
		/**
		 * The owning view is kept so each bind reads the current mDeviceItem and mSelIndex.
		 */
		final ScrollGridView gridView;
		public ChannelAdapter(ScrollGridView gridView,Context context,List list) {
			super(context, list, R.layout.grid_channel_item);
			this.gridView = gridView;
		}

		@Override
		public void bindView(ViewHolder holder ,Integer item ,Integer position) {
			// The holder's state value, not the item, is what is shown one-based as the title and
			// compared with mSelIndex. The item is passed on to the thumbnail load.
			int state = holder.getState();

			DeviceThumbnails.loadThumbnail((ImageView) holder.getView(R.id.img_show),gridView.mDeviceItem,item);

			holder.setText2(R.id.tv_title,String.valueOf(state+1));

			// Only the cell whose state equals mSelIndex shows the marker; every other cell hides
			// it with GONE.
			holder.setVisibility2(R.id.img_is_sel,state == gridView.mSelIndex ? View.VISIBLE : View.GONE);
		}
	}
}
