/*
 * Single-photo picker over album folders. onCreate binds the views and, only when external storage
 * is mounted, starts an AlbumLoader thread. handler holds an AlbumHandler, and folders is a list
 * shared with the helper classes. switchFolder lists the chosen folder's files through ImageFilter
 * and shows them in a PhotoAdapter limited to one selection. initFolderWindow builds the folder
 * popup at 70% of the screen height, with listeners for dismissal and folder selection.
 */
package com.cydedex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.support.widget.photo.FloderListWindow;
import com.cydedex.support.widget.photo.PhotoAdapter;
import com.cydedex.support.widget.photo.PhotoFloder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PicFromAlbumActivity extends ActbarActivity 
{	
	private GridView gridView;
	private Button folderButton;
	Button confirmButton;
	PhotoAdapter photoAdapter;
	FloderListWindow folderListWindow;
	View bottomBar;
	/**
	 * Starts as null, so the first switchFolder call with a folder always builds the grid.
	 */
	private PhotoFloder currentFolder = null;
	@SuppressLint("HandlerLeak")
	Handler handler = new AlbumHandler(this);
	List<PhotoFloder> folders = new ArrayList<PhotoFloder>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		setTitle(R.string.select_share_pic);
		
		initViews();
		loadAlbumFolders();
	}
	
	private void initViews() 
	{	
		bottomBar = findViewById(R.id.photo_bottom_layout);
		gridView = (GridView) findViewById(R.id.photo_album_gridview);
		folderButton = (Button) findViewById(R.id.photo_album_floder_button);
		confirmButton = (Button) findViewById(R.id.photo_album_confirm_rl);
		
		folderButton.setOnClickListener(new FolderButtonListener(this));
		confirmButton.setOnClickListener(new AlbumConfirmListener(this));
	}
	
	final void switchFolder(PhotoFloder floder)
	{
		// Passing the same folder reference does nothing. Passing null clears the grid and the
		// button label.
		if (currentFolder != floder) 
		{
			currentFolder = floder;
			if (currentFolder != null) 
			{
				File directory = new File(currentFolder.getDir());
				// list returns null for an unreadable path or a path that is not a directory. The
				// adapter then receives a null photo list.
				String[] photos = directory.list(new ImageFilter(this));
				
				List<String> photoList = null;
				if (photos != null) 
					photoList = Arrays.asList(photos);
				
				photoAdapter = new PhotoAdapter(getApplicationContext(), photoList, R.layout.item_photo_grid, currentFolder.getDir());
				// Limits the selection to a single photo.
				photoAdapter.setMaxSel(1);
				photoAdapter.setOnSelectListener(new PhotoSelectListener(this));
				gridView.setAdapter(photoAdapter);
				folderButton.setText(currentFolder.getFloderName());
			}
			else {
				gridView.setAdapter(null);
				folderButton.setText("");
			}
		}
	}
	
	final void initFolderWindow()
	{
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The cast truncates: a display 1920 pixels tall gives a window 1344 pixels tall.
		int height = (int)(metric.heightPixels * 0.7);
		folderListWindow = new FloderListWindow(LayoutParams.MATCH_PARENT, height, folders, 
				LayoutInflater.from(getApplicationContext()).inflate(R.layout.floder_popup, null), currentFolder);
		folderListWindow.setOnDismissListener(new FolderDismissListener(this));
		folderListWindow.setOnSelectListener(new FolderSelectListener(this));
	}
	
	private void loadAlbumFolders()
	{
		// Without mounted storage no loader thread starts, and folders stays empty.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			new Thread(new AlbumLoader(this)).start();
	}
}
