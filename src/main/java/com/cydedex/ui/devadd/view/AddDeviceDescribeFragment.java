/*
 * Shows a two-page setup guide and, when the next button is tapped, checks the device with
 * DeviceApi.getDeviceCount before opening the connect page. A loading dialog covers the request
 * and is dismissed when the answer arrives. On success it starts AddDeviceConnectFragment for
 * result with request code 1; on failure it shows a toast. When that page returns RESULT_OK, the
 * guide is swapped for a timeout message and failure image and the button reads try again, so
 * tapping it repeats the check.
 */
package com.cydedex.ui.devadd.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceDescribeFragment extends BaseFragment2 implements View.OnClickListener {
    private TextView tv_con;
    private LoadingBtn tv_next;

    private ViewPager viewPager;
    /**
     * Built once in initViews and reused by DescribePagerAdapter; it must be filled before
     * setAdapter, since getCount reads its size.
     */
    private ArrayList<View> pageViews;
    private FrameLayout Fl;
    private ImageView img_faild;
    private ImageView iv_indicator_0;
    private ImageView iv_indicator_1;
    private DeviceItem deviceItem;
    /**
     * Set only while a getDeviceCount request is in flight; dismissLoading nulls it, so a second
     * call does nothing.
     */
    private Dialog loadingDialog;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_device_describe, null);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        // Only the next button is wired to this listener, and after a timeout the same button
        // retries the whole check.
        switch (v.getId()) {
            case R.id.tv_next:
                startConnect();
                break;

        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void startConnect() {
        // Every reply, success or failure, dismisses this dialog before acting on the result.
        loadingDialog = DialogHelper.createLoadingDialogCancelable(getActivity(), false);
        DeviceApi.getDeviceCount(deviceItem.isNewPlatformDevice(), 1, deviceItem.physical_id, new HttpCallbacks.ListStringResultListener<JsonItem>() {
            @Override
            public void onListResultWithString(int result, List<JsonItem> list, String nextPageId) {
                dismissLoading();
                // Only the result code matters here; the returned list and nextPageId are ignored.
                if (ResponseUtils.isSuccess(result)) {
                    // Request code 1 is what onActivityResult matches to show the timeout state.
                    startFragmentForResult(AddDeviceConnectFragment.newConnectFragment(deviceItem), 1);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setTitle(R.string.add_product);
        tv_con = (TextView) findViewById(R.id.tv_con);
        tv_next = (LoadingBtn) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        pageViews = new ArrayList<View>();
        img_faild = (ImageView) findViewById(R.id.img_faild);
        Fl = (FrameLayout) findViewById(R.id.Fl);
        // 使用ViewPager就得使用Adapter, 一般为PagerAdapter
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView iv_card = new ImageView(getActivity());
        ImageView iv_card2 = new ImageView(getActivity());


        iv_card.setLayoutParams(mParams);

        iv_card.setBackgroundResource(R.drawable.add_device_snap_1);

        iv_card2.setLayoutParams(mParams);

        iv_card2.setBackgroundResource(R.drawable.add_device_snap_2);

        pageViews.add(iv_card);
        pageViews.add(iv_card2);
        iv_indicator_0 = (ImageView) findViewById(R.id.iv_indicator_0);
        iv_indicator_1 = (ImageView) findViewById(R.id.iv_indicator_1);
        // Page 0 is shown first, so its indicator starts lit.
        iv_indicator_0.setSelected(true);
        iv_indicator_1.setSelected(false);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new DescribePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // There are only two pages, so any page other than 0 lights the second indicator.
                if (i == 0) {
                    iv_indicator_0.setSelected(true);
                    iv_indicator_1.setSelected(false);
                } else {
                    iv_indicator_0.setSelected(false);
                    iv_indicator_1.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is set only by the connect page's timeout callback, which that page also calls
        // when reloading the device list fails.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // the connect page only returns a result when it timed out
        if (requestCode == 1) {
            tv_next.setText(R.string.try_again);
            tv_con.setText(R.string.txt_adddev_type_lan_connect_time_out);
            img_faild.setVisibility(View.VISIBLE);
            // Fl is hidden while img_faild is shown, so the two trade places.
            Fl.setVisibility(View.GONE);
        }
    }

    // 指引页面数据适配器
    private class DescribePagerAdapter extends PagerAdapter {

        // 获取当前窗体界面数
        @Override
        public int getCount() {
            return pageViews.size();
        }

        // 判断是否由对象生成界面
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The identity check works because instantiateItem returns the page view itself as its
            // key.
            return (arg0 == arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes the same stored view that instantiateItem added, so that view can be added
            // again when the page comes back.
            container.removeView(pageViews.get(position));
        }

        // 将当前View添加到ViewGroup中
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));

            return pageViews.get(position);
        }
    }

}
