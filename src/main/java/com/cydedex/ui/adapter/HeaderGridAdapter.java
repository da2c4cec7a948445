/*
 * Supplies item and header views for a sticky-header grid from one list, inflating one layout
 * resource for headers and another for items. Both kinds of view go through getHolder, which
 * either inflates and wraps a new view or reuses the ViewHolder stored in a recycled view's tag.
 * Subclasses fill the views in bindItem and bindHeader, and the holder's bound item is updated
 * after each bind.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.widget.gridheaderview.StickyGridHeadersSimpleAdapter;

import java.util.List;

/**
 * Simplified GridView adapter for sticky header.
 */
public abstract class HeaderGridAdapter<T> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;
    protected final int headerLayoutRes;
    protected final int itemLayoutRes;

    public HeaderGridAdapter(Context context, List<T> items, int headerLayoutRes, int itemLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.headerLayoutRes = headerLayoutRes;
        this.itemLayoutRes = itemLayoutRes;
    }


    /**
     * Replaces the reference without notifying the grid.
     */
    public void setItems(List<T> items) {
        if (items == null) this.items = null;
        else if (this.items != items) this.items = items;
    }

    public List<T> getItems() {
        return items;
    }


    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = getHeaderHolder(position, convertView, parent);
        final T item = getItem(position);
        bindHeader(holder, item);
        holder.setBoundItem(item);
        return holder.getRootView();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        // A null list yields null; otherwise the list's bounds check applies.
        return items == null ? null : items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = getItemHolder(position, convertView, parent);
        final T item = getItem(position);
        final T oldItem = holder.getBoundItem();

        // The flag is true when the holder last showed a different object by reference. That
        // includes a fresh holder, whose bound item starts null, given a non-null item. It is
        // false when the same object is rebound.
        bindItem(holder, item, (oldItem != item));
        holder.setBoundItem(item);
        return holder.getRootView();
    }

    @Override
    public boolean isEmpty() {
        return items == null || items.size() <= 0;
    }


    protected ViewHolder getHeaderHolder(int position, View convertView, ViewGroup parent) {
        return getHolder(inflater, convertView, parent, headerLayoutRes, position);
    }

    protected ViewHolder getItemHolder(int position, View convertView, ViewGroup parent) {
        return getHolder(inflater, convertView, parent, itemLayoutRes, position);
    }

    public abstract void bindItem(ViewHolder holder, T item, boolean isRecycledView);

    public abstract void bindHeader(ViewHolder holder, T item);

    /**
     * Fresh holders get view type 0. On reuse, bind sets the payload to null and updates the
     * position. The tag cast relies on the view having been inflated through this method.
     */
    public static ViewHolder getHolder(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutRes, int position) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new ViewHolder(convertView, position, 0);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.bind(position, null);
        }
        return holder;
    }
}
