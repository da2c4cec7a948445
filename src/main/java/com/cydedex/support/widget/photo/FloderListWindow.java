/*
 * A popup that lists photo folders and tracks which one is selected. The selected folder comes in
 * through the constructor arguments, and the base class passes it on to beforeInit. Init, also
 * called from the base constructor, builds the adapter over mDatas and wires up row clicks. A
 * click swaps the selection and reports the old and new folder to the optional listener. The
 * adapter draws the check mark on the row whose item is the same instance as mSelectFloder.
 */
package com.cydedex.support.widget.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.adapter.CommonAdapter;
import com.cydedex.adapter.ViewHolder;

import java.util.List;

/**
 * 图片目录的列表弹出窗口
 */
@SuppressLint("ViewConstructor")
public class FloderListWindow extends BaseListPopupWindow<PhotoFloder> {

    private ListView                mListDir  = null;
    private FloderListAdapter       mAdapter  = null;
    /**
     * This is optional: selection is still tracked when no listener is set.
     */
    OnSelectedListener              mListener;
    PhotoFloder                     mSelectFloder = null;

    public FloderListWindow(int width, int height, List<PhotoFloder>listFloder, View contentView) {
    	super(contentView, width, height, true, listFloder);
    }
    
    public FloderListWindow(int width, int height, List<PhotoFloder>listFloder, View contentView, PhotoFloder selFloder) {
        super(contentView, width, height, true, listFloder, selFloder);
        // This has to be set again because the field initializer for mSelectFloder runs after the
        // super constructor returns, which resets what beforeInit stored to null.
        mSelectFloder = selFloder;
    }
    
    @Override
    public void Init(){
        mAdapter = new FloderListAdapter(context, mDatas);
        // The content view given to the constructor must contain id_list_dir, since lookups go
        // through it.
        mListDir = (ListView) findViewById(R.id.id_list_dir);
        mListDir.setAdapter(mAdapter);
        mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // The previous selection is captured before it is overwritten so the listener
                // receives both, and on the first click the old value can be null.
                PhotoFloder oldFloder = mSelectFloder;
                mSelectFloder = mDatas.get(position);
                if(mListener != null)
                    mListener.onSelect(oldFloder, mSelectFloder);
            }
        });
    }

    @Override
    protected void beforeInit(Object... args) {
        // In the one-selection-argument constructor, args[0] is null because of the base class's
        // (Object) null, so the instanceof check fails and nothing is set.
        if(args != null && args[0] instanceof PhotoFloder)
            mSelectFloder = (PhotoFloder)args[0];
    }

    @Override
    protected void beforeShowWindow(View anchor) {}

    public void setOnSelectListener(OnSelectedListener selCb) {
        this.mListener = selCb;
    }

    class FloderListAdapter extends CommonAdapter<PhotoFloder> {
        public FloderListAdapter(Context context, List<PhotoFloder> datas) {
            super(context, datas, R.layout.item_floder_selector);
        }

        @Override
        public void bindView(ViewHolder holder, PhotoFloder item, PhotoFloder preItem) {
            holder.setText2(R.id.id_dir_item_name, item.getFloderName());
            holder.setImageUrl(R.id.id_dir_item_image, item.getFirstImage());
            // Concatenating with an empty string turns the count into text, e.g. 12 becomes "12".
            holder.setText2(R.id.id_dir_item_count, "" + item.getCount());

            // This matches by reference, so only the exact object held in mDatas is marked, and an
            // equal but separate folder is not. Every row sets the mark slot, to the check
            // drawable or to 0, so a reused row view never keeps a stale mark.
            if (item == mSelectFloder)
                holder.setImageResource2(R.id.id_floder_selected, R.drawable.common_select_g);
            else
                holder.setImageResource2(R.id.id_floder_selected, 0);
        }
    }

    public interface OnSelectedListener {
        void onSelect(PhotoFloder oldFloder, PhotoFloder newFloder);
    }
}
