package com.cydedex.support.widget.banner;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 * Because this extends Serializable, implementations must be serializable too. The path is an
 * Object, so each implementation decides which sources it accepts.
 */
public interface ImageLoaderInterface<T extends View> extends Serializable
{

	/**
	 * 创建图像组件
	 * 
	 * @param context
	 *            context
	 * @return img view
	 */
	public T createImageView(Context context);

	/**
	 * 加载图片
	 * 
	 * @param context
	 *            context
	 * @param path
	 *            path
	 * @param imageView
	 *            imageView
	 */
	public void displayImage(Context context, Object path, T imageView);

}
