/*
 * Shows a Google map and follows the device location through the fused location provider.
 * initViewsAndEvents builds the API client and starts the location-settings check, and onStart
 * connects the client. The camera jumps to the last known fix when the map is ready and the client
 * is connected; whichever of onMapReady and onConnected comes second triggers the move. Updates
 * start only after settingsResolved becomes true, which happens when the check succeeds or the
 * resolution dialog returns RESULT_OK. They are removed in onPause and requested again in
 * onResume, and each update adds a marker titled with a reverse-geocoded address.
 */
package com.cydedex.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * 展示地图，可获取当前定位位置并在地图上标注
 */
public class GoogleMapsActivity extends BaseActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /** 使用该位置按钮 */
    private Button useLocationButton;

    /** 是否显示该位置按钮 */
    private boolean showLocationButton = true;

    /** 地图 */
    private GoogleMap map;

    /** 客户端和服务器交互的入口(定位服务) */
    private GoogleApiClient googleApiClient;

    /** 当前位置 */
    private Location currentLocation;

    /** 位置设置是否已满足 */
    private boolean settingsResolved;

    /**
     * 客户端向位置提供者所请求的各种位置请求参数
     * 指定客户端期望的位置更新的频率
     * 指定更新的频率
     */
    private LocationRequest locationRequest;


    /**
     * 在地图上添加标记
     * @param latLng  经纬度
     */
    private void addMarker(final LatLng latLng) {
        // The title comes from a Geocoder lookup off the main thread and is an empty string when
        // the lookup fails or finds nothing; the marker is then added back on the UI thread.
        final MarkerOptions options = new MarkerOptions().position(latLng); //设置位置
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The title is set on the shared options before the UI runnable is posted, so the
                // added marker always carries it.
                options.title(getAddressText(latLng)); //设置 info window 的标题
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        map.addMarker(options);
                    }
                });
            }
        }).start();
    }

    /**
     * 请求接收位置信息更新
     * 请求位置实时更新
     */
    private void requestLocationUpdates() {
        // Without the permission, this call only asks for it with request code 1 and returns
        // without starting updates. onResume calls it again while the client is connected and
        // settings are resolved.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Updates arrive in this activity's onLocationChanged at the rates set in
            // locationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    /**
     * 根据经纬度信息获取地址
     * @param latLng 经纬度
     */
    private String getAddressText(LatLng latLng) {
        Geocoder gCoder = new Geocoder(this);
        try {
            // Asks for at most one result, and only the first address is used.
            List<Address> addresses = gCoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            String addressText = "";

            if (addresses != null && !addresses.isEmpty()) {
                Address a = addresses.get(0);
                // getMaxAddressLineIndex is inclusive, and the loop is skipped when it is -1.
                // Lines are joined with newlines, so two lines "A" and "B" give "A\nB".
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    addressText += (i == 0) ? a.getAddressLine(i) : "\n" + a.getAddressLine(i);
                }
            }
            return addressText;
        } catch (IOException e) {
        }
        return "";
    }

    /**
     * 移动至当前位置
     */
    private void moveToCurrentLocation() {
        // Uses the same permission guard as requestLocationUpdates, because setMyLocationEnabled
        // needs the permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            map.setMyLocationEnabled(true);
            // The last location is read only when the provider reports one as available; otherwise
            // the camera stays where it is.
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
            if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (currentLocation != null) {
                    LatLng currentLatlng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    // The first animation centres at zoom level 12, and the second targets the
                    // same point without changing zoom.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatlng, 12));
                    map.animateCamera(CameraUpdateFactory.newLatLng(currentLatlng));
                }
            }
        }
    }

    /**
     * 装配locationRequest对象并添加到一个LocationSettingsRequest对象中, 用来检查位置设置
     * LocationSettingsStatusCodes.SUCCESS: 位置设置已满足，请求位置更新
     * LocationSettingsStatusCodes.RESOLUTION_REQUIRED: 位置设置对于期望的位置精度是不适当的，但可以通过显示判定对话框修复
     */
    protected void setupLocationSettings() {
        // High-accuracy priority is what checkLocationSettings tests the device settings against.
        // The same request object is later passed to requestLocationUpdates.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000); //设置位置服务的间隔
        locationRequest.setFastestInterval(5000); //请求最快更新时间，也可用来被其他应用程序的位置请求激活
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, locationSettingsRequestBuilder.build());

        // The callback is raw, so the Result is cast to LocationSettingsResult.
        pendingResult.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleSettingsResult((LocationSettingsResult) result);
            }

            public void handleSettingsResult(LocationSettingsResult result) {
                Status status = result.getStatus();
                switch (status.getStatusCode()){
                    // Shows the system dialog with request code 2, which onActivityResult answers.
                    // If sending fails, and for any status code other than these two,
                    // settingsResolved stays false and updates never start.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(GoogleMapsActivity.this, 2);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        // The flag is set before the request so that later onConnected and
                        // onResume calls also restart updates.
                        settingsResolved = true;
                        requestLocationUpdates();
                        break;
                }
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_google_maps);
        useLocationButton = (Button) findViewById(R.id.button_use_location);
        setTitle(R.string.location);

        useLocationButton.setOnClickListener(this);
        if (getIntent() != null) {
            // When the extra is absent, the button is shown.
            showLocationButton = getIntent().getBooleanExtra("extra_is_show_button", true);
        }
        useLocationButton.setVisibility(showLocationButton ? View.VISIBLE : View.GONE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so map is null until then.
        mapFragment.getMapAsync(this);

        // The client is built only once and reused across connect and disconnect cycles.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        setupLocationSettings(); //装备完locationRequest对象时添加其到一个LocationSettingsRequest对象， 用来创建一个位置设置
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_use_location:
                // 使用该位置
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous and ends in onConnected or onConnectionFailed.
        googleApiClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 2 is the settings-resolution dialog. Any result other than RESULT_OK
            // leaves updates off.
            case 2:
                switch (resultCode) {
                    case RESULT_OK:
                        settingsResolved = true;
                        requestLocationUpdates();
                        break;
                }

                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logInfo("客户端和服务器成功建立连接");

        // The camera moves to the last known fix on every connect once the map is ready (else
        // onMapReady moves it), but updates start only once the settings are resolved.
        if (map != null) {
            moveToCurrentLocation();
        }
        if (settingsResolved) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logInfo("当用户位置改变时");
        // The location is stored even while the map is not ready yet.
        currentLocation = location;
        if (currentLocation != null && map != null) {
            final double latitude = currentLocation.getLatitude();
            final double longitude = currentLocation.getLongitude();
            // Each update once the map is ready adds a new marker, and earlier markers stay on the map.
            addMarker(new LatLng(latitude, longitude));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates of a connected client stop on every pause.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting also ends updates. The next onStart reconnects, and onConnected then
        // restores the camera and the updates.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests again the updates removed in onPause. On the first start the client is usually
        // not connected yet, so onConnected starts them instead.
        if (googleApiClient.isConnected() && settingsResolved) {
           requestLocationUpdates();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.logInfoCaller();
        map = googleMap;

        map.getUiSettings().setZoomControlsEnabled(true); //右下角的放大缩小功能
        map.setOnMarkerClickListener(this);
        // When the client connected first, onConnected skipped the camera move because map was
        // null, so the move is done here.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            moveToCurrentLocation();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the default marker-click behaviour: the camera centres on the
        // marker and its info window shows the geocoded title.
        return false;
    }
}
