/*
 * Backs a list of registered faces, wrapping each face record in a SelectableItem so that a
 * selected flag can sit beside it. Without the add item, tapping a face flips its flag, clears
 * every other flag, redraws the list and reports the new state, so at most one face is selected at
 * a time. With showAddItem, getCount adds one trailing slot that getItem returns as null. bindView
 * draws that slot as an add button, and every tap on any row only reports its position with false.
 */
package com.cydedex.ui.face.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.face.RegisteredFaceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已注册人脸列表的Adapter.
 */
public class RegisteredFaceAdapter extends BaseAdapter {

    public interface OnItemSelectedListener {

        /**
         * 当Item被点击的时候触发，或者选中状态变化的时候触发
         * @param position      当前所点击Item的位置
         * @param selected      当前Item的选中状态,如果此时showAddItem为true,此参数总是为false.
         */
        void onItemSelected(int position, boolean selected);

    }

    private List<SelectableItem> items = new ArrayList<>();
    private Context context;
    private boolean showAddItem = false;

    private LayoutInflater inflater;
    private OnItemSelectedListener listener;

    public RegisteredFaceAdapter(Context context, List<RegisteredFaceItem> items, boolean showAddItem) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        setItems(items);
        this.showAddItem = showAddItem;
    }

    /**
     * A list that SystemUtils.isListEmpty reports as empty returns early and keeps the current
     * faces. Any other list replaces them all with new wrappers that start unselected. Nothing
     * here notifies the view, so a list already on screen redraws only when notifyDataSetChanged
     * runs.
     */
    public void setItems(List<RegisteredFaceItem> items) {
        if (SystemUtils.isListEmpty(items)) {
            return;
        }
        this.items.clear();
        for (RegisteredFaceItem item : items) {
            SelectableItem e = new SelectableItem(item);
            this.items.add(e);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (SystemUtils.isListEmpty(items)) {
            return 0;
        }
        // With no faces the method above returns 0, so the add slot appears only once at least one
        // face is loaded. For example, three faces in add mode give a count of 4: positions 0 to 2
        // are faces and position 3 is the add slot.
        return showAddItem ? items.size() + 1 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Any position at or past the face count gives null, and bindView uses that null to tell
        // the add slot (position items.size()) apart from a face.
        if (SystemUtils.isListEmpty(items) || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_face_existed, parent, false);
        }
        bindView(position, convertView);
        return convertView;
    }

    private void bindView(final int position, View convertView) {
        final SelectableItem selectable= (SelectableItem) getItem(position);

        View registered = convertView.findViewById(R.id.ll_face_registered);
        SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.iv_face);
        TextView name = (TextView) convertView.findViewById(R.id.tv_name);

        // A new handler is built on each bind so that it captures this row's position and wrapper;
        // a recycled view therefore reports the row it now shows.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showAddItem) {
                    if (listener != null) {
                        listener.onItemSelected(position, false);
                    }
                } else {
                    if (selectable != null) {
                        // Flipping means a second tap on the same face deselects it: false becomes
                        // true, and the next tap turns true back to false.
                        selectable.selected = !selectable.selected;
                        Logger.logError("selected:" + selectable.selected);
                        // The other flags are cleared before the redraw, so the list never shows
                        // two highlighted faces.
                        deselectOthers(selectable);
                        notifyDataSetChanged();

                        if (listener != null) {
                            listener.onItemSelected(position, selectable.selected);
                        }
                    }
                }
            }
        };

        if (selectable != null) {
            if (!showAddItem) {
                registered.setSelected(selectable.selected);
            }
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(selectable.faceItem.photo_url), image);
            name.setText(selectable.faceItem.face_name);
            registered.setOnClickListener(onClickListener);
        } else {
            // A null wrapper is the add slot: it shows the add icon and label and gets the same
            // click handler as the faces.
            image.setActualImageResource(R.drawable.icon_face_recognition_add_image);
            name.setText(R.string.add);

            registered.setOnClickListener(onClickListener);
        }
    }

    /**
     * SelectableItem does not override equals, so only the exact instance passed in keeps its
     * flag. An empty list does nothing.
     */
    private void deselectOthers(SelectableItem except) {
        if (SystemUtils.isListEmpty(items)) {
            return;
        }
        for (SelectableItem item : items) {
            if (!item.equals(except) && item.selected) {
                item.selected = false;
            }
        }
    }

    /**
     * 对RegisteredFaceItem做一个简单的封装，附带选中状态
     */
    class SelectableItem {
        public RegisteredFaceItem faceItem;
        public boolean selected = false;

        public SelectableItem(RegisteredFaceItem faceItem) {
            this.faceItem = faceItem;
        }
    }

}
