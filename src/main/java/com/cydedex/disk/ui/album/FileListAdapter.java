/*
 * Backs the album grid with a flat list of FileItems in which date headers (type 0, empty path)
 * precede the files of that date (type 1). Selection is held in selectedItems and matched by path;
 * header toggles are held in selectedDates. A header tap selects or deselects every file that
 * shares its date text. File cells load a 200-pixel thumbnail with Glide and, for videos, read the
 * duration on each bind. removeFile rebuilds the list without one file and drops headers left with
 * no files.
 */
package com.cydedex.disk.ui.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydedex.R;
import com.cydedex.media.MediaUtils;
import com.cydedex.media.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<FileItem> items=new ArrayList<>();
    private ArrayList<FileItem> selectedItems=new ArrayList<>();
    private ArrayList<String> selectedDates=new ArrayList<>();
    private Context context;

    /**
     * Null is ignored; otherwise the passed list itself becomes the backing list and the whole
     * grid is redrawn.
     */
    public void setItems(ArrayList<FileItem> items) {
        if(items!=null){
            this.items = items;
            notifyDataSetChanged();
        }
    }
    public FileListAdapter(Context context){
        this.context=context;
    }

    /**
     * Returns the live list, not a copy; AlbumActivity reads it directly when starting an upload.
     */
    public List<FileItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Compares by path and returns the first match, or -1 when no selected entry has that path.
     */
    public int indexOfSelected(FileItem f) {
        if (selectedItems.size()<=0) {
            return -1;
        }
        for (int i =0;i<selectedItems.size();i++) {
            if(selectedItems.get(i).getPath().equals(f.getPath())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Set for the length of a bulk select or deselect; a call that arrives meanwhile returns
     * without doing anything.
     */
    boolean updating = false;

    public void deselectByDate(String date) {
        if (updating) return;
        updating = true;
        for (FileItem f : items) {
            if (f.getDateText().contentEquals(date)) {
                // List.remove(Object) uses equals, which FileItem does not override, so only this
                // same object is removed.
                selectedItems.remove(f);
            }
        }
        notifyDataSetChanged();
        updating = false;
    }

    public void selectByDate(String date) {
        if (updating) return;
        updating = true;
        for (FileItem f : items) {
            // Headers have an empty path and are skipped. A file already picked individually is
            // not added again.
            if (TextUtils.isEmpty((f.getPath())) ) continue;
            if( f.getDateText().contentEquals(date) && indexOfSelected(f) < 0){
                selectedItems.add(f);
            }
        }
        notifyDataSetChanged();
        updating = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Walks items once: a header is remembered with its date and emitted only when the next
     * surviving file has the same date text. For example, removing A from [H1, A, H2, B] remembers
     * H1, skips A, replaces H1 with H2, then B matches and emits H2, giving [H2, B]. A header
     * whose files are all gone therefore disappears, and the selection lists are left as they are.
     */
    public synchronized void removeFile(File f) {
        FileItem header=null;
        String date="";
        ArrayList<FileItem> afterRemove = new ArrayList<>();
        for(FileItem i : items){
            if(TextUtils.isEmpty(i.path)){
                date = i.getDateText();
                header = i;
                continue;
            }

            if(i.path.contentEquals(f.getAbsolutePath())){
                continue;
            }
            if(i.getDateText().equals(date)){
                afterRemove.add(header);
                date="";
            }
            afterRemove.add(i);
        }

        items = afterRemove;
        notifyDataSetChanged();
    }

    /**
     * Empties only selectedItems; selectedDates and the visible marks are not refreshed here.
     */
    public void clearSelection() {
        selectedItems.clear();
    }

    public class FileHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView photoView;
        private RadioButton checkBox;
        private TextView timeView;
        private View maskView;
        private RelativeLayout checkArea;

        public FileHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            photoView = rootView.findViewById(R.id.iv_photo);
            checkBox = rootView.findViewById(R.id.rb_selected);
            timeView = rootView.findViewById(R.id.tv_time);
            maskView = rootView.findViewById(R.id.mask_view);
            checkArea = rootView.findViewById(R.id.fl_rb);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        private RadioButton radioButton;
        private RelativeLayout clickArea;
        public HeaderHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_title);
            clickArea = view.findViewById(R.id.fl_rb);
            radioButton = view.findViewById(R.id.rb_selected);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, @SuppressLint("RecyclerView") int position) {
        FileItem data = items.get(position);
        if (data == null) {
            return;
        }
        if (h instanceof FileHolder) {
            Uri uri = Uri.parse("file://"+data.getPath());
            Glide.with(context).load(uri).override(200,200).into(((FileHolder)h).photoView);

            // The mask and check mark mirror whether this file's path is selected at bind time.
            boolean iss = indexOfSelected(data)>=0;
            ((FileHolder)h).maskView.setVisibility(iss ? View.VISIBLE : View.GONE);
            ((FileHolder)h).checkBox.setChecked(iss);

            ((FileHolder)h).checkArea.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // i is the index before the toggle, so i >= 0 means the file was selected and
                    // is now deselected, which is why the mask is then hidden and the check
                    // cleared.
                    int i = indexOfSelected(data);
                    if(i>=0){
                        selectedItems.remove(i);
                        Log.e("aaa","新长度--------------------  "+selectedItems.size());
                    }else{
                        selectedItems.add(data);
                        Log.e("aaa","新长度--------------------  "+selectedItems.size());

                    }
                    ((FileHolder)h).maskView.setVisibility(i >= 0 ? View.GONE : View.VISIBLE);
                    ((FileHolder)h).checkBox.setChecked(i < 0);

                }
            });
            if (MediaUtils.isVideoFile(data.getPath())) {
                ((FileHolder)h).timeView.setVisibility(View.VISIBLE);
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    // The duration is read in milliseconds from the file during the bind; a
                    // missing or unparsable value falls into the catch and hides the label.
                    mediaMetadataRetriever.setDataSource(uri.getPath());
                    long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    ((FileHolder)h).timeView.setText(TimeFormatter.formatDuration(duration));
                } catch (Exception e) {
                    ((FileHolder)h).timeView.setVisibility(View.INVISIBLE);
                } finally {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                ((FileHolder)h).timeView.setVisibility(View.INVISIBLE);
            }


        }else if(h instanceof HeaderHolder){

            // A header's check reflects selectedDates only; selecting each file of a date one by
            // one does not check it.
            String date = data.getDateText();
            ((HeaderHolder) h).titleView.setText(data.getDateText());
            ((HeaderHolder) h).radioButton.setChecked(selectedDates.contains(date));
            ((HeaderHolder) h).clickArea.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedDates.contains(date)){
                        selectedDates.remove(date);
                        Log.e("aaa","移除  "+ date);
                        ((HeaderHolder) h).radioButton.setChecked(false);
                        deselectByDate(date);
                    }else{
                        selectedDates.add(date);
                        ((HeaderHolder) h).radioButton.setChecked(true);
                        Log.e("aaa","添加  "+ date);
                        selectByDate(date);
                    }
                }
            });
        }
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // View type 0 is a header and 1 a file cell; any other type yields null.
        if (type == 0) {
            return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.layout_rv_netdisk_head, null));
        } else if (type == 1) {
            return new FileHolder(LayoutInflater.from(context).inflate(R.layout.layout_rv_netdisk_body, null));
        } else {
            return null;
        }
    }
}
