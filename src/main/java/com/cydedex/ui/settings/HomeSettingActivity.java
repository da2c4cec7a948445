/*
 * Lets the user pick a home background and shows the current location status. Five tiles sit in a
 * horizontal list. Tapping tiles 0 to 3 saves that index through PictureHelper and posts event 416
 * with it, while tile 4 opens a sheet to pick a gallery photo or take one, and a returned photo is
 * saved and stored as index 5. Tapping the location row runs checks for GPS, Play services and
 * permission, in that order, before opening GoogleMapLocationActivity. refreshLocationText sets
 * the location row text again after the settings screen returns and after permission results, and
 * event 417 overwrites it.
 */
package com.cydedex.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.PictureHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class HomeSettingActivity extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private RecyclerView   recyclerView;
    private PicAdapter picAdapter;
    private TextTextItemView locationItem;

    /**
     * Index of the highlighted tile; it is -1 while the photo source sheet is in use, and a stored
     * 5 matches no tile, so nothing is highlighted.
     */
    private int selectedIndex = 0;
    /**
     * Tile width in pixels, computed in initView before the adapter creates any holder.
     */
    private int itemWidth;

    private Uri photoUri;

    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsEnabled;
    }

    public boolean hasLocationPermission() {
        return PermissionUtils.hasPermissions(this, 64);
    }

    public void showGpsDialog() {
        // Only the positive button acts: it opens the system location settings with request code
        // 3, and onActivityResult then refreshes the location text.
        DialogHelper.createTitledTextDialog(mContext, String.format(getString(R.string.get_weather_location_permission)), String.format(getString(R.string.cancel)), String.format(getString(R.string.txt_confirm)), (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 3);
            }
        });
    }

    public void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // Runtime requests exist only from Android 6.0; below that, or when coarse location is
        // already granted, nothing is requested. The answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }


    public void initView() {
        setTitle(R.string.txt_homesetting_title);
        int screenWidth = DisplayUtils.getScreenWidth(this);
        int marginRight = AppUtils.dpToPx(this, 16.0F);
        int margin = AppUtils.dpToPx(this, 24.0F);
        // Three tiles share the width left after the 16 dp and 24 dp margins: if those convert to
        // 48 and 72 px on a 1080 px screen, each tile is (1080 - 48 - 72) / 3 = 320 px.
        itemWidth = (screenWidth - marginRight - margin) / 3;

        locationItem = (TextTextItemView) findViewById(R.id.item_location);

        recyclerView = (RecyclerView) findViewById(R.id.mRc_pic);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemViewCacheSize(5);
        picAdapter = new PicAdapter();
        recyclerView.setAdapter(picAdapter);

        refreshLocationText();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home_setting);
        // The saved index must load before initView sets the adapter so the first bind highlights
        // it, and the listeners come last because they need the locationItem and picAdapter that
        // initView builds.
        loadSelectedIndex();
        initView();
        setupAdapterListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                // Returning from location settings (code 3) reads the GPS state into the location
                // row again.
                refreshLocationText();
                break;
            // Code 4 is the map screen; its result is not read.
            case 4:
                if (data == null) {
                    return;
                }
                break;
            case 1:
                // Code 1 is the gallery pick; resultCode 0 is RESULT_CANCELED, so a cancelled pick
                // leaves everything as it was.
                if (resultCode == 0) {
                    return;
                }
                // Failures in decoding or saving are swallowed, and the index is set to 5 only
                // when both succeed.
                try {
                    Bitmap bitmap = PictureHelper.decodeSampledBitmap(this, data.getData());
                    Logger.logErrorTagged("picture", "返回图片的宽高     " + bitmap.getWidth() + "    " + bitmap.getHeight());
                    PictureHelper.saveBitmapToCamera(bitmap);
                    PictureHelper.setHomeSettingIndex(5);
                } catch (Exception e) {

                }
                break;
            case 2:
                if (data == null) {
                    return;
                }
                // The camera result is read as a Bitmap from the "data" extra; a missing bitmap
                // shows the failure toast, and otherwise the bitmap is saved the same way as a
                // gallery pick.
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap == null) {
                    AppUtils.showShortToastRes(R.string.txt_homesetting_failed);
                } else {
                    PictureHelper.saveBitmapToCamera(bitmap);
                    PictureHelper.setHomeSettingIndex(5);
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Taps on the location row stop at the first failed check: GPS off shows the settings
        // dialog, missing Play services shows a toast, and a missing permission sends the request.
        // Only when all three pass does the map screen open with code 4.
        if (!isGpsEnabled()) {
            showGpsDialog();
            return;
        }
        if (!CydedexApp.getInstance().isGooglePlayServicesAvailable()) {
            Toast.makeText(this, R.string.txt_homesetting_map_invalide, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!hasLocationPermission()) {
            requestLocationPermission();
            return;
        }
        startActivityForResult(new Intent(mContext, GoogleMapLocationActivity.class), 4);
    }

    @Override
    protected void onEventComming(EventMessage event) {
        // Event 417 carries a String that replaces the location row text; event 418 is received
        // but ignored.
        switch (event.what) {
            case 418:
                break;
            case 417:
                String weather = (String) event.obj;
                locationItem.setValueText(weather);
                break;
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result, whatever its request code, refreshes the location row once
        // PermissionUtils.hasPermissions(this, 192) reports true.
        if (PermissionUtils.hasPermissions(this, 192)) {
            refreshLocationText();
        }
    }


    public void setupAdapterListener() {
        locationItem.setOnClickListener(this);
        locationItem.setTopLineVisibility(false);
        picAdapter.setOnPicClickListener(new OnPicClickListener() {
            @Override
            public void onPicClick(int position) {
                // Tile 4 clears the highlight (-1) because no photo source is chosen yet, and
                // notifyDataSetChanged rebinds every tile so the old highlight moves or
                // disappears.
                selectedIndex = position == 4 ? -1 : position;
                picAdapter.notifyDataSetChanged();
                if (position == 4) {//拍照
                    showPicSourceSheet();
                    return;
                }
                //选择哪一个背景图，持久化起来
                PictureHelper.setHomeSettingIndex(position);
                // Posts event 416 with the chosen index for other listeners; tile 4 returns
                // earlier and never posts.
                PermissionResultPoster.postResult(new EventMessage(416, position));
            }
        });
    }


    //加载已经选择的背景图片
    public void loadSelectedIndex() {
        selectedIndex = PictureHelper.getHomeSettingIndex();
    }

    //从图库选择照片
    public void pickPhotoFromGallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result arrives in onActivityResult under code 1.
        startActivityForResult(intent, 1);
    }

    //拍照
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The result arrives under code 2, where the bitmap is read from the "data" extra.
        startActivityForResult(intent, 2);
    }

    /**
     * Adapter with a fixed count of five image tiles; on each bind it reads selectedIndex from the
     * activity to decide the highlight.
     */
    class PicAdapter extends RecyclerView.Adapter<PicViewHolder> {
        private OnPicClickListener clickListener;

        private void setOnPicClickListener(OnPicClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PicViewHolder(View.inflate(HomeSettingActivity.this, R.layout.item_home_setting_pic, null));
        }

        @Override
        public int getItemCount() {
            // Five tiles at positions 0 to 4, where position 4 is the photo tile.
            return 5;
        }

        @Override
        public void onBindViewHolder(PicViewHolder holder, int position) {
            switch (position) {
                case 0:
                    holder.picView.setImageResource(R.drawable.bg_home_device);
                    break;
                case 1:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_1);
                    break;
                case 2:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_2);
                    break;
                case 3:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_3);
                    break;
                case 4:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_4);
                    break;
                case 5:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_5);
                    break;

            }
            // The selected tile gets an accent background behind its image and a visible mark;
            // every other tile gets a transparent background and a hidden mark.
            holder.picView.setBackgroundColor(AppUtils.getColorValue((position == selectedIndex) ? R.color.color_accent : R.color.transparent));
            holder.selectMark.setVisibility((position == selectedIndex) ? View.VISIBLE : View.GONE);
            // The listener captures this bind's position, and each rebind installs a new one, so
            // after notifyDataSetChanged the taps report current positions.
            holder.picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onPicClick(position);
                    }
                }
            });
        }
    }

    class PicViewHolder extends RecyclerView.ViewHolder {
        private ImageView picView;
        private ImageView selectMark;

        /**
         * Each holder forces the image width to itemWidth so about three tiles show across the
         * screen at once.
         */
        public PicViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.mPic_scence);
            selectMark = (ImageView) itemView.findViewById(R.id.mIv_select);
            ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
            layoutParams.width = itemWidth;
            picView.setLayoutParams(layoutParams);
        }
    }


    interface OnPicClickListener {
        void onPicClick(int position);
    }


    public void refreshLocationText() {

        // GPS is checked before permission, so with GPS off the row shows the disabled text
        // whatever the permission state.
        if (!isGpsEnabled()) {
            locationItem.setValueText(R.string.txt_homesetting_location_disable);
            return;
        }

        if (!hasLocationPermission()) {
            locationItem.setValueText(R.string.txt_homesetting_location_unknow);
            return;
        }
        // Both keys default to empty, and an empty city detail falls back to the unknown text.
        String cityDetail  = UserPrefs.getPrefs().getString("key_google_map_city_detail", "");
        String cityWeather = UserPrefs.getPrefs().getString("key_google_map_weather", "");
        if (!TextUtils.isEmpty(cityDetail)) {
            locationItem.setValueText(cityDetail);
        } else {
            locationItem.setValueText(R.string.txt_homesetting_location_unknow);
        }

        TextUtils.isEmpty(cityWeather);
    }


    //显示选择本地照片或拍照
    public void showPicSourceSheet() {
        // Cancel or a touch outside only dismisses the sheet; button 0 opens the gallery and
        // button 1 the camera.
        ActionListSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(AppUtils.getStringById(R.string.txt_homesetting_cancel))
                .setOtherButtonTitles(AppUtils.getStringById(R.string.txt_homesetting_select_photo), AppUtils.getStringById(R.string.txt_homesetting_take_photo))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionListSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(int position) {
                        switch (position) {
                            case 0:
                                pickPhotoFromGallery();
                                break;
                            case 1:
                                takePhoto();
                                break;
                        }
                    }
                }).show();
    }
}
