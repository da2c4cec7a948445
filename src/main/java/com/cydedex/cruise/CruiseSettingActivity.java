/*
 * Shows and edits a device's automatic cruise settings: the auto on/off switch, the cruise mode (1
 * or 2), the cruise plan (1 or 2) and one schedule entry made of start time, end time, repeat-day
 * bits and interval. initViewsAndEvents reads the device id from the intent, binds the views and
 * listeners, then loadSettings fires three asynchronous requests that fill the fields and views.
 * Each click sends one change to the server through DeviceApi. Only after the server reports
 * success does it update the matching field, the shared device object, and, for mode and plan
 * changes, post EventMessage(8, device). The device and loadingDialog fields are shared by all of
 * these callbacks.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.cruise.favourite.CruiseStore;
import com.cydedex.cruise.model.ItemListResponse;
import com.cydedex.cruise.model.ScheduleListResponse;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks on the schedule rows and the mode and plan items; the auto switch has its own
 * listener, set in initView.
 */
public class CruiseSettingActivity extends BaseActivity implements View.OnClickListener{
    private ImageView selectIcon0, selectIcon1,selectIcon2,selectIcon3;
    private LoadingSwitch autoSwitch;
    private View favoriteItem,scheduleBlock;
    private TextView timeText,repeatText,intervalText;
    /**
     * Auto cruise state as used by refreshViews: 0 shows the schedule block, 1 hides it.
     */
    private int autoMode = 0;
    /**
     * Starts at 0, which matches neither case in refreshViews, so the mode icons keep their layout
     * state until the server value arrives.
     */
    private int cruiseMode = 0;
    /**
     * Plan 1 or 2; the default of 1 makes refreshViews mark the first plan item before any server
     * data arrives.
     */
    private int cruisePlan = 1;

    /**
     * Set by two separate loads in loadSettings and still null until one of them returns, which is
     * why several click cases check it first.
     */
    private DeviceItem device;
    private String deviceId;
    /**
     * Holds at most one loading dialog, because showLoading dismisses any earlier one before it
     * creates a new one.
     */
    Dialog loadingDialog = null;
    /**
     * First schedule entry from the server; null if that request has not returned or failed to
     * parse.
     */
    private ScheduleListResponse.ScheduleInfo2 timePlan;
    /**
     * Start and end times of the schedule, kept apart from timePlan so the time, repeat and
     * interval dialogs can send the whole entry back.
     */
    String startTime,endTime;
    /**
     * Current repeat-day bits and interval in seconds, copied into every schedule request sent
     * from this screen.
     */
    int repeatDay,interval;


