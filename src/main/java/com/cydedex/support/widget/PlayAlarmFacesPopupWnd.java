/*
 * Shows a bottom popup with a grid of the registered faces linked to an alarm, and reports which
 * face the user taps. The constructor inflates the content view once, gives the grid an empty
 * adapter, and starts a face query keyed by the alarm's people ids joined with dashes; the query's
 * callback later fills the adapter. show() builds the PopupWindow lazily, sized from the parent
 * view down to the screen bottom, and any dismissal notifies the listener and clears the window
 * reference so the next show() can build a new one. Tapping a face reports it to the listener
 * before the window closes.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a PopupWindow whose content view is built once in the constructor and reused each time
 * show() creates a new window.
 */
public class PlayAlarmFacesPopupWnd implements View.OnClickListener {

    /**
     * Callbacks to the caller: onDismiss fires on every dismissal of a shown window, and
     * onSelectResult fires when a face cell is tapped while faces are loaded.
     */
    public interface OnSelectListener {
        void onDismiss();
        void onSelectResult(FaceSearchResponse.FaceSearchData.RegisteredFace mFaceInfo);
    }

    private View mCurrentView;

    private Context mContext;
    private View mParentView;
    /**
     * Null whenever no window is shown; show() builds a new one only while this is null, and the
     * dismiss listener sets it back to null.
     */
    private PopupWindow mPopupWnd;
    private View mBackground;

    private View mBtnClose;
    private TextView mTvtAlarmFacesTitle;
    private GridView mGvFilterDevices;
    private FacesAdapter mFacesAdapter;

    /**
     * Faces returned by the query; stays null until the callback runs, and face taps are ignored
     * while it is null or empty.
     */
    List<FaceSearchResponse.FaceSearchData.RegisteredFace> mRegisteredList = null;

    private OnSelectListener mOnSelectListener;

    /**
     * Side in pixels of each square grid cell, set in initView before any cell is bound.
     */
    private int itemSize;

    /**
     * Views are inflated first because loadFaces writes the title and the adapter; the query it
     * starts answers later through a callback.
     */
    public PlayAlarmFacesPopupWnd(Context context, View parentView, ArrayList<AlarmItem.PeopleFace> mPeopleFaceList) {
        mContext = context;
        mParentView = parentView;
        initView();
        loadFaces(mPeopleFaceList);
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mCurrentView = inflater.inflate(R.layout.popup_play_alarm_faces, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);

        mTvtAlarmFacesTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_faces_title);

        mBtnClose = mCurrentView.findViewById(R.id.tv_close);
        mBtnClose.setOnClickListener(this);

