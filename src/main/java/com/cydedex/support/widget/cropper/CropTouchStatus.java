/*
 * Notified when a crop view's touch gesture starts and ends.
 */
package com.cydedex.support.widget.cropper;

public interface CropTouchStatus {

	void onTouchDown();
	
	void onTouchUp();
}
