/*
 * Supplies a wheel with its item count, the item text at an index, and the current index.
 */
package com.cydedex.adapter;

public interface LightWheelAdapter {

    int getItemCount();
    String getItem(int index);
    int getCurrentIndex();

}
