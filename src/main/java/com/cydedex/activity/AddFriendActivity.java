/*
 * Search screen for finding users to add as friends. A search starts from the keyboard's search
 * action or from the right button. Both paths refuse blank input, clear the current results, turn
 * off load-more and call searchFriend for page 0. searchFriend shows a loading dialog and hands
 * the keyword, page and dialog to SearchCallback. Tapping a result opens AddFriendSendActivity
 * with that profile's contact info under the "mcontact" extra.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.FriendProfile;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.widget.pulltorefresh.XListView;
import com.cydedex.support.widget.pulltorefresh.XListView$IXListViewListener;

public class AddFriendActivity extends ActbarActivity implements AdapterView.OnItemClickListener {
	XListView listView;
	EditText inputEdit;
	FriendAdapter adapter;
	boolean loading = false;
	private String keyword;
	ImageLoader layoutParams = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The style must be set before setContentView, because setActbarStyle throws once the
		// frame exists.
		setActbarStyle(STYLE_RBTN);
		setContentView(R.layout.activity_qrscan);
		// initActbar comes after setContentView because the title and icon are ignored until the
		// bar has been built.
		initActbar(R.string.room_add_friend, R.drawable.btn_search);

		layoutParams = new ImageLoader(-1, -1);
		// findViewById here searches only the page container filled by setContentView.
		inputEdit = (EditText) findViewById(R.id.edit);
		inputEdit.setOnEditorActionListener(editorListener);

		listView = (XListView) findViewById(R.id.list_view);
		adapter = new FriendAdapter(this, this, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(loadMoreListener);
		listView.setPullLoadEnable(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of the adapter, so position 1 maps to item 0 and position 0
		// is ignored.
		if (position < 1)
			return;

		FriendProfile fp = (FriendProfile) adapter.getItem(position - 1);
		if (fp == null)
			return;

		Intent intent = new Intent(AddFriendActivity.this, AddFriendSendActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("mcontact", fp.contactInfo);
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener(){
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_SEARCH){ // 监听是否点击了搜索
				if (checkInputEmpty(inputEdit))
					return true;
				
				// Old results are cleared and load-more turned off before the new search, so
				// results from two keywords never mix.
				adapter.setList(null);
				adapter.notifyDataSetChanged();
				listView.setPullLoadEnable(false);
				searchFriend(0);
				
				return true;
			}
			// Returning false for other editor actions leaves them to default handling.
			return false;
		}
	};
	
	@Override
	protected void onRBtnPressed(View v) {
		if (!checkInputEmpty(inputEdit)){
			adapter.setList(null);
			adapter.notifyDataSetChanged();
			listView.setPullLoadEnable(false);
			searchFriend(0);
		}
	}
	
	final boolean checkInputEmpty(EditText v){
		// Input is trimmed, so whitespace-only text counts as empty; it then shows a toast and
		// returns true so that the caller stops.
		String input = v.getText().toString().trim();
		if (TextUtils.isEmpty(input)) {
			ToastUtils.showToast(this, R.string.account_input_title);
			return true;
		}
		return false;
	}
	
	XListView$IXListViewListener loadMoreListener = new FriendListRefreshListener(this);

	protected void searchFriend(int page) {
		// The keyword is read again from the input on every call, including calls for later pages.
		loading = true;
		Dialog dialog = DialogUtils.showLoadingDialog(AddFriendActivity.this);
		keyword = inputEdit.getText().toString().trim();

		FriendApi.searchFriend(keyword, page, new SearchCallback(this, dialog, page));
	}
}
