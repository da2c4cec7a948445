/*
 * Handles the server's reply to an add-schedule request sent from SceneScheduleAddFragment,
 * reading and writing that fragment's shared fields. It dismisses the fragment's progress dialog
 * first. On success it stores the new id, posts event 318 and leaves the page. On failure it
 * restores the local day mask.
 */
package com.cydedex.ui.scene;

import com.cydedex.R;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the result of adding a schedule.
 */
class AddScheduleCallback implements RequestManager.HttpResultListener {

    final SceneScheduleAddFragment fragment;
    /**
     * The local repeat-day mask from before the UTC conversion; it is written back to the fragment
     * if the add fails.
     */
    final int previousDays;

    AddScheduleCallback(SceneScheduleAddFragment fragment, int previousDays) {
        this.fragment = fragment;
        this.previousDays = previousDays;
    }

    @Override
    public void onHttpResult(int errcode, JSONObject data) {
        fragment.progressDialog.dismiss();

        if ( ResponseUtils.isSuccess(errcode) && (data != null) ) {
            try {
                // The id is nested under "data". If either key is missing, the catch below shows a
                // toast without leaving the page or restoring the mask.
                fragment.schedule.id = data.getJSONObject("data").getInt("id");
                PermissionResultPoster.postResult(new EventMessage(318, fragment.schedule));
                fragment.finishWithResult();

            } catch (JSONException e) {
                AppUtils.showShortToastRes(R.string.errcode_100100107);
                e.printStackTrace();
            }
        } else if ( errcode == 100500034 ) {

            DialogHelper.createResourceDialogSimple(fragment.getActivity(),
                    R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule,
                    R.string.txt_confirm,
                    new ConflictDialogListener(this));

        } else {
            AppUtils.showShortToastRes(R.string.errcode_100100107);

            // rollback
            fragment.repeatDays = previousDays;
        }
    }
}
