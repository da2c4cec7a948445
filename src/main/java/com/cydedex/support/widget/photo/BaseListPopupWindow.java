/*
 * A base for popup windows that list items of type T taken from a given content view. The
 * constructor runs in a fixed order: store the view, context and data, call beforeInit with the
 * extra arguments, turn on touch and outside touch, install a dismiss-on-outside interceptor, and
 * finally call Init. Both hooks run inside the superclass constructor, before any subclass field
 * initializers. Each show method calls beforeShowWindow with the anchor or parent view first.
 */
package com.cydedex.support.widget.photo;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义弹出窗口基类
 * 
 * @param <T> 弹出窗口绑定的数据类型
 */
public abstract class BaseListPopupWindow<T> extends PopupWindow {
  protected View mContentView;
  protected Context context;
  protected List<T> mDatas = new ArrayList<>();

  public BaseListPopupWindow(View contentView, int width, int height, boolean bFocus) {
    // A null list leaves mDatas as its own empty ArrayList.
    this(contentView, width, height, bFocus, null);
  }

  public BaseListPopupWindow(View contentView, int width, int height, boolean bFocus, List<T> Data) {
    // Casting null to Object makes args a one-element array holding null, not a null array, so
    // beforeInit can read args[0].
    this(contentView, width, height, bFocus, Data, (Object) null);
  }

  public BaseListPopupWindow(View contentView, int width, int height, boolean bFocus, List<T> Data, Object...args) {
    super(contentView, width, height, bFocus);
    mContentView = contentView;
    context = contentView.getContext();
    // A given list is kept by reference, so later changes to the caller's list show up in mDatas.
    if (Data != null)
      mDatas = Data;

    beforeInit(args);

    setBackgroundDrawable(new BitmapDrawable());
    setTouchable(true);
    setOutsideTouchable(true);

    setTouchInterceptor(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        // Consuming the outside touch after dismissing stops it from going further; every other
        // event returns false for normal handling.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
          dismiss();
          return true;
        }
        return false;
      }
    });

    // 注意子类初始化自定义组件需要放在这一句！！！
    Init();
  }

  public abstract void Init();

  protected abstract void beforeShowWindow(View anchor);
  
  protected abstract void beforeInit(Object...args);

  /**
   * The value is scaled by screen density, and 0.5 is added so the int cast rounds to nearest,
   * e.g. 10 at density 2.75 gives 27.5 + 0.5 = 28.
   */
  protected static int dpToPx(Context context, int px) {
    return (int) (px * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Lookups go to the content view, not to a window hierarchy.
   */
  public View findViewById(int id) {
    return mContentView.findViewById(id);
  }

  @Override
  public void showAsDropDown(View anchor, int xoff, int yoff) {
    beforeShowWindow(anchor);
    super.showAsDropDown(anchor, xoff, yoff);
  }
  
  @Override
  public void showAtLocation(View parent, int gravity, int x, int y) {
    beforeShowWindow(parent);
    super.showAtLocation(parent, gravity, x, y);
  }
}
