/*
 * Shows every face image of one unregistered group, chosen by the "position" extra from the "data"
 * response, in a grid where each tap toggles a selection mark. items holds one SelectItem per
 * image and is the same list the adapter draws from, so handlers change it and then notify the
 * adapter. Next is enabled only while at least one image is selected, and it forwards the
 * response, the position and the selected indexes to FaceDectectTagActivity. A menu action
 * switches between select-all and unselect-all, and event 408 closes the screen.
 */
package com.cydedex.facedetect.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

public class FaceSelectActivity extends BaseActivity implements View.OnClickListener {
    private GridView gridView;
    private LoadingBtn nextButton;
    private ArrayList<SelectItem> items = new ArrayList<>();
    private FaceSearchResponse faceData;
    private int position;
    /**
     * Toggles one image, redraws, then rescans every item. Unselecting the only selected image,
     * for example, leaves none, which greys out and disables Next. adapter is declared further
     * down but is only read when a tap arrives.
     */
    private SelectItemClickListener itemClickListener = new SelectItemClickListener() {
        @Override
        public void onClick(int itemPosition) {
            items.get(itemPosition).selected = !items.get(itemPosition).selected;
            adapter.notifyDataSetChanged();
            boolean selected = false;
            for (SelectItem item : items) {
                if (item.selected) {
                    selected = true;
                }
            }
            nextButton.setBackgroundColor(getResources().getColor(selected ? R.color.color_accent : R.color.gray));
            nextButton.setEnabled(selected);
        }
    };
    /**
     * Replaced in initViewsAndEvents by the group's URL list; getView reads image URLs from it at
     * the same positions as items.
     */
    private List<String> faceUrls = new ArrayList<>();

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_face_recognition_register);
        setContentView(R.layout.activity_face_select);
        faceData = (FaceSearchResponse) getIntent().getSerializableExtra("data");
        position = getIntent().getIntExtra("position", 0);
        faceUrls = faceData.getData().getNoregfacemember().get(position).getFace_url();
        // One unselected item per URL, so item positions equal URL indexes.
        for (int i = 0; i < faceUrls.size(); i++) {
            items.add(new SelectItem(i, false));
        }
        gridView = (GridView) findViewById(R.id.mGv);
        gridView.setAdapter(adapter);
        nextButton = (LoadingBtn) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        // selectAll starts as true, so this clears every selection, disables Next and leaves the
        // menu offering select all. It must run after nextButton is found, since it styles the
        // button.
        setAllSelected(!selectAll);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, FaceDectectTagActivity.class);

        ArrayList<Integer> selectedIndexes = new ArrayList<>();
        // Indexes are gathered in ascending order, and Next is only enabled while at least one is
        // selected.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                selectedIndexes.add(i);
            }
        }
        intent.putExtra("data", faceData);
        intent.putExtra("position", position);
        intent.putIntegerArrayListExtra("select", selectedIndexes);
        startActivity(intent);
    }

    /**
     * Built during field initialization from items and itemClickListener, so both must stay
     * declared above this line or the adapter would capture null.
     */
    private SelectAdapter adapter = new SelectAdapter(items, itemClickListener);

    @Override
    protected void onEventComming(EventMessage eventMsg) {
        super.onEventComming(eventMsg);
        if (eventMsg.what == 408) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 18 must match the item added in onPrepareOptionsMenu. Flipping selectAll applies the
        // new state, and invalidating makes the menu prepare again with the new title.
        if (item.getItemId() == 18) {
            selectAll = !selectAll;
            // selectAll names the action the menu offers. After a flip to false,
            // setAllSelected(true) marks every image and the title becomes unselect all.
            setAllSelected(!selectAll);
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    boolean selectAll = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is replaced on every prepare so its title follows selectAll without duplicates.
        menu.removeItem(18);
        menu.add(0, 18, 0, getString(selectAll ? R.string.txt_face_recognition_selectall : R.string.txt_face_recognition_unselectall)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets every item to the same state and enables Next exactly when that state is selected.
     */
    public void setAllSelected(boolean selected) {
        for (SelectItem item : this.items) {
            item.selected = selected;
        }
        adapter.notifyDataSetChanged();

        nextButton.setBackgroundColor(getResources().getColor(selected ? R.color.color_accent : R.color.gray));
        nextButton.setEnabled(selected);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    interface SelectItemClickListener {
        void onClick(int position);
    }

    class SelectItem {
        int index;
        boolean selected;

        public SelectItem(int index, boolean selected) {
            this.index = index;
            this.selected = selected;
        }
    }

    /**
     * Adapter over the shared items list; it takes selection state from items and image URLs from
     * the activity's faceUrls, and it reports taps through listener.
     */
    class SelectAdapter extends BaseAdapter {
        ArrayList<SelectItem> items;
        SelectItemClickListener listener;

        public SelectAdapter(ArrayList<SelectItem> items, SelectItemClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SelectViewHolder holder = null;
            // Sizing happens only when a view is inflated, because a recycled view already has its
            // square cell one third of the screen width wide.
            if (convertView == null) {
                holder = new SelectViewHolder();
                convertView = View.inflate(FaceSelectActivity.this, R.layout.item_face_dectecd_select, null);
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.mIv);
                holder.selectMark = (ImageView) convertView.findViewById(R.id.mIv_select);
                holder.cellLayout = (RelativeLayout) convertView.findViewById(R.id.cell);
                int imageSize = DisplayUtils.getScreenWidth(FaceSelectActivity.this) / 3;
                ViewGroup.LayoutParams params = holder.cellLayout.getLayoutParams();
                params.width = imageSize;
                params.height = imageSize;
                holder.cellLayout.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (SelectViewHolder) convertView.getTag();
            }
            // 复用的视图也要绑定当前位置
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(position);
                }
            });
            // Visibility is set on every call so a recycled view does not keep another position's
            // mark.
            holder.selectMark.setVisibility(items.get(position).selected ? View.VISIBLE : View.GONE);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faceUrls.get(position)), holder.image);
            return convertView;
        }
    }

    class SelectViewHolder {
        SimpleDraweeView image;
        ImageView selectMark;
        RelativeLayout cellLayout;
    }
}
