/*
 * Builds a sideways-scrolling row of ImageViews by hand inside a horizontal LinearLayout.
 * setImages and setImageCount add or rebuild items sized so that mShowCount of them fit across the
 * screen, and loadImages starts async loads into the leading items through ImageLoader. Default
 * images and backgrounds are applied through applyProperty, where a resource id wins over a
 * drawable. Selection shows as alpha 255 plus the selected state, and unselected items get alpha
 * 125. Clicks reach one shared listener, which reads each view's index tag. mLoadedCount counts
 * the leading items whose loads have started, so a later default-image change does not overwrite
 * them.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.NetworkUtils;

import java.util.List;

/**
 * 水平滚动图片显示控件
 */
public class ScrollImgView extends HorizontalScrollView
{

	/**
	 * 回调函数定义
	 */
	public interface OnSelectListener
	{
		/**
		 * view is the ImageView that just became selected.
		 */
		public void onSelected(View view, int position , boolean fromUser);
	}

	protected OnSelectListener mListener;
	
	/**
	 * Child position in this layout equals both the item's index tag and the selection index.
	 */
	protected LinearLayout mContainer;

	/**
	 * 一屏显示图片数量
	 */
	protected int mShowCount = 4;

	/**
	 * 负责绘制中的每张图片之间的间距,包含两边的margins
	 */
	protected int mItemMargin = 8;

	/**
	 * -1 means unset. When both a resource id and a drawable are set, applyProperty uses the
	 * resource id.
	 */
	protected int mDefaultImageId = -1;
	protected int mItemBackgroundId = -1;
	
	protected Drawable mDefaultImage = null;
	protected Drawable mItemBackground = null;

	/**
	 * 一个条目的宽度
	 */
	private int mItemWidth = -1;

	/**
	 * 配置mShowCount mItemMargin发生变化时需要重新布局
	 */
	private boolean mNeedLayout = true;

	/**
	 * ImageLoader
	 */
	private ImageLoader mImageLoader = null;

	/**
	 * 当前选择项
	 */
	protected int mSelIndex = -1;

	/**
	 * 已开始加载图片的条目数量(从0开始连续)
	 */
	private int mLoadedCount = 0;

