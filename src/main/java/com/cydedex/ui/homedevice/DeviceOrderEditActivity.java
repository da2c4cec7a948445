/*
 * Lets the user reorder the device list passed in through the intent by dragging rows. Each drop
 * moves an item inside the shared devices list, and the inner adapter draws the rows from that
 * same list. The right toolbar button saves the resulting order to a preference as a JSON array of
 * {index, physical_id}, posts event 25 and closes. The left button closes without saving.
 */
package com.cydedex.ui.homedevice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.support.widget.dragsortlistview.DragSortListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOrderEditActivity  extends ToolbarActivity {

    /**
     * This is null when the intent has no list, and the adapter then shows 0 rows.
     */
    private List<DeviceItem> devices = null;

    private DeviceListAdapter adapter;
    private ScrollableDragSortListView listView;

    private TextView countText;

    /**
     * The item is removed at from, then inserted at to in the shortened list. For example, from 0
     * to 2 on [A,B,C,D] gives [B,C,D] and then [B,C,A,D].
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {

            DeviceItem item = devices.get(from);
            devices.remove(from);
            adapter.notifyDataSetChanged();
            devices.add(to, item);
            adapter.notifyDataSetChanged();
        }
    };

    private void setupList() {

        countText = (TextView)this.findViewById(R.id.tv_device_count);
        // For a null or empty list, the count text keeps its layout value.
        if (SystemUtils.isListEmpty(devices) == false) {
            int deviceCount = devices.size();
            String countstr;
            // The list is non-empty here, so 1 takes the singular word and 2 or more take the
            // plural.
            if (deviceCount < 2) {
                countstr = deviceCount + " " + getString(R.string.txt_Device);
            } else {
                countstr = deviceCount + " " + getString(R.string.txt_Devices);
            }
            countText.setText(countstr);
        }

        listView = (ScrollableDragSortListView) findViewById(R.id.lv_sort_device_list);
        listView.setDropListener(dropListener);

        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.activity_device_order_edit);

        devices = (List<DeviceItem>) getIntent().getSerializableExtra("extra_device_data_list");
        setTitle(R.string.device_manager);

        setupList();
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

        // Without a list, nothing is saved and no event is posted.
        if (devices == null) {
            finish();
            return;
        }
        JSONArray array = new JSONArray();
        // Each entry's index is its position in the list after the edits. For example, [X,Y] is
        // saved as [{"index":0,"physical_id":X's id},{"index":1,...}].
        for (int i = 0; i < devices.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                DeviceItem device = devices.get(i);
                obj.put("index", i);
                obj.put("physical_id", device.physical_id);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The whole array replaces any order saved earlier under this key.
        CommonPrefs.putString("key_device_sort_list", array.toString());
        Logger.logError(array.toString());
        // Event 25 is posted before the activity finishes.
        PermissionResultPoster.postResult(new EventMessage(25));
        finish();
    }

    private class DeviceListAdapter extends BaseAdapter  {

        @Override
        public int getCount() {
            return (SystemUtils.isListEmpty(devices) == false ? devices.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return SystemUtils.isListEmpty(devices) == false ? devices.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListItemHolder holder;
            // A new row is inflated only when none is recycled; its holder caches the child views
            // in the tag for reuse.
            if (convertView == null) {
                convertView = View.inflate(DeviceOrderEditActivity.this, R.layout.item_device_sort, null);
                holder = new ListItemHolder();
                holder.nameText = (TextView)convertView.findViewById(R.id.tv_device_name);
                holder.sharedByText = (TextView)convertView.findViewById(R.id.tv_shared_by);
                holder.iconView = (SimpleDraweeView)convertView.findViewById(R.id.iv_device_icon);
                holder.dragHandle = (ImageView)convertView.findViewById(R.id.drag_handle);
                holder.divider = convertView.findViewById(R.id.divider_line);
                holder.background = (RelativeLayout)convertView.findViewById(R.id.rl_sort);
                convertView.setTag(holder);
            } else {
                holder = (ListItemHolder) convertView.getTag();
            }

            DeviceItem device = devices.get(position);
            holder.nameText.setText(device.getDeviceName());

            // A device with a from_email is shown as shared, with that address formatted into the
            // "from" text.
            if (TextUtils.isEmpty(device.from_email) == false) {
                holder.sharedByText.setVisibility(View.VISIBLE);

                String fromStr = String.format(DeviceOrderEditActivity.this.getResources().getString(R.string.txt_item_device_mode_from), device.from_email);
                holder.sharedByText.setText(fromStr);
            } else {
                holder.sharedByText.setVisibility(View.GONE);
            }

            // Type 65535 uses the local group icon; other types load a 100x100 icon from the URL
            // built for their model.
            if (device.type() == 65535) {
                holder.iconView.setImageResource(R.drawable.dev_icon_group);
            } else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(device.device_model)), holder.iconView, 100, 100);
            }

            holder.dragHandle.setImageResource(R.drawable.icon_drag_handle);

            // The last row hides its divider.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // The first row uses the up2 background, the last row down2 and the middle rows lr. A
            // single row matches position 0 first, so it gets up2.
            if (position == 0) {
                holder.background.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else  if (position == getCount() - 1) {
                holder.background.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                holder.background.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            return convertView;
        }

        class ListItemHolder {

            TextView nameText;
            TextView sharedByText;
            SimpleDraweeView iconView;
            ImageView dragHandle;
            View divider;
            RelativeLayout background;
        }
    }

}
