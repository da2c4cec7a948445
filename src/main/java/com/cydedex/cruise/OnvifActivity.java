/*
 * Shows and toggles a device's ONVIF switch and displays its LAN IP, with the device id taken from
 * the launching intent. On start it fetches the switch state over HTTP and asks a
 * DeviceAccSetEngine for the LAN IP, whose JSON reply arrives in a callback that fills the IP
 * text. Flipping the switch sends the new state, then either shows or hides the settings container
 * to match, or rolls the switch back and shows a toast. The settings row opens
 * OnvifSettingActivity with the same device id, and the engine is released when the activity is
 * destroyed.
 */
package com.cydedex.cruise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.LoadingSwitch;

import org.json.JSONException;
import org.json.JSONObject;

public class OnvifActivity extends BaseActivity {


    private LoadingSwitch onvifSwitch;
    private View settingRow;
    private TextView ipTextView;
    private ViewGroup containerView;
    private String deviceId;
    /**
     * Created in initEngine and set to null in onDestroy; queryLanIp skips its request while this
     * is null.
     */
    private DeviceAccSetEngine engine;
    private DeviceAccSetEngine.OperateCallback lanIpListener;

    public void initEngine(){
        engine=new DeviceAccSetEngine(deviceId);
        lanIpListener=new DeviceAccSetEngine.OperateCallback() {
            @Override
            public void onResult6(int retCode, boolean bSet, String info) {
                try {
                    // Only a reply mentioning lan_ip is parsed; any other reply blanks the IP text
                    // with a single space. A null info or bad JSON throws into the empty catch, so
                    // the text keeps its old value.
                    if (info.contains("lan_ip")){
                        JSONObject jObject_data = new JSONObject(info);
                        String lan_ip = jObject_data.getString("lan_ip");
                        setIpText(lan_ip);
                    }
                    else {
                        setIpText(" ");
                    }

                } catch (Exception e) {
                }
            }
        };
        // The callback must be registered before queryLanIp sends a request, or the reply has no
        // listener.
        engine.setCallback(lanIpListener);
    }

    public void setIpText(String ip){
        ipTextView.setText(ip);
    }

   public void updateOnvifState(int state) {
        // Only 0 means off, which hides the settings container; any other value, for example 2, is
        // treated as on.
        if(state==0){
            onvifSwitch.setSwitchState(0);
            containerView.setVisibility(View.GONE);
        }
        else{
            onvifSwitch.setSwitchState(1);
            containerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViewsAndEvents ( Bundle savedInstanceState ) {
    
        LoginManager.clearPendingRequests();
        setContentView (R.layout.courise_onvif_activity);
        setTitle ( "Onvif" );
    
        deviceId=getIntent().getStringExtra( "extra_device_id");
        onvifSwitch=(LoadingSwitch)findViewById(R.id.mSwitch);
        containerView=(ViewGroup)findViewById(R.id.mContainer);
        settingRow=findViewById(R.id.mRl_setting);
        ipTextView=(TextView)findViewById(R.id.mTvIp);
        settingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(OnvifActivity.this,OnvifSettingActivity.class);
                intent.putExtra( "extra_device_id",deviceId);
                startActivity(intent);
            }
        });
         onvifSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
             @Override
             public void onCheckedChanged(View view, final int state) {
                 // Visibility is changed only after the server answers, using the state the user
                 // chose, so the container never changes on a request that fails.
                 DeviceApi.setOnvifSwitch(deviceId, state, new RequestManager.HttpResultListener() {
                     @Override
                     public void onHttpResult(int code, JSONObject jsonObject) {
                         if (ResponseUtils.isSuccess(code)) {
                             if(state==0){
                                 containerView.setVisibility(View.GONE);
                             } else{
                                 containerView.setVisibility(View.VISIBLE);
                             }
                         }
                         else {
                             // Revert the switch to its previous state on failure
                             if(state==0){
                                 // On failure the switch is forced to the opposite of the
                                 // requested state: a failed turn-off (state 0) puts it back on
                                 // and shows the container.
                                 onvifSwitch.setSwitchState(1);
                                 containerView.setVisibility(View.VISIBLE);
                             } else{
                                 onvifSwitch.setSwitchState(0);
                                 containerView.setVisibility(View.GONE);
                             }
                             Toast.makeText(OnvifActivity.this, getResources().getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                         }
                     }
                 }) ;
             }
         });

        // initEngine has to run before queryLanIp, because queryLanIp sends nothing while engine
        // is still null.
        loadOnvifSwitch(deviceId);
        initEngine();
        queryLanIp();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (engine != null) {
            // Releasing and clearing the engine stops later queryLanIp calls from using a released
            // engine.
            engine.release();
            engine = null;
        }
    }
    //获取IP
    public void queryLanIp(){
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("get_type","lan_ip");
            jObject.put("physical_id",deviceId);
        } catch (JSONException e) {
        }
        if(engine!=null) {
            // The request body is a JSON object with get_type set to lan_ip and physical_id set to
            // the device id.
            engine.getCommonDevice(jObject.toString());
        }
    }
    //获取开关状态
    public void loadOnvifSwitch(String devId){
        DeviceApi.getDeviceList(devId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonObject) {
                try {
                    // Only the first entry of the data array is read. A missing or empty array
                    // throws into the empty catch, and the switch keeps its layout default.
                    JSONObject jData= jsonObject.getJSONArray("data").getJSONObject(0);
                    int onvif_switch=0;
                    // A device entry with no onvif_switch key is shown as off (0).
                    if (jData.has("onvif_switch")) {
                        onvif_switch = jData.getInt("onvif_switch");
                    }
                    updateOnvifState(onvif_switch);
                }catch (Exception e){
                }
            }
        });
    }

}
