package com.cydedex.immersionbar;

/**
 * SoftInputAdjuster calls this only on offset changes, except in float mode.
 */
public interface OnKeyboardChangeListener {
    /**
     * 键盘显示和隐藏的时候都会回调此函数
     * @param isPopKeyboard true表示键盘弹出
     * @param keyboardHeight 键盘的高度(仅在键盘弹出的时候才有效)
     */
    void onKeyboardChanged(boolean isPopKeyboard, int keyboardHeight);
}
