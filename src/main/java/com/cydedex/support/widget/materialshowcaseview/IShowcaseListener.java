package com.cydedex.support.widget.materialshowcaseview;

/**
 * Listens for displays and dismissals of MaterialShowcaseViews
 */
public interface IShowcaseListener {

    /**
     * Both callbacks pass the showcase's index and id with the view.
     */
    void onShowcaseDisplayed(int index, int id, MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(int index, int id, MaterialShowcaseView showcaseView);

}
