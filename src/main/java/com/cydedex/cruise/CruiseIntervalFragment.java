/*
 * Lets the user pick one of three alarm-interval choices for a device from a three-button row. On
 * every resume it loads the device record through DeviceApi and maps its alarm_interval onto a
 * button index. A tap that changes the index sends (index+1)*30 to the server, and the stored
 * selection moves only once the server reports success. selectedIndex holds the last confirmed
 * choice, and taps are compared against it. deviceId and settingType come from the fragment
 * arguments in onCreate and are needed by both requests.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONException;
import org.json.JSONObject;

public class CruiseIntervalFragment extends BaseFragment2 implements ThreeButtonsView.OnButtonClickListener{


    private String deviceId ;
    private int settingType;

    private DeviceItem device;
    private Dialog loadingDialog;

    /**
     * Index of the last confirmed button, 0 to 2. It starts at 0 before any fetch completes, so a
     * tap on button 0 is ignored until a fetch moves it.
     */
    private int selectedIndex = 0;
    private ThreeButtonsView buttonsView;

    /**
     * Runs on every resume, so the shown choice is refreshed each time the screen returns. The
     * loading dialog is dismissed as the first step of the callback, so it closes whatever the
     * outcome.
     */
    public void fetchDeviceSettings(){
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(getContext());
        loadingDialog = dialog;
        DeviceApi.getDeviceList(deviceId, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int requestCode, JSONObject json) {
                dialog.dismiss();
                if(ResponseUtils.isSuccess(requestCode)){
                    try {
                        // Only the first element of the data array is used. An empty array or a
                        // bad field throws JSONException, which leaves device as an earlier fetch
                        // set it, or null on the first fetch.
                        JSONObject data =json.getJSONArray("data").getJSONObject(0);
                        device = DeviceItem.createFromJson(data);

                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                    if(device !=null){
                        int position = 0;
                        Log.e("aaa","  "+device.alarm_interval);
                        // Clamps the stored value into three positions: below 30 gives 0 and above
                        // 90 gives 2. Values from 30 to 90 use integer division, e.g. 75 gives
                        // 75/30-1 = 1 and 90 gives 2.
                        if(device.alarm_interval<30){
                            position =0;
                        }
                        else if(device.alarm_interval>=30&&device.alarm_interval<=90){
                            position = device.alarm_interval/30-1;
                        }
                        else{
                            position =2;
                        }
                        Log.e("aaa","设置位置"+position);
                        showSelectedPosition(position);
                    }
                    else{
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }



                }
                else{
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }

            }
        });
    }


    public void bindButtonListener(){
        buttonsView.setOnButtonClickListener(this);
    }


    public void showSelectedPosition(int position){
        selectedIndex = position;
        buttonsView.setPosition(position);
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle("Notification Cooldown");

    }

    @Override
    protected void initViews() {
        buttonsView = (ThreeButtonsView) findView(R.id.tbv_motion_detection_setting);
        bindButtonListener();
    }

    /**
     * Taps on the already confirmed button are ignored. Otherwise it sends (index+1)*30, so
     * buttons 0, 1 and 2 write 30, 60 and 90, which the fetch maps back to the same positions.
     */
    @Override
    public void onClick(final int index) {
        if(selectedIndex ==index){
            return;
        }

        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
        loadingDialog = dialog;

        DeviceApi.setDeviceField(deviceId, settingType, "alarm_interval", (index+1)*30, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int requestCode) {
                dialog.dismiss();
                if(ResponseUtils.isSuccess(requestCode)){

                    // selectedIndex changes only here, after the server accepts the value.
                    showSelectedPosition( index);

                    AppUtils.showShortToastRes(R.string.errcode_100100074);

                }
                else{

                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(requestCode));
                    // selectedIndex still holds the last confirmed index, so this re-applies it to
                    // the button view after a rejected change.
                    showSelectedPosition( selectedIndex);

                }
            }
        });

    }







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. A missing type argument yields 0 from
        // Bundle.getInt.
        deviceId = getArguments().getString("extra_device_id");
        settingType = getArguments().getInt("type");
    }

    @Override
    public void onResume(){
        super.onResume();
        fetchDeviceSettings();
    }





    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the layout_ attributes on the XML root are not resolved
        // against the container.
        View rootView = inflater.inflate(R.layout.fragment_devsetting_timeinterval,null);

        return rootView;
    }
}
