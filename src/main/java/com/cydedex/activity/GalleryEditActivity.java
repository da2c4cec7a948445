/*
 * Multi-select grid of PhotoManager's photos, used for deleting photos. The photos reload through
 * LoadPhotosCallback on every onResume. The right action-bar button toggles select-all and updates
 * the count on the delete view. Tapping that view asks for confirmation through
 * DeleteConfirmCallback, and deleteSelected passes the adapter's selected items to
 * PhotoManager.deletePhotos.
 */
package com.cydedex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.adapter.PhotoGridAdapter;
import com.cydedex.photo.PhotoManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.DeleteNumView;

/**
 * 相册图片编辑界面
 */
public class GalleryEditActivity extends SaveCancelActivity implements View.OnClickListener
{
	private GridView gridView;
	
	PhotoGridAdapter gridAdapter;
	
	private PhotoManager photoManager;
	
	DeleteNumView deleteNumView;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_gallery_edit );
		setTitle( R.string.gallery_edit_picture );
		setRightButtonText( R.string.title_selectall );
		photoManager = PhotoManager.getInstance();
		initViews();
	}
	
	private void initViews()
	{
		gridView = (GridView) findViewById( R.id.id_gridView );
		deleteNumView = (DeleteNumView) findViewById( R.id.id_save_btn );
		gridAdapter = new PhotoGridAdapter( this, true );
		gridView.setAdapter( gridAdapter );
		
		gridView.setOnItemClickListener( new GalleryItemClickListener( this ) );
		
		deleteNumView.setOnClickListener( this );
	}
	
	private void loadPhotos()
	{
		photoManager.loadPhotos( new LoadPhotosCallback( this ) );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Loading here rather than in onCreate refreshes the grid each time the screen returns to
		// the front.
		loadPhotos();
	}
	
	protected void deleteSelected()
	{
		photoManager.deletePhotos( gridAdapter.getSelectedItems(), new DeletePhotosCallback( this ) );
	}
	@Override
	protected void onRBtnPressed( View v )
	{
		gridAdapter.toggleSelectAll();
		// The count is read after the toggle so it shows the new selection, for example 12 for a
		// grid of 12 after select-all.
		deleteNumView.setDeleNum( gridAdapter.getSelectedItems().size() );
		gridAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick( View v )
	{
		switch ( v.getId() ) {
		case R.id.id_save_btn:
			DialogUtils.showConfirmDialog( this, R.string.gallery_delete_confirm, R.string.exit_dialog_cancel, R.string.exit_dialog_ok, new DeleteConfirmCallback( this ) );
			break;

		default:
			break;
		}
	}
}
