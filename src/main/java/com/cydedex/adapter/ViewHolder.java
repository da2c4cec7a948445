/*
 * Wraps one item view, tags that view with itself, and caches child views looked up by id, so
 * repeated binding does not search the view tree again. The chainable setters each fetch a child
 * through that cache, apply one property and return the holder. The holder also carries a fixed
 * position, plus a mutable state, data and extra object that callers read back with unchecked
 * casts.
 */
package com.cydedex.adapter;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.support.widget.photo.PhotoLoader;

/**
 * @file ViewHolder.java
 * @brief Item ViewHolder
 * @details This class holds the views of an item for reuse
 */
public class ViewHolder {
	/**
	 * Child views keyed by id. A failed lookup is stored as null, which the next get treats as a
	 * miss, so it searches again.
	 */
	private final SparseArray<View> views;
	private final View itemView;
	private final int position;
	private Object data;
	private Object extra;
	private int state;

	public ViewHolder(View view, int state, int position) {
		this(view, null, state, position);
	}

	public ViewHolder(View view, Object userInfor, int state, int position) {
		this.views = new SparseArray<View>();
		this.itemView = view;
		this.position = position;

		// Lets code that holds only the item view get this holder back through getTag.
		itemView.setTag(this);

		this.state = state;
		this.extra = userInfor;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Returns the cached child, or finds it under itemView and caches it. The cast is unchecked,
	 * so a wrong T fails with ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = itemView.findViewById(id);
			views.put(id, view);
		}
		return (T) view;
	}

	public ViewHolder setTextRes(int viewId, int resId) {
		TextView view = getView(viewId);
        view.setText(resId);
        return this;
	}
	
	/**
	 * Sets the image only when the given tag equals the ImageView's tag, or when both are null.
	 * Any other pairing leaves the view unchanged; for example, tag 5 against a view tagged 7 does
	 * nothing.
	 */
	public ViewHolder setImageResIfTag(int viewId, final int resId, Object tag) {
		ImageView iv = getView(viewId);
		if (tag != null && tag.equals(iv.getTag()))
			iv.setImageResource(resId);
		else if (tag == null && iv.getTag() == null)
			iv.setImageResource(resId);
		return this;
	}
	
	public ViewHolder setImageBitmap2(int viewId, final Bitmap bm) {
		ImageView iv = getView(viewId);
		iv.setImageBitmap(bm);
		return this;
	}
	
	/**
	 * Uses the same tag rule as setImageResIfTag, applied to a bitmap.
	 */
	public ViewHolder setImageBitmapIfTag(int viewId, final Bitmap bm, Object tag) {
		ImageView iv = getView(viewId);
		if (tag != null && tag.equals(iv.getTag()))
			iv.setImageBitmap(bm);
		else if (tag == null && iv.getTag() == null)
			iv.setImageBitmap(bm);
		return this;
	}

	public ViewHolder setOnClickListener2(int viewId, View.OnClickListener listener) {
		View view = getView(viewId);
		view.setOnClickListener(listener);
		return this;
	}
	
	public ViewHolder setOnLongClickListener2(int viewId, View.OnLongClickListener listener) {
		View view = getView(viewId);
		view.setOnLongClickListener(listener);
		return this;
	}
	
	public ViewHolder setAdapter2(int viewId, BaseAdapter adapter){
		// The view under viewId must be a GridView, or the cast fails.
		GridView gridView = getView(viewId);
		gridView.setAdapter(adapter);
		return this;
	}
	
	public ViewHolder setTag2(int viewId, Object object) {
		getView(viewId).setTag(object);
		return this;
	}
	
	public ViewHolder setText2(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}
	
	public ViewHolder setEnabled2(int viewId, boolean enabled) {
		getView(viewId).setEnabled(enabled);
		return this;
	}
	
	public ViewHolder setViewEnabled(boolean enabled) {
		itemView.setEnabled(enabled);
		return this;
	}
	
	public void setData(Object data) {
		this.data = data;
	}

	 /**
	  * Unchecked cast: the caller picks T, and a mismatch surfaces as ClassCastException where the
	  * result is used.
	  */
	 @SuppressWarnings("unchecked")
	public final <T> T getData() {
		return (T) data;
	}
	
	public final int getState() {
		return state;
	}

	public ViewHolder setImageResource2(int viewId,int drawableResId) {
		ImageView imageView = getView(viewId);
		imageView.setImageResource(drawableResId);
		return this;
	}
	
	public View getItemView() {
		return itemView;
	}

	 public ViewHolder setTextColor2(int viewId,int color) {
		 TextView textView = getView(viewId);
		 textView.setTextColor(color);
		 return this;
	 }

	 public ViewHolder setImageUrl(int viewId,String url) {
		 ImageView imageView = getView(viewId);
		 // Loading is handed to the shared PhotoLoader instance, obtained with fixed arguments.
		 // This method returns the holder and does not use any result from the loader.
		 PhotoLoader.getInstance(3,PhotoLoader.AlignType.LIFO).loadImage(url, imageView);
		 return this;
	 }

	public ViewHolder setSelected2(int viewId,boolean isSelected){
		getView(viewId).setSelected(isSelected);
		return this;
	}
	
	/**
	 * Package-private, so only code in this package can change state and extra after construction.
	 * Position never changes after construction.
	 */
	void setState(int state, Object extra){
		this.state = state;
		this.extra = extra;
	}

	public ViewHolder setVisibility2(int viewId,int visibility){
		getView(viewId).setVisibility(visibility);
		return this;
	}
	
	 @SuppressWarnings("unchecked")
	public final <T> T getExtra() {
		return (T) extra;
	}
}
