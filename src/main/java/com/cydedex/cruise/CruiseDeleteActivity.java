/*
 * Lists the stored cruise items of one device and lets the user tick entries and delete them. The
 * device id comes from the physical_id extra, and should_refresh decides between reloading through
 * CruiseStore and reusing CruiseStore.items. The check listener keeps selectedCount and the button
 * label in step with the isSelect flags. The button leads to confirmDelete, which shows a
 * confirmation dialog, sends the selected pp_id values to DeviceApi.deletePreset, and on success
 * removes them from CruiseStore and closes the screen.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.cruise.deletview.DeleteAdapter;
import com.cydedex.cruise.deletview.DeleteViewHolder;
import com.cydedex.cruise.favourite.CruiseStore;
import com.cydedex.cruise.model.ItemListResponse;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DialogHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 *删除巡航
 */
public class CruiseDeleteActivity extends BaseActivity {
    /** 巡航信息列表*/
    private ArrayList<ItemListResponse.ItemInfo> cruiseItems = new ArrayList<>();
    /** 适配器*/
    private DeleteAdapter adapter;
    /** 删除控件*/
    private RecyclerView recyclerView;
    /** 序列号*/
    private String physicalId;
    /** 删除按钮*/
    private TextView deleteButton;
    /**已选中的列表项个数**/
    int selectedCount = 0;
    //加载进度条对话框。
    Dialog loadingDialog = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cruise_delete);
        initView();
    }


    /**
     * 显示loading对话框
     */
    public void showLoadingDialog() {
        // Any earlier dialog is dismissed before its reference is dropped, so it is not left
        // showing with nothing able to close it.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
    }

    public void confirmDelete() {
        // With nothing ticked, no dialog is shown.
        if (selectedCount == 0) return;


        // This warning path is taken when fewer than two items would be left. For example, with 3
        // items and 2 ticked, 1 remains and the extra tip dialog appears.
        if (null != cruiseItems && !cruiseItems.isEmpty() && cruiseItems.size() - selectedCount < 2) {
            String cancelTxt = getResources().getString(R.string.cancel);
            String confirmTxt = getResources().getString(R.string.confirm);
            String tipTxt = getResources().getString(R.string.txt_tip_cruise_position_more_than2);
            DialogHelper.createTitledTextDialog(this, tipTxt,
                    cancelTxt,
                    confirmTxt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button goes on to delete. Cancel just closes the
                            // dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE){

                                // In this path the deletion runs only after DeviceManager delivers
                                // the device for physicalId.
                                DeviceManager.getInstance().getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                                    @Override
                                    public void onDeviceLoaded(DeviceItem device) {
                                        Log.e("aaa","==================================002");
                                                    // Ticked ids are joined with a trailing "-" each, so
                                                    // "3" and "7" give "3-7-". itemIds keeps them
                                                    // separately for the store update.
                                                    StringBuffer id = new StringBuffer();
                                                    ArrayList<String> itemIds = new ArrayList<>();
                                                    for (ItemListResponse.ItemInfo info : cruiseItems) {
                                                        if (info.isSelect) {
                                                            id.append(info.pp_id);
                                                            id.append("-");
                                                            itemIds.add(info.pp_id);
                                                        }
                                                    }

                                                    String ids = id.toString();

                                                    showLoadingDialog();
                                                    // The substring drops the trailing "-", so "3-7" is
                                                    // sent. selectedCount > 0 means at least one id was
                                                    // appended, so ids is never empty here.
                                                    DeviceApi.deletePreset(physicalId, ids.substring(0, ids.length() - 1), new RequestManager.HttpResultListener() {
                                                        @Override
                                                        public void onHttpResult(int requestCode, JSONObject result) {
                                                            // The loading dialog is closed on any result. On
                                                            // failure the screen stays open with the ticks kept.
                                                            dismissLoadingDialog();
                                                            if (ResponseUtils.isSuccess(requestCode)) {
                                                                // The removed ids are taken out of the shared
                                                                // CruiseStore before the screen closes, so later
                                                                // readers of the store no longer see them.
                                                                CruiseStore.removeByIds(itemIds);
                                                                finish();
                                                            }
                                                        }
                                                    });

                                            }
                                });

                            }
                        }
                    });
            // This return keeps the warning path from falling through to the plain confirmation
            // below.
            return;
        }
            // This is the normal case, where at least two items remain. It builds the id list the
            // same way but calls deletePreset without looking up the device first.
            DialogHelper.createTitledTextDialog(this, getResources().getString(R.string.txt_dialog_cruise_tip1),
                getResources().getString(R.string.txt_dialog_cruise_cancel),
                getResources().getString(R.string.txt_dialog_cruise_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) return;
                        StringBuffer id = new StringBuffer();
                        ArrayList<String> itemIds = new ArrayList<>();
                        for (ItemListResponse.ItemInfo info : cruiseItems) {
                            if (info.isSelect) {
                                id.append(info.pp_id);
                                id.append("-");
                                itemIds.add(info.pp_id);
                            }
                        }

                        String ids = id.toString();


                        showLoadingDialog();
                        DeviceApi.deletePreset(physicalId, ids.substring(0, ids.length() - 1), new RequestManager.HttpResultListener() {
                            @Override
                            public void onHttpResult(int requestCode, JSONObject result) {
                                dismissLoadingDialog();
                                if (ResponseUtils.isSuccess(requestCode)) {
                                    CruiseStore.removeByIds(itemIds);
                                    finish();
                                }
                            }
                        });

                    }
                });
    }


    /**
     *初始化控件及数据
     */
    public void initView() {
        setTitle(getResources().getString(R.string.txt_title_cruise_favourite));
        recyclerView = (RecyclerView) findViewById(R.id.mRL);
        physicalId = getIntent().getStringExtra("physical_id");
        deleteButton = (TextView) findViewById(R.id.mTvDelete);
        //需要刷新时重新请求数据, 否则使用已缓存的列表
        if (getIntent().getBooleanExtra("should_refresh",false)){
            // The adapter and listeners are created only inside this callback, so the delete
            // button has no click listener until loading finishes.
            CruiseStore.loadItems(physicalId, new CruiseStore.LoadCallback() {
                @Override
                public void onLoaded(ArrayList<ItemListResponse.ItemInfo> items) {
                    cruiseItems = items;
                    adapter = new DeleteAdapter(CruiseDeleteActivity.this, cruiseItems);
                    recyclerView.setLayoutManager(new LinearLayoutManager(CruiseDeleteActivity.this));
                    recyclerView.setAdapter(adapter);
                    bindListeners();
                }
            });
        }else {
            // This shares the store's list object, so the isSelect flags set by the check listener
            // are written onto the items held by CruiseStore.
            cruiseItems = CruiseStore.items;
            physicalId = getIntent().getStringExtra("physical_id");

            adapter = new DeleteAdapter(this, cruiseItems);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);

            bindListeners();
        }

    }


    /**
     * 关闭加载对话框
     */
    public void dismissLoadingDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    /**
     * 绑定事件
     */
    public void bindListeners() {
        adapter.setCheckListener(new DeleteViewHolder.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(int position, boolean isChecked) {
                // The flag on the item at the tapped position is updated before the count is
                // rebuilt.
                if (cruiseItems.get(position)!=null){
                    cruiseItems.get(position).isSelect=isChecked;
                }
                // The count is rebuilt from every flag instead of being incremented, so repeated
                // events for the same row cannot make it drift.
                selectedCount = 0;
                for(ItemListResponse.ItemInfo info:cruiseItems){
                    if (info.isSelect){
                        selectedCount++;
                    }
                }
                // The label reads plain "delete" with no selection, or "delete(2)" when two items
                // are ticked.
                if (selectedCount == 0) {
                    deleteButton.setText(getResources().getString(R.string.txt_btn_cruise_delete));
                } else {
                    deleteButton.setText(getResources().getString(R.string.txt_btn_cruise_delete) + "(" + selectedCount + ")");
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
    }
}
