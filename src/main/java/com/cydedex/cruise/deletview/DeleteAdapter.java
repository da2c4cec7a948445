/*
 * Binds a list of ItemInfo records to rows inflated from the delete-item layout, filling each
 * row's text and image through DeleteViewHolder's chained setters. Check-box changes in any row
 * are forwarded, with the position the holder reports, to the one listener given to
 * setCheckListener.
 */
package com.cydedex.cruise.deletview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.cruise.model.ItemListResponse.ItemInfo;

import java.util.ArrayList;

public class DeleteAdapter extends RecyclerView.Adapter {
    private ArrayList<ItemInfo> items;
    private LayoutInflater inflater;
    /**
     * Read each time a box changes rather than captured at bind time, so it needs to be set before
     * rows can be checked, and replacing it affects rows already bound.
     */
    DeleteViewHolder.OnCheckChangedListener checkListener;

    public DeleteAdapter(Context context, ArrayList<ItemInfo> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setCheckListener(DeleteViewHolder.OnCheckChangedListener checkListener) {
        this.checkListener = checkListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recyclerview_item_layout_delete, parent, false);
        final DeleteViewHolder viewHolder = new DeleteViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before data arrives.
        return items != null ? items.size() : 0;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        DeleteViewHolder viewHolder = (DeleteViewHolder) holder;
        // Each setter returns the same holder, so the calls chain; rebinding a recycled holder
        // replaces its check listener.
        viewHolder.setText(R.id.item_content, items.get(position).pp_name).setImage(R.id.item_iv, items.get(position).pp_img_url)
                .setOnCheckListener(R.id.mCb, new DeleteViewHolder.OnCheckChangedListener() {
                    @Override
                    public void onCheckChanged(int position, boolean isChecked) {

                        // The position here comes from the holder when the box changes, not from
                        // the bind-time position.
                        checkListener.onCheckChanged(position, isChecked);

                    }
                });
    }
}
