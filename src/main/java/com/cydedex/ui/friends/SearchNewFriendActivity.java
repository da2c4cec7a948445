/*
 * Lets the user search for people by a typed query and lists the matches in a pull-to-refresh
 * list, loading further pages as the user pulls up from the end. Tapping a match opens
 * StandardActivity hosting AddFriendFragment for that contact. The search view is assigned only in
 * onCreateOptionsMenu, and both the query listener and searchFriends read it. Submitting a query
 * clears the adapter and requests from offset 0. Each pull-up requests from the adapter's current
 * count, and paging stops once the held count reaches the total the server reports.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.social.SocialType;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.List;

public class SearchNewFriendActivity extends BaseActivity2 implements AdapterView.OnItemClickListener {
	private SearchView searchView;
	private Dialog loadingDialog;
	private SearchView.SearchAutoComplete searchEditText;

	private PullToRefreshListView listView;
	private SearchResultAdapter adapter;

	/**
	 * Returning false on text change leaves edits to the SearchView itself; only submission
	 * triggers a search.
	 */
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// An empty query shows a toast and returns false, so the results already shown are
			// kept.
			if (TextUtils.isEmpty(query)) {
				AppUtils.showShortToastRes(R.string.tip_not_null);
				return false;
			} else {
				// The old results are cleared before asking for offset 0, because searchFriends
				// appends. The mode is reset because a previous search may have set it to
				// DISABLED.
				adapter.setItems(null);
				adapter.notifyDataSetChanged();
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				searchFriends(0);
				hideKeyboard();
				searchView.setFocusable(false);
			}
			return true;
		}
	};

	/**
	 * The keyboard is dismissed through the decor view's window token, so it closes whichever view
	 * currently holds focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Keeps the search view expanded rather than collapsing it to an icon, and restyles its inner
	 * text field and containers. Must run after searchView is assigned from the menu.
	 */
	private void initSearchView() {
		searchView.setIconified(false);
		searchView.setIconifiedByDefault(false);

		// The inner text field is looked up by resource name at runtime; the null check skips the
		// styling if no view with that id is found.
		int id = getResources().getIdentifier("search_src_text", "id", getPackageName());
		searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(id);
		if(searchEditText != null) {
			searchEditText.setHintTextColor(getResources().getColor(R.color.text_color_gray));
			searchEditText.setTextColor(getResources().getColor(R.color.text_color_black));
			searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			searchEditText.setHint(getResources().getString(R.string.txt_people_addfriend_hint_emailname));
		}

		// These casts assume the search bar, plate and edit frame containers are LinearLayouts.
		LinearLayout bar = (LinearLayout) searchView.findViewById(R.id.search_bar);
		bar.setBackgroundResource(R.drawable.edit_normal);
		bar.setClickable(true);

		LinearLayout plate = (LinearLayout) searchView.findViewById(R.id.search_plate);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) plate.getLayoutParams();
		LinearLayout frame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
		LinearLayout.LayoutParams frameLp = (LinearLayout.LayoutParams) frame.getLayoutParams();
		frameLp.leftMargin = 0;
		frameLp.rightMargin = 0;
		frame.setLayoutParams(frameLp);

		frame.setVisibility(View.GONE);

		plate.setLayoutParams(lp);

		// With the submit button off, a search starts only from the keyboard's submit action,
		// through onQueryTextSubmit.
		searchView.setSubmitButtonEnabled(false);
		searchView.setOnQueryTextListener(queryListener);

		// The badge and the search button are hidden because the view stays expanded.
		searchView.findViewById(R.id.search_badge).setVisibility(View.GONE);
		searchView.findViewById(R.id.search_button).setVisibility(View.GONE);
	}

	/**
	 * start is the result offset to request. The query is read from the search view at call time,
	 * so a pull-up uses whatever text is in the box then. On success the page is appended.
	 * Example: if the server reports count 25 and the adapter holds 20 after a page, pulling up
	 * asks from 20; once 25 are held, pulling is disabled.
	 */
	protected void searchFriends(final int start) {
		loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
		FriendApi.searchUsers(searchView.getQuery().toString(), start, new FriendApi.ContactInfoExListCallback() {
			@Override
			public void onContactInfoList(int result, List<ContactInfoEx> list, int count) {
				if (loadingDialog != null)
					loadingDialog.dismiss();

				// The refresh indicator is completed whether the call succeeded or failed.
				listView.onRefreshComplete();

				if (ResponseUtils.isSuccess(result)) {

					adapter.addAll(list);
					adapter.notifyDataSetChanged();

					if(adapter.getCount() >= count) {
						listView.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					// Only an empty first page means nobody matched; an empty later page shows no
					// message.
					if (start == 0  && SystemUtils.isListEmpty(list)) {
						AppUtils.showShortToastRes(R.string.tip_people_friend_not_exist);
					}
				} else {
					// On failure the list and the pull mode are left as they were, so the user can
					// pull again.
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
				}
			}
		});
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_addfriend_layout);
		adapter = new SearchResultAdapter(this, null);
		listView = (PullToRefreshListView) findViewById(R.id.addfriend_contact_list);

		listView.setAdapter(adapter);
		listView.setDividerDrawable(null);
		// Only pulling up from the end is enabled; the pull-down handler below just ends the
		// refresh without loading anything.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				listView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The adapter count serves as the next offset, so each page continues where the
				// last ended.
				searchFriends(adapter.getCount());
			}
		});

		getSupportActionBar().setDisplayShowTitleEnabled(false);

	}

	/**
	 * The search view is created as the menu item's action view, so searchView stays null until
	 * this runs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_friend, menu);
		final MenuItem searchItem = menu.findItem(R.id.menu_item_add_friend);

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		initSearchView();

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is treated as a row before the adapter items; position 1 maps to adapter item
		// 0.
		if (position < 1)
			return;
		ContactInfoEx info = adapter.getItem(position - 1);
		if (info == null)
			return;

		Intent intent = new Intent(this, StandardActivity.class);
		intent.putExtra("extra_fragment", AddFriendFragment.class);
		intent.putExtra("extra_contact_info", info.contact);

		startActivity(intent);
	}

	/**
	 * Binds each ContactInfoEx to the item_contact_info row: the display name and the avatar.
	 */
	class SearchResultAdapter extends LayoutListAdapter<ContactInfoEx> {

		public SearchResultAdapter(Context context, List<ContactInfoEx> items) {
			super(context, items, R.layout.item_contact_info);
		}

		@Override
		public void bindView(ViewHolder holder, ContactInfoEx data, ContactInfoEx lastData) {
			holder.setText(R.id.tv_friend_name, data.contact.showName());
			SimpleDraweeView head = (SimpleDraweeView) holder.findView(R.id.iv_user_photo);
			// A different entry first gets the default photo, so a reused row does not keep the
			// previous entry's image while the new one loads.
			if (data != lastData)
				head.setActualImageResource(R.drawable.default_user_photo);
			// For this account type the photo URL is always requested; for the others it is
			// requested only when photoid is non-empty, and the default photo is kept otherwise.
			if (data.contact.getAccountType() == SocialType.MESAHRE) {
				ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(data.contact.photoid), head);
			} else {
				if (!TextUtils.isEmpty(data.contact.photoid)) {
					ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(data.contact.photoid), head);
				}
			}
		}
	}
}
