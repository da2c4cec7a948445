/*
 * Shows the cruise favourites stored for one device, identified by the "physical_id" intent extra,
 * as a list and keeps the list in step with the device's presets. loadFavourites fetches the items
 * through CruiseStore and rebuilds the adapter, the touch helper and the adapter listeners. An
 * empty result hides the list, shows a tip and hides the Edit menu item. Adding, editing and bulk
 * editing each open another activity for a result, and a return with code 999 or 666 reloads the
 * list. Deleting one row re-queries the store, asks for confirmation and calls
 * DeviceApi.deletePreset, then updates the list locally on success.
 */
package com.cydedex.cruise;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.cruise.deletview.ItemMoveCallback;
import com.cydedex.cruise.model.ItemListResponse.ItemInfo;
import com.cydedex.cruise.sortview.CruiseSortAdapter;
import com.cydedex.cruise.sortview.SlideRecyclerView;
import com.cydedex.cruise.favourite.CruiseStore;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DialogHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class CruiseFavouriteActivity extends BaseActivity {

    /**
     * Before any navigation or delete dialog, closeOpenedItem is called on this view so that a row
     * left swiped open does not stay open.
     */
    private SlideRecyclerView recyclerView;
    private TextView tipView;
    private View contentContainer;
    private CruiseSortAdapter adapter;
    /**
     * Kept so that a reload can detach the previous helper before a new one is attached to the
     * same recycler view.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Set only inside loadFavourites from the intent. The add button, the Edit menu item and the
     * adapter listeners all read it, so they depend on loadFavourites having run first.
     */
    private String physicalId;
    /**
     * Replaced wholesale on each load. onItemDelete also swaps in a freshly loaded list while the
     * adapter keeps the list it was built with, which is why a successful delete removes the
     * position from both.
     */
    private ArrayList<ItemInfo> favouriteItems = new ArrayList<>();

    /**
     * Read by onPrepareOptionsMenu to show or hide the Edit item. It starts true, so the item is
     * visible until the first load reports no items.
     */
    private boolean editEnabled = true;


    /**
     * Checks the theme build flags in order, and the first true flag picks the colour. Unmatched
     * builds get the same value as the blue build.
     */
    private int getStateColor() {
        if (AppConfig.isBlueThemeBuild()) {
            return 0xFF00A8E2;
        } else if (AppConfig.isRedThemeBuild()) {
            return 0xFFBA0C2F;
        } else if (AppConfig.isTealThemeBuild()) {
            return 0xFF06C1AE;
        } else if (AppConfig.isOrangeThemeBuild()) {
            return 0xFFEA5514;
        } else {
            return 0xFF00A8E2;
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, which is where the new flag
     * actually takes effect.
     */
    private void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
        supportInvalidateOptionsMenu(); // 强制刷新 menu
    }

    /**
     * A colour of Color.TRANSPARENT (0) leaves the text unstyled. Every value from getStateColor
     * has a full 0xFF alpha, so the menu title is always coloured.
     */
    private SpannableStringBuilder styleTitle(CharSequence origin, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(origin);
        if (color != Color.TRANSPARENT) {
            builder.setSpan(new ForegroundColorSpan(color), 0, origin.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * The views must be looked up before loadFavourites, because its callback writes to tipView,
     * contentContainer and recyclerView.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cruise_favourite);
        initView();
        loadFavourites();
        setupAddButton();
    }

    /**
     * resultCode is not checked, so the list reloads after a return from the add, delete or edit
     * screens even if that screen was cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == 999){
            loadFavourites();
        }
        else if (requestCode == 666){
            loadFavourites();

        }
    }

    public void loadFavourites() {

        physicalId = getIntent().getStringExtra("physical_id");

        CruiseStore.loadItems(physicalId, new CruiseStore.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<ItemInfo> items) {
                // A null or empty result leaves the previous adapter and favouriteItems untouched
                // and only switches to the tip view.
                if (items == null || items.isEmpty()) {
                    setEditEnabled(false);
                    tipView.setVisibility(View.VISIBLE);
                    contentContainer.setVisibility(View.GONE);
                    return;
                }

                setEditEnabled(true);
                tipView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                // The list is rebuilt from scratch on every load: a new adapter and a new layout
                // manager.
                favouriteItems = items;
                adapter = new CruiseSortAdapter(CruiseFavouriteActivity.this, physicalId, favouriteItems);
                recyclerView.setLayoutManager(new LinearLayoutManager(CruiseFavouriteActivity.this));
                recyclerView.setAdapter(adapter);

                ItemMoveCallback callback = new ItemMoveCallback(adapter);
                // Without this detach, each reload would add another ItemTouchHelper to the same
                // view.
                if (touchHelper != null) {
                    touchHelper.attachToRecyclerView(null);
                }
                touchHelper = new ItemTouchHelper(callback);
                touchHelper.attachToRecyclerView(recyclerView);

                // The list holds at most six entries in the UI sense. At 6 or more the "full"
                // label replaces the add button, and at 5 or fewer the add button returns.
                if (items.size() >= 6) {
                    findViewById(R.id.mTv_full).setVisibility(View.VISIBLE);
                    findViewById(R.id.mBtnAdd).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.mTv_full).setVisibility(View.GONE);
                    findViewById(R.id.mBtnAdd).setVisibility(View.VISIBLE);
                }

                // Listeners are attached to the adapter just created. That adapter exists only on
                // this non-empty path, which setupAdapterListeners relies on.
                setupAdapterListeners();
            }
        });
    }
    public void initView(){
        recyclerView = findViewById(R.id.mRecycle);
        tipView = findViewById(R.id.mTv_tip);
        contentContainer = findViewById(R.id.mLL_container);
        setTitle(getResources().getString(R.string.txt_title_cruise_favourite));
    }



    /**
     * Resolves the DeviceItem asynchronously before opening the add screen. The screen opens with
     * channel 0 and play type 0, and request code 999 makes the return reload the list.
     */
    public void setupAddButton() {
        findViewById(R.id.mBtnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManager.getInstance().getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem devItem) {
                        Intent intent = new Intent(CruiseFavouriteActivity.this, CruiseAddActivity.class);
                        intent.putExtra("device_item", devItem);
                        intent.putExtra("device_channel", 0);
                        intent.putExtra("play_type", 0);
                        intent.putExtra("extra_back_to_live", true);
                        startActivityForResult(intent,999);
                    }
                });
            }
        });
    }

    public void setupAdapterListeners() {
        adapter.setListener(new CruiseSortAdapter.ItemActionListener() {
            @Override
            public void onItemSelected(int pos) {
                // The item is read by position only after the device loads, so pos indexes
                // whatever favouriteItems holds at that moment.
                recyclerView.closeOpenedItem();

                DeviceManager.getInstance().getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem devItem) {

                        Intent intent = new Intent(CruiseFavouriteActivity.this, CruiseEditActivity.class);
                        intent.putExtra("device_item", devItem);
                        intent.putExtra("device_channel", 0);
                        intent.putExtra("play_type", 0);
                        intent.putExtra("extra_back_to_live", true);

                        // Copies the selected favourite's id, index, name and coordinate into the
                        // edit screen. Request code 666 triggers a reload on return.
                        ItemInfo selectedItem = favouriteItems.get(pos);
                        intent.putExtra("pp_id", selectedItem.pp_id);
                        intent.putExtra("pp_index", selectedItem.pp_index);
                        intent.putExtra("pp_name", selectedItem.pp_name);
                        intent.putExtra("pp_coord", selectedItem.pp_coord);

                        startActivityForResult(intent,666);

                    }
                });
            }

            // Reloads from the store first, so the confirmation and the pp_id sent to the device
            // come from the latest list rather than the one shown.
            @Override
            public void onItemDelete(int pos) {
                recyclerView.closeOpenedItem();

                CruiseStore.loadItems(physicalId, new CruiseStore.LoadCallback() {
                    @Override
                    public void onLoaded(ArrayList<ItemInfo> items) {
                        if (items == null){
                            return;
                        }
                        favouriteItems = items; // 保存最新列表
                        Log.e("aaa","查询列表  ================================  "+items.size()+"   "+pos);
                        // With two or fewer items a dedicated warning text is shown; otherwise a
                        // generic confirmation. For example, with 2 items the first dialog
                        // appears, and with 3 the second. Both branches then delete in the same
                        // way.
                        if (items.size() <=2){
                            DialogHelper.createTitledTextDialog(CruiseFavouriteActivity.this,
                                CruiseFavouriteActivity.this.getResources().getString(
                                    R.string.txt_tip_cruise_position_more_than2), CruiseFavouriteActivity.this.getResources()
                                    .getString(R.string.cancel),
                                CruiseFavouriteActivity.this.getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only the positive button deletes. Cancel or dismissal
                                        // leaves the list and device unchanged.
                                        if (i == DialogInterface.BUTTON_POSITIVE){
                                            // The pp_id is read at click time from the list loaded
                                            // above, so the index must still match that list.
                                            DeviceApi.deletePreset(physicalId, favouriteItems.get(pos).pp_id, new RequestManager.HttpResultListener() {
                                                @Override
                                                public void onHttpResult(int errCode, JSONObject result) {
                                                    Log.e("aaa","删除   "+result);
                                                    // On success the row is removed locally instead of
                                                    // reloading from the store, and notifyDataSetChanged
                                                    // redraws the whole list.
                                                    if (ResponseUtils.isSuccess(errCode)){
                                                        adapter.removeItem(pos);
                                                        favouriteItems.remove(pos);
                                                        adapter.notifyDataSetChanged();
                                                        // If the last item was just removed, the view falls
                                                        // back to the tip and the Edit item is hidden, as an
                                                        // empty load would do.
                                                        if (favouriteItems!=null && !favouriteItems.isEmpty()){
                                                            setEditEnabled(true);
                                                            tipView.setVisibility(View.GONE);
                                                            contentContainer.setVisibility(View.VISIBLE);
                                                        }else {
                                                            setEditEnabled(false);
                                                            tipView.setVisibility(View.VISIBLE);
                                                            contentContainer.setVisibility(View.GONE);
                                                        }
                                                        // Re-applies the six-item cap after removal. For
                                                        // example, going from 6 to 5 items hides the "full"
                                                        // label and shows the add button again.
                                                        findViewById(R.id.mTv_full).setVisibility(favouriteItems.size() >= 6 ? View.VISIBLE : View.GONE);
                                                        findViewById(R.id.mBtnAdd).setVisibility(favouriteItems.size() >= 6 ? View.GONE : View.VISIBLE);
                                                        return;
                                                    }
                                                    // On failure the local list is left as it was and
                                                    // only a toast is shown.
                                                    Toast.makeText(CruiseFavouriteActivity.this,getResources().getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                        }else {
                            // Same flow as the branch above, differing only in the dialog text
                            // shown for lists of three or more.
                            DialogHelper.createTitledTextDialog(CruiseFavouriteActivity.this,
                                CruiseFavouriteActivity.this.getResources().getString(
                                    R.string.txt_dialog_cruise_tip2), CruiseFavouriteActivity.this.getResources()
                                    .getString(R.string.cancel),
                                CruiseFavouriteActivity.this.getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE){
                                            DeviceApi.deletePreset(physicalId, favouriteItems.get(pos).pp_id, new RequestManager.HttpResultListener() {
                                                @Override
                                                public void onHttpResult(int errCode, JSONObject result) {
                                                    Log.e("aaa","删除   "+result);
                                                    // Identical local update to the other branch: remove
                                                    // from the adapter and the list, redraw, then
                                                    // re-check emptiness and the six-item cap.
                                                    if (ResponseUtils.isSuccess(errCode)){
                                                        adapter.removeItem(pos);
                                                        favouriteItems.remove(pos);
                                                        adapter.notifyDataSetChanged();
                                                        if (favouriteItems!=null && !favouriteItems.isEmpty()){
                                                            setEditEnabled(true);
                                                            tipView.setVisibility(View.GONE);
                                                            contentContainer.setVisibility(View.VISIBLE);
                                                        }else {
                                                            setEditEnabled(false);
                                                            tipView.setVisibility(View.VISIBLE);
                                                            contentContainer.setVisibility(View.GONE);
                                                        }
                                                        findViewById(R.id.mTv_full).setVisibility(favouriteItems.size() >= 6 ? View.VISIBLE : View.GONE);
                                                        findViewById(R.id.mBtnAdd).setVisibility(favouriteItems.size() >= 6 ? View.GONE : View.VISIBLE);
                                                        return;
                                                    }
                                                    Toast.makeText(CruiseFavouriteActivity.this,getResources().getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();

                                                }
                                            });
                                        }
                                    }
                                });

                        }

                    }
                });
            }
        });
    }

    /**
     * The id Menu.FIRST + 11 is shared with onOptionsItemSelected and onPrepareOptionsMenu, which
     * look the item up by it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 11, 0, this.getString(R.string.edit));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the bulk edit screen with the device id. It uses request code 999 so the list
        // reloads on return.
        if (item.getItemId() == (Menu.FIRST + 11)) {
            Intent intent = new Intent(CruiseFavouriteActivity.this, CruiseDeleteActivity.class);
            intent.putExtra("physical_id", physicalId);
            startActivityForResult(intent,999);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after each setEditEnabled call through menu invalidation. It toggles visibility from
     * editEnabled and recolours the title with the theme colour.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(Menu.FIRST + 11);
        if (editEnabled) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        int color = getStateColor();
        item.setTitle(styleTitle(item.getTitle(), color));
        return super.onPrepareOptionsMenu(menu);
    }
}
