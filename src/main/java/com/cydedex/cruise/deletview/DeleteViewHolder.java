package com.cydedex.cruise.deletview;

import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.support.util.UrlUtils;

import java.util.HashSet;

public class DeleteViewHolder extends RecyclerView.ViewHolder {


    /**
     * 这是RecyclerView内部的一个 View，代表的就是 item_view。为什么取名为 itemView 呢？看起来似乎有点晦涩难懂？
     * 实际上这儿很明确，你只要把名字拆开来分析就很容 ViewHolder === 一个容纳 item 视图的容器
     * 回过头再看 itemView 这个名字，怎么看都像是 “用来 ViewHolder  (某)个  item你 “ 的 View！
     *  所以，向 itemView 这样的 View 其实还有点， 比如作为 contentView, rootView
     *
     */

    public View rootView;

    private final SparseArray<View> viewCache = new SparseArray<>();// 缓存 id 对应的所有 View
    private final HashSet<Integer> cachedIds = new HashSet<>();
    private final HashSet<Integer> visibleIds = new HashSet<>();


    protected DeleteViewHolder(View itemView) {
        super(itemView);
        // rootView is the same View as itemView.
        this.rootView = itemView;

    }


    /**
     * 给 checkBox 设置点击事件直接放到 ViewHolder 里面。这样也方便 Adapter 处理数据
     */
    public DeleteViewHolder setOnCheckListener(int resId, OnCheckChangedListener listener) {
        ((CheckBox) getView(resId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getPosition() is read when the box changes, so the position follows the holder
                // after rebinding or moves.
                listener.onCheckChanged(getPosition(), isChecked);
            }
        });
        return this;
    }


    // 给 RecycleView 中的 item 的 TextView 赋值
    public DeleteViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        // Returns this so setters can be chained in onBindViewHolder.
        return this;
    }


    public <T extends View> T getView(int id) {
        // 从缓存中寻找View
        View itemView = viewCache.get(id);
        // 如果缓存中没有找到 id 对应 View, 则从 rootView 中找到，并将其进行缓存
        if (itemView == null) {
            // Views are cached per id for the holder's life, matching its fixed rootView. A null
            // lookup is stored and retried on the next call.
            itemView = rootView.findViewById(id);
            viewCache.put(id, itemView);

        }
        return (T) itemView;
    }

    public DeleteViewHolder setImage(int viewId, String url) {
        ImageView view = (ImageView) getView(viewId);
        // The URL passes through UrlUtils.buildUrlWithToken before loading.
        ImageLoader.setViewImage(view, UrlUtils.buildUrlWithToken(url));
        return this;
    }

    public interface OnCheckChangedListener {
        /**
         * 点击监听
         */
        void onCheckChanged(int position, boolean isChecked);
    }
}
