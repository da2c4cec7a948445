/*
 * Lists video thumbnails in a RecyclerView. Glide loads each image from a path and crops it to a
 * fixed width, with an optional time label beneath. Thumbnails arrive one at a time through
 * addItem and labels separately through addLabels; label i is shown with thumbnail i.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.thumbnail.VideoEditInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoThumbAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;

    private int thumbWidth;

    private List<VideoEditInfo> items = new ArrayList<>();
    private List<String> labels = new ArrayList<>();

    public VideoThumbAdapter(Context context, int thumbWidth) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.thumbWidth = thumbWidth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ThumbViewHolder(inflater.inflate(R.layout.video_thumb_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbViewHolder thumbViewHolder = (ThumbViewHolder) holder;
        if (labels != null) {
            // Labels are matched to thumbnails by index, so the label list needs at least as many
            // entries as there are items.
            thumbViewHolder.timeView.setText(labels.get(position));
        }
        String url = items.get(position).path;
        Logger.logInfoWithTag("VideoEditActivity", "url:" + url);
        Glide.with(context).load(url).centerCrop().into(thumbViewHolder.thumbView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(VideoEditInfo thumbInfo) {
        items.add(thumbInfo);
        notifyItemInserted(items.size() - 1);
    }

    public void addLabels(List list) {
        // Adds labels without notifying, so they show only when rows are next bound.
        labels.addAll(list);
    }

    public void removeRange(int from, int to) {
        // Both ends are inclusive: removeRange(2, 4) drops items 2, 3 and 4.
        items.subList(from, to + 1).clear();
        notifyDataSetChanged();
    }

    private final class ThumbViewHolder extends RecyclerView.ViewHolder {


        public TextView timeView;
        public ImageView thumbView;

        ThumbViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb);
            // The cast requires the thumbnail's parent in the item layout to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbView.getLayoutParams();
            layoutParams.width = thumbWidth;
            thumbView.setLayoutParams(layoutParams);
        }
    }
}
