/*
 * A bottom sheet that shows a horizontal list of filters and reports the one the user picks. Each
 * item's icon and label come from two parallel resource arrays indexed by list position. Tapping
 * an icon stores its position in selectedIndex and rebinds the list so only that item looks
 * selected. The done button passes the stored index to the listener given through setListener and
 * closes the sheet, while the close button dismisses without reporting. setListener has to be
 * called before the done button is tapped after a choice.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cydedex.R;

/**
 * 视频工具-滤镜BottomSheet
 */
public class FilterBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Written by newInstance; being static, the value is shared by every instance of the sheet.
     */
    private static String tag;
    private OnFilterSelectedListener listener;
    private RecyclerView filterList;  // 滤镜浮标列表
    private ImageView closeButton;
    private ImageView doneButton;
    /**
     * Position of the last tapped filter, or -1 until the user taps one; the inner adapter both
     * writes and reads it.
     */
    private int selectedIndex = -1;
    /**
     * The label at each index belongs to the icon at the same index in filterIcons, and this
     * array's length sets the item count, so both arrays must keep the same size and order.
     */
    private int[] filterNames = new int[]{R.string.ve_filter_orignal, R.string.ve_filter_gray, R.string.ve_filter_sharp,
            R.string.ve_filter_bright, R.string.ve_filter_blur};
    private int[] filterIcons = new int[]{R.drawable.ve_orignal, R.drawable.ve_gray, R.drawable.ve_sharp,
            R.drawable.ve_brightness, R.drawable.ve_blur};

    /**
     * Stores s in the static tag field, not in fragment arguments, then returns the new sheet.
     */
    public static FilterBottomSheet newInstance(String s) {
        FilterBottomSheet filterBottomSheet = new FilterBottomSheet();
        tag = s;
        return filterBottomSheet;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) { // 取消按钮
            dismiss();
        } else if (id == R.id.iv_done) { // 确定按钮   点击后将选中的滤镜index 返回给调用界面
            // If no icon was tapped since the sheet opened, selectedIndex is still -1, so nothing
            // is reported, but the sheet still closes below.
            if (selectedIndex > -1) {
                // The listener gets the list position, e.g. 1 for the entry labelled by
                // ve_filter_gray.
                listener.onFilterSelected(selectedIndex);
            }
            dismiss();
        }
    }

    /**
     * 初始化滤镜列表
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_add_filter, container, false);
        filterList = inflate.findViewById(R.id.rvFilter);
        closeButton = inflate.findViewById(R.id.iv_close);
        doneButton = inflate.findViewById(R.id.iv_done);

        doneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        filterList.setLayoutManager(linearLayoutManager);
        // The adapter is an inner class, so it reads the fragment's arrays and selectedIndex
        // directly.
        filterList.setAdapter(new FilterAdapter(getContext()));

        return inflate;
    }
    /**
     * 滤镜列表适配器
     */
    public class FilterAdapter extends RecyclerView.Adapter {
        private Context context;

        public FilterAdapter(Context context) {
            this.context = context;
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent, the item root's XML layout params are not resolved against the
            // RecyclerView.
            View view = View.inflate(context, R.layout.item_filters, null);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
            filterViewHolder.icon.setImageResource(filterIcons[position]);
            // Each bind attaches a new listener that captures this position.
            filterViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    // Rebinds every item so the old selection is cleared and the new one marked;
                    // e.g. tapping position 3 after position 1 leaves only 3 selected.
                    notifyDataSetChanged();
                }
            });
            // Both branches are needed because recycled holders keep the selected state from their
            // previous position.
            if (selectedIndex == position) { // 选中图片变化
                filterViewHolder.icon.setSelected(true);
            } else {
                filterViewHolder.icon.setSelected(false);
            }
            filterViewHolder.nameText.setText(getString(filterNames[position]));
        }

        @Override
        public int getItemCount() {
            // The item count comes from filterNames, and filterIcons is read at the same
            // positions, so it must be at least as long.
            return filterNames.length;
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;  // 浮标图标
            private TextView nameText;  // 浮标名称

            public FilterViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_item_stickers);
                nameText = itemView.findViewById(R.id.tv_filter_name);
            }
        }
    }

    public void setListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(int position);
    }

}
