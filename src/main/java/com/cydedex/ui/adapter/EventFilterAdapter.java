/*
 * Shows a list of event-category filters for one device and reports the user's selection as a
 * single hyphen-joined string. buildFilters picks the categories from the build flavour flags in
 * AppConfig and from the device type, then marks the initial selection. Each row's click handler
 * edits the shared filters array and refreshes the list. If a listener is set, it then receives
 * the joined keys of every selected filter. Entry 0, "all" with an empty key, is kept exclusive of
 * the others.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventFilterAdapter extends BaseAdapter {

    private FilterItem[] filters;
    private Context context;
    private String alarmType = "";
    private OnFilterChangedListener changeListener;
    private LayoutInflater inflater;
    private DeviceItem deviceItem;

    class FilterItem {
        public FilterItem(int resId, String action) {
            labelRes = resId;
            filterKey = action;
        }

        int labelRes;
        String filterKey;
        boolean selected = false;
    }

    public EventFilterAdapter(Context context, DeviceItem deviceItem) {
        this.context = context;
        this.deviceItem = deviceItem;
        // Placeholder array holding only the "all" entry; buildFilters replaces it right after.
        filters = new FilterItem[]{
                new FilterItem(R.string.txt_alert_category_all, ""),};
        inflater = LayoutInflater.from(context);
        buildFilters();
    }

    private void buildFilters() {
        // A LinkedHashMap keeps insertion order, so keys 0..n match positions in the final array.
        Map<Integer, FilterItem> payloadMap = new LinkedHashMap<>();
        payloadMap.put(0, new FilterItem(R.string.txt_alert_category_all, ""));
        payloadMap.put(1, new FilterItem(R.string.txt_alert_category_people, "People"));
        payloadMap.put(2, new FilterItem(R.string.txt_alert_category_animal, "Animal"));
        payloadMap.put(3, new FilterItem(R.string.txt_alert_category_vehicles, "Vehicle"));
        // For any of these six flavours the list is all, people, animal, vehicles, packages, other
        // and, for device type 3 or 8, doorbell, giving 7 entries; otherwise packages is left out,
        // giving 5 or 6.
        if (AppConfig.isPartnerBuild() || AppConfig.isOemBuild() || AppConfig.isStandardBuild()
                || AppConfig.isRetailBuild() || AppConfig.isRegionalBuild() || AppConfig.isCustomBuild()) {
            payloadMap.put(4, new FilterItem(R.string.txt_alert_category_packages, "Package"));
            payloadMap.put(5, new FilterItem(R.string.txt_alert_category_other, "Normal"));
            if (deviceItem.device_type == 3 || deviceItem.device_type == 8) {
                payloadMap.put(6, new FilterItem(R.string.txt_alert_category_doorbell, "12-13"));
            }
        } else {
            payloadMap.put(4, new FilterItem(R.string.txt_alert_category_other, "Normal"));
            if (deviceItem.device_type == 3 || deviceItem.device_type == 8) {
                payloadMap.put(5, new FilterItem(R.string.txt_alert_category_doorbell, "12-13"));
            }
        }
        List<FilterItem> list = new ArrayList<>();
        for (Map.Entry<Integer, FilterItem> entry : payloadMap.entrySet()) {
            list.add(entry.getValue());
        }
        filters = list.toArray(new FilterItem[list.size()]);
        // alarmType still holds its initial empty string when the constructor calls this, so only
        // "all" starts selected.
        if (TextUtils.isEmpty(alarmType)) {
            filters[0].selected = true;
        } else {
            for (int i = 0; i < filters.length; i++) {
                Logger.logInfo(" mAlarmType:" + alarmType + "  filter:" + filters[i].filterKey);
                // Matching is by substring, so one alarmType can select several filters; the empty
                // key of "all" is never marked here.
                if (alarmType.contains(filters[i].filterKey)) {
                    if (filters[i].filterKey != "") {
                        filters[i].selected = true;
                    }
                }
            }
        }
    }

    /**
     * Changes selection flags only; the caller must refresh the list.
     */
    public void setAllChecked(boolean isChecked) {
        for (int i = 0; i < filters.length; i++) {
            filters[i].selected = isChecked;
        }
    }

    @Override
    public int getCount() {
        return filters.length;
    }

    @Override
    public Object getItem(int position) {
        return filters[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int filterIndex, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_event_filter, parent, false);
        }
        // The row index serves both to fetch the filter and as the index the click handler tests
        // against 0.
        bindFilterView(filterIndex, convertView, filterIndex);
        return convertView;
    }

    private void bindFilterView(int position, View root, final int filterIndex) {
        final FilterItem filter = (FilterItem) getItem(position);
        TextView filterName = root.findViewById(R.id.tv_filter_name);
        filterName.setSelected(filter.selected);
        filterName.setText(filter.labelRes);
        filterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking any other filter clears "all" and toggles that filter; picking "all"
                // clears every flag and then sets "all" alone.
                if (filterIndex != 0) {
                    filters[0].selected = false;
                    filter.selected = !filter.selected;
                } else if (filterIndex == 0) {
                    setAllChecked(false);
                    filters[0].selected = true;
                }
                notifyDataSetChanged();
                if (changeListener != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each selected key is followed by "-" unless it is the last entry; with 7
                    // filters and people plus doorbell selected, the result is "People-12-13".
                    for (int j = 0; j < filters.length; j++) {
                        if (filters[j].selected) {
                            stringBuilder.append(filters[j].filterKey);
                            if (j != filters.length - 1)
                                stringBuilder.append("-");
                        }
                    }
                    changeListener.onFilterChanged(stringBuilder.toString());
                }
            }
        });
    }

    public void setOnFilterChangedListener(OnFilterChangedListener listenre) {
        this.changeListener = listenre;
    }

    public interface OnFilterChangedListener {
        void onFilterChanged(String action);
    }
}