        mGvFilterDevices = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_devices);
        if (mFacesAdapter == null) {
            // Starts with no data, so the grid stays empty until the query returns.
            mFacesAdapter = new FacesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFacesAdapter);
        // A quarter of the screen width, for example 270-pixel cells on a 1080-pixel-wide screen,
        // so four cells span the screen.
        itemSize = DisplayUtils.getScreenWidth(mContext) / 4;
    }

    private void loadFaces(ArrayList<AlarmItem.PeopleFace> list){
        String mTitle = mContext.getString(R.string.txt_face_related_person);
        // The count in the title is the number of people on the alarm, or 0 for a null or empty
        // list, not the number of faces the query returns.
        String targetText = String.format(mTitle,SystemUtils.isListEmpty(list)?0:list.size());
        mTvtAlarmFacesTitle.setText(targetText);

        // people ids joined with "-"
        String mIds = "";

        // A null or empty list leaves mIds empty, so the check below skips the query and the grid
        // stays empty.
        if (!SystemUtils.isListEmpty(list)){
            for (AlarmItem.PeopleFace mPeopleFace : list){
                mIds += mPeopleFace.people_id;
                mIds +="-";
            }
            // Drops the trailing dash: ids 5 and 8 give "5-8-" and then "5-8".
            mIds = mIds.substring(0, mIds.length() - 1);
        }

        if (!TextUtils.isEmpty(mIds)) {
            // The loading dialog is closed in the callback below if it is still showing.
            final Dialog loadingDlg = DialogHelper.createDefaultLoadingDialog(mContext);
            FaceApi.queryFace(mIds, null, 1, new FaceApi.FaceListCallback() {
                @Override
                public void onResult(int result, FaceSearchResponse obj) {
                    if (loadingDlg != null && loadingDlg.isShowing()) {
                        loadingDlg.dismiss();
                    }
                    // Keeps the returned faces for the tap check; setList ignores a null or empty
                    // list and leaves the grid showing what it had.
                    mRegisteredList = obj.getData().getRegfacemember();
                    if (mFacesAdapter != null) {
                        mFacesAdapter.setList(mRegisteredList);
                        mFacesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Dismissing runs the dismiss listener set in show(), which notifies the caller and clears
     * mPopupWnd.
     */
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
            // Taps on the background area and on the close view both just dismiss the window.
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

            default:
                break;
        }
    }

    public void setOnFilterListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    /**
     * Does nothing if a window already exists or there is no parent view to anchor to.
     */
    public void show() {
        if (mPopupWnd == null && mParentView != null) {

            int[] location = new int[2];
            mParentView.getLocationOnScreen(location);

            // The height runs from the parent's top edge on screen to the screen bottom, less the
            // status bar: a 1920-pixel screen, a parent at y 600 and a 72-pixel status bar give
            // 1248.
            final int height = DisplayUtils.getScreenHeight(mContext) - location[1] - AppUtils.getStatusBarHeight();
            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, height);
            mPopupWnd.setFocusable(true);
            // Focus together with a non-null background lets the back key and outside touches
            // close the window.
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (mOnSelectListener != null) {
                        mOnSelectListener.onDismiss();
                    }
                    // Clearing the reference lets the next show() build a fresh window.
                    mPopupWnd = null;
                }
            });

            // Any exception from showing the window is logged and the window is dropped.
            try {
                // Gravity.BOTTOM with zero offsets pins the window to the bottom of the screen, so
                // it covers the area from the parent's top downward.
                mPopupWnd.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
                mPopupWnd = null;
            }
        }
    }

    /**
     * Inner class, so its cells can read itemSize, mRegisteredList, mPopupWnd and
     * mOnSelectListener of the enclosing popup.
     */
    class FacesAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<FaceSearchResponse.FaceSearchData.RegisteredFace> mList;

        public FacesAdapter(Context context, List<FaceSearchResponse.FaceSearchData.RegisteredFace> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(list);
        }

        /**
         * Forces the cell root to an itemSize square, shows the face name, and loads the portrait
         * at 100 by 100 from the photo URL with a token added.
         */
        private void bindView(View rootLayout, final FaceSearchResponse.FaceSearchData.RegisteredFace item) {
            SimpleDraweeView mIvPortrait = (SimpleDraweeView) rootLayout.findViewById(R.id.mIv_portrait);
            TextView mTvName = (TextView) rootLayout.findViewById(R.id.mTv_name);
            LinearLayout mRoot = (LinearLayout) rootLayout.findViewById(R.id.root);
            ViewGroup.LayoutParams lp = mRoot.getLayoutParams();
            lp.width = itemSize;
            lp.height = itemSize;
            mRoot.setLayoutParams(lp);
            mTvName.setText(item.getFace_name());
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.getPhoto_url()),
                    mIvPortrait, 100, 100);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored until the query has filled mRegisteredList; otherwise the
                    // face is reported before the window closes, so onSelectResult arrives ahead
                    // of onDismiss.
                    if (!SystemUtils.isListEmpty(mRegisteredList)) {
                        if (mOnSelectListener != null) {
                            mOnSelectListener.onSelectResult(item);
                        }
                        if (mPopupWnd != null && mPopupWnd.isShowing()){
                            mPopupWnd.dismiss();
                        }
                    }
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

        public List<FaceSearchResponse.FaceSearchData.RegisteredFace> getList() {
            return mList;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItem returns null when the list is empty, but getCount is then 0, so the grid
            // does not request views.
            FaceSearchResponse.FaceSearchData.RegisteredFace item = (FaceSearchResponse.FaceSearchData.RegisteredFace) getItem(position);
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_face_dectecd_know, parent, false);
            }
            bindView(view, item);
            return view;
        }

        /**
         * A null or empty list is ignored and the current one kept; otherwise the given list
         * object is stored as it is.
         */
        public void setList(List<FaceSearchResponse.FaceSearchData.RegisteredFace> list) {
            if (SystemUtils.isListEmpty(list)) {
                return;
            }
            mList = list;
        }
    }
}
