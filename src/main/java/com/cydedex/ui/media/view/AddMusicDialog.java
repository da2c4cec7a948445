/*
 * Shows a full-height bottom sheet where the user picks background music, either from a list the
 * server sends or from the device's media library, and reports the chosen local file path through
 * OnMusicSelectedListener. onCreateView wires the views, requests the remote list and creates one
 * MediaPlayer that every list row shares. Tapping a row previews its track on that player. Tapping
 * the row's use label either hands back a file already saved under savePath or downloads it there,
 * and downloadCallback reports the result. The local route starts a system pick activity, and
 * onActivityResult resolves the returned content Uri to a file path.
 */
package com.cydedex.ui.media.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.data.MusicItem;
import com.cydedex.http.FileDownloader;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddMusicDialog extends BottomSheetDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Static, so the value newInstance writes is shared by every instance of the dialog and is not
     * kept in the fragment's arguments.
     */
    private static String argPath;
    private ImageView closeButton;
    private ImageView doneButton;
    private LinearLayout cmLayout;
    private LinearLayout localLayout;
    private RadioGroup titleGroup;
    private ListView musicList;
    private MusicAdapter adapter;
    private List<MusicItem> musicItems = new ArrayList<>();
    private Button chooseButton;
    /**
     * One player is reused for every preview; it is created in onCreateView and released in
     * onDestroyView.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Position of the row whose use label is visible; -1 matches no position, so every label stays
     * hidden until a row is tapped.
     */
    private int selectedIndex = -1;
    /**
     * Set in onCreateView, so the adapter's click handlers depend on the view having been created
     * first.
     */
    private String savePath;

    /**
     * Assigned only by the runnable posted in onStart, so it stays null until after the first
     * layout pass; sheetCallback dereferences it.
     */
    private BottomSheetBehavior sheetBehavior;
    private OnMusicSelectedListener listener;

    public static AddMusicDialog newInstance(String path) {
        AddMusicDialog fragment = new AddMusicDialog();
        argPath = path;
        return fragment;
    }

    public void setListener(OnMusicSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the dialog open and reports nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // Both pick launches, from the radio group and from the choose button, use this
            // request code, so results from either arrive here.
            case 100:
                if (data.getData() != null) {
                    Uri mAudioUri = data.getData();
                    Logger.logInfo(" audio path:" + mAudioUri.getPath());
                    String[] proj = {
                            MediaStore.Audio.Media.DATA
                    };
                    // The query asks for the DATA column to turn the content Uri into a filesystem
                    // path. If the cursor is null, empty or lacks the column (index -1), filePath
                    // stays null and nothing is reported or dismissed.
                    Cursor cursor = getContext().getContentResolver().query(mAudioUri, proj, null, null, null);
                    if (cursor != null) {
                        String filePath = null;
                        if (cursor.moveToFirst()) {
                            int Aud = cursor.getColumnIndex(proj[0]);
                            if (Aud >= 0) {
                                filePath = cursor.getString(Aud);
                            }
                        }
                        Logger.logInfo("filePath:" + filePath);
                        cursor.close();
                        // Only a resolved path closes the dialog, and it closes even when no
                        // listener is set.
                        if (filePath != null) {
                            if (listener != null) {
                                listener.onFileChosen(filePath);
                            }
                            dismiss();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checking rb_cm shows the server list and hides the local panel. Checking rb_loc does not
        // switch panels; it opens the picker at once. Because the group fires only on a change,
        // picking again while rb_loc stays checked needs the choose button.
        switch (checkedId) {
            case R.id.rb_cm:
                cmLayout.setVisibility(View.VISIBLE);
                localLayout.setVisibility(View.GONE);
                break;
            case R.id.rb_loc:
                String[] mimeTypes = {"audio/*", "video/*"};
                // ACTION_PICK over the external audio collection; EXTRA_MIME_TYPES passes audio
                // and video types to the picker.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            // Done closes the dialog exactly as close does, without notifying the listener.
            case R.id.iv_done:
                dismiss();
                break;
            // Same intent and request code as the rb_loc branch, so onActivityResult handles both
            // the same way.
            case R.id.bt_choose_music:
                String[] mimeTypes = {"audio/*", "video/*"};
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                startActivityForResult(intent, 100);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // With cancelling off, back presses and outside touches do not dismiss; only the close and
        // done buttons or a successful choice do.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_music, container, false);
        cmLayout = view.findViewById(R.id.ll_cm);
        localLayout = view.findViewById(R.id.ll_local);
        closeButton = view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        doneButton = view.findViewById(R.id.iv_done);
        doneButton.setOnClickListener(this);
        titleGroup = view.findViewById(R.id.rg_title);
        titleGroup.setOnCheckedChangeListener(this);
        // Checking after the listener is attached makes onCheckedChanged run once and set the
        // starting panel visibility.
        titleGroup.check(R.id.rb_cm);

        musicList = view.findViewById(R.id.lv);
        adapter = new MusicAdapter();
        musicList.setAdapter(adapter);

        chooseButton = view.findViewById(R.id.bt_choose_music);
        chooseButton.setOnClickListener(this);

        // Track file names are built by plain string concatenation onto this path, so a path
        // without a trailing separator would put files beside the directory rather than inside it,
        // and isInsideSaveDir would reject them.
        savePath = CacheFileUtils.getDirPath("/cydedex/photo/");
        // The callback replaces the adapter's list with the one received and redraws; errcode
        // plays no part in what is shown.
        DeviceRequests.getMusicListByType("music", new DeviceRequests.MusicListListener() {
            @Override
            public void onResult(int errcode, List<MusicItem> musicItems) {
                adapter.setItems(musicItems);
                adapter.notifyDataSetChanged();
            }
        });

        mediaPlayer = new MediaPlayer();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("-----onDestroyView----");
        // Stopping before releasing ends any running preview when the sheet's view goes away.
        if (mediaPlayer!= null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // 设置弹窗为填充屏幕效果
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            // The params object is changed in place so the sheet container takes the full window
            // height.
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        View view = getView();
        // Posted so it runs after layout, when the measured height is known and the view sits
        // inside the CoordinatorLayout child that owns the behavior. A peek height equal to the
        // content height makes the collapsed state show the whole sheet.
        view.post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) view.getParent();
                // The casts assume the parent's layout params are CoordinatorLayout params whose
                // behavior is a BottomSheetBehavior.
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
                CoordinatorLayout.Behavior behavior = params.getBehavior();
                sheetBehavior = (BottomSheetBehavior) behavior;
                sheetBehavior.setPeekHeight(view.getMeasuredHeight());
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    private FileDownloader.ProgressCallback downloadCallback = new FileDownloader.ProgressCallback() {

        @Override
        public void onProgress(long totalSize, long loadSize) {
            Logger.logInfo(" totalSize:" + totalSize + "   loadSize:" + loadSize);
        }

        @Override
        public void onComplete(int result, File targetFile) {
            Logger.logInfo(" result:" + result + "   file:" + targetFile.getAbsolutePath());
            // On success the absolute path goes to the listener and the dialog closes, both only
            // when a listener is set; on failure only a toast appears. Progress updates are just
            // logged.
            if (ResponseUtils.isSuccess(result)) {
                if (listener != null) {
                    listener.onFileChosen(targetFile.getAbsolutePath());
                    dismiss();
                }
            } else {
                AppUtils.showCenteredToast("Download music " + targetFile.getName() + " fail\n");
            }
        }
    };

    /**
     * Canonical paths resolve ".." segments and symlinks. For example, savePath "/x/photo/" and
     * name "../a" give "/x/photo/../a.mp3", whose canonical form "/x/a.mp3" fails the prefix test.
     * The appended separator stops "/x/photoB/..." from matching "/x/photo". Any IOException
     * counts as outside.
     */
    private boolean isInsideSaveDir(File file) {
        try {
            String base = new File(savePath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public interface OnMusicSelectedListener {
        void onFileChosen(String filePath);
    }

    /**
     * Binds the server's MusicItem list to the ListView, showing the use label only on the
     * selected row and attaching the preview and use handlers for each row.
     */
    private class MusicAdapter extends BaseAdapter {

        private List<MusicItem> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change if the list is replaced.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The row is inflated without a parent, so its root layout params from the XML are
                // not applied.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_edit_music, null);
                holder = new ViewHolder();
                holder.itemLayout = convertView.findViewById(R.id.ll);
                holder.coverImage = convertView.findViewById(R.id.iv_pic);
                holder.nameText = convertView.findViewById(R.id.tv_music_name);
                holder.useText = convertView.findViewById(R.id.tv_use);
                holder.timeText = convertView.findViewById(R.id.tv_time);
                holder.progressBar = convertView.findViewById(R.id.pb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is rebound on each call because recycled row views still hold the
            // previous row's data.
            holder.nameText.setText(items.get(position).name);
            holder.timeText.setText(TimeUtils.formatMinutes(items.get(position).time_duration));
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(items.get(position).photo), holder.coverImage);
            Logger.logInfo(" photo url:" + items.get(position).photo + "  mp3:" + items.get(position).music) ;

            // Handlers are set again on each bind so the captured position matches the row
            // currently shown in this recycled view.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logInfo("------ll onclick------");
                    // Redrawing the whole list moves the use label to this row and hides it on the
                    // others.
                    selectedIndex = position;
                    adapter.notifyDataSetChanged();
                    if (mediaPlayer != null) {
                        try {
                            // reset returns the shared player to idle, so a new source can be set
                            // even while another track is playing or preparing.
                            mediaPlayer.reset();
                            String url = UrlUtils.buildUrlWithToken(items.get(position).music);
                            Logger.logInfo("url:" + url);
                            mediaPlayer.setDataSource(url);
                            // prepareAsync returns at once; playback starts only in onPrepared,
                            // once the stream is ready.
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    Logger.logInfo("---mplayer.start---");
                                    mediaPlayer.start();
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    Logger.logInfo("---mplayer.stop---");
                                    // After a track ends the player stays stopped; the next tap
                                    // resets it before loading again.
                                    mediaPlayer.stop();
                                }
                            });
                        } catch (IOException e) {
                            // An IOException from setDataSource is only printed; the row stays
                            // selected and nothing plays.
                            e.printStackTrace();
                        }
                    }
                }
            });
            holder.useText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logInfo("------ll onclick------");
                    // For example, a savePath of "/x/cydedex/photo/" and the name "Rain" give
                    // "/x/cydedex/photo/Rain.mp3".
                    String fileName = savePath + items.get(position).name + ".mp3";
                    File musicFile = new File(fileName);
                    // The path is checked before any file access, because the track name comes
                    // from the server.
                    if (!isInsideSaveDir(musicFile)) {
                        AppUtils.showCenteredToast("Download music " + musicFile.getName() + " fail\n");
                        return;
                    }
                    // An existing file is reused without downloading again; only its existence is
                    // checked, not its size or contents.
                    if (musicFile.exists()) {
                        if (listener != null) {
                            listener.onFileChosen(musicFile.getAbsolutePath());
                            dismiss();
                        }
                    } else {
                        AppUtils.showCenteredToast(getText(R.string.ve_download_music));
                        // The download writes to the same fileName that the existence check uses,
                        // so a later tap on this track finds the saved file.
                        FileDownloader.download(UrlUtils.buildUrlWithToken(items.get(position).music), fileName, downloadCallback);
                    }
                }
            });

            // Visibility is set on every bind, since a recycled view may still show the label from
            // its earlier row.
            if (selectedIndex == position) {
                holder.useText.setVisibility(View.VISIBLE);
            } else {
                holder.useText.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Stores the given list itself without copying; callers must call notifyDataSetChanged
         * afterwards, as onCreateView does.
         */
        public void setItems(List<MusicItem> list) {
            items = list;
        }

        /**
         * Holds the row's child views in the convertView tag so recycled rows skip repeated
         * findViewById calls.
         */
        class ViewHolder {
            public LinearLayout itemLayout;
            public SimpleDraweeView coverImage;
            public TextView nameText;
            public TextView useText;
            public TextView timeText;
            public ProgressBar progressBar;

        }
    }

    /**
     * curState的取值有：
     * {@link BottomSheetBehavior STATE_COLLAPSED},
     * {@link BottomSheetBehavior STATE_DRAGGING},
     * {@link BottomSheetBehavior STATE_SETTLING},
     * {@link BottomSheetBehavior STATE_EXPANDED},
     * {@link BottomSheetBehavior STATE_HIDDEN}
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int curState) {
            // When this callback sees a drag it forces the collapsed state, and since onStart sets
            // the peek height to the full content height, the sheet stays fully shown instead of
            // following the drag.
            if (curState == BottomSheetBehavior.STATE_DRAGGING) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };


}
