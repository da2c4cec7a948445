/*
 * Shows a bottom popup that lets the user pick an alarm type and, for the face type, a single
 * face, then reports both as strings. Two grids share one panel: the category grid is shown first,
 * and choosing the face category hides it and shows the face grid, with the title turned into a
 * back control. The choice lives in mAlarmType and mFaceId; both adapters read these when binding
 * cells and write them on taps, and the clear, back and OK controls reset or report them. The face
 * grid is filled asynchronously by a query started in the constructor.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayAlarmFilterPopupWnd implements View.OnClickListener {

    /**
     * onFilterResult carries a type string from ALERT_CATEGORY_DATA and a face id, where "" means
     * all; onDismiss fires whenever a shown window closes.
     */
    public interface OnFilterListener {
        void onDismiss();
        void onFilterResult(String mAlarmType, String mFaceId);
    }

    private View mCurrentView;

    private Context mContext;
    private View mParentView;
    /**
     * Null while no window is shown; show() builds one only when this is null.
     */
    private PopupWindow mPopupWnd;

    private View mBackground;

    private View mBtnClose;
    private TextView mTvtAlarmFilterTitle;

    private TextView mTvtAlarmFilterSubTitle;
    private GridView mGvFilterCategory;
    private FilterCategoryAdapter mFilterCategoryAdapter;

    private GridView mGvFilterDevices;
    private FacesAdapter mFacesAdapter;

    private View mBtnClear;
    private View mBtnOk;

    /**
     * Both start as "", which matches the "all" entry of each grid, and they keep their values
     * across shows of this instance.
     */
    private String mAlarmType = "";
    private String mFaceId = "";

    private OnFilterListener mOnFilterListener;

    /**
     * Pairs a label string resource with the type string reported for that category.
     */
    class AlertCategoryData {
        int mFilterNameRsd;
        String mFilterAlertType;

        public AlertCategoryData(int filterNameRsd, String filterAlertType) {
            mFilterNameRsd = filterNameRsd;
            mFilterAlertType = filterAlertType;
        }
    }

    /**
     * Type strings are reported as given; an entry covering several types joins its codes with
     * dashes, and "" stands for every type. The face entry's "34" is also written directly in the
     * category tap handler and the clear button, so all three must change together.
     */
    AlertCategoryData[] ALERT_CATEGORY_DATA = {
            new AlertCategoryData(R.string.txt_alert_category_all, ""),
            new AlertCategoryData(R.string.txt_alert_category_baby_cry, "9"),
            new AlertCategoryData(R.string.txt_alert_category_motion, "0-16-26"),
            new AlertCategoryData(R.string.txt_alert_category_door, "12-13"),
            new AlertCategoryData(R.string.txt_alert_category_answer, "7-10-11"),
            new AlertCategoryData(R.string.txt_alert_category_smoke, "17"),
            new AlertCategoryData(R.string.txt_alert_category_gas, "18"),
            new AlertCategoryData(R.string.txt_alert_category_face, "34"),
    };

    /**
     * Binds one cell per entry of ALERT_CATEGORY_DATA, in array order.
     */
    class FilterCategoryAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public FilterCategoryAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        private void bindView(int position, View parent) {
            final AlertCategoryData item = (AlertCategoryData) getItem(position);
            TextView mTvFilter = (TextView) parent.findViewById(R.id.tv_filter_name);
            // Highlights the cell whose type string mAlarmType was last assigned from, so the
            // tapped cell stays selected after the rebind below.
            mTvFilter.setSelected(mAlarmType == item.mFilterAlertType);
            mTvFilter.setText(item.mFilterNameRsd);
            mTvFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the face category opens the face list
                    if ("34".equalsIgnoreCase(item.mFilterAlertType)) {
                        // Choosing faces resets the face to "", so the all entry starts selected
                        // on the face page.
                        mAlarmType = "34";
                        mFaceId = "";
                        switchFilterView();
                    } else {
                        // Other categories stay on the category page and only change the selected
                        // type.
                        mAlarmType = item.mFilterAlertType;
                    }
                    // Rebinds the category cells so the highlight moves to the tapped one.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return ALERT_CATEGORY_DATA.length;
        }

        @Override
        public Object getItem(int position) {
            return ALERT_CATEGORY_DATA[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(position, view);
            return view;
        }
    }

    /**
     * Binds the face grid; its list is only set through setList, so it always begins with the
     * fixed all and unknown entries.
     */
    class FacesAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<FaceItem> mList;

        public FacesAdapter(Context context, List<FaceItem> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(list);
        }

        private void bindView(View rootLayout, final FaceItem item) {
            TextView mTvFilter = (TextView) rootLayout.findViewById(R.id.tv_filter_name);
            // Highlights the entry whose id string mFaceId holds; the all entry matches the
            // initial "" state.
            mTvFilter.setSelected(mFaceId == item.face_id);
            mTvFilter.setText(item.face_name);
            mTvFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the face changes; mAlarmType is already "34" on this page.
                    mFaceId = item.face_id;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            if (!SystemUtils.isListEmpty(mList)) {
                return mList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (!SystemUtils.isListEmpty(mList)) {
                return mList.get(position);
            }
            return null;
        }

        public List<FaceItem> getList() {
            return mList;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaceItem item = (FaceItem) getItem(position);
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(view, item);
            return view;
        }

        /**
         * Uses the given list itself, or a new one for null, and inserts the all entry (id "") at
         * index 0 and the unknown entry (id "1") at index 1, so three faces become five entries.
         * The caller's list is changed in place.
         */
        public void setList(List<FaceItem> list) {
            if (list == null) {
                mList = new ArrayList<>();
            } else {
                mList = list;
            }
            FaceItem mFaceItemAll = new FaceItem("", AppUtils.getStringById(R.string.txt_alert_faces_all));
            mList.add(0,mFaceItemAll);
            FaceItem mFaceItemUnKnow = new FaceItem("1", AppUtils.getStringById(R.string.txt_alert_faces_unknown));
            mList.add(1,mFaceItemUnKnow);
        }
    }

    /**
     * One face-grid entry: the id reported as mFaceId and the label shown.
     */
    class FaceItem{
        String face_id;
        String face_name;

        public FaceItem(String face_id, String face_name) {
            this.face_id = face_id;
            this.face_name = face_name;
        }
    }

    /**
     * Views are set up before loadFaces so the callback finds the adapter in place; until then the
     * face grid holds only the two fixed entries.
     */
    public PlayAlarmFilterPopupWnd(Context context, View parentView) {
        mContext = context;
        mParentView = parentView;
        initView();
        loadFaces();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mCurrentView = inflater.inflate(R.layout.popup_play_alarm_filter, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);

        mTvtAlarmFilterTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_title);

        mBtnClose = mCurrentView.findViewById(R.id.tv_close);
        mBtnClose.setOnClickListener(this);

        mTvtAlarmFilterSubTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_sub_title);
        mGvFilterCategory = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_category);
        if (mFilterCategoryAdapter == null) {
            mFilterCategoryAdapter = new FilterCategoryAdapter(mContext);
        }
        mGvFilterCategory.setAdapter(mFilterCategoryAdapter);

        mGvFilterDevices = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_devices);
        if (mFacesAdapter == null) {
            mFacesAdapter = new FacesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFacesAdapter);

        mBtnClear = mCurrentView.findViewById(R.id.btn_clear);
        mBtnOk = mCurrentView.findViewById(R.id.btn_ok);

        // The title is disabled on the category page, so taps on it do nothing until
        // switchFilterView enables it on the face page.
        mTvtAlarmFilterTitle.setEnabled(false);
        mTvtAlarmFilterTitle.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);

        mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);
        // The popup opens on the category page.
        mGvFilterDevices.setVisibility(View.GONE);
        mGvFilterCategory.setVisibility(View.VISIBLE);

    }

    /**
     * Shows a loading dialog for the request and closes it in the callback, whatever the result.
     */
    private void loadFaces() {
        final Dialog loadingDlg = DialogHelper.createDefaultLoadingDialog(mContext);

        FaceApi.queryFaceStatus(2, new FaceApi.FaceQueryCallback() {

            @Override
            public void onResult(int result, FaceSearchResponse obj) {
                if (loadingDlg != null && loadingDlg.isShowing()) {
                    loadingDlg.dismiss();
                }
                // On failure the face grid keeps its current entries.
                if (ResponseUtils.isSuccess(result)) {
                    List<FaceSearchResponse.FaceSearchData.RegisteredFace> mRegisteredFaceList = obj.getData().getRegfacemember();
                    if (mRegisteredFaceList == null) {
                        mRegisteredFaceList = new ArrayList<>();
                    }
                    List<FaceItem> mList = null;
                    // Each registered face becomes an entry keyed by its people id; an empty
                    // result leaves mList null, so setList installs only the all and unknown
                    // entries.
                    if (!SystemUtils.isListEmpty(mRegisteredFaceList)) {
                        mList = new ArrayList<>();
                        FaceItem mFaceItem;
                        for (FaceSearchResponse.FaceSearchData.RegisteredFace mRegisteredFace : mRegisteredFaceList) {
                            mFaceItem = new FaceItem(mRegisteredFace.getPeople_id(), mRegisteredFace.getFace_name());
                            mList.add(mFaceItem);
                        }
                    }
                    if (mFacesAdapter != null) {
                        mFacesAdapter.setList(mList);
                        mFacesAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Uses the category grid's visibility to tell the current page and flips to the other; the
     * face page shows the subtitle and a back-arrow title, and enables the title as a back
     * control.
     */
    private void switchFilterView() {
        if (mGvFilterCategory.getVisibility() == View.VISIBLE) {
            mGvFilterCategory.setVisibility(View.GONE);
            mTvtAlarmFilterTitle.setText("< " + mContext.getString(R.string.txt_home_events_alerts_filter_face_alarm_type_back));
            mTvtAlarmFilterSubTitle.setVisibility(View.VISIBLE);
            mGvFilterDevices.setVisibility(View.VISIBLE);
            mTvtAlarmFilterTitle.setEnabled(true);
        } else {
            mGvFilterDevices.setVisibility(View.GONE);
            mTvtAlarmFilterTitle.setText(mContext.getString(R.string.txt_home_events_alerts_filter_alarm_type));
            mTvtAlarmFilterSubTitle.setVisibility(View.GONE);
            mGvFilterCategory.setVisibility(View.VISIBLE);
            mTvtAlarmFilterTitle.setEnabled(false);
        }
    }

    public void dismiss() {
        if (mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopupWnd != null && mPopupWnd.isShowing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_filter_background: {
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
            }
            break;

            case R.id.tv_close:
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;

            // The title is enabled only on the face page, so this acts as back: it clears both
            // choices, returning to all types and all faces, and flips to the category page.
            case R.id.tv_alarm_filter_title:
                mFaceId = "";
                mAlarmType = "";
                mFacesAdapter.notifyDataSetChanged();
                switchFilterView();
                break;

            case R.id.btn_clear:
                // Clear resets only the current page: on the category page the type goes back to
                // all, and on the face page the type stays on faces while the face returns to the
                // all entry.
                if (mGvFilterCategory.getVisibility() == View.VISIBLE) {
                    mAlarmType = "";
                    mFilterCategoryAdapter.notifyDataSetChanged();
                } else {
                    mAlarmType = "34";
                    mFaceId = "";
                    mFacesAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.btn_ok:
                // The current pair is reported before the window closes, so onFilterResult arrives
                // ahead of onDismiss; for example, choosing faces and then the unknown entry
                // reports "34" and "1".
                if (mOnFilterListener != null) {
                    mOnFilterListener.onFilterResult(mAlarmType, mFaceId);
                }
                if (mPopupWnd != null && mPopupWnd.isShowing()){
                    mPopupWnd.dismiss();
                }
                break;

            default:
                break;
        }
    }

    public void setOnFilterListener(OnFilterListener listener) {
        mOnFilterListener = listener;
    }

    public void show() {
        if (mPopupWnd == null && mParentView != null) {

            int[] location = new int[2];
            mParentView.getLocationOnScreen(location);

            // The window spans from the parent's top down to the screen bottom, less the status
            // bar; for example 1920 - 600 - 72 = 1248 pixels.
            final int height = DisplayUtils.getScreenHeight(mContext) - location[1] - AppUtils.getStatusBarHeight();
            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, height);
            mPopupWnd.setFocusable(true);
            // Focus together with a non-null background lets the back key and outside touches
            // close the window.
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (mOnFilterListener != null) {
                        mOnFilterListener.onDismiss();
                    }
                    // Clearing the reference lets a later show() rebuild the window; the filter
                    // choices are kept.
                    mPopupWnd = null;
                }
            });

            // Any exception from showing the window is logged and the window is dropped.
            try {
                // Anchored to the screen bottom with no offset.
                mPopupWnd.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
                mPopupWnd = null;
            }
        }
    }
}
