/*
 * Builds the discovery screen: a tab strip over a view pager of browser pages for cloud service,
 * public live and activity, plus an optional full-screen promotion popup. Callers set mode and
 * campaign before the views are built; initViews then creates the pages, adding a campaign
 * referrer to the page chosen by mode, and opens the pager on that page. Non-global builds get all
 * three pages and global builds only the cloud page. initData shows the promotion popup when
 * preferences hold an image URL and the promotion flag is set, and tapping the image or the close
 * button clears that flag.
 */
package com.cydedex.ui.discovery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.android.material.tabs.TabLayout;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DiscoveryFragment
 * @Description: 首页-发现
 */
public class DiscoveryFragment extends BaseFragment2 implements View.OnClickListener {

	private ViewGroup rootView;

	/**
	 * The same list instance is given to the pager adapter, so it is refilled in place by
	 * fillTabTitles and never replaced.
	 */
	private List<String> titles = new ArrayList<>();
	/**
	 * Shared by reference with the pager adapter; initFragments clears and refills it, and its
	 * size is the adapter's page count.
	 */
	private List<Fragment> fragments = new ArrayList<>();

	/**
	 * Also used as the pager's starting page index in initViews, so 0, 1 and 2 line up with the
	 * cloud, public live and activity pages in that order.
	 */
	private int mode = 0;// 0代表是云服务建议模式，1代表公共Live建议模式，2代表活动建议模式
	private String[] tabTitles;
	/**
	 * When false, campaign is ignored and every page gets its plain URL.
	 */
	private boolean hasCampaign = false;
	private String campaign = "";
	private BrowserFragment activityFragment;
	private BrowserFragment cloudServiceFragment;
	private BrowserFragment publicLiveFragment;
	/**
	 * Created only when showPromotionPopup passes both of its preference checks; otherwise it
	 * stays null.
	 */
	private PopupWindow promotionPopup;
	private View containerView;
	private SimpleDraweeView promotionImageView;
	private View closeButton;
	private TabLayout tabLayout;
	private DiscoveryPagerAdapter pagerAdapter;

	/**
	 * Serves pages and titles straight from the lists it is handed, which are stored without
	 * copying, so those lists set the count and order of pages.
	 */
	public class DiscoveryPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;
		private List<String> titles;

		public DiscoveryPagerAdapter(FragmentManager supportFragmentManager, List<Fragment> fragments, List<String> titles) {
			super(supportFragmentManager);
			this.fragments = fragments;
			this.titles = titles;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}

	private ViewPager viewPager;
	private String promotionLinkUrl;
	private String promotionImageUrl;

	/**
	 * Copies tabTitles into titles in order, so tabTitles must already be set, as initViews does
	 * just before calling this.
	 */
	private void fillTabTitles() {
		titles.clear();
		for (int i = 0; i < tabTitles.length; i++) {
			titles.add(tabTitles[i]);
		}
	}

