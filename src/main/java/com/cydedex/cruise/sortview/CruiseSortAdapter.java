/*
 * Shows a list of cruise points as rows with a thumbnail, a name, and edit and delete buttons. Row
 * clicks and button clicks are forwarded to an ItemActionListener with the holder's current
 * adapter position. The list is held by reference, so removeItem and moveItem also change the
 * caller's list. moveItem swaps two entries, sends the whole new order to the server as pp_id
 * values joined by "-" under cruiseId, and then notifies the RecyclerView. setListener must be
 * called before any click, because the click handlers use listener directly.
 */
package com.cydedex.cruise.sortview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.cruise.model.ItemListResponse.ItemInfo;
import com.cydedex.http.RequestManager;
import com.cydedex.support.util.UrlUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CruiseSortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same list object the caller passed in, not a copy; the caller sees every change made
     * here.
     */
    private final List<ItemInfo> items;

    // ItemViewType
    private final int viewType = 0;

    private final Context context;

    private String cruiseId;

    //传入需要显示的数据，同时初始化上下文
    public CruiseSortAdapter(Context context,String cruiseId,List<ItemInfo> data) {
        this.items = data;
        this.cruiseId = cruiseId;
        this.context = context;
    }

    //通过这个回调把数据转化为view显示在屏幕上
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_rv_new, parent, false);
        ItemViewHolder holder = new ItemViewHolder(inflate);
        return holder;

    }

    //返回数据源的长度
    @Override
    public int getItemCount() {
        return items.size();
    }


    //移除某个item回调的方法
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    //移动item回调的方法
    public void moveItem(int fromPosition, int toPosition) {
        // Swapping matches a move when the positions are adjacent, which is the step-by-step case
        // during dragging; for example, [A,B,C] moved from 0 to 1 becomes [B,A,C].
        Collections.swap(items,fromPosition,toPosition);

        StringBuffer stringBuffer = new StringBuffer();
        for(ItemInfo info:items){
            stringBuffer.append(info.pp_id).append("-");
        }
        String ids = stringBuffer.toString();
        // Drops the trailing separator, for example "a-b-c-" becomes "a-b-c".
        String presetIds = ids.substring(0, ids.lastIndexOf("-"));
        Log.e("aaa","排序后的ids   "+presetIds);
        // The full order is sent on every move; the response is only logged, so the local order
        // stays changed even if the server rejects it.
        DeviceApi.reorderPresets(cruiseId,presetIds, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int i, JSONObject jsonObject) {
                Log.e("aaa","排序返回   "+jsonObject.toString());
            }
        });
        notifyItemMoved(fromPosition, toPosition);


    }


    /**
     * There is only one view type, so every holder is an ItemViewHolder, and that is what makes
     * the casts in onBindViewHolder hold.
     */
    @Override
    public int getItemViewType(int position) {
        return viewType;
    }



    /**
     *  获取item的view holder，这个对象修改item
     */
    static class ItemViewHolder  extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private final TextView nameText;
        private final View editButton;
        private final View deleteButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.item_iv);
            nameText = itemView.findViewById(R.id.tv_item);
            editButton = itemView.findViewById(R.id.item_edit);
            deleteButton = itemView.findViewById(R.id.item_delete);
        }


    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    private ItemActionListener listener;
    public interface ItemActionListener{
        void onItemSelected(int position);
        void onItemDelete(int position);
    }

    /**
     * Handlers read getAdapterPosition when clicked rather than using the bound position, which
     * goes stale after removeItem or moveItem without a rebind; NO_POSITION is skipped while a
     * holder is being removed or laid out.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        String name = items.get(position).pp_name;
        // The image URL has a token added by UrlUtils before Fresco loads it.
        ImageLoader.setViewImage( ((ItemViewHolder) holder).thumbnail,UrlUtils.buildUrlWithToken(items.get(position).pp_img_url));
        ((ItemViewHolder)holder).nameText.setText(name);
        ((ItemViewHolder) holder).editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onItemSelected(pos);
            }
        });
        ((ItemViewHolder) holder).deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onItemDelete(pos);
            }
        });

        // A tap anywhere on the row has the same effect as the edit button: both call
        // onItemSelected.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onItemSelected(pos);
            }
        });

    }


}
