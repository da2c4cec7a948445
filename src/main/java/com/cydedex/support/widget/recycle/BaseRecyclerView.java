/*
 * A generic RecyclerView adapter whose data is held as a plain Object: an ArrayList or a String,
 * Integer, Float, Long or Double array, with any other type or null giving zero rows. Every row is
 * inflated from one layout resource. Each bind calls the subclass's bindAction first, then
 * attaches the optional click listeners, then calls bindData. Callers that change the data call
 * the notify wrappers afterwards, while setListAnimator swaps the whole list itself.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerView<T> extends RecyclerView.Adapter<RecyclerViewHolder>
{
	public interface IRecyclerViewListener {
        void onItemClick(View view, int position);
        
        void onItemLongClick(View view, int position);
    }

    protected IRecyclerViewListener recyclerViewListener;

    /**
     * Counts items by testing the runtime type of mList, so a List that is not an ArrayList falls
     * through and yields 0 rows.
     */
    private int getCount() {
		if (mList != null) {
			if (mList instanceof ArrayList) {
				return ((ArrayList) mList).size();
			} else if (mList instanceof String[]) {
				return ((String[]) mList).length;
			} else if (mList instanceof Integer[]) {
				return ((Integer[]) mList).length;
			} else if (mList instanceof Float[]) {
				return ((Float[]) mList).length;
			} else if (mList instanceof Long[]) {
				return ((Long[]) mList).length;
			} else if (mList instanceof Double[]) {
				return ((Double[]) mList).length;
			}
		}
		return 0;
	}

	protected Context mContext;
	protected Object mList;

	protected int resLayout;

	public BaseRecyclerView(Context mContext, Object mList, int resLayout ) {
		this.mContext = mContext;
		this.mList = mList;
		this.resLayout = resLayout;
	}
	
	public void setListAnimator(List<T> list){
		// The old size must be read before mList is replaced: a 5-item list followed by a 3-item
		// one removes rows 0 to 4 and then inserts rows 0 to 2.
		notifyItemRangeRemoved(0, getCount());
		this.mList = list;
		notifyItemRangeInserted(0, getCount());
	}

	/**
	 * These wrappers only notify, so the caller must already have changed mList at the given
	 * positions.
	 */
	public void addList(int position) {
		notifyItemInserted(position);
	}

	public void addAllList(int positionStart, int itemCount) {
		notifyItemRangeInserted(positionStart, itemCount);
	}

	public void refresh(int position) {
		notifyItemChanged(position);
	}

	public void removed(int position){
		notifyItemRemoved(position);
	}

	public abstract void bindData(RecyclerViewHolder viewHolder, T t, final int position);
	public abstract void bindAction(RecyclerViewHolder viewHolder, T t, final int position);

	@Override
	public int getItemCount() {
		return getCount();
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(resLayout, parent, false);
		return new RecyclerViewHolder(mContext, view);
	}

	/**
	 * bindAction gets the item at the holder's layout position, while bindData gets the item at
	 * the passed position. Both casts to T are unchecked, so elements of another type fail with a
	 * ClassCastException inside the subclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(final RecyclerViewHolder viewHolder, final int position) {
		//固定item，避免item的改变错乱
		if (mList instanceof ArrayList) {
			bindAction(viewHolder, (T) ((ArrayList) ((ArrayList) mList)).get(viewHolder.getLayoutPosition()), position);
		} else if (mList instanceof String[]) {
			bindAction(viewHolder, (T) ((String[]) mList)[viewHolder.getLayoutPosition()], position);
		} else if (mList instanceof Integer[]) {
			bindAction(viewHolder, (T) ((Integer[]) mList)[viewHolder.getLayoutPosition()], position);
		} else if (mList instanceof Float[]) {
			bindAction(viewHolder, (T) ((Float[]) mList)[viewHolder.getLayoutPosition()], position);
		} else if (mList instanceof Long[]) {
			bindAction(viewHolder, (T) ((Long[]) mList)[viewHolder.getLayoutPosition()], position);
		} else if (mList instanceof Double[]) {
			bindAction(viewHolder, (T) ((Double[]) mList)[viewHolder.getLayoutPosition()], position);
		}

		// Listeners are attached only if one was set before binding. Each callback checks the
		// field again and reads the layout position at click time, so it reports where the row is
		// now, not where it was bound.
		if (recyclerViewListener != null) {
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (recyclerViewListener != null) {
						recyclerViewListener.onItemClick(viewHolder.itemView, viewHolder.getLayoutPosition());
					}
				}
			});
			
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (recyclerViewListener != null) {
						recyclerViewListener.onItemLongClick(viewHolder.itemView, viewHolder.getLayoutPosition());
					}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}

		if (mList instanceof ArrayList) {
			bindData(viewHolder, (T) ((ArrayList) ((ArrayList) mList)).get(position), position);
		} else if (mList instanceof String[]) {
			bindData(viewHolder, (T) ((String[]) mList)[position], position);
		} else if (mList instanceof Integer[]) {
			bindData(viewHolder, (T) ((Integer[]) mList)[position], position);
		} else if (mList instanceof Float[]) {
			bindData(viewHolder, (T) ((Float[]) mList)[position], position);
		} else if (mList instanceof Long[]) {
			bindData(viewHolder, (T) ((Long[]) mList)[position], position);
		} else if (mList instanceof Double[]) {
			bindData(viewHolder, (T) ((Double[]) mList)[position], position);
		}
	}

    /**
     * Rebinds every row without item animations, for use after mList has been edited in place.
     */
    public void setList(){
    	notifyDataSetChanged();
    }

    public void setIRecyclerViewListener(IRecyclerViewListener recyclerViewListener) {
        this.recyclerViewListener = recyclerViewListener;
    }
}
