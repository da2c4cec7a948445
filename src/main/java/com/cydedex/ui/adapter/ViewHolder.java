/*
 * Holds one row view for list adapters, caches its child views by id and offers chainable setters
 * for common properties. The constructor stores the holder in the root view's tag, which is how
 * adapters get it back from a recycled view. Position, payload and bound item record what the row
 * currently shows.
 */
package com.cydedex.ui.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    /**
     * Cache of child lookups, so each id is searched in the view tree only once while it resolves
     * to a view.
     */
    private final SparseArray<View> views = new SparseArray<>();
    private final int viewType;
    private Object boundItem;
    private final View root;
    private int position;
    private Object payload;

    public ViewHolder(View itemView, int position, int viewType) {
        this(itemView, null, position, viewType);
    }

    public ViewHolder(View itemView, Object payload, int position, int viewType) {
        root = itemView;
        this.viewType = viewType;
        // Adapters cast getTag of a recycled view back to ViewHolder, so the root's tag must not
        // be overwritten elsewhere.
        root.setTag(this);

        this.position = position;
        this.payload = payload;
    }

    /**
     * The unchecked cast means a mismatched target type fails with ClassCastException where the
     * result is assigned.
     */
    public <T extends View> T findView(int viewId) {
        @SuppressWarnings("unchecked")
        T view = (T) views.get(viewId);
        // A null lookup is stored as null, and get returns null for it too, so a missing id is
        // searched again on every call.
        if (view == null) {
            view = (T) root.findViewById(viewId);
            views.put(viewId, view);
        }

        return view;
    }

    public ViewHolder setTextColor(int viewId, int textColor) {
        TextView textView = findView(viewId);
        textView.setTextColor(textColor);
        return this;
    }


    public ViewHolder setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        findView(viewId).setOnLongClickListener(listener);
        return this;
    }

    public ViewHolder setImageRes(int viewId, int resId) {
        ImageView imageView = findView(viewId);
        imageView.setImageResource(resId);
        return this;
    }

    public ViewHolder setSelected(int viewId, boolean selected) {
        findView(viewId).setSelected(selected);
        return this;
    }


    public ViewHolder setEnabled(int viewId, boolean enabled) {
        findView(viewId).setEnabled(enabled);
        return this;
    }

    public ViewHolder setTextRes(int viewId, int stringRes) {
        TextView textView = findView(viewId);
        textView.setText(stringRes);
        return this;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView textView = findView(viewId);
        textView.setText(text);
        return this;
    }

    public ViewHolder setVisibility(int viewId, int visibility) {
        findView(viewId).setVisibility(visibility);
        return this;
    }

    public ViewHolder setTag(int viewId, Object tag) {
        View view = findView(viewId);
        view.setTag(tag);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        findView(viewId).setOnClickListener(listener);
        return this;
    }

    public View getRootView() {
        return root;
    }

    public void setBoundItem(Object boundItem) {
        this.boundItem = boundItem;
    }

    /**
     * BaseItemAdapter uses the payload to record the last item shown. viewType stays fixed, so a
     * holder is reused only for its own type.
     */
    void bind(int position, Object payload) {
        this.position = position;
        this.payload = payload;
    }

    public final <T> T getBoundItem() {
        return (T) boundItem;
    }

    public final int getPosition() {
        return position;
    }

    public final <T> T getPayload() {
        return (T) payload;
    }

    public int getViewType() {
        return viewType;
    }


}