	/**
	 * All items share this one listener; the index comes from the tag set in addItemView.
	 */
	final View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int index = (Integer) v.getTag(R.id.index);
			innerSelIndex(index,true);
		}
	};

	public ScrollImgView(Context context)
	{
		super(context);

		init(context, null);
	}

	public ScrollImgView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs);
	}

	public ScrollImgView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context, attrs);
	}
	
	/**
	 * With background true it sets the item background, otherwise the image. If neither the
	 * resource id nor the drawable is set, the view is left unchanged.
	 */
	private void applyProperty(ImageView view,boolean background)
	{
		if ( background )
		{
			if ( mItemBackgroundId != -1 )
			{
				view.setBackgroundResource(mItemBackgroundId);
			}
			else if ( mItemBackground != null )
			{
				view.setBackgroundDrawable(mItemBackground);
			}
		}
		else
		{
			if ( mDefaultImageId != -1 )
			{
				view.setImageResource(mDefaultImageId);
			}
			else if ( mDefaultImage != null )
			{
				view.setImageDrawable(mDefaultImage);
			}
		}
	}

	/**
	 * 获取显示宽度
	 * 
	 * @return
	 */
	final int getDisplayWidth()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Item width is based on the full screen width, not on this view's measured width.
		return dm.widthPixels;
	}

	private void init(Context context, AttributeSet attrs)
	{
		setHorizontalScrollBarEnabled(false);
		
		mImageLoader = new ImageLoader();

		if (attrs != null)
		{
			TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.cydedex);
			try
			{
				// getDimension returns pixels, and the cast drops the fraction.
				setItemMargin((int) ta.getDimension(R.styleable.cydedex_itemMargin, mItemMargin));
				setShowCount(ta.getInteger(R.styleable.cydedex_showCount, mShowCount));
				
				// The -1 default means an absent attribute leaves the setting unset.
				int resId = ta.getResourceId(R.styleable.cydedex_itemBackground, -1);
				if ( resId != -1 )
				{
					setItemBackground(resId);
				}
				
				resId = ta.getResourceId(R.styleable.cydedex_defaultImage, -1);
				if ( resId != -1 )
				{
					// mContainer is still null at this point, so these setters only store values,
					// which reach items as they are created.
					setDefaultImage(resId);
				}
			}
			finally
			{
				ta.recycle();
			}
		}

		mContainer = new LinearLayout(getContext());
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		
		// Wrap-content width lets the row extend past the view so it can scroll.
		FrameLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mContainer,lp);
	}
	
	/**
	 * 在数值发生变化时更新LinearLayout的子节点
	 */
	final void innerSelIndex(int position,boolean fromUser)
	{
		// The index must name an existing child, and choosing the current selection again does
		// nothing.
		if ( position >= 0 && position < mContainer.getChildCount() && mSelIndex != position )
		{
			if ( mSelIndex >= 0 )
			{
				ImageView iv = (ImageView) mContainer.getChildAt(mSelIndex);
				// ImageView.setAlpha(int) takes 0 to 255, so the previous item is dimmed to about
				// half.
				iv.setAlpha(125);
				iv.setSelected(false);
			}
			
			ImageView iv = (ImageView) mContainer.getChildAt(position);
			iv.setAlpha(255);
			iv.setSelected(true);
			
			mSelIndex = position;
			
			if ( mListener != null )
			{
				mListener.onSelected(iv,mSelIndex,fromUser);
			}
		}
	}
	
	private void layoutIfNecessary()
	{
		/*
		 * 布局中配置的属性发生变化时需要重新layout
		 */
		if ( mNeedLayout || mItemWidth <= 0 )
		{
			// Example: screen 1080, no padding, mShowCount 4, margin 8 gives 1080 / 4 = 270, minus
			// 8 = 262. Adding the 4-pixel margins on each side brings every slot back to 270.
			mItemWidth = (getDisplayWidth() - getPaddingLeft() - getPaddingRight())/mShowCount;
			mItemWidth -= mItemMargin;
			mNeedLayout = false;
		}
	}
	
	protected View addItemView()
	{
		layoutIfNecessary();
		
		ImageView itemView = new ImageView(getContext());
		itemView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The index is read before adding, so it equals the new child's position.
		int index = mContainer.getChildCount();

		itemView.setTag(R.id.index,index);
		applyProperty(itemView,true);
		// An item created at the stored selection index appears selected without any callback.
		if(index == mSelIndex)
		{
			itemView.setAlpha(255);
			itemView.setSelected(true);
		}
		else
		{
			itemView.setAlpha(125);
			itemView.setSelected(false);
		}

		// Adding 0.5 before the int cast rounds the dimension to the nearest pixel.
		int padding = (int) (getResources().getDimension(R.dimen.action_bar_text_size) + 0.5);
		itemView.setPadding(padding,padding,padding,padding);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Half the margin on each side puts adjacent items mItemMargin apart.
		lp.setMargins(mItemMargin/2, 0, mItemMargin/2, 0);
		
		mContainer.addView(itemView, lp);
		
		itemView.setOnClickListener(onClickListener);
		
		return itemView;
	}

	/**
	 * 获取当前选择索引
	 * 
	 * @return
	 */
	public int getSelIndex()
	{
		return mSelIndex;
	}
	
	/**
	 * 根据URL列表依次加载相应的图片
	 * @param urls
	 */
	public void loadImages(List<String> urls)
	{
		if ( !NetworkUtils.isEmpty(urls) )
		{
			// URLs beyond the child count are ignored, and children beyond the URL count keep
			// their current content.
			int count = Math.min(urls.size(), mContainer.getChildCount());

			for ( int i = 0;i < count;++ i )
			{
				ImageView itemView = (ImageView) mContainer.getChildAt(i);
				applyProperty(itemView,false);
				
				mImageLoader.loadImage(urls.get(i), itemView);
			}
			// Taking the max means a shorter later list never lowers the count.
			mLoadedCount = Math.max(mLoadedCount, count);
		}
	}
	
	/**
	 * 设置默认图片
	 * @param resId
	 */
	public void setDefaultImage(int resId)
	{
		mDefaultImageId = resId;
		
		if ( mContainer != null )
		{
			// The loop starts at mLoadedCount, so items whose loads have started keep their
			// images.
			for ( int i = mLoadedCount;i < mContainer.getChildCount();++ i )
			{
				ImageView iv = (ImageView) mContainer.getChildAt(i);
				applyProperty(iv,false);
			}
		}
	}
	
	/**
	 * 设置默认图片
	 * @param image
	 */
	public void setDefaultImage(Drawable image)
	{
		mDefaultImage = image;
		
		if ( mContainer != null )
		{
			for ( int i = mLoadedCount;i < mContainer.getChildCount();++ i )
			{
				ImageView iv = (ImageView) mContainer.getChildAt(i);
				applyProperty(iv,false);
			}
		}
	}

	/**
	 * 设置图片数量
	 * 
	 * @param count
	 */
	public void setImageCount(int count)
	{
		// Shrinking removes every item and rebuilds from zero, which also resets mLoadedCount.
		// Growing only appends new items.
		if ( count >= 0 && count != mContainer.getChildCount() )
		{
			if ( count < mContainer.getChildCount() )
			{
				mContainer.removeAllViews();
				mLoadedCount = 0;
			}
			
			for ( int i = mContainer.getChildCount();i < count;++ i )
			{
				// addItemView applies the background; this applies the default image.
				ImageView iv = (ImageView) addItemView();
				applyProperty(iv,false);
			}

			// A selection index past the new count is cleared without notifying the listener.
			if ( count <= mSelIndex )
			{
				mSelIndex = -1;
			}
		}
	}

	/**
	 * 设置每个选项的图片,异步加载
	 *
	 * @param paths	图片地址
	 */
	public void setImages(List<String> paths)
	{
		if ( paths == null )
		{
			// A null list is treated as empty and removes all items.
			setImageCount(0);
		}
		else
		{
			setImageCount(paths.size());
			// The count is matched first, so loadImages reaches every item.
			loadImages(paths);
		}
	}

	/**
	 * 设置选项背景
	 * 
	 * @param resId
	 */
	public void setItemBackground(int resId)
	{
		mItemBackgroundId = resId;

		if ( mContainer != null )
		{
			for ( int i = 0;i < mContainer.getChildCount();++ i )
			{
				ImageView iv = (ImageView) mContainer.getChildAt(i);
				applyProperty(iv,true);
			}
		}
	}
	
	/**
	 * 设置选项背景
	 * 
	 * @param item
	 */
	public void setItemBackground(Drawable item)
	{
		mItemBackground = item;
		
		if ( mContainer != null )
		{
			for ( int i = 0;i < mContainer.getChildCount();++ i )
			{
				ImageView iv = (ImageView) mContainer.getChildAt(i);
				applyProperty(iv,true);
			}
		}
	}

	/**
	 * 设置选项之间的间距
	 * 
	 * @param margin
	 */
	public void setItemMargin(int margin)
	{
		if ( mItemMargin != margin )
		{
			mItemMargin = margin;

			// Only the flag changes here. Existing items keep their size, and new sizes apply to
			// items added afterwards.
			mNeedLayout = true;
		}
	}
	
	/**
	 * 设置选择监听器
	 * 
	 * @param listener
	 */
	public void setOnSelectListener(OnSelectListener listener)
	{
		mListener = listener;
	}

	/**
	 * 设置点击项
	 * 
	 * @param index
	 */
	public void setSelIndex(int index)
	{
		try
		{
			innerSelIndex(index,false);
			
			// Example: with mShowCount 4, a selection index of 4 or more scrolls right by one full
			// screen width after 120 ms, whatever the index is. The check reads mSelIndex after
			// the call, so it also fires when an ignored index leaves an earlier selection of 4 or
			// more in place.
			if (mShowCount <= mSelIndex)
			{
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ScrollImgView.this.smoothScrollBy(getDisplayWidth(), 0);
					}
				},120);
			}
		}
		catch ( Exception e )
		{
			// Exceptions from selection, including those thrown by the listener, are printed and
			// swallowed.
			e.printStackTrace();
		}
	}

	/**
	 * 设置每屏幕显示图片数量
	 * 
	 * @param num
	 */
	public void setShowCount(int num)
	{
		// Values outside 1 to 255, or equal to the current count, change nothing.
		if ( 1 <= num && num <= 255 )
		{
			if ( mShowCount != num )
			{
				mShowCount = num;

				mNeedLayout = true;
			}
		}
	}
}
