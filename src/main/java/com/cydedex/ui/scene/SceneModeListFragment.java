/*
 * Lists the user's scene modes, fetched through LoginManager and reordered by a sort map loaded
 * from ModeSortCache. setupList creates the adapter, the loading dialog and an empty list, then
 * fetches; the callback replaces the list and applyModeOrder puts modes with a saved position
 * first. Adding goes through CreateNewModeActivity and editing through SceneModeEditFragment;
 * their results, under request codes 10001 and 10003, append or remove a mode. The Order menu item
 * opens SceneModeOrderEditActivity with the current list. Events 26 and 27 re-sort or refetch, and
 * going back posts event 307.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.ScrollableListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the scene modes and lets the user add, edit and reorder them.
 */
public class SceneModeListFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ScrollableListView modeListView;

    private View addModeView;

    private ModeListAdapter adapter;

    private Dialog loadingDialog;

    /**
     * Backing list the adapter reads directly, so each change here must be followed by
     * notifyDataSetChanged; getCount returns 0 while it is still null.
     */
    private List<ModeInfo> modeList;

    /**
     * Colors the whole text; a color of 0 skips the span and returns the text in a new builder
     * with no color added.
     */
    private SpannableStringBuilder applyColorSpan(CharSequence txt, int color) {
        SpannableStringBuilder style = new SpannableStringBuilder(txt);
        if (color != 0) {
            style.setSpan(new ForegroundColorSpan(color), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return style;
    }

    /**
     * The first matching build check wins, and the fallback equals the first value, so every build
     * gets a nonzero color and applyColorSpan always adds a span.
     */
    private int resolveThemeColor() {
        if (AppConfig.isBlueThemeBuild()) {
            return 0xFF00A8E2;
        }
        else if (AppConfig.isRedThemeBuild()) {
            return 0xFFBA0C2F;
        }
        else if (AppConfig.isTealThemeBuild()) {
            return 0xFF06C1AE;
        }
        else if (AppConfig.isOrangeThemeBuild()) {
            return 0xFFEA5514;
        }
        else {
            return 0xFF00A8E2;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_set, null);
    }

    @Override
    protected void bindViews() {
        modeListView = (ScrollableListView) findView(R.id.lv_mode);
        addModeView = findView(R.id.item_add_mode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.title_txt_scene_mode_setting);

        addModeView.setOnClickListener(this);
        modeListView.setOnItemClickListener(this);

        setupList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; cancelled results and other request codes leave the
        // list as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10001:
                    onModeAdded(data);
                    break;
                case 10003:
                    onModeRemoved(data);
                    break;
            }
        }
    }

    /**
     * List.remove matches by equals, so the returned parcel removes the listed mode only if
     * ModeInfo equality holds between the two objects.
     */
    private void onModeRemoved(Intent data) {
        if (data != null) {
            ModeInfo mode = (ModeInfo) data.getParcelableExtra("extra_data_mode_info");
            if (mode != null) {
                modeList.remove(mode);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Appended at the end without re-sorting, so a new mode shows last until applyModeOrder runs
     * again, for example on event 26.
     */
    private void onModeAdded(Intent data) {
        if (data != null) {
            ModeInfo mode = (ModeInfo) data.getParcelableExtra("extra_data_add_mode_info");
            if (mode != null) {
                modeList.add(mode);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_add_mode:
                // The result returns to onActivityResult under request code 10001, which calls
                // onModeAdded.
                CreateNewModeActivity.launch(this, context, 10001);
                break;
            default:
                break;
        }
    }

    private void setupList() {
        adapter = new ModeListAdapter();
        modeListView.setAdapter(adapter);
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        // Cancelable so back can dismiss it; the fetch callback dismisses it whatever the result.
        loadingDialog.setCancelable(true);

        modeList = new ArrayList<ModeInfo>();

        loadModes();
    }

    private void loadModes() {
        LoginManager.fetchModeList(new HttpCallbacks.ItemCallback<ModeInfo>() {
            @Override
            public void onResult(int code, List<ModeInfo> modes) {
                // Dismissed before the result is checked, so an empty fetch still clears the
                // dialog; a null or empty list keeps the current modes.
                loadingDialog.dismiss();

                if (modes != null && modes.size() > 0) {
                    modeList.clear();
                    modeList.addAll(modes);
                    // Every successful fetch is re-sorted, which also refreshes the adapter.
                    applyModeOrder();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 12 is what onPrepareOptionsMenu and onOptionsItemSelected look up.
        MenuItem orderItem = menu.add(Menu.NONE, 12, Menu.NONE, getString(R.string.order));
        orderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 12) {
            Intent intent = new Intent(context, SceneModeOrderEditActivity.class);
            // The cast holds because setupList always makes modeList an ArrayList, but every
            // ModeInfo must be serializable too. The extra goes through a Bundle, so the activity
            // works on a copy and does not change this list directly.
            intent.putExtra("extra_mode_data_list", (Serializable) modeList);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Returns the item added in onCreateOptionsMenu; the title is wrapped again in the theme
        // color each time the menu is prepared.
        MenuItem settingItem = menu.findItem(12);
        settingItem.setVisible(true);
        int color = resolveThemeColor();
        settingItem.setTitle(applyColorSpan(settingItem.getTitle(), color));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        // Posted before the base class handles back, so listeners get the event whatever super
        // returns.
        PermissionResultPoster.postResult(new EventMessage(307));
        return super.onBackPressed();
    }

    @Override
    protected boolean handlesEvents() {
        return true;
    }

    @Override
    protected void onEventReceived(EventMessage inMessage) {
        super.onEventReceived(inMessage);
        // 26 re-sorts the current list from the saved map without fetching; 27 fetches again,
        // which also re-sorts.
        switch (inMessage.what) {
            case 26:
                applyModeOrder();
                break;
            case 27:
                loadModes();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter's count are ignored.
        if (position < adapter.getCount()) {
            ModeInfo modeInfo = modeList.get(position);
            // The result comes back under code 10003, which onActivityResult passes to
            // onModeRemoved.
            startFragmentForResult(SceneModeEditFragment.newInstance(modeInfo), 10003);
        }
    }

    private void applyModeOrder() {
        // The map goes from a position index to a mode type: get(i) is compared with mode_type.
        // For example, with the map {0→3, 1→0} and modes of types [0, 1, 3], listOrder becomes [3,
        // 0], listExtra becomes [1], and the list ends up [3, 0, 1].
        androidx.collection.ArrayMap<Integer, Integer> orderMap = ModeSortCache.loadSortMap();
        if (!SystemUtils.isMapEmpty(orderMap)) {
            // keys holds the map's values, the mode types that have a saved position.
            Collection<Integer> keys = orderMap.values();
            List<ModeInfo> listExtra = new ArrayList<ModeInfo>();
            List<ModeInfo> listOrder = new ArrayList<ModeInfo>();
            // Collect modes that have no saved position.
            for (ModeInfo mode : modeList) {
                if (!keys.contains(mode.mode_type)) {
                    listExtra.add(mode);
                }
            }
            // Sort mode list by order.
            for (int i = 0; i < orderMap.size(); i++) {
                for (ModeInfo mode : modeList) {
                    // The break takes only the first mode of each saved type for that position.
                    if (orderMap.get(i) == mode.mode_type) {
                        listOrder.add(mode);
                        break;
                    }
                }
            }
            // Ordered modes first, then the rest.
            modeList.clear();
            modeList.addAll(listOrder);
            modeList.addAll(listExtra);
        }
        // Runs in both branches, so the list refreshes even when no order is saved.
        adapter.notifyDataSetChanged();
    }

    private class ModeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list gives a count of 0, so the list view asks for no rows.
            if (modeList != null && modeList.size() > 0) {
                return modeList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return modeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their holder in the view tag, so findViewById runs only once per
            // inflated row.
            if (null == convertView) {
                convertView = View.inflate(getContext(), R.layout.item_scene_mode, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_mode);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_mode);
                holder.dividerView = convertView.findViewById(R.id.divider_line);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first row gets the top background, the last the bottom one and the rest the
            // middle one; with a single row position 0 wins, so it gets the top background.
            if (position == 0) {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            }
            else if (position == (getCount() - 1)) {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            }
            else {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            ModeInfo mode = modeList.get(position);
            holder.nameText.setText(mode.mode_name);

            holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // Types 0 and 1 have their own icons; any other type shows the custom mode icon.
            switch (mode.mode_type) {
                case 0:
                    holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
                    break;
                case 1:
                    holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                    break;
                default:
                    holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
                    break;
            }

            // Both branches set visibility because recycled rows keep the last state; only the
            // final row hides its divider.
            if (position == (getCount() - 1)) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            ImageView iconView;
            View dividerView;
            LinearLayout itemLayout;
        }
    }
}
