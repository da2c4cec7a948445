/*
 * Lets the user reorder scene modes by dragging. The list passed in extra_mode_data_list backs a
 * drag-sort list view, and dropListener moves entries within that list. The right toolbar button
 * saves the order to preferences as index and mode_type pairs, posts event 26 and closes;
 * ModeSortCache.loadSortMap reads the same key. The left button closes without saving.
 */
package com.cydedex.ui.scene;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.support.widget.dragsortlistview.DragSortListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneModeOrderEditActivity extends ToolbarActivity {
    private ScrollableDragSortListView sortListView;

    /**
     * Unchecked cast of the intent extra. Drops edit this list in place, and its order at save
     * time is what gets stored.
     */
    private List<ModeInfo> modeList;

    private SceneModeOrderEditActivity.ModeAdapter modeAdapter;

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {

            // Removes the item, then inserts it, so to counts against the shortened list. For
            // example, with A,B,C,D, drop(0,2) gives B,C,D and then B,C,A,D.
            ModeInfo item = modeList.get(from);

            modeList.remove(from);
            modeAdapter.notifyDataSetChanged();

            modeList.add(to, item);
            modeAdapter.notifyDataSetChanged();
        }
    }   ;

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scene_mode_order_edit);

        // The extra must be a List of ModeInfo, because the adapter and the save both read it
        // directly.
        modeList = (List<ModeInfo>)getIntent().getSerializableExtra("extra_mode_data_list");

        setTitle(R.string.title_txt_scene_mode_setting);
        initListView();
        showCustomToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // Each mode's index is its current list position. After the drop example above, B is saved
        // with index 0 and A with index 2.
        JSONArray data = new JSONArray();
        for (int i = 0; i < modeList.size(); i++) {
            JSONObject item = new JSONObject();
            try {
                ModeInfo modeInfo = modeList.get(i);
                item.put("index", i);
                item.put("mode_type", modeInfo.mode_type);
                data.put(item);
            } catch (JSONException ignore) {
                ignore.printStackTrace();
            }
        }
        // The preference is written before event 26 is posted and the screen finishes.
        CommonPrefs.putString("key_mode_sort_list", data.toString());
        Logger.logError(data.toString());
        PermissionResultPoster.postResult(new EventMessage(26));
        finish();
    }

    /**
     * Reads modeList directly, so rows reflect drops once notifyDataSetChanged is called.
     */
    private class ModeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return !SystemUtils.isListEmpty(modeList) ? modeList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return !SystemUtils.isListEmpty(modeList) ? modeList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a mode's id changes whenever it is dragged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModeViewHolder holder;
            // Rows are reused; child views are looked up once and kept in the tag holder.
            if (convertView == null) {
                convertView = View.inflate(SceneModeOrderEditActivity.this, R.layout.item_scene_mode_sort, null);
                holder = new ModeViewHolder();
                holder.nameView         = (TextView)convertView.findViewById(R.id.tv_mode);
                holder.iconView         = (ImageView)convertView.findViewById(R.id.iv_mode);
                holder.dividerView      = convertView.findViewById(R.id.divider_line);
                holder.rowLayout        = (RelativeLayout)convertView.findViewById(R.id.rl_sort);
                convertView.setTag(holder);
            } else {
                holder = (ModeViewHolder) convertView.getTag();
            }

            ModeInfo modeInfo = modeList.get(position);

            // The name is parsed as HTML and flattened to plain text, so an entity such as &amp;
            // shows as &.
            holder.nameView.setText(Html.fromHtml(modeInfo.mode_name).toString());
            holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Types 0 and 1 have their own icons; every other type gets the custom icon.
            switch (modeInfo.mode_type) {
                case 0:
                    holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
                    break;
                case 1:
                    holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                    break;
                default:
                    holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
                    break;
            }

            // Only the last row hides its divider.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // The first row takes the top background and the last row the bottom one. A single row
            // is position 0, so it gets the top background.
            if (position == 0) {
                holder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            }
            else if (position == getCount() - 1) {
                holder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            }
            else {
                holder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            return convertView;
        }

        class ModeViewHolder {
            TextView nameView;
            View dividerView;
            ImageView iconView;
            RelativeLayout rowLayout;
        }
    }

    private void initListView() {
        sortListView = (ScrollableDragSortListView) findViewById(R.id.lv_mode);
        sortListView.setDropListener(dropListener);
        modeAdapter = new SceneModeOrderEditActivity.ModeAdapter();
        sortListView.setAdapter(modeAdapter);
    }
}
