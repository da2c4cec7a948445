/*
 * Shows all stored media in a grid and opens each item in a player or a browser. Every resume
 * queries MediaDao, replaces the adapter's items and refreshes the options menu. Its single edit
 * entry, id 2, is visible only when the adapter has items, and it launches GalleryEditActivity. A
 * 327 event removes its MediaItem from the grid. createView must run before initViews, because
 * initViews reads rootView.
 */
package com.cydedex.ui.settings.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.BaseDaoManager.OnListLoadListener;
import com.cydedex.session.MediaDao;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.ClipPlayFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class GalleryFragment extends BaseFragment2
		implements AdapterView.OnItemClickListener
{
	private GridView       gridView;
	private View           rootView;
	private GalleryAdapter adapter;

	private boolean isAdapterEmpty() {
		// A null adapter counts as not empty, so the edit entry is shown before the views exist.
		return (adapter != null) ? adapter.isEmpty() : false;
	}

	private void updateOptionsMenu() {
		setRightEnabled(!isAdapterEmpty());

		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Makes onPrepareOptionsMenu run again, so the edit entry's visibility follows the new
			// item count.
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected void initViews()
	{
		setTitle(R.string.txt_gallery);

		gridView = (GridView) rootView.findViewById(R.id.lv_gallery_list);

		// 自定义布局
		setCustomView(gridView);

		adapter = new GalleryAdapter(getActivity(), false);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// menu item id 2: edit
		MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE,getString(R.string.edit));
		item.setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.toggleSelection(parent, view, position, id);

		MediaItem item = adapter.getItems().get(position);
		// Items whose mType is 3 open in ClipPlayFragment. Any other type opens
		// MediaBrowseActivity with the whole list and the tapped position.
		if (item.mType == 3) {
			// 视频文件播放
			Logger.logInfo("position = " + position);
			pushFragment(ClipPlayFragment.newInstance(adapter.getItems().get(position)));
		} else {
			// 图片显示操作
			MediaBrowseActivity.startWithList(getActivity(), adapter.getItems(), position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		List<MediaItem>    medias = adapter.getItems();
		switch (item.getItemId())
		{
		case 2:
			// With an empty or null list the case falls through to the superclass handler instead
			// of opening the editor.
			if (medias != null && medias.size() > 0) {
				startActivity(new Intent(getActivity(), GalleryEditActivity.class));
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(2).setVisible(!isAdapterEmpty());

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// load media
		MediaDao dao = MediaDao.getInstance();
		if (dao != null) {
			dao.queryAll(new OnListLoadListener<MediaItem>() {
				@Override
				public void onResult(List<MediaItem> mediaItems) {
					if (mediaItems != null) {
						adapter.setItems(mediaItems);
						adapter.notifyDataSetChanged();
					}

					// Runs even when the query returns null, so the menu follows the current
					// adapter state after every load.
					updateOptionsMenu();
				}
			});
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		// inflate layouts
		rootView = inflater.inflate(R.layout.fragment_events_gallery, container, false);

		return rootView;
	}

	@Override
	protected boolean shouldInitOnCreate() {
		return true;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	protected void handleEvent(EventMessage event)
	{
		super.handleEvent(event);

		if (event.what == 327)
		{//媒体文件删除事件
			// The event's obj is cast to MediaItem; removeItem also notifies the grid.
			MediaItem media = (MediaItem)event.obj;
			adapter.removeItem(media);

		}
	}

}
