/*
 * Lists the repeaters held in statusInfo.repeaterList, with each row showing an icon, a name and a
 * physical id. Tapping a row narrows statusInfo.repeaterList to just that repeater. It then opens
 * one of two count screens depending on the repeater's type. The full list is kept in a separate
 * field, so row positions still match list entries after the shared list has been narrowed.
 */
package com.cydedex.ui.devadd.repeater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class RepeaterListFragment extends AddDeviceBaseFragment implements AdapterView.OnItemClickListener {
    private ListView repeaterListView;
    // Full repeater list shown by the adapter; statusInfo.repeaterList is narrowed on selection.
    private List<DeviceItem> repeaters;

    public static RepeaterListFragment newInstance(StatusInfo _stausInfo) {
        RepeaterListFragment fragment = new RepeaterListFragment();
        Bundle data = new Bundle();
        data.putSerializable("status_info", _stausInfo);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_repeater_list, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_more_adddev);
        repeaterListView = (ListView) findView(R.id.lv_repeater_list);
        // Copying only when the field is still null means that if initViews runs again on the same
        // instance, the adapter keeps the full list instead of the one-item list left by a
        // previous tap.
        if (repeaters == null) {
            repeaters = statusInfo.repeaterList;
        }
        repeaterListView.setAdapter(new RepeaterAdapter());
        repeaterListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the full list kept in repeaters. statusInfo.repeaterList is then
        // replaced by a one-item list, so every later step can read get(0) as the chosen repeater.
        DeviceItem item = repeaters.get(position);
        List<DeviceItem> items = new ArrayList<DeviceItem>();
        items.add(item);
        statusInfo.repeaterList = items;

        // Type 30 goes to this package's IpcCountFragment and records the passive-device baseline
        // first; that screen recomputes the same value from the same item when it submits. Every
        // other type goes to the onekey variant.
        if (item.type() == 30) {
            {
                // 统计已添加设备数量
                statusInfo.oldDeviceChannel = item.passive_device != null ? item.passive_device.size() : 0;
            }

            showFragment(IpcCountFragment.newInstance(statusInfo), true);
        } else {
            // The fully qualified name is required because this package has its own class called
            // IpcCountFragment.
            showFragment(com.cydedex.ui.devadd.onekey.IpcCountFragment.newInstance(statusInfo), true);
        }
    }

    class RepeaterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list yields zero rows rather than an exception.
            if (repeaters != null)
                return repeaters.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return repeaters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its child views are looked up once; a recycled convertView
            // gets its holder back from the tag and skips both steps.
            if (null == convertView) {
                convertView = View.inflate(context, R.layout.item_repeater_list_select, null);

                holder = new ViewHolder();
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.idView = (TextView) convertView.findViewById(R.id.tv_device_id);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceItem item = (DeviceItem) getItem(position);
            // The icon URL is derived from device_model and passed through
            // UrlUtils.buildUrlWithToken before Fresco loads it.
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(item.device_model)), holder.iconView);
            holder.nameView.setText(item.getDeviceName());
            holder.idView.setText(item.physical_id);

            return convertView;
        }

        /**
         * Caches a row's child views so getView avoids repeated findViewById calls.
         */
        class ViewHolder {
            SimpleDraweeView iconView;
            TextView nameView;
            TextView idView;
        }
    }
}
