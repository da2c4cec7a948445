/*
 * Shows one user's profile header above a timeline of that user's moments, starting from the
 * "user_id" intent extra. The extra is resolved through ContactDao, and the lookup callback fills
 * the header and starts the first load. Pages come from the shared MomentCache. A pull-zoom on the
 * header reloads the newest page, and stopping a scroll at the list end fetches the page after
 * lastMomentId; the loading flag allows only one request at a time. The adapter puts moments into
 * date groups, and the observer keeps the list in step with deletions and new comments. The
 * handler hides the progress views 500 ms after each finished or refused load.
 */
package com.cydedex.ui.friends;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.data.MomentItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.ContactDao;
import com.cydedex.session.MomentCache;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.ExpandableListView;
import com.cydedex.support.widget.pulltorefresh.PullZoomView;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class UserMomentsActivity extends BaseActivity2 implements View.OnClickListener {

	private PullZoomView pullZoomView;
	private ExpandableListView momentList;
	private SimpleDraweeView avatarView;
	private TextView nameView;
	private TextView signatureView;
	private ImageView headZoomImage;
	private ImageView genderIcon;
	private TextView footerFlag;
	private ProgressBar progressBar;
	/**
	 * The shared MomentCache instance, set in initViewsAndEvents; the activity registers as its
	 * observer there and unregisters in onDestroy.
	 */
	private MomentCache momentApi = null;
	private ContactDao contactManager;
		
	private ContactInfoEx contactInfo = null;
	
	/**
	 * True only when the intent carries can_edit = true. The title then stays the "my posts"
	 * string instead of the contact's name, and the flag is passed on to the moment detail screen.
	 */
	private boolean canEdit = false;
	private MomentAdapter momentAdapter;
	/**
	 * Set when a request starts and cleared in MomentsLoadCallback; while set, loadMoments refuses
	 * new requests.
	 */
	private boolean loading = false;
	/**
	 * Id of the last moment in the newest page received, used as the cursor for fetchMoreMoments;
	 * it is reset to null when moments are forbidden.
	 */
	private String lastMomentId = null;

	ContactDao.ContactLookupCallback profileCallback = new ContactDao.ContactLookupCallback(){

		@Override
		public void onResult(ContactInfo contact) {
			// Null results are ignored, and so is the same ContactInfo object already shown
			// (compared by reference), so a repeated callback does not redraw the header or load
			// again.
			if (contact != null && (contactInfo == null || contactInfo.contact != contact)) {
				contactInfo = new ContactInfoEx(contact);
				if (!canEdit)
					setTitle(contactInfo.contact.showName());
				if(contactInfo.contact.showName().equals(AppUtils.getStringById(R.string.txt_public_name))){
					avatarView.setActualImageResource(R.drawable.icon_cydedex_helper);
				}else{
					ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.contact.photoid), avatarView);
				}
				nameView.setText(contactInfo.contact.showName());
				signatureView.setText(contactInfo.contact.about);
				// Gender 1 shows the male icon, 2 shows the female icon, and any other value hides
				// the icon.
				if(contactInfo.contact.gender == 1) {
					genderIcon.setVisibility(View.VISIBLE);
					genderIcon.setImageResource(R.drawable.gender_male_icon);
				} else if(contactInfo.contact.gender == 2) {
					genderIcon.setVisibility(View.VISIBLE);
					genderIcon.setImageResource(R.drawable.gender_female_icon);
				} else {
					genderIcon.setVisibility(View.GONE);
				}
				// Loading starts here only for hidemoment 0, whereas loadMoments itself refuses
				// only hidemoment 1.
				if (contactInfo.contact.hidemoment == 0)
					loadFriendMoments();
			}
		}
		
	};
	
	MomentCache.MomentObserver momentListener = new MomentCache.MomentObserver(){

		@Override
		public void onMomentChanged(int type, MomentItem moment) {
			// Only change type 1 removes the moment from the list; other types are ignored.
			if (type == 1) {
				momentAdapter.removeMoment(moment.momentid);
				momentAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCommentNotified(int result, String momentid, CommentItem comment) {
			// Only result 0 adds the comment to the matching entry.
			if (result == 0) {
				momentAdapter.addComment(momentid, comment);
			}
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Any exception, for example from a null contactInfo before the profile has arrived,
			// is logged and the click is ignored.
			try {
				MomentEntry e = momentAdapter.getItem(position);
				Intent intent = new Intent(UserMomentsActivity.this, MomentDetailActivity.class);
				intent.putExtra("moment", e.moment);
				intent.putExtra("can_edit", canEdit);
				intent.putExtra("extra_contact_info", contactInfo.contact);
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Fades the toolbar in as the header scrolls under it. bottom is the header height minus the
	 * toolbar's bottom edge, and helperDown is how far the header's bottom sits below the
	 * toolbar's bottom. Example: header 600 tall, toolbar top 50 and height 100, so bottom = 450.
	 * With the header at 0, helperDown = 450 and alpha = 0. Scrolled up 225, helperDown = 225 and
	 * alpha = 225*255/450 = 127 (integer division). Scrolled up 450 or more, helperDown is 0 or
	 * less and alpha = 255.
	 */
	private void updateToolbarAlpha() {
		int headHeight = headZoomImage.getHeight();
		int toolbarHeight = mToolbar.getHeight();
		double alpha;
		int location[] = {0, 0};
		headZoomImage.getLocationInWindow(location);
		int headDown = location[1] + headHeight;
		// location is reused, so from here location[1] is the toolbar's top, not the header's.
		mToolbar.getLocationInWindow(location);
		int toolbarDown = location[1] + toolbarHeight;
		int bottom = headHeight - location[1] - toolbarHeight;
		int helperDown = headDown - toolbarDown;
		if(helperDown <= 0) {
			alpha = 255;
		} else {
			if(0 >= bottom){
				alpha = 0;
			}else{
				alpha = (bottom - helperDown) *255 / bottom;
			}
		}
		int argb = Color.argb((int) alpha, 58, 58, 58);//只需要修改透明度
		mToolbar.setBackgroundColor(argb);
	}
	
	/**
	 * Returns false without requesting when a load is already running, the contact is not known
	 * yet, or hidemoment is 1; callers then schedule message 1 to hide the progress views. reload
	 * asks for the newest page; otherwise it asks for the page after lastMomentId.
	 */
	private boolean loadMoments(boolean reload, boolean top) {
		if (!loading && contactInfo != null && contactInfo.contact.hidemoment != 1){
			String user_id = contactInfo.contact.id;
			loading = true;
			if(reload){
				momentApi.fetchLatestMoments(user_id, new MomentsLoadCallback(reload, top));
			}else {
				momentApi.fetchMoreMoments(user_id, lastMomentId, new MomentsLoadCallback(reload, top));
			}
			return true;
		}
		
		return false;
	}

	private void initView() {
		pullZoomView = (PullZoomView) findViewById(R.id.pull_zoom_view);
		momentList = (ExpandableListView) findViewById(R.id.moment_list);
		avatarView = (SimpleDraweeView) findViewById(R.id.moment_head_iv_avatar);
		nameView = (TextView) findViewById(R.id.moment_head_tv_name);
		signatureView = (TextView) findViewById(R.id.moment_head_tv_signature);
		headZoomImage = (ImageView) findViewById(R.id.moments_head_zoom_image);
		genderIcon = (ImageView) findViewById(R.id.moment_head_gender);
		progressBar = (ProgressBar) findViewById(R.id.moment_head_progressbar);
		
		
		// The footer row is the last row of the list; the scroll listener uses it to detect the
		// end of the list.
		View footerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.moments_foot_view, null);
		footerFlag = (TextView) footerView.findViewById(R.id.moment_foot_flag);
		momentList.addFooterView(footerView);
		footerFlag.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		
		pullZoomView.setIsParallax(true);
		pullZoomView.setIsZoomEnable(true);
		pullZoomView.setSensitive(1.5f);
		pullZoomView.setZoomTime(500);
		pullZoomView.setOnScrollListener(new PullZoomView.OnScrollListener() {

			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				updateToolbarAlpha();				
			}

			@Override
			public void onHeaderScroll(int currentY, int maxY) {
			}

			@Override
			public void onContentScroll(int l, int t, int oldl, int oldt) {
			}
		});
		pullZoomView.setOnPullZoomListener(new PullZoomView.OnPullZoomListener() {

			@Override
			public void onZoomFinish() {
				progressBar.setVisibility(View.VISIBLE);
				// A refused reload would leave the progress bar showing, so its hiding is
				// scheduled here.
				if (!loadMoments(true, true))
					handler.sendEmptyMessageDelayed(1, 500);
			}

			@Override
			public void onPullZoom(int originHeight, int currentHeight) {
			}
		});
		
		
		momentAdapter = new MomentAdapter(null);
		momentList.setAdapter(momentAdapter);
		momentList.setOnItemClickListener(itemClickListener);
		momentList.setOnScrollListener(scrollListener);

		avatarView.setOnClickListener(this);
		nameView.setOnClickListener(this);
		signatureView.setOnClickListener(this);

		updateToolbarAlpha();
	}

	/**
	 * Called only from profileCallback after contactInfo is set. For friends the cached moments
	 * are shown first and set the cursor. In every case a reload of the newest page follows, which
	 * replaces the list when it succeeds with items.
	 */
	private void loadFriendMoments() {
		if (contactInfo.isFriend()) {
			momentApi.reloadMoments(contactInfo.contact.id, new MomentCache.MomentListCallback() {

				@Override
				public void onResult(List<MomentItem> momentItems) {
					if (!SystemUtils.isListEmpty(momentItems)) {
						// The last item of the list becomes the paging cursor for the next
						// fetchMoreMoments.
						lastMomentId = momentItems.get(momentItems.size() - 1).momentid;
						momentAdapter.setMoments(momentItems);
						momentAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		progressBar.setVisibility(View.VISIBLE);
		loadMoments(true, false);
	}
	
	private void openImageBrowser(String imageId) {
		try {
			Intent intent = new Intent(this, ImageBrowserActivity.class);
			intent.putExtra("image_id", imageId);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the ContactDao singleton on first use and keeps it in contactManager.
	 */
	private ContactDao getContactManager() {
		if (contactManager == null) {
			contactManager = ContactDao.getInstance();
		}

		return contactManager;
	}
	
	/**
	 * The lookup comes last because its callback writes to the header views and calls into
	 * momentApi, both set up above.
	 */
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_moments);
		momentApi = MomentCache.getInstance();
		momentApi.addListener(momentListener);

		Intent intent = getIntent();
		String userId = intent.getStringExtra("user_id");
		if (intent.hasExtra("can_edit") && intent.getBooleanExtra("can_edit", false)) {
			canEdit = true;
			setTitle(R.string.people_moment_mypost);
		}
		initView();
		if (getContactManager() != null) {
			getContactManager().lookupContact(userId, profileCallback);
		}
	}

	@Override
	public void onClick(View v) {
		// Header clicks do nothing until the profile lookup has produced contactInfo.
		if (contactInfo == null)
			return;
		switch (v.getId()) {
		case R.id.moment_head_iv_avatar:
			openImageBrowser(contactInfo.contact.photoid);
			break;
		case R.id.moment_head_tv_name:
		case R.id.moment_head_tv_signature:
			Intent intent = new Intent(UserMomentsActivity.this, FriendProfileActivity.class);
			intent.putExtra("extra_contact_info", contactInfo.contact);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Unregistering stops the cache from calling into a destroyed activity, and clearing the
	 * handler drops pending hide messages that would touch its views.
	 */
	@Override
	protected void onDestroy() {
		momentApi.removeListener(momentListener);
		super.onDestroy();
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	/**
	 * A moment plus an optional TimeRange. The range is set only on the first entry of each date
	 * group, and that is where bindView shows the date marker.
	 */
	static class MomentEntry {
		public MomentItem moment;
		private TimeRange timeRange = null;

		public MomentEntry(MomentItem item) {
			moment = item;
		}

		public MomentEntry(MomentItem item, TimeRange range) {
			moment = item;
			timeRange = range;
		}

		public boolean hasTimeRange() {
			return timeRange != null;
		}
	}

	class MomentAdapter extends LayoutListAdapter<MomentEntry> {

		/**
		 * Range of the most recent group start. It survives appends, so a new page continues the
		 * grouping of the last one.
		 */
		private TimeRange currentRange = null;

		public MomentAdapter(List<MomentItem> moments) {
			super(UserMomentsActivity.this, null, R.layout.item_user_moment);
			setMoments(moments);
		}

		private long getLatestBeginMillis() {
			// With no range yet the threshold is Long.MAX_VALUE, so the first moment always opens
			// a group.
			return currentRange == null ? Long.MAX_VALUE : currentRange.getBeginMillis();
		}

		private long newTimeRange(long timestamp) {
			currentRange = new TimeRange(timestamp);
			return currentRange.getBeginMillis();
		}

		/**
		 * Adds the comment to the first entry with a matching id, either to the likes or to the
		 * comments by isLike, creating the list when it is null and raising the matching count.
		 */
		public void addComment(String momentid, CommentItem comment) {
			if (!TextUtils.isEmpty(momentid) && !SystemUtils.isListEmpty(items)) {
				for (MomentEntry e : items) {
					if (momentid.equals(e.moment.momentid)) {
						if (comment.isLike()) {
							if (e.moment.like == null)
								e.moment.like = new ArrayList<CommentItem>();
							e.moment.like.add(comment);
							e.moment.like_count++;
						} else {
							if (e.moment.comment == null)
								e.moment.comment = new ArrayList<CommentItem>();
							e.moment.comment.add(comment);
							e.moment.comment_count++;
						}
						break;
					}
				}
			}
		}

		/**
		 * A moment whose timestamp is earlier than the current group's begin time opens a new
		 * group and carries its range. Every other moment joins the current group without a
		 * marker. Example: if TimeRange(950) begins at 900, moments at 950, 920 and 905 form one
		 * group marked at 950, and a moment at 880 opens the next.
		 */
		public void appendMoments(List<MomentItem> moments) {
			ensureItems();
			if (!SystemUtils.isListEmpty(moments)) {
				long lastTimeStamp = getLatestBeginMillis();
				for (MomentItem item : moments) {
					if (item.timestamp < lastTimeStamp) {
						lastTimeStamp = newTimeRange(item.timestamp);
						items.add(new MomentEntry(item, currentRange));
					} else {
						items.add(new MomentEntry(item));
					}
				}
			}
		}

		@Override
		public void bindView(ViewHolder holder, MomentEntry data, MomentEntry lastData) {
			// The first row hides its upper connector line.
			if (holder.getPosition() == 0) {
				holder.setVisibility(R.id.item_moment_iv_line_up, View.INVISIBLE);
			} else {
				holder.setVisibility(R.id.item_moment_iv_line_up, View.VISIBLE);
			}
			if (data.hasTimeRange()) {
				holder.setVisibility(R.id.item_moment_iv_flag, View.VISIBLE);
				holder.setVisibility(R.id.item_moment_tv_date, View.VISIBLE);
				holder.setText(R.id.item_moment_tv_date, TimeUtils.formatLocal("dd/MMM", data.timeRange.getBeginMillis()));
			} else {
				holder.setVisibility(R.id.item_moment_iv_flag, View.INVISIBLE);
				holder.setVisibility(R.id.item_moment_tv_date, View.INVISIBLE);
				holder.setText(R.id.item_moment_tv_date, null);
			}					
			// Newlines become <br/> before HTML parsing, so line breaks survive when the parsed
			// text is flattened to plain text.
			holder.setText(R.id.item_moment_tv_moment, Html.fromHtml(data.moment.describe.replace("\n", "<br/>")).toString());
			// Only the first resource is shown, and its id is stored as the image view's tag.
			if(SystemUtils.isListEmpty(data.moment.resourceid))
				holder.setVisibility(R.id.iv_moment_image, View.INVISIBLE);
			else {
				holder.setVisibility(R.id.iv_moment_image, View.VISIBLE);
				holder.setTag(R.id.iv_moment_image, data.moment.resourceid.get(0));
				SimpleDraweeView image = (SimpleDraweeView)holder.findView(R.id.iv_moment_image);
				ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(data.moment.resourceid.get(0)), image);
			}
		}

		/**
		 * currentRange is reset before the rows are rebuilt so grouping starts over; a null list
		 * leaves the adapter empty.
		 */
		public void setMoments(List<MomentItem> moments) {
			currentRange = null;
			clear();
			appendMoments(moments);
		}

		public void removeMoment(String momentid) {
			if (!TextUtils.isEmpty(momentid) && !SystemUtils.isListEmpty(items)) {
				for (MomentEntry e : items) {
					if (momentid.equals(e.moment.momentid)) {
						// The loop stops right after the removal, so the iteration never continues
						// over the changed list.
						items.remove(e);
						break;
					}
				}
			}
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops with the last row, the footer, visible, the flag is shown and
			// the next page is requested.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					footerFlag.setVisibility(View.VISIBLE);
					if (!loadMoments(false, true))
						handler.sendEmptyMessageDelayed(1, 500);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Every scroll step recomputes the toolbar alpha.
			updateToolbarAlpha();
		}
	};
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 hides both the footer flag and the header progress bar.
			if (msg.what == 1) {
				footerFlag.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}

	};

	class MomentsLoadCallback implements MomentCache.MomentPageCallback {

		/**
		 * replace chooses between setMoments, which rebuilds the list, and appendMoments, which
		 * extends it.
		 */
		boolean replace = true;
		boolean top = true;

		public MomentsLoadCallback(boolean clear, boolean up) {
			replace = clear;
			top = up;
		}

		@Override
		public void onMomentsPage(int result, boolean forbid, List<MomentItem> items) {
			// The flag is cleared first, so a failed request does not block later loads.
			loading = false;

			if (ResponseUtils.isSuccess(result)) {
				// forbid marks the moments as not visible. is_friend becomes 0 and the list and
				// cursor are cleared. A successful but empty page leaves both unchanged.
				contactInfo.is_friend = forbid ? 0 : 1;
				if (!forbid) {
					if (!SystemUtils.isListEmpty(items)) {
						if (replace) {
							momentAdapter.setMoments(items);
						} else {
							momentAdapter.appendMoments(items);
						}
						lastMomentId = items.get(items.size() - 1).momentid;
						momentAdapter.notifyDataSetChanged();
					}
				} else {
					lastMomentId = null;
					momentAdapter.setMoments(null);
					momentAdapter.notifyDataSetChanged();
				}
			} else {
				AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
			}
			// Hiding of the progress views is scheduled after every response, whether it succeeded
			// or failed.
			handler.sendEmptyMessageDelayed(1, 500);
		}
	}
}