	/**
	 * Builds the three browser pages on each call. With a campaign, only the page chosen by mode
	 * gets the referrer: mode 1 with campaign "spring" gives the public live page
	 * ApiUrls.getDiscoveryUrl() followed by
	 * "&utm_campaign=spring&utm_source=top_banner&utm_medium=Referral". A mode outside 0 to 2
	 * matches no case and leaves the three fields as they were, which is null on the first call.
	 */
	private void initFragments() {
		fragments.clear();

		if (hasCampaign) {
			// The referrer starts with "&", so it is joined onto the page URL as extra query
			// parameters.
			String referrer = "&utm_campaign=" + campaign + "&utm_source=top_banner&utm_medium=Referral";
			switch (mode) {
				case 0:// 云服务建议模式
					cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), ApiUrls.getCloudUrl() + referrer, 5);
					publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), ApiUrls.getDiscoveryUrl(), 5);
					activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), ApiUrls.getPropagandaUrl(), 5);

					break;
				case 1:// 公共Live建议模式
					cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), ApiUrls.getCloudUrl(), 5);
					publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), ApiUrls.getDiscoveryUrl() + referrer, 5);
					activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), ApiUrls.getPropagandaUrl(), 5);
					break;
				case 2:// 活动建议模式
					cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), ApiUrls.getCloudUrl(), 5);
					publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), ApiUrls.getDiscoveryUrl(), 5);
					activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), ApiUrls.getPropagandaUrl() + referrer, 5);
					break;
			}
		} else {
			cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), ApiUrls.getCloudUrl(), 5);
			publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), ApiUrls.getDiscoveryUrl(), 5);
			activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), ApiUrls.getPropagandaUrl(), 5);
		}

		// The cloud page is always first, so pager index 0 is always the cloud page; the other two
		// pages follow only outside the global build.
		fragments.add(cloudServiceFragment);

		if (!AppConfig.isGlobalBuild()) {
			fragments.add(publicLiveFragment);
			fragments.add(activityFragment);
		}
	}

	/**
	 * Takes effect only when initFragments and initViews next run; pages that already exist are
	 * not rebuilt.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Like setMode, this is read only when initFragments next builds the pages.
	 */
	public void setCampaign(boolean hasCampaign, String campaign) {
		this.hasCampaign = hasCampaign;
		this.campaign = campaign;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with a null parent, so the root's layout params are not taken from the
		// container.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_new_discovery, null);
		return rootView;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// showPromotionPopup anchors the popup on containerView, which initViews sets, so it
		// depends on initViews having run first.
		showPromotionPopup();
	}

	@Override
	protected void initViews() {
		tabTitles = new String[]{
			getResources().getString(R.string.txt_home_function_mode_cloud),
			getResources().getString(R.string.txt_public),
			getResources().getString(R.string.txt_activity)};

		initFragments();
		fillTabTitles();

		containerView = findView(R.id.ll_container);
		tabLayout = (TabLayout) findView(R.id.tab);
		viewPager = (ViewPager) findView(R.id.vp);
		// A limit of 3 covers every page, so none is destroyed while the user swipes between tabs.
		viewPager.setOffscreenPageLimit(3);
		// 设置TabLayout的模式
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		for (int i = 0; i < tabTitles.length; i++) {
			tabLayout.addTab(tabLayout.newTab().setText(titles.get(i)));
		}

		pagerAdapter = new DiscoveryPagerAdapter(getChildFragmentManager(), fragments, titles);
		viewPager.setAdapter(pagerAdapter);
		// Opens on the page whose index equals mode.
		viewPager.setCurrentItem(mode);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabsFromPagerAdapter(pagerAdapter);
	}

	private void showPromotionPopup() {
		// Both the image URL and the promotion flag must be present; if either is missing, this
		// returns before anything is inflated.
		promotionImageUrl = UserPrefs.getString("key_promotion_page_url", null);
		if (TextUtils.isEmpty(promotionImageUrl)) {
			return;
		}
		boolean promotionPageFlag = UserPrefs.getBoolean("key_promotion_page", false);
		if (!promotionPageFlag) {
			return;
		}
		View promotionPage = View.inflate(getActivity(), R.layout.layout_popupwindow_promotion_page, null);
		// Sized to the full screen width and height.
		promotionPopup = new PopupWindow(promotionPage, DisplayUtils.getScreenWidth(getContext()), DisplayUtils.getScreenHeight(getContext()));
		promotionImageView = (SimpleDraweeView) promotionPage.findViewById(R.id.sdv_activity);
		closeButton = promotionPage.findViewById(R.id.iv_close);
		promotionImageView.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// Focusable and not dismissed by outside touches, so the popup holds input until the image
		// or the close button dismisses it.
		promotionPopup.setOutsideTouchable(false);
		promotionPopup.setFocusable(true);
		promotionPopup.showAtLocation(containerView, Gravity.TOP, DisplayUtils.getScreenWidth(context), DisplayUtils.getScreenHeight(context));
		promotionLinkUrl = UserPrefs.getString("key_promotion_page_link_url", null);
		// The image is loaded from the stored URL after UrlUtils.buildUrlWithToken has rebuilt it.
		ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(promotionImageUrl), promotionImageView);
	}

	@Override
	public void onClick(View v) {
		// The item_activity case clears the new-activity flag before opening the activity page.
		// The image case opens promotionLinkUrl and then runs on into the close case, which clears
		// the promotion flag and dismisses the popup a second time.
		switch (v.getId()) {
			//跳转到活动页
			case R.id.item_activity:
				UserPrefs.putBoolean("key_new_activity", false);
				BrowserLauncher.openActivityPage(context);
				break;
			case R.id.sdv_activity:
				UserPrefs.putBoolean("key_promotion_page", false);
				BrowserLauncher.openUrl(context, promotionLinkUrl);
				promotionPopup.dismiss();
				// falls through to the close handling

			case R.id.iv_close:
				UserPrefs.putBoolean("key_promotion_page", false);
				promotionPopup.dismiss();
				break;
		}
	}

	@Override

	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

		Logger.logInfo("------onHiddenChanged--------------" + hidden);
		// Only the cloud page's web view is paused and resumed here, so cloudServiceFragment must
		// already have been built by initViews.
		if (hidden) {

			// 隐藏的时候
			cloudServiceFragment.getWebView().onPause();
		} else {

			// 显示的时候
			cloudServiceFragment.getWebView().onResume();
		}
	}

	@Override

	public void onPause() {
		super.onPause();
	}

	@Override

	public void onStart() {
		super.onStart();
	}


}
