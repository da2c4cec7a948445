/*
 * Gallery photo grid. onCreate binds the grid and the confirm button, and GalleryConfirmListener
 * handles confirm. Each onStart asks the PhotoManager singleton to load gallery photos and passes
 * the results to GalleryLoadCallback.
 */
package com.cydedex.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.media.PhotoManager;
import com.cydedex.support.widget.photo.PhotoAdapter;

public class PicFromGalleryActivity extends ActbarActivity 
{	
	GridView gridView;
	PhotoAdapter adapter = null;
	Button confirmButton;
	private PhotoManager galleryLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_from_gallery);
		setTitle(R.string.select_from_gallery);
		
		// Must be set before onStart runs, because onStart uses it.
		galleryLoader = PhotoManager.getInstance();
		initViews();
	}
	
	@Override
	protected void onStart() 
	{	
		super.onStart();
		
		// Placing the load in onStart repeats it every time the screen becomes visible, for
		// example after coming back from another activity.
		galleryLoader.loadGalleryPhotos(new GalleryLoadCallback(this));
	}
	
	private void initViews()
	{
		gridView = (GridView) findViewById(R.id.photo_album_gridview);
		confirmButton = (Button) findViewById(R.id.photo_album_confirm_rl);
		confirmButton.setOnClickListener(new GalleryConfirmListener(this));
	}
}
