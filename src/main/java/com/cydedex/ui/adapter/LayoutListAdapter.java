/*
 * Turns view creation for a BaseItemAdapter into inflating one layout resource for every view
 * type, leaving only bindView to subclasses.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class LayoutListAdapter<T> extends BaseItemAdapter<T> {

    final int layoutRes;
    final LayoutInflater inflater;


    public LayoutListAdapter(Context context, List<T> items, int layoutRes) {
        super(context, items);
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
    }

    @Override
    public View createView(int viewType, T item, ViewGroup parent) {
        // Passing parent with attachToRoot false lets the layout's own size parameters apply
        // without adding the view yet.
        return inflater.inflate(layoutRes, parent, false);
    }
}
