/*
 * Contact list used to send an invitation SMS. onCreate reads a device id, and initData wires the
 * views and listeners, then starts a ContactLoader thread behind a loading dialog.
 * readPhoneContacts queries the contacts provider, makes one entry per number, tags each entry
 * with an uppercase pinyin initial or "#", sorts the list and posts ContactsUpdateTask to the UI
 * thread. Tapping a contact opens the SMS app with request code 1. On return, the number is turned
 * into "code-number" form and compared with the current user's phone before the invite dialog is
 * shown. The SectionIndexer methods map letters to list positions.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.smssdk.gui.ad;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cydedex.R;
import com.cydedex.data.Contact;
import com.cydedex.manager.AccountManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.support.widget.titleview.ImageTextTitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 电话选择界面 */
public class PhoneSelectActivity extends BaseActivity 
	implements OnClickListener, OnItemClickListener, SectionIndexer, OnRefreshListener 
{
	/**
	 * One key serves both the launching intent's extra and the saved instance state.
	 */
	public static String EXTRA_SHARE_DEVICE_ID = "share_device_id";
	/**
	 * Stays null until readPhoneContacts assigns the sorted list on the loader thread. The section
	 * lookups guard against null.
	 */
	List<Contact> contactList = null;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	String deviceId = null;
	ContactAdapter adapter;
	PullToRefreshListView listView;
	Dialog inviteDialog = null;
	private SideBar sideBar;
	private TextView letterHint;
	private ImageTextTitleView titleView;
	/**
	 * Set by onItemClick, and read later by onActivityResult and showInviteDialog.
	 */
	Contact selectedContact;
	Dialog loadingDialog;
	
    /**
     * Tags and sorts the given list in place and returns the same list. Each name's pinyin must be
     * non-empty for substring(0, 1). Example: pinyin "zhang" gives "Z"; pinyin starting with a
     * digit gives "#".
     */
    private List<Contact> filledData(List<Contact> date){
        for(int i=0;i<date.size();i++){
            String pinyin = characterParser.getSelling(date.get(i).name);
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if(sortString.matches("[A-Z]")){
            	date.get(i).sortLetter = sortString.toUpperCase();
            }else{
            	date.get(i).sortLetter = "#";
            }
        }
        Collections.sort(date, pinyinComparator);
        return date;
    }
    
    /**
     * findViews must run before setListeners, which attaches listeners to titleView, listView and
     * sideBar.
     */
    private void initData() {
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator(this);
        findViews();
        setListeners();
        initAdapter();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 1 matches sendInviteSms. The result code is ignored, so any return from the
    	// SMS app triggers the self-invite check.
    	if (requestCode == 1 && selectedContact != null) {
    		String phoneStr = formatPhoneNumber(selectedContact.phone);
    		// A null formatted number never equals the user's phone, so the invite dialog is
    		// shown.
    		if (phoneStr != null && phoneStr.equals(AccountManager.getCurrentUser().getPhone()))
    			ToastUtils.show(this, R.string.unable_invite_yourself);
    		else
    			showInviteDialog();
    	}
    }
    
	@Override
	public void onClick(View v) {
		if (v == titleView.getLeftView())
			finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedContact = (Contact) parent.getAdapter().getItem(position);
		if (selectedContact != null) {
			sendInviteSms(selectedContact.phone);
		}
	}
    
	/**
	 * On SDK 19 and above, an ACTION_SENDTO smsto: intent addresses the number. Older versions
	 * open the SMS view type without a recipient. Both versions put the invite text and download
	 * link in sms_body.
	 */
	private void sendInviteSms(String number) {
		String body = getString(R.string.invite_get_app);
		if (19 <= Build.VERSION.SDK_INT) {
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + number));
			sendIntent.putExtra("sms_body", body + " http://www.invite.example/download");
			startActivityForResult(sendIntent, 1);
		} else {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("sms_body", body + " http://www.invite.example/download");
			startActivityForResult(sendIntent, 1);
		}
	}
	
	private void setListeners() {
		titleView.setOnTitleClickListener(this);
		listView.setOnItemClickListener(this);
		sideBar.setOnTouchingLetterChangedListener(new LetterChangedListener(this));
	}
	
	/**
	 * Numbers starting with "+" are parsed with libphonenumber and become
	 * "countryCode-nationalNumber", e.g. "+15550100123" gives "1-5550100123". Other numbers are
	 * prefixed with the value of ad.do__12(this). A parse failure, or a null code, returns null.
	 */
	final String formatPhoneNumber(String phone)
	{
		String formatPhone = null;
		if (phone.startsWith("+")) {
	        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	        Phonenumber.PhoneNumber phoneNumber;
			try 
			{
				phoneNumber = phoneUtil.parse(phone, "US");
				int code = phoneNumber.getCountryCode();
				long num = phoneNumber.getNationalNumber();
				formatPhone = String.format("%s-%s", code, num);
			} 
			catch (NumberParseException e) 
			{
				e.printStackTrace();
			}
		}
		else {
			String code = ad.do__12(this);
			if (code != null)
				formatPhone = String.format("%s-%s", code, phone);
		}
		return formatPhone;
	}
	
	private void findViews() {
		letterHint = (TextView) findViewById(R.id.dialog);
		titleView = (ImageTextTitleView) findViewById(R.id.title_view);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		listView = (PullToRefreshListView) findViewById(R.id.country_lvcountry);
		sideBar.setTextView(letterHint);
	}
	
	/**
	 * The adapter is built while contactList is still null, because the contacts load on the new
	 * thread.
	 */
	private void initAdapter() {
		adapter = new ContactAdapter(this, this, contactList);
		loadingDialog = DialogUtils.showLoadingDialog(this);
		new Thread(new ContactLoader(this)).start();
	}
	
	/**
	 * Blocking provider queries run here, and results reach the UI only through runOnUiThread.
	 */
	final void readPhoneContacts()
	{
		List<Contact> mobileList = new ArrayList<Contact>();
		Uri uri;
		String displayName;
		// Above SDK 4 the ContactsContract URI is used. Both branches of the SDK 11 choice pick
		// the same display-name column.
		if (Build.VERSION.SDK_INT > 4) {
			uri = Uri.parse("content://com.android.contacts/contacts");
			displayName = Build.VERSION.SDK_INT >=11 ? 
					ContactsContract.Contacts.DISPLAY_NAME : ContactsContract.Contacts.DISPLAY_NAME ;
		}
		else {
			uri = Contacts.People.CONTENT_URI;
			displayName = Contacts.People.NAME;
		}
		
		ContentResolver resolver = getContentResolver();
		Cursor contactCursor = resolver.query(uri, null, null, null, null);
		while (contactCursor.moveToNext())
		{
			String name = contactCursor.getString(contactCursor.getColumnIndex(displayName));
			//根据联系人的ID，获得此联系人的电话号码的cursor;  
			String contactId = contactCursor.getString(contactCursor.getColumnIndex("_id"));
			// Runs one phone query per contact, filtered by CONTACT_ID equal to that contact's
			// _id. Each number becomes its own Contact, so a contact with two numbers appears
			// twice.
			Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,  
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
			//一个人可能拥有多个电话号码  
			int columnIndex = 0;
			// The column index is looked up only when rows exist. With zero rows the loop below
			// never reads it.
			if (phoneCursor.getCount() > 0) {
				columnIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			}
			while (phoneCursor.moveToNext()) {
				String number = phoneCursor.getString(columnIndex);
				Contact contact = new Contact();
				contact.name = name;
				// Spaces are stripped from the number. Entries with an empty name or number are
				// dropped.
				contact.phone = number == null ? null : number.replace(" ", "");
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
					mobileList.add(contact);
				}
			}
			phoneCursor.close();
		}
		contactCursor.close();
		
		Logger.debug("==========="+mobileList.size());
		// contactList is replaced on this thread before ContactsUpdateTask is queued for the UI
		// thread.
		contactList = filledData(mobileList);
		runOnUiThread(new ContactsUpdateTask(this));
	}
	
	private void showInviteDialog() {
		// The dialog is built only while inviteDialog is null, so its message carries the name of
		// the contact selected at that time.
		if (inviteDialog == null) {
			inviteDialog = DialogUtils.createBuilder(this).setMessage(getResources().getString(R.string.share_invite_phone_unregister) 
					+ " "+ selectedContact.name).setCancelable(false).setPositiveButton(R.string.ok, new InviteDialogListener(this)).show();
		}
	}
	
	/**
	 * Scans backwards and returns the last index whose initial equals the section character, or
	 * -1. Example: with letters A, A, B and section 'A', this returns 1, while
	 * getPositionForSection returns 0.
	 */
	public int getPositionForSectionReverse(int section) {
		if (contactList != null && contactList.size() > 0) {
			for (int i = contactList.size() - 1; i >= 0; i--) {
				char firstChar = contactList.get(i).sortLetter.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}
	
	@Override
	public int getPositionForSection(int section) {
		if (contactList != null && contactList.size() > 0) {
			for (int i = 0; i < contactList.size(); i++) {
				char firstChar = contactList.get(i).sortLetter.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (contactList == null || contactList.size() == 0) {
			return 0;
		}
		// Returns the initial's character code, e.g. 'B' gives 66, which matches the comparisons
		// in getPositionForSection. position must lie inside the list.
		return contactList.get(position).sortLetter.charAt(0);
	}

	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share_phone_contacts);
		Intent intent = getIntent();
		// When an intent exists, only its extra is read. Saved state is consulted only when there
		// is no intent; otherwise finish() is called. initData runs in every case.
		if (intent != null) {
			deviceId = intent.getStringExtra(EXTRA_SHARE_DEVICE_ID);
		}
		else if (TextUtils.isEmpty(deviceId) && savedInstanceState != null) {
			deviceId = savedInstanceState.getString(EXTRA_SHARE_DEVICE_ID);
		}
		else {
			finish();
		}
		initData();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Serializable String, so the getString call in onCreate reads it back.
		outState.putSerializable(EXTRA_SHARE_DEVICE_ID, deviceId);
	}
}
