/*
 * Lets the user pick gallery items in a selectable grid and delete them. Tapping a cell toggles it
 * and the right toolbar button toggles select-all; each change updates the count on deleteNumView.
 * Tapping that view asks for confirmation, hands the selection to MediaDao.saveMediaList, and
 * removes whatever list the callback returns, closing once the grid is empty. Items reload on
 * every resume, which also clears the selection.
 */
package com.cydedex.ui.settings.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.session.BaseDaoManager.OnListLoadListener;
import com.cydedex.session.BaseDaoManager.OnListResultListener;
import com.cydedex.session.MediaDao;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.DeleteNumView;

import java.util.List;

public class GalleryEditActivity extends ToolbarActivity
		implements View.OnClickListener
{
	private GridView gridView;
	private GalleryAdapter adapter;
	private DeleteNumView deleteNumView;

	private void initGridView() {
		gridView = (GridView)findViewById(R.id.lv_gallery_edit_list);
		deleteNumView = (DeleteNumView)findViewById(R.id.events_del_viewgroup);

		adapter = new GalleryAdapter(this, true);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.toggleSelection(parent, view, position, id);
				// getSelectedItems is non-null here because the adapter was built with selectable
				// true.
				deleteNumView.setDeleNum(adapter.getSelectedItems().size());
			}
		});

		deleteNumView.setOnClickListener(this);
	}

	private void loadMedia() {
		MediaDao dao = MediaDao.getInstance();
		if (dao != null) {
			dao.queryAll(new OnListLoadListener<MediaItem>() {

				@Override
				public void onResult(List<MediaItem> mediaItems) {
					if (mediaItems != null) {
						adapter.setItems(mediaItems);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
		return ActivityConfig.TransitionMode.FADE;
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_galleryedit_grid);

		setTitle(R.string.title_events_edit_select_picture);
		setRightText(R.string.txt_alert_btn_select);

		initGridView();

		showCustomToolbar();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.events_del_viewgroup) {
			// 删除弹框
			DialogHelper.createResourceDialogWithButtons(this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteSelected();
							}
						}
					}
			);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each reload calls setItems, which renumbers sections and empties the selection.
		loadMedia();
	}

	protected void deleteSelected() {
		List<MediaItem> medias = adapter.getSelectedItems();
		MediaDao dao = MediaDao.getInstance();

		dao.saveMediaList(medias, new OnListResultListener<MediaItem>() {
			@Override
			public void onListResult(boolean success, List<MediaItem> mediaList)
			{
				// Removal depends only on the returned list being non-empty. removeItems does not
				// notify, so notifyDataSetChanged follows the count update.
				if (!SystemUtils.isListEmpty(mediaList))
				{
					adapter.removeItems(mediaList);
					deleteNumView.setDeleNum(adapter.getSelectedItems().size());
					adapter.notifyDataSetChanged();
					if (adapter.isEmpty())
					{
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
		// syncSelection changes the selection without notifying, so the count and grid are
		// refreshed here.
		adapter.syncSelection();
		deleteNumView.setDeleNum(adapter.getSelectedItems().size());
		adapter.notifyDataSetChanged();
	}
}
