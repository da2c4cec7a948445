package com.cydedex.cruise.deletview;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/*

   功能：ViewHolder，同时也缓存了view id)
 */
public class CachedViewHolder extends RecyclerView.ViewHolder {

    /**
     * 这是RecyclerView内部的一个 View，代表的就是 item_view。为什么取名为 itemView 呢？看起来似乎有点晦涩难懂？
     * 实际上这儿很明确，你只要把名字拆开来分析就很容 ViewHolder === 一个容纳 item 视图的容器
     * 回过头再看 itemView 这个名字，怎么看都像是 “用来 ViewHolder  (某)个  item你 “ 的 View！
     * 所以，向 itemView 这样的 View 其实还有点， 比如作为 contentView, rootView
     */

    public View rootView;
    // 缓存 id 对应的所有 View
    private SparseArray<View> viewCache = new SparseArray<>();

    protected CachedViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }

    // 获取对应 id 的 View 对象，并进行缓存
    public <T extends View> T getView(int id) {
        // 从缓存中寻找View
        View itemView = viewCache.get(id);
        // 如果缓存中没有找到 id 对应 View, 则从 rootView 中找到，并将其进行缓存
        if (itemView == null) {
            // The lookup result is stored even when null, and a null entry is searched again on
            // the next call.
            itemView = rootView.findViewById(id);
            viewCache.put(id, itemView);

        }
        // Unchecked cast: a wrong T fails with ClassCastException where the caller uses the
        // result.
        return (T) itemView;
    }
}
