package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

/** The holder of {@link BaseRecyclerView}: finds the row's views by id once and sets them. */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    protected final Context context;

    public RecyclerViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public RecyclerViewHolder setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /** Shows the view, or removes it from the layout (GONE). */
    public RecyclerViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Loads the picture at url into a SimpleDraweeView. */
    public RecyclerViewHolder setImageUrl(int viewId, String url) {
        SimpleDraweeView view = getView(viewId);
        view.setImageURI(url);
        return this;
    }

    /** The view gets the row's item as its tag, so the listener can tell which row was clicked. */
    public RecyclerViewHolder setOnClickListener(int viewId, Object item, View.OnClickListener listener, int position) {
        View view = getView(viewId);
        view.setTag(item);
        view.setOnClickListener(listener);
        return this;
    }
}
