/*
 * Shows the devices found on the local network in a list and lets the user probe one over a
 * socket. initViews builds the list, wires the refresh text and row clicks, and then starts the
 * first search. Each search result replaces the shared devices list, and the adapter redraws from
 * that list. Tapping a row takes the device at that position from the same list and runs
 * probeDevice on a background task, which sends a short request and logs each line the device
 * sends back until the connection ends.
 */
package com.cydedex.ui.settings.test;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LanScanFragment extends BaseFragment2
{

    /**
     * Created on the first search and reused by each later refresh.
     */
    private DeviceSearcher lanScanner;

    private ListView listView;

    private LanScanAdapter adapter;

    /**
     * Backing list shared by the adapter, the scan callback and the row click listener; it is
     * created in initViews before the first search, so it exists by the time results arrive or a
     * row is tapped.
     */
    private ArrayList<AddDevInfo> devices;

    private TextView refreshView;

    /**
     * Runs the exchange on an AsyncTask so the blocking connect, write and reads stay off the main
     * thread.
     */
    private void probeDevice(AddDevInfo device)
    {
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params)
            {
                Socket client = null;
                try {
                    Logger.logInfoWithCaller();
                    // Connects to the address and port the scan reported for this device; a
                    // refused or unreachable host throws IOException, which ends the task with
                    // null.
                    client = new Socket(device.ip, device.port);

                    DataOutputStream out = new DataOutputStream(client.getOutputStream());

                    out.write(0xAAAA5555);
                    out.write(0);
                    out.writeByte((byte) 0);

                    out.writeByte((byte) 1);
                    out.writeChar((char) 0x9636);

                    // Pushes the buffered request out before the code starts waiting for a reply.
                    out.flush();
                    Logger.logInfo("write over");
                    // receive data
                    
                    InputStream inputStream = client.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String socket_content = null;
                    // readLine blocks until a full line or end of stream, so this loop ends only
                    // when the device closes its side or an IOException aborts it.
                    while ((socket_content = reader.readLine()) != null) {
                        Logger.logInfo("socket_content = " + socket_content);
                    }
                    Logger.logInfo("end -- socket_content = " + socket_content);

                    reader.close();
                    inputStream.close();

                    out.close();
                    return socket_content;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                finally {
                    // Runs on both the success and the IOException path, so the socket is closed
                    // either way; a failure while closing is ignored.
                    if (client != null) {
                        try {
                            client.close();
                        }
                        catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

            }

        }.execute();
    }

    /**
     * <p>
     * Description: 查看当前手机所属网络的局域网中是否存在设备
     * </p>
     */
    private void searchLanDevices()
    {
        // The searcher is created once, on the first call, so a refresh tap reuses it rather than
        // building a new one.
        if (lanScanner == null) {
            lanScanner = new DeviceSearcher();
        }
        // Shown before the search starts so the user sees progress while results are pending.
        showLoading();
        lanScanner.startSearch(new ServerEngine.ScanCallback() {
            @Override
            public void onScanResult(List<AddDevInfo> clients, String content)
            {
                // The result can arrive after the fragment is gone; returning early keeps it from
                // touching the list and adapter of a dead view.
                if (!isAlive()) {
                    return;
                }
                Logger.logInfo("content = " + content);
                // Each result replaces the whole list instead of appending, so repeated refreshes
                // do not pile up duplicates; a null client list leaves it empty.
                devices.clear();
                if (clients != null) {
                    devices.addAll(clients);
                }
                adapter.notifyDataSetChanged();

                // A null list and an empty list both count as no devices, so the empty view is
                // shown in either case.
                if (clients != null && clients.size() > 0) {
                    setEmptyVisible(false);
                }
                else {
                    setEmptyVisible(true);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
    }

    @Override
    protected void initViews()
    {
        setTitleText("局域网扫描");

        // Tapping the refresh text runs a new search, which replaces the current rows.
        refreshView = (TextView) findView(R.id.tv_refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                searchLanDevices();
            }
        });

        listView = (ListView) findView(R.id.list_view);
        setListView(listView);

        // Must exist before the adapter is attached, since getCount reads its size as soon as the
        // list lays out.
        devices = new ArrayList<AddDevInfo>();

        adapter = new LanScanAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Logger.logInfoWithCaller();
                AddDevInfo device = devices.get(position);
                probeDevice(device);
            }
        });

        // The first search starts as soon as the views are ready, so the list fills without a tap
        // on refresh.
        searchLanDevices();
    }

    /**
     * Reads straight from the fragment's devices list, so a change to that list appears only after
     * notifyDataSetChanged.
     */
    private class LanScanAdapter extends BaseAdapter
    {

        @Override
        public AddDevInfo getItem(int position)
        {
            return devices.get(position);
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup paret)
        {
            LanItemHolder existHolder = null;
            // Rows are recycled: a new row is inflated and its text views looked up once, and the
            // holder is stored as the row's tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.test_item_lan_scan, null);
                existHolder = new LanItemHolder();
                existHolder.deviceIdView = (TextView) convertView.findViewById(R.id.tv_physical_id);
                existHolder.ipView = (TextView) convertView.findViewById(R.id.tv_ip);
                existHolder.portView = (TextView) convertView.findViewById(R.id.tv_port);
                existHolder.skuView = (TextView) convertView.findViewById(R.id.tv_sku);
                existHolder.channelCountView = (TextView) convertView.findViewById(R.id.tv_channel_count);
                convertView.setTag(existHolder);
            }
            else {
                existHolder = (LanItemHolder) convertView.getTag();
            }

            // getItem returns an AddDevInfo, which is read here through its LanDevInfo type for
            // the shown fields.
            LanDevInfo device = getItem(position);

            existHolder.deviceIdView.setText(device.device_id);
            existHolder.ipView.setText(device.ip);
            // Numbers go through String.valueOf because setText with an int would be taken as a
            // string resource id.
            existHolder.portView.setText(String.valueOf(device.port));

            existHolder.skuView.setText(device.devModel);
            existHolder.channelCountView.setText(String.valueOf(device.channel_count));

            return convertView;
        }

        @Override
        public long getItemId(int position)
        {
            // The position is used as the id, so ids follow list order and change when the list is
            // replaced.
            return position;
        }

    }

    /**
     * Holds the looked-up text views of one row so a recycled row can be refilled without
     * searching its layout again.
     */
    private class LanItemHolder
    {
        private TextView deviceIdView;

        private TextView ipView;

        private TextView skuView;

        private TextView portView;

        private TextView channelCountView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.test_fragment_setting_lan_scan, null);
    }
}
