/*
 * Offers to run a LAN device search again or to close the flow. The device list given to
 * newInstance is read in onCreate, and onItemClick wraps a chosen entry in a one-item list for
 * NameDevicesFragment. A retry creates a DeviceSearcher and a loading dialog; when the result
 * arrives the dialog is dismissed and, if the fragment is still active and the list is not empty,
 * a SelectIpcFragment is added with a new StatusInfo. onDestroy resets and drops the current
 * searcher.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

/**
 * 快连结果页面
 */
@SuppressLint("ValidFragment")
public class LanSearchFailFragment extends AddDeviceBaseFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Devices read from the "device_list" argument; onItemClick indexes this list by position.
     */
    protected List<AddDevInfo> deviceList;
    protected LoadingBtn searchButton;
    protected LoadingBtn cancelButton;
    protected ListView deviceListView;
    /**
     * Null until the first retry and again after onDestroy; each retry creates a new one.
     */
    protected DeviceSearcher deviceSearcher = null;

    public static LanSearchFailFragment newInstance(StatusInfo statusInfo,
            ArrayList<AddDevInfo> deviceList) {
        Logger.logInfoWithCaller();
        LanSearchFailFragment fragment = new LanSearchFailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putParcelableArrayList("device_list", deviceList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_adddev_add_wireless_lansearch);

        searchButton = (LoadingBtn)findView(R.id.btn_add_new);
        cancelButton = (LoadingBtn)findView(R.id.btn_add_new_cancel);
        deviceListView = (ListView)findView(R.id.lv_device_list);

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLanSearch();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the list that newInstance stored under the same key.
        deviceList = parcelableArrayListFromArguments("device_list");
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before any retry; resetState is called before
        // the reference is dropped.
        if (null != deviceSearcher) {
            deviceSearcher.resetState();
            deviceSearcher = null;
        }
        super.onDestroy();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_sel_ipc_fail, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<AddDevInfo> list = new ArrayList<AddDevInfo>();
        // position is used directly as an index, so rows must follow deviceList in the same order.
        list.add(deviceList.get(position));
        addFragment(NameDevicesFragment.newInstance(statusInfo, list), true);
    }

    /**
     * 开始快连
     */
    private void startLanSearch() {
        // Each retry makes a new searcher, and onDestroy resets whichever one is current at that
        // time.
        deviceSearcher = new DeviceSearcher();
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);

        deviceSearcher.searchFilteredDevices(new DeviceSearcher.ListResultListener() {

            @Override
            public void onResult(List<AddDevInfo> list) {
                // Dismissed before the active check, so the dialog is closed even when the result
                // is dropped or empty.
                dialog.dismiss();
                // Results that arrive after the fragment is no longer active are dropped before
                // the fragment stack is touched.
                if (!isActive())
                    return;

                // The next page gets a new StatusInfo flagged as a new-platform device, not this
                // fragment's statusInfo.
                StatusInfo info = new StatusInfo(0);
                info.is_new_platform_dev = true;

                // On an empty or null result nothing is added and the user stays here; the cast
                // requires the result to be an ArrayList at runtime.
                if (!SystemUtils.isListEmpty(list))
                    addFragment(SelectIpcFragment.newInstance(info, (ArrayList<AddDevInfo>)list), true);
            }
        });
    }
}
