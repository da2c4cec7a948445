/*
 * Backs an Android list adapter with a mutable, possibly null list of items and leaves view
 * creation and binding to subclasses. getView asks getViewType for each item. It reuses a recycled
 * view only when that view's ViewHolder, found through the view's tag, has the same type. bindView
 * receives both the new item and the payload the view last showed. The mutators create an
 * ArrayList through ensureItems when the list is null, and they call notifyDataSetChanged
 * themselves only when autoNotify is set.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter {

    protected List<T> items;

    protected final Context context;
    /**
     * Starts false, so after remove, addAll, clear or insert the caller must notify the list
     * itself.
     */
    private boolean autoNotify = false;


    public BaseItemAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public boolean remove(T object) {
        boolean result = false;
        if (items != null) {
            result = ((items.remove(object)));
        }

        if (autoNotify && result)
            notifyDataSetChanged();
        return result;
    }

    public List<T> getItems() {
        return this.items;
    }

    /**
     * Replaces the list reference without notifying; a null argument makes getCount report 0.
     */
    public void setItems(List<T> items) {
        if (items == null) this.items = null;
        else if (this.items != items) this.items = items;
    }

    public void addAll(Collection<? extends T> collection) {
        ensureItems();
        items.addAll(collection);
        if (autoNotify) notifyDataSetChanged();
    }

    public int indexOf(T item) {
        return (items == null) ? -1 : items.indexOf(item);
    }

    public void clear() {
        if (!SystemUtils.isListEmpty(this.items)) {
            items.clear();
            if (autoNotify) notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        // An empty or null list yields null for any position; otherwise the list's own bounds
        // check applies.
        return items == null || items.isEmpty() ? null : items.get(position);
    }


    @Override
    public int getItemViewType(int position) {
        return getViewType(getItem(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        int type = getViewType(item);

        ViewHolder holder = null;
        T oldItem = null;

        if (convertView == null) {
            convertView = createView(type, item, parent);
            holder = new ViewHolder(convertView, item, position, type);
        } else {
            // The cast relies on the ViewHolder constructor having stored itself as the view's
            // tag.
            holder = (ViewHolder) convertView.getTag();
            int holderType = holder.getViewType();

            if (holderType != type) {
                convertView = createView(type, item, parent);
                holder = new ViewHolder(convertView, item, position, type);
            } else {
                // On a same-type reuse, oldItem is the item the view showed before, so bindView
                // can skip unchanged work; freshly created views get null.
                oldItem = holder.getPayload();
                holder.bind(position, item);
            }
        }

        bindView(holder, item, oldItem);
        // Records the current item as the payload after binding, so the next reuse of this view
        // reports it as oldItem.
        holder.bind(position, item);
        return convertView;
    }


    /**
     * Every item maps to type 0 unless overridden; subclasses that return more types must also
     * raise getViewTypeCount, which BaseAdapter keeps at 1.
     */
    public int getViewType(T item) {
        return 0;
    }


    public void insert(int position, T item) {
        ensureItems();
        items.add(position, item);
        if (autoNotify) notifyDataSetChanged();
    }


    protected abstract View createView(int viewType, T item, ViewGroup parent);

    protected abstract void bindView(ViewHolder holder, T item, T oldItem);

    protected void ensureItems() {
        if (items == null) items = new ArrayList<>();
    }
}
