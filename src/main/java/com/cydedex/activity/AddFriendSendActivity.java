/*
 * Shows one contact, received as the serialized "mcontact" extra, and sends a friend request for
 * it. initViews fills in the name, phone, avatar, a remark that falls back to the nickname, and an
 * icon for the user type. Pressing send calls FriendApi.addFriend with a FriendSendCallback and
 * starts the button's loading state only when that call returns true.
 */
package com.cydedex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.image.AvatarLoader;
import com.cydedex.support.widget.CircleImgView;
import com.cydedex.support.widget.LoadingBtn;

public class AddFriendSendActivity extends ActbarActivity implements View.OnClickListener {
	private ImageView typeIcon;
	private CircleImgView avatar;
	private TextView nameText;
	private TextView remarkText;
	private TextView phoneText;
	LoadingBtn sendButton;
	ContactInfo contact;
	/**
	 * A user type equal to this value skips the type icon and leaves it as the layout defines it.
	 */
	public static int defaultClass = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No style is set, so the bar shows no right button and no menu.
		setContentView(R.layout.activity_addfriend_send);
		setTitle(R.string.room_add_friend);
		// The contact may be null; the views then keep their layout defaults and the send button
		// does nothing.
		contact = (ContactInfo) getIntent().getSerializableExtra("mcontact");
		sendButton = (LoadingBtn) findViewById(R.id.send);
		sendButton.setOnClickListener(this);
		initViews();
		if (contact != null && !TextUtils.isEmpty(contact.photo))
			loadAvatar();
	}

	private void initViews() {
		avatar = (CircleImgView) findViewById(R.id.avatar);
		remarkText = (TextView) findViewById(R.id.remark);
		nameText = (TextView) findViewById(R.id.friend_alias);
		typeIcon = (ImageView) findViewById(R.id.friend_type);
		phoneText = (TextView) findViewById(R.id.friend_phone);

		if (contact != null) {
			nameText.setText(contact.nickname);
			phoneText.setText(contact.phone);
			// 头像
			AvatarLoader.loadAvatar(contact.photo, 2, avatar);

			// 备注
			if (!TextUtils.isEmpty(contact.remark))
				remarkText.setText(contact.remark);
			else if (!TextUtils.isEmpty(contact.nickname))
				remarkText.setText(contact.nickname);

			// 手机
			if (!TextUtils.isEmpty(contact.phone))
				phoneText.setText(contact.phone);

			// 显示用户类型
			if(contact.userType != defaultClass){
				// Type 0 hides the icon but keeps its space (INVISIBLE), types 1 and 2 pick their
				// icons, and any other value leaves the icon unchanged.
				switch (contact.userType) {
				case 0:
					typeIcon.setVisibility(View.INVISIBLE);
					break;
				case 1:
					typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.iocn_service_1));
					break;
				case 2:
					typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.iocn_star_2));
					break;
				}
			}
		}
	}

	private void loadAvatar() {
		AvatarLoader.loadAvatar(contact.photo, 2, avatar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			// The loading state starts only when addFriend returns true, so a request that is
			// refused right away leaves the button unchanged.
			if (contact != null && FriendApi.addFriend(contact.getUserId(), new FriendSendCallback(this))) {
				sendButton.startLoading();
			}
			break;
		default:
			break;
		}
	}

}
