package com.cydedex.immersionbar;

/**
 * Told when the soft keyboard shows or hides; keyboardHeight is only meaningful while it shows.
 */
public interface OnKeyboardListener {
    void onKeyboardChange(boolean isPopup, int keyboardHeight);
}
