/*
 * Reads the limit and the camera flag from the intent, builds a three-column grid and a confirm
 * button in code, and fills the grid from one MediaStore query at start. The adapter and the click
 * handler share the photos and selected lists; with the camera tile shown, grid position p maps to
 * photos[p - 1]. Picking in the grid finishes through the confirm button with the selection, while
 * a camera shot finishes at once with that single file. The camera file's path is kept in the
 * saved state, as the activity can be recreated while the camera app is in front.
 */
package com.cydedex.support.widget.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks photos from the device's pictures (newest first), or takes one with the camera when the
 * intent asks for it. Returns RESULT_OK with the chosen files' paths as an ArrayList of String in
 * the "result" extra; nothing chosen returns RESULT_CANCELED.
 */
public class PhotoActivity extends Activity {

    /**
     * Most photos that can be chosen; values below 1 are raised to 1, and the default is 9.
     */
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    /**
     * True puts a camera tile at the first grid position.
     */
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_RESULT = "result";

    private static final int REQUEST_CAMERA = 1;
    private static final String STATE_CAMERA_FILE = "cameraFile";

    /**
     * Paths of existing files in query order, so index 0 is the newest.
     */
    private final List<String> photos = new ArrayList<>();
    /**
     * Chosen paths in the order they were chosen; the result lists them in this order.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxCount;
    private boolean showCamera;
    /**
     * The file the camera app is asked to write; it is set by takePicture and restored from the
     * saved state.
     */
    private File cameraFile;
    private Button confirmButton;
    private PhotoGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 9));
        // Restores the pending camera file so that onActivityResult can find the photo after a
        // recreation.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_CAMERA_FILE) != null) {
            cameraFile = new File(savedInstanceState.getString(STATE_CAMERA_FILE));
        }
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(4);
        grid.setVerticalSpacing(4);
        // Height 0 with weight 1 gives the grid all the height the button leaves.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        confirmButton = new Button(this);
        root.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        loadPhotos();
        adapter = new PhotoGridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    takePicture();
                } else {
                    // Shifts past the camera tile when it is shown.
                    toggle(photos.get(position - (showCamera ? 1 : 0)));
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        updateConfirm();
    }

    private void loadPhotos() {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // Sorted newest first by the time each image was added.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose file no longer exists on disk are skipped.
                if (path != null && new File(path).exists()) {
                    photos.add(path);
                }
            }
        } catch (RuntimeException e) {
            // No access to the pictures: the grid stays empty (the camera tile still works).
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** One photo at a time replaces the choice; more are added up to the limit. */
    private void toggle(String path) {
        // remove returns true when the path was already chosen, so a second tap unselects it.
        if (selected.remove(path)) {
            // unselected
        } else if (maxCount == 1) {
            // With a limit of 1, a tap swaps the choice instead of being ignored.
            selected.clear();
            selected.add(path);
        } else if (selected.size() < maxCount) {
            // Under a larger limit, taps on new photos are ignored once the limit is reached, e.g.
            // a fourth photo with a limit of 3.
            selected.add(path);
        }
        // Redraws the grid so the check marks match the list.
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        // With two of nine chosen, shows the OK label followed by (2/9).
        confirmButton.setText(getString(android.R.string.ok) + " (" + selected.size() + "/" + maxCount + ")");
        // Disabled while nothing is chosen, so the button never finishes with an empty list.
        confirmButton.setEnabled(!selected.isEmpty());
    }

    private void takePicture() {
        // Prefers the external cache directory and falls back to the internal one when it is
        // unavailable.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // A time-stamped name gives each shot its own file.
        cameraFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            // A failure to start, such as no app handling the intent, is only logged, and the grid
            // stays open.
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString(STATE_CAMERA_FILE, cameraFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs the file to exist, not just the result code; a cancelled or failed shot leaves the
        // grid open with its selection.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile != null && cameraFile.exists()) {
            ArrayList<String> taken = new ArrayList<>();
            taken.add(cameraFile.getAbsolutePath());
            // Returns only the new photo; whatever was chosen in the grid is dropped.
            finishWith(taken);
        }
    }

    private void finishWith(ArrayList<String> paths) {
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            // Sent as a copy of the list as it was at finish.
            data.putExtra(EXTRA_RESULT, new ArrayList<>(paths));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private class PhotoGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra tile for the camera.
            return photos.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Null marks the camera tile.
            return showCamera && position == 0 ? null : photos.get(position - (showCamera ? 1 : 0));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Square cells a third of the grid's width, or 240 pixels before the grid has been
            // measured.
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
            if (showCamera && position == 0) {
                // The camera tile is made anew each time and is never recycled.
                TextView camera = new TextView(PhotoActivity.this);
                camera.setText("+");
                camera.setTextSize(32);
                camera.setGravity(android.view.Gravity.CENTER);
                camera.setBackgroundColor(Color.LTGRAY);
                camera.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                return camera;
            }
            // Reuses only photo cells; a recycled camera tile is a TextView and fails this check.
            FrameLayout cell = convertView instanceof FrameLayout ? (FrameLayout) convertView : null;
            if (cell == null) {
                cell = new FrameLayout(PhotoActivity.this);
                cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                SimpleDraweeView image = new SimpleDraweeView(PhotoActivity.this);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView mark = new ImageView(PhotoActivity.this);
                // Child 1 is the check mark, shown only for chosen photos; child 0 is the image.
                mark.setImageResource(android.R.drawable.checkbox_on_background);
                cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END));
            }
            String path = (String) getItem(position);
            SimpleDraweeView image = (SimpleDraweeView) cell.getChildAt(0);
            // Asks the image pipeline to decode at about the cell's size rather than at full
            // resolution.
            image.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(path)))
                    .setResizeOptions(new ResizeOptions(size, size)).build());
            cell.getChildAt(1).setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
