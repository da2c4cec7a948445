package com.cydedex.support.widget.materialshowcaseview;

/**
 * Listens for detaches of MaterialShowcaseViews
 */
public interface IDetachedListener {

    /**
     * wasDismissed separates a dismissal from other detaches.
     */
    void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed);

}
