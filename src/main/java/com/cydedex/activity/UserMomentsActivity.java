/*
 * Shows one user's profile header above a paged feed of moments in a parallax pull-to-refresh
 * list. onCreate registers a moment listener, builds the header and footer views, and asks
 * ProfileManager for the profile through profileCallback. No moments are requested until the
 * profile field is set. requestMoments allows one load at a time through the loading flag: a
 * pull-down loads the latest moments, and a pull-up, or scrolling to the last row, loads older
 * ones from cursor. When a request is refused, message 1 is posted to the handler after 500 ms.
 * The moment listener is removed in onDestroy.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.profile.ProfileListener;
import com.cydedex.profile.ProfileManager;
import com.cydedex.data.FriendProfile;
import com.cydedex.device.MomentListener;
import com.cydedex.device.MomentManager;
import com.cydedex.support.widget.CircleImgView;
import com.cydedex.support.widget.pulltorefresh.ParallaxScollListView;

public class UserMomentsActivity extends ActbarActivity implements View.OnClickListener, AbsListView.OnScrollListener,
		ParallaxScollListView.OnRefreshListener
{
	MomentsAdapter adapter;

	private ParallaxScollListView listView;
	private View headerView;
	CircleImgView avatarView;
	TextView footerText;
	TextView nicknameText;
	TextView signatureText;
	ImageView levelIcon;
	private ImageView backgroundImage;
	ProgressBar headerProgress;

	private MomentManager momentManager = null;

	FriendProfile profile = null;
	/**
	 * True only when the intent carries "can_edit" as true. In that case the title also changes.
	 */
	boolean editable = false;
	/**
	 * Set by requestMoments when it issues a load. While it is true, further requests are refused.
	 */
	boolean loading = false;
	/**
	 * Paging position passed to loadOlderMoments. It is null until assigned.
	 */
	String cursor = null;

	ProfileListener profileCallback = new ProfileCallback(this);
	MomentListener momentListener = new MomentsCallback(this);
	AdapterView.OnItemClickListener itemClickListener = new MomentItemClickListener(this);
	/**
	 * Receives message 1, delayed 500 ms, whenever a pull cannot start a request.
	 */
	Handler handler = new MomentsHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActbarStyle(1);
		setContentView(R.layout.activity_user_moments);
		momentManager = MomentManager.getInstance();
		momentManager.addListener(momentListener);

		Intent intent = getIntent();
		String userId = intent.getStringExtra("user_id");
		if (intent.hasExtra("can_edit") && intent.getBooleanExtra("can_edit", false))
		{
			editable = true;
			setTitle(R.string.me_moments);
		}
		initViews();
		ProfileManager.getInstance().loadProfile(userId, profileCallback);
	}

	@Override
	protected void onDestroy()
	{
		momentManager.removeListener(momentListener);
		super.onDestroy();
	}

	private void initViews()
	{
		listView = (ParallaxScollListView) findViewById(R.id.listview);

		// Header view
		{
			headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_moments_head, null);
			avatarView = (CircleImgView) headerView.findViewById(R.id.image_avatar);
			nicknameText = (TextView) headerView.findViewById(R.id.text_nickname);
			signatureText = (TextView) headerView.findViewById(R.id.text_signature);
			backgroundImage = (ImageView) headerView.findViewById(R.id.image_background);
			levelIcon = (ImageView) headerView.findViewById(R.id.image_nickname_level);
			headerProgress = (ProgressBar) headerView.findViewById(R.id.progress_comment);
		}

		// Connects the list to the action bar so the top bar reacts to scrolling, and makes the
		// background the parallax image, zoomed at ratio 2.0.
		listView.setActionBarView(getActbar(), getActbar().findViewById(R.id.rel_moment_top));
		listView.setZoomRatio(2.0);
		listView.setParallaxImageView(backgroundImage);
		listView.addHeaderView(headerView);

		// Footer view
		{
			View footerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_moments_foot, null);
			footerText = (TextView) footerView.findViewById(R.id.text_comment);
			listView.addFooterView(footerView);
		}
		// Both loading indicators stay hidden until a pull starts.
		footerText.setVisibility(View.GONE);
		headerProgress.setVisibility(View.GONE);

		// The adapter starts with no data.
		adapter = new MomentsAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(this);

		avatarView.setOnClickListener(this);
		nicknameText.setOnClickListener(this);
		signatureText.setOnClickListener(this);
	}

	private void openImageBrowser(String imageId)
	{
		try
		{
			Intent intent = new Intent(this, ImageBrowserActivity.class);
			intent.putExtra("image_id", imageId);
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean requestMoments(boolean bRefresh, boolean bUIEvent)
	{
		// Refused when a load is already running, when the profile has not loaded yet, or when
		// profile.info.status equals 1. Returns true only when a load is actually issued.
		if (loading || profile == null || profile.info.status == 1)
		{
			return false;
		}

		// Set before the call, so a second scroll or pull event in the meantime is refused.
		loading = true;
		if (bRefresh)
		{
			momentManager.loadLatestMoments(profile.info.getUserId(), new MomentsLoadCallback(this, bRefresh, bUIEvent));
		}
		else
		{
			momentManager.loadOlderMoments(profile.info.getUserId(), cursor, new MomentsLoadCallback(this, bRefresh, bUIEvent));
		}
		return true;
	}

	/**
	 * Requires a loaded profile, because profile.needsRefresh() is called without a null check. It
	 * reloads the profile when needed, then requests the latest moments with bUIEvent false.
	 */
	final void refreshMoments()
	{
		if (profile.needsRefresh())
		{
			momentManager.loadProfile(profile.info.getUserId(), new ProfileLoadCallback(this));
		}
		requestMoments(true, false);
	}

	@Override
	public void onPullDownToRefresh()
	{
		// The spinner shows before the request. If requestMoments refuses, message 1 is posted
		// after 500 ms instead.
		headerProgress.setVisibility(View.VISIBLE);
		if (!requestMoments(true, true))
		{
			handler.sendEmptyMessageDelayed(1, 500);
		}
	}

	@Override
	public void onPullUpToRefresh()
	{
		// The footer shows before the request. If the request is refused, message 1 is posted
		// after 500 ms.
		footerText.setVisibility(View.VISIBLE);
		if (!requestMoments(false, true))
		{
			handler.sendEmptyMessageDelayed(1, 500);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Clicks do nothing until the profile has loaded, since every branch reads profile.info.
		if (profile == null)
		{
			return;
		}
		switch (v.getId())
		{
		case R.id.image_avatar:
			openImageBrowser(profile.info.avatarId);
			break;
		case R.id.text_nickname:
		case R.id.text_signature:
		{
			Intent intent = new Intent(this, FriendProfileActivity.class);
			intent.putExtra("friend_request_profiles", profile.info);
			startActivity(intent);
		}
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			// getCount includes the header and footer rows. When scrolling stops with the footer
			// as the last visible row, older moments are loaded.
			if (view.getLastVisiblePosition() == view.getCount() - 1)
			{
				onPullUpToRefresh();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visableItemCount, int totalItemCount)
	{
	}
}
