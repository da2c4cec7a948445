/*
 * Callback that receives the position of a clicked banner item.
 */
package com.cydedex.support.widget.banner;

public interface OnBannerListener
{

	void OnBannerClick(int position);

}