    /**
     * Must run after setContentView, because every lookup here reads the inflated layout.
     */
    private void initView() {
        selectIcon0 = findViewById(R.id.mIvSelect0);
        selectIcon1 = findViewById(R.id.mIvSelect1);
        selectIcon2 = findViewById(R.id.mIvSelect2);
        selectIcon3 = findViewById(R.id.mIvSelect3);
        autoSwitch = findViewById(R.id.mSwitch);
        scheduleBlock = findViewById(R.id.mBlockC);
        timeText = findViewById(R.id.mTv_time);
        repeatText = findViewById(R.id.mTv_repeat);
        intervalText = findViewById(R.id.mTv_interval);
        favoriteItem = findViewById(R.id.mItemFavorite);
        autoSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, final int state) {
                // The schedule block changes right away, before the server answers, so the view
                // can show the new state even if the request then fails.
                scheduleBlock.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
                Log.e("bbb","设置的参数B   " + state);
                // Sends only the auto state, with -1 in the mode and plan positions. This call is
                // keyed by deviceId, while the other settings calls use device.physical_id.
                DeviceApi.setCruiseSettings(deviceId, state, -1, -1, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, JSONObject jsonObject) {
                        Log.e("bbb","设置参数返回  " + jsonObject.toString());
                        if(ResponseUtils.isSuccess(resultCode)) {
                            // autoMode and the device copy are changed only on success, so a
                            // failed request leaves them at the old value.
                            autoMode = state;
                            device.auto_cruise = autoMode;
                            PermissionResultPoster.postResult(new EventMessage(8, device));
                            Log.e("bbb","保存的参数B   " + state);
                        }

                    }
                });
            }
        });
    }


    /**
     * Replaces any open loading dialog instead of stacking a second one; hideLoading later
     * dismisses whichever one is current.
     */
    public void showLoading() {
        if(null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
    }


    /**
     * Copies autoMode, cruiseMode and cruisePlan onto the switch and the selection icons. Each
     * switch handles only 1 and 2, so other values leave those views as they were.
     */
    public void refreshViews(){
        autoSwitch.setSwitchState(autoMode);
        Log.e("aaa","==========================  autoMode   " + autoMode);
        if(autoMode == 0){
            scheduleBlock.setVisibility(View.VISIBLE);
        }else if(autoMode == 1){
            scheduleBlock.setVisibility(View.GONE);
        }

        switch (cruiseMode){
            case 1:
                selectIcon0.setVisibility(View.VISIBLE);
                selectIcon1.setVisibility(View.GONE);
                // The favourite-positions entry is shown only in mode 2.
                favoriteItem.setVisibility(View.GONE);
                break;
            case 2:
                selectIcon0.setVisibility(View.GONE);
                selectIcon1.setVisibility(View.VISIBLE);
                favoriteItem.setVisibility(View.VISIBLE);
                break;
        }

        switch (cruisePlan){
            case 1:
                selectIcon2.setVisibility(View.VISIBLE);
                selectIcon3.setVisibility(View.GONE);
                break;
            case 2:
                selectIcon2.setVisibility(View.GONE);
                selectIcon3.setVisibility(View.VISIBLE);
                break;
        }
    }



    /**
     * Starts three requests at once, with no order between their callbacks. Both the device-list
     * and DeviceManager callbacks assign device, so the object left in place is the one from
     * whichever returns last.
     */
    public void loadSettings(){
        //getDeviceList
        DeviceApi.getDeviceList(deviceId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int i, JSONObject jsonObject) {
                //获取设备API 数据
                DeviceItem item = DeviceItem.createFromJson(jsonObject);
                try {
                    device = item;
                    // If data is missing or empty, or a key is absent, the catch swallows the
                    // error. The mode fields then keep their earlier values and refreshViews is
                    // not called.
                    JSONArray array = jsonObject.getJSONArray("data");
                    JSONObject data = array.getJSONObject(0);
                    String physical_id = data.getString("physical_id");
                    int auto_cruise = data.getInt("auto_cruise");
                    int cruise_mode = data.getInt("cruise_mode");
                    int cruise_plan = data.getInt("cruise_plan");
                    device.physical_id = physical_id;
                    device.auto_cruise = auto_cruise;
                    device.cruise_mode = cruise_mode;
                    device.cruise_plan = cruise_plan;
                    autoMode = device.auto_cruise;
                    cruiseMode = device.cruise_mode;
                    cruisePlan = device.cruise_plan;

                    Log.e("bbb","请求的参数B   " + autoMode);
                    Log.e("bbb","获取的状态B    " + autoMode);
                    Log.e("aaa","巡航三个状态   " + item.auto_cruise + "   " + item.cruise_mode + "   " + item.cruise_plan);
                    // Views are refreshed only here, after all three cruise values have been read.
                    refreshViews();
                }catch (Exception e){

                }

            }
        });

        //get DeviceItem
        DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                device = deviceItem;
            }
        });

        //getScheduleConfig
        DeviceApi.getScheduleConfig(deviceId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int i, JSONObject jsonObject) {
                Log.e("aaa","时间计划   " + jsonObject.toString());
                // Gson parses the schedule response. A null response, or an empty list, throws
                // inside the try and leaves the schedule texts and fields unset.
                ScheduleListResponse response = new Gson().fromJson(jsonObject.toString(), ScheduleListResponse.class);
                try {
                    timePlan = response.getData().get(0);
                    String time = timePlan.on_at + "-" + timePlan.off_at;
                    timeText.setText(time);
                    startTime = timePlan.on_at;
                    endTime = timePlan.off_at;
                    repeatText.setText(formatRepeatDays(timePlan.repeat_day));
                    repeatDay = timePlan.repeat_day;
                    // Intervals under 10 seconds are raised to 10 both for display and for the
                    // interval field; for example a stored 5 shows as "10s" and sends 10 on the
                    // next schedule change.
                    if(timePlan.interval < 10){
                        timePlan.interval = 10;
                    }
                    intervalText.setText(timePlan.interval + "s");
                    interval = timePlan.interval;
                }catch (Exception e){

                }

            }
        });
    }




    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        LoginManager.clearPendingRequests();
        setContentView(R.layout.courise_setting_activity);
        setTitle(getResources().getText(R.string.txt_title_cruise_auto));
        deviceId = getIntent().getStringExtra("extra_device_id");

        initView();
        bindClickListeners();
        loadSettings();



    }

    public void bindClickListeners(){
        findViewById(R.id.mRl_time).setOnClickListener(this);
        findViewById(R.id.mRl_repeat).setOnClickListener(this);
        findViewById(R.id.mRl_interval).setOnClickListener(this);
        findViewById(R.id.mItemFavorite).setOnClickListener(this);
        findViewById(R.id.mItemA).setOnClickListener(this);
        findViewById(R.id.mItemB).setOnClickListener(this);
        findViewById(R.id.mItemC).setOnClickListener(this);
        findViewById(R.id.mItemD).setOnClickListener(this);
    }


    /**
     * Dialog shown when fewer than two favourite positions exist. Its confirm button loads the
     * device asynchronously, then opens CruiseAddActivity with channel 0 and play type 0.
     */
    public void showNoPositionDialog(){
        DialogHelper.createTitledTextDialog(CruiseSettingActivity.this,
                getResources().getString(R.string.txt_tip_cruise_position_less_than2),
                getResources().getString(R.string.txt_tip_cruise_position_less_not_now),
                getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem deviceItem) {
                                    Log.e("aaa","==================================002");
                                    Intent intent = new Intent(CruiseSettingActivity.this, CruiseAddActivity.class);
                                    intent.putExtra("device_item",deviceItem);
                                    intent.putExtra("device_channel",0);
                                    intent.putExtra("play_type",0);
                                    intent.putExtra("extra_back_to_live", true);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mItemA:
            if(device != null) {
                // A loading dialog shows while the request runs; in this case hideLoading runs
                // after the success handling, whether or not the call succeeded.
                showLoading();

                DeviceApi.setCruiseSettings(device.physical_id, -1, 1, -1, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, final JSONObject jsonObject) {
                        Log.e("aaa", "设置后的状态   " + jsonObject.toString());
                        if (ResponseUtils.isSuccess(resultCode)) {
                            cruiseMode = 1;
                            refreshViews();
                            device.cruise_mode = cruiseMode;
                            PermissionResultPoster.postResult(new EventMessage(8, device));

                        }
                        hideLoading();
                    }
                });
            }

                break;
            case R.id.mItemB: //切换到收藏位置模式 先判断是否收藏位置为两个以上 超过两个再切换

                // Before switching to favourite mode, it fetches the preset list and counts the
                // entries. A failed request shows a toast; a null response or fewer than two
                // entries opens showNoPositionDialog; a null data list does nothing. For example,
                // 1 preset opens the dialog and 3 presets call switchToFavouriteMode.
                DeviceApi.getPresetList(deviceId, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, JSONObject jsonObject) {
                        if(!ResponseUtils.isSuccess(resultCode)){
                            Toast.makeText(CruiseSettingActivity.this,getResources().getString(R.string.txt_lowpower_tip_failed),Toast.LENGTH_SHORT).show();
                        }else {
                            ItemListResponse response = new Gson().fromJson(jsonObject.toString(), ItemListResponse.class);
                            if(response == null){
                                showNoPositionDialog();
                            }else {
                                ArrayList<ItemListResponse.ItemInfo> list = response.getData();
                                if (list != null) {
                                    int size = list.size();
                                    Log.e("aaa","巡航点   " + size);

                                    if (size < 2) {
                                        showNoPositionDialog();
                                    } else {
                                        switchToFavouriteMode();
                                    }
                                }
                            }
                        }
                    }
                });
                break;

            case R.id.mItemD:
                if(device != null) {
                    showLoading();
                    DeviceApi.setCruiseSettings(device.physical_id, -1, -1, 2, new RequestManager.HttpResultListener() {
                        @Override
                        public void onHttpResult(int resultCode, JSONObject jsonObject) {
                            // Unlike mItemA, the loading dialog is hidden first, so it closes
                            // before the result is checked.
                            hideLoading();
                            Log.e("aaa", "设置后的状态   " + jsonObject.toString());
                            if (ResponseUtils.isSuccess(resultCode)) {
                                cruisePlan = 2;
                                refreshViews();
                                device.cruise_plan = 2;
                                PermissionResultPoster.postResult(new EventMessage(8, device));

                            }

                        }
                    });
                }

                break;
            case R.id.mItemC:
                if(device != null) {
                    showLoading();
                    DeviceApi.setCruiseSettings(device.physical_id, -1, -1, 1, new RequestManager.HttpResultListener() {
                        @Override
                        public void onHttpResult(int resultCode, JSONObject jsonObject) {
                            hideLoading();
                            Log.e("aaa", "设置后的状态   " + jsonObject.toString());
                            if (ResponseUtils.isSuccess(resultCode)) {
                                cruisePlan = 1;
                                refreshViews();
                                device.cruise_plan = 1;
                                PermissionResultPoster.postResult(new EventMessage(8, device));

                            }

                        }
                    });
                }

                break;

            case R.id.mItemFavorite://收藏位置
                // Passes the device's physical id to the favourites screen.
                Intent intent = new Intent(this,CruiseFavouriteActivity.class);
                intent.putExtra("physical_id",device.physical_id);
                startActivity(intent);
                break;

            case R.id.mRl_time://巡航时间
                Log.e("aaa","================000");
                // The dialog gets null unless both times are known, for example before the
                // schedule has loaded.
                String[] times = null;
                if(!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)){
                    times = new String[]{startTime,endTime};
                }
                new CruiseTimeDialog(this, times, new CruiseTimeDialog.TimesConfirmedListener() {
                    @Override
                    public void onTimesConfirmed(final String[] times) {
                        Log.e("aaa","选择的时间   " + times[0] + "   " + times[1]);
                        String time = times[0] + "-" + times[1];
                        // The label changes before the server answers. startTime and endTime
                        // change only on success, so after a failure the label and the fields can
                        // differ.
                        timeText.setText(time);
                        // The schedule goes out as a one-element JSON array holding the new times
                        // with the current repeatDay and interval.
                        JSONArray array = new JSONArray();
                        JSONObject o = new JSONObject();
                        try{
                            o.put("on_at",times[0]);
                            o.put("off_at",times[1]);
                            o.put("repeat_day",repeatDay);
                            o.put("interval",interval);
                            array.put(o);
                        }catch (Exception e){

                        }

                        DeviceApi.setScheduleConfig(device.physical_id, interval, array.toString(), new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject jsonObject) {
                                Log.e("aaa","设置重复天数   " + jsonObject.toString());
                                if(ResponseUtils.isSuccess(resultCode)){
                                    startTime = times[0];
                                    endTime = times[1];
                                }
                            }
                        });
                    }
                }).show();
                break;

            case R.id.mRl_repeat://重复
                final ScheduleListResponse.ScheduleInfo2 i = timePlan;
                // The dialog starts from the loaded plan's repeat bits, or 0 when no plan has
                // loaded.
                new RepeatDialog(this, i != null ? i.repeat_day : 0, new RepeatDialog.OnRepeatSelectListener() {
                    @Override
                    public void onRepeatSelected(final int days) {
                        Log.e("aaa","选择天数   " + days);
                        repeatText.setText(formatRepeatDays(days));
                        JSONArray array = new JSONArray();
                        JSONObject o = new JSONObject();
                        try{
                            o.put("on_at",startTime);
                            o.put("off_at",endTime);
                            o.put("repeat_day",days);
                            o.put("interval",interval);
                            array.put(o);
                        }catch (Exception e){

                        }

                        // Sends the new repeat bits with the current times and interval. On
                        // success it updates repeatDay and the loaded plan, so the next time the
                        // dialog opens it starts from the saved value.
                        DeviceApi.updateScheduleConfig(device.physical_id, interval, array.toString(), new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject jsonObject) {
                                Log.e("aaa","设置重复天数   " + jsonObject.toString());
                                if(ResponseUtils.isSuccess(resultCode)){
                                    repeatDay = days;
                                    if (timePlan != null) {
                                        timePlan.repeat_day = repeatDay;
                                    }
                                }
                            }
                        });
                    }
                }).show();
                break;

            case R.id.mRl_interval://巡航间隔
                final ScheduleListResponse.ScheduleInfo2 info = timePlan;
                // The dialog starts from the loaded plan's interval, or 0 when no plan has loaded.
                new CruiseIntervalDialog(this, info != null ? info.interval : 0, new CruiseIntervalDialog.OnIntervalConfirmListener() {
                    @Override
                    public void onIntervalConfirmed(final int seconds) {
                        Log.e("aaa","选择秒数   " + seconds);
                        intervalText.setText(seconds + "s");

                        JSONArray array = new JSONArray();
                        JSONObject o = new JSONObject();
                        try{
                            o.put("on_at",startTime);
                            o.put("off_at",endTime);
                            o.put("repeat_day",repeatDay);
                            o.put("interval",seconds);
                            array.put(o);
                        }catch (Exception e){

                        }

                        // Sends the chosen interval in seconds, both as its own argument and
                        // inside the entry. The interval field changes only on success, while the
                        // label has already changed.
                        DeviceApi.saveScheduleConfig(device.physical_id, seconds, array.toString(), new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject jsonObject) {
                                Log.e("aaa","设置时间戳   " + jsonObject.toString());
                                if(ResponseUtils.isSuccess(resultCode)){
                                    interval = seconds;
                                }
                            }
                        });
                    }
                }).show();
                break;
        }
    }

    /**
     * Builds a day list from the indexes 0 to 6 for which SystemUtils.isBitSet reports true.
     * Indexes 1 to 6 map to Monday to Saturday in order, and index 0 matches no case in the loop,
     * so Sunday is added last. For example, with indexes 1, 6 and 0 set the result is the mon, sat
     * and sun strings, each followed by a space, trailing space included. An input with none set
     * gives an empty string.
     */
    public String formatRepeatDays(int cruiseTime) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < 7; ++i) {
            if (SystemUtils.isBitSet(cruiseTime, i)) {
                switch (i) {

                    case 1:
                        sb.append(getResources().getString(R.string.mon));
                        sb.append(" ");
                        break;
                    case 2:
                        sb.append(getResources().getString(R.string.tue));
                        sb.append(" ");
                        break;
                    case 3:
                        sb.append(getResources().getString(R.string.wed));
                        sb.append(" ");
                        break;
                    case 4:
                        sb.append(getResources().getString(R.string.thu));
                        sb.append(" ");
                        break;
                    case 5:
                        sb.append(getResources().getString(R.string.fri));
                        sb.append(" ");
                        break;
                    case 6:
                        sb.append(getResources().getString(R.string.sat));
                        sb.append(" ");
                        break;
                }
            }
        }
        if (SystemUtils.isBitSet(cruiseTime, 0)) {
            sb.append(getResources().getString(R.string.sun));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Does nothing when device is still null. Otherwise it asks the server for mode 2; on success
     * it updates the views and device, posts the change, and then checks the stored favourite
     * list.
     */
    public void switchToFavouriteMode(){
        if(device != null){
            showLoading();
            DeviceApi.setCruiseSettings(device.physical_id, -1, 2, -1, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int resultCode, JSONObject jsonObject) {
                    Log.e("aaa","设置后的状态   " + jsonObject.toString());
                    hideLoading();
                    if(ResponseUtils.isSuccess(resultCode)){
                        cruiseMode = 2;
                        refreshViews();
                        device.cruise_mode = cruiseMode;
                        PermissionResultPoster.postResult(new EventMessage(8, device));
                        // Even after mode 2 is accepted, an empty or null favourite list opens a
                        // prompt. Its positive button opens CruiseAddActivity with the current
                        // device and the same extras as showNoPositionDialog, and any other button
                        // just closes it.
                        CruiseStore.loadItems(deviceId, new CruiseStore.LoadCallback() {
                            @Override
                            public void onLoaded(ArrayList<ItemListResponse.ItemInfo> items) {
                                if(items == null || items.isEmpty()){
                                    DialogHelper.createTitledTextDialog(CruiseSettingActivity.this, "The favourite position is empty,please add at list ONE position", "Cancel", "Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                           if (which != DialogInterface.BUTTON_POSITIVE) {
                                               return;
                                           }
                                           Log.e("aaa","==================================001");
                                           Intent intent = new Intent(CruiseSettingActivity.this,CruiseAddActivity.class);
                                           intent.putExtra("device_item",device);
                                           intent.putExtra("device_channel",0);
                                           intent.putExtra("play_type",0);
                                           intent.putExtra("extra_back_to_live", true);
                                           startActivity(intent);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Safe to call when no dialog is showing; it clears the reference so that showLoading starts
     * fresh.
     */
    public void hideLoading(){
        if(null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
