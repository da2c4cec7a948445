/*
 * Backs a grid of media items grouped under day headers, with optional multi-selection. setItems
 * sorts the list by time text and numbers each distinct getYmdTime value as a section, in
 * first-seen order. getHeaderId returns that section, so items of one day share a header, which
 * bindHeader labels as today, yesterday or the date. A selectable adapter keeps selectedList;
 * toggleSelection, syncSelection and the remove methods update it, and bindItem reads it to draw
 * each check mark. Video cells fetch start and end times asynchronously to show a duration.
 */
package com.cydedex.ui.settings.gallery;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.adapter.HeaderGridAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class GalleryAdapter extends HeaderGridAdapter<MediaItem>
{
	protected final boolean selectable;
	protected List<MediaItem> selectedList = null;

	/**
	 * Static, so the counter is shared by every adapter instance; setItems resets it to 1 before
	 * numbering.
	 */
	private static int sectionIndex = 1;
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();

	public GalleryAdapter(Context context , boolean selectable) {
		// 调用父类带双item的构造函数
		super(context, null, R.layout.item_gallary_grid_header, R.layout.item_gallery_grid);

		this.selectable = selectable;
		if (selectable) {
			selectedList = new ArrayList<MediaItem>();
		}
	}

	public List<MediaItem> getSelectedItems() {
		// Returns null for a non-selectable adapter, so callers may use the result only when
		// selectable was true.
		return selectable ? selectedList : null;
	}

	/**
	 * item点击触发响应侦事件
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	public void toggleSelection(AdapterView<?> parent, View view, int position, long id) {
		if (selectable) {
			try
			{
				MediaItem media = getItem(position);
				// The current state is read from the cell's check-mark view, not from
				// selectedList. The two stay in step because bindItem sets the mark from the list.
				// Any exception is printed and swallowed.
				ImageView itemTag = (ImageView)view.findViewById(R.id.iv_item_select);

				if (itemTag.isSelected())
				{
					selectedList.remove(media);
					itemTag.setSelected(false);
				}
				else
				{
					selectedList.add(media);
					itemTag.setSelected(true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void removeItem(MediaItem item) {
		items.remove(item);
		if (selectable) {
			selectedList.remove(item);
		}

		notifyDataSetChanged();
	}

	public void removeItems(List<MediaItem> deleteList) {
		// Returns early when either list is empty. Unlike removeItem it does not call
		// notifyDataSetChanged, so the caller must refresh the grid.
		if (SystemUtils.isListEmpty(deleteList) || SystemUtils.isListEmpty(items)) {
			return;
		}

		for (MediaItem media : deleteList) {
			items.remove(media);
			if (selectable) {
				selectedList.remove(media);
			}
		}
	}

	@Override
	public void setItems(List<MediaItem> itemList)
	{
		// Sorts the caller's list in place. Sections follow first appearance: three items from
		// days A, A, B get sections 1, 1, 2. The selection is cleared after the new items are set.
		Collections.sort(itemList, new MediaTimeComparator());

		sectionIndex = 1;
		sectionMap.clear();

		ListIterator<MediaItem> it = itemList.listIterator();
		while (it.hasNext())
		{
			MediaItem item = it.next();
			String ymdTime = item.getYmdTime();

			if (!sectionMap.containsKey(ymdTime)) {
				item.setSection(sectionIndex);
				sectionMap.put(ymdTime, sectionIndex);
				sectionIndex++;
			} else {
				item.setSection(sectionMap.get(ymdTime));
			}
		}

		super.setItems(itemList);

		if (selectable) {
			selectedList.clear();
		}
	}

	/**
	 * 根据全选或刷选情况同步图片选择状态并刷新界面
	 */
	public void syncSelection(){
		if (selectable) {
			// Acts as a select-all toggle. With 3 items and 3 selected, the selection is cleared;
			// with 1 of 3 selected, all 3 become selected. It does not notify, so callers refresh
			// the grid.
			if (selectedList.size() == getCount()) {
				selectedList.clear();
			} else if (!SystemUtils.isListEmpty(items)) {
				selectedList.clear();

				for (MediaItem item : items)
				{
					selectedList.add(item);
				}
			}
		}
	}

	@Override
	public long getHeaderId(int position) {
		MediaItem item = items.get(position);
		return item.getSection();
	}

	@Override
	public void bindItem(ViewHolder holder, final MediaItem item, boolean loadInfo) {
		holder.setVisibility(R.id.iv_item_select, selectable ? View.VISIBLE : View.GONE);
		final View timeView = holder.findView(R.id.tv_video_time);
		// The tag records which item this recycled cell now shows. The async callback writes a
		// duration only if the tag still points to the same item.
		timeView.setTag(item);
		if (item.isVideo()) {
			// 视频文件
			holder.setVisibility(R.id.iv_video_icon, View.VISIBLE);
			holder.setVisibility(R.id.tv_video_time, View.VISIBLE);

			if (loadInfo) {
				holder.setText(R.id.tv_video_time, "");

				Logger.logInfoWithCaller();
				LocalPlayer.requestVideoInfo(item.mVideo, new LocalPlayer.VideoInfoCallback() {

					@Override
					public void onVideoInfo(boolean success, ClockTime startTime, ClockTime endTime) {
						if (success && timeView.getTag() == item) {
							String timeStr = "";
							int seconds  = endTime.getSeconds() - startTime.getSeconds();
							// Zero or negative durations display as 00:01. 125 seconds gives
							// 02:05, and 3725 seconds gives 01:02:05 because 3725 % 3600 is 125.
							if (seconds <= 0) {
								timeStr = String.format("%02d:%02d", 0, 1);
							} else if (seconds < 3600) {
								timeStr = String.format("%02d:%02d", (int)(seconds / 60), (int)(seconds % 60));
							} else {
								int mod  = seconds % 3600;
								timeStr = String.format("%02d:%02d:%02d", (int)(seconds / 3600), (int)(mod / 60), (int)(mod % 60));
							}
							holder.setText(R.id.tv_video_time, timeStr);
						}
					}
				});
			}
        } else if (item.isAlert()) { // 告警文件显示
			holder.setVisibility(R.id.iv_video_icon, View.VISIBLE);
			holder.setVisibility(R.id.tv_video_time, View.VISIBLE);
			holder.setText(R.id.tv_video_time, "test_alert");
		} else {
			holder.setVisibility(R.id.iv_video_icon, View.GONE);
			holder.setVisibility(R.id.tv_video_time, View.GONE);
		}
		
		ImageLoader.setViewImage(UrlUtils.toFileUrl(item.mPicture), (SimpleDraweeView)holder.findView(R.id.iv_item_image));
		
		if (selectable) {
			ImageView  itemTag = (ImageView)holder.findView(R.id.iv_item_select);
			itemTag.setSelected(selectedList.contains(item));
		}
	}

	/**
	 * Sort by date
	 */
	public class MediaTimeComparator implements Comparator<MediaItem> {
		@Override
		public int compare(MediaItem m1, MediaItem m2) {
			// The arguments are swapped and mTime is compared as decimal text, so larger strings
			// come first. For times with the same digit count this puts the newest first.
			String name1 = String.valueOf(m2.mTime);
			String name2 = String.valueOf(m1.mTime);

			return name1.compareTo(name2);
		}
	}

	@Override
	public void bindHeader(ViewHolder holder, MediaItem item) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		
		Calendar itemDay = Calendar.getInstance();
		itemDay.setTimeInMillis(item.mTime);
		
		int nowYear = now.get(Calendar.YEAR);
		int itemYear = itemDay.get(Calendar.YEAR);
		
		int nowDayOfYear = now.get(Calendar.DAY_OF_YEAR);
		int itemDayOfYear = itemDay.get(Calendar.DAY_OF_YEAR);
		
		// Today and yesterday are found by year plus day of year in the default time zone; other
		// days show the getYmdTime text.
		if (nowYear == itemYear && nowDayOfYear == itemDayOfYear) { // 今天
			holder.setTextRes(R.id.tv_header, R.string.today);
		} else if (nowYear == itemYear && nowDayOfYear == (itemDayOfYear + 1)) { // 昨天
			holder.setTextRes(R.id.tv_header, R.string.yesterday);
		} else {
			holder.setText(R.id.tv_header, item.getYmdTime());
		}
	}
}
