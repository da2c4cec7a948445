/*
 * Receives the adapter position of a row whose edit or delete button was tapped.
 */
package com.cydedex.cruise.deletview;

public interface ItemActionListener {

    void onItemDelete(int position);

    void onItemEdit(int position);
}
