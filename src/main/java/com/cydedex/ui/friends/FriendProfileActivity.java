/*
 * Shows one contact's profile from a ContactInfo passed in the launching intent. It fills in the
 * name, signature, region, gender icon, avatar and a three-picture album preview.
 * initViewsAndEvents reads the intent extras before building views, because initView uses
 * showAddAction to show or hide the accept/refuse bar, and loadAvatar and loadAlbum read
 * contactInfo. Taps open the avatar browser or the user's moments, or answer a pending friend
 * request through FriendApi. Event-bus messages 203 and 204 refresh the shown name or close the
 * screen, and options item 5 opens a settings fragment for this contact.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.api.MomentApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.session.MomentCache;
import com.cydedex.social.SocialType;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人信息
 */
public class FriendProfileActivity extends BaseActivity2 implements View.OnClickListener{

    /**
     * Compared with contactInfo.gender in initView; when they match, the gender block is skipped
     * entirely and the icon keeps its layout default.
     */
    public static int genderUnset = -1;
    private LoadingBtn acceptButton;
    private LoadingBtn refuseButton;
    private LinearLayout friendRequestContainer;
    /** 联系人信息 */
    private ContactInfo contactInfo;
    /** 名字 */
    private TextView nameText;
    /** 位置 */
    private TextView regionText;
    /** 签名 */
    private TextView descriptionText;
    /** 性别 */
    private ImageView genderIcon;
    /** 头像 */
    private SimpleDraweeView avatarImage;
    /** 相册布局 */
    private RelativeLayout albumLayout;
    /** 图片1 */
    private SimpleDraweeView album1Image;
    /** 图片2 */
    private SimpleDraweeView album2Image;
    /** 图片3 */
    private SimpleDraweeView album3Image;
    /** 头像ID */
    private List<String> photoIds = new ArrayList<>();
    /** 可执行加好友操作 */
    private boolean showAddAction = false;

    /**
     * Sends accept or refuse for the given contact's id; accept picks the event code posted on
     * success (201 for accept, 202 for refuse).
     */
    private void respondToRequest(ContactInfo contactInfo, final boolean accept){
        // The dialog is dismissed at the end of the callback on both the success and error paths.
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(this);
        FriendApi.respondFriendRequest(contactInfo.id, accept, new FriendApi.ResultCallback() {
            @Override
            public void onResult(int error) {
                if(ResponseUtils.isSuccess(error)){
                    AppUtils.showShortToastRes(R.string.tip_operation_success);
                    // Posts the field contactInfo, not the parameter; every caller in this class
                    // passes the field, so both are the same object.
                    PermissionResultPoster.postResult(new EventMessage(accept ? 201 : 202, FriendProfileActivity.this.contactInfo));
                    // On success the screen closes, because the request has been answered and the
                    // bar no longer applies.
                    finish();
                }else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(error));
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks MomentCache for this contact's pictures and fills the three preview slots.
     */
    private void loadAlbum(){
        MomentCache.dispatchRequest(contactInfo.id, new MomentApi.PicturesCallback() {
            @Override
            public void onResult(int error, boolean hide, List<String> pictures) {
                if(ResponseUtils.isSuccess(error)){
                    // A hidden album and an empty list both give three invisible slots, which keep
                    // their layout space.
                    if(hide || SystemUtils.isListEmpty(pictures)){
                        album1Image.setVisibility(View.INVISIBLE);
                        album2Image.setVisibility(View.INVISIBLE);
                        album3Image.setVisibility(View.INVISIBLE);
                    }else {
                        album1Image.setVisibility(View.VISIBLE);
                        album2Image.setVisibility(View.VISIBLE);
                        album3Image.setVisibility(View.VISIBLE);
                        // Pictures are read by index 0 to 2, so a shorter list throws here and the
                        // exception is caught. For example, with two pictures, slots 1 and 2 load,
                        // get(2) throws, and slot 3 stays visible with no image.
                        try {
                            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(pictures.get(0)), album1Image);
                            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(pictures.get(1)), album2Image);
                            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(pictures.get(2)), album3Image);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * For the MESAHRE account type the photo id is used even when it is empty; for other types an
     * empty photoid leaves the avatar at its layout default. In both branches, a contact whose
     * showName equals the public-name string gets the bundled helper icon instead of a network
     * image.
     */
    private void loadAvatar(){
        if(contactInfo.getAccountType() == SocialType.MESAHRE){
            if(contactInfo.showName().equals(AppUtils.getStringById(R.string.txt_public_name))){
                avatarImage.setActualImageResource(R.drawable.icon_cydedex_helper);
            }else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid),avatarImage);
            }
        }
        else if(!TextUtils.isEmpty(contactInfo.photoid)){
            if (contactInfo.showName().equals(AppUtils.getStringById(R.string.txt_public_name))){
                avatarImage.setActualImageResource(R.drawable.icon_cydedex_helper);
            }else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid),avatarImage);
            }
        }

    }

    /**
     * Binds views and click listeners, then fills text fields only when contactInfo is non-null.
     */
    private void initView(){
        avatarImage=(SimpleDraweeView) findViewById(R.id.imageprofilesfriend);
        nameText=(TextView) findViewById(R.id.nice_profiles_name);
        regionText=(TextView) findViewById(R.id.friend_region);
        genderIcon=(ImageView) findViewById(R.id.friend_profiles_gender);
        descriptionText=(TextView) findViewById(R.id.whatup_description);
        albumLayout=(RelativeLayout) findViewById(R.id.albumrelative);
        album1Image=(SimpleDraweeView) findViewById(R.id.album1);
        album2Image=(SimpleDraweeView) findViewById(R.id.album2);
        album3Image=(SimpleDraweeView) findViewById(R.id.album3);
        friendRequestContainer=(LinearLayout)findViewById(R.id.friend_request_container);
        acceptButton=(LoadingBtn) findViewById(R.id.friend_request_accept);
        refuseButton=(LoadingBtn) findViewById(R.id.friend_request_refuse);
        // showAddAction must already be read from the intent, since it is applied only once here.
        friendRequestContainer.setVisibility(showAddAction ? View.VISIBLE : View.GONE);
        avatarImage.setOnClickListener(this);
        albumLayout.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);

        if(contactInfo != null){
            nameText.setText(contactInfo.showName());
            if(!TextUtils.isEmpty(contactInfo.about)){
                descriptionText.setText(contactInfo.about);
            }
            // Region falls back from level 3 to level 2 to level 1. For example, an empty level 3
            // and a non-empty level 2 shows level 2. If all three are empty, the layout's text
            // stays.
            if(!TextUtils.isEmpty(contactInfo.location_level3)){
                regionText.setText(contactInfo.location_level3);
            }else if(!TextUtils.isEmpty(contactInfo.location_level2)){
                regionText.setText(contactInfo.location_level2);
            }
            else if(!TextUtils.isEmpty(contactInfo.location_level1)){
                regionText.setText(contactInfo.location_level1);
            }
            if(contactInfo.gender != genderUnset){
                // Value 0 hides the icon, 1 and 2 set the male or female drawable, and any other
                // value leaves the layout drawable.
                switch (contactInfo.gender){
                    case 0:
                        genderIcon.setVisibility(View.GONE);
                        break;
                    case 1:
                        genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.people_male_normal));
                        break;
                    case 2:
                        genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.people_female_normal));
                        break;
                }
            }
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle bundle) {
        setContentView(R.layout.activity_profiles_layout);
        setTitle(getResources().getString(R.string.title_people_friend_profile));

        // Both extras are optional; without "extra_contact_info", contactInfo stays null, and the
        // later load calls dereference it.
        Intent intent=getIntent();
        if(intent!=null){
            if(intent.hasExtra("extra_contact_info")){
                contactInfo=(ContactInfo)intent.getSerializableExtra("extra_contact_info");
            }
            if(intent.hasExtra("extra_show_add_action")){
                showAddAction =intent.getBooleanExtra("extra_show_add_action",false);
            }
        }
        // Order matters: the views must exist before loadAvatar and loadAlbum write into them.
        initView();
        loadAvatar();
        loadAlbum();
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Registers this screen on the event bus so onEventComming receives messages 203 and 204.
        return true;
    }

    @Override
    public void onClick(View v) {
        final Intent intent;
        switch (v.getId()){
            case R.id.imageprofilesfriend:
                // With no photoid, a toast is shown and the image browser is not opened.
                if(TextUtils.isEmpty(contactInfo.photoid)){
                    AppUtils.showShortToastRes(R.string.tip_people_friend_profile_no_upload_avatar);
                }else {
                    // The first tap caches photoid in photoIds; later taps reuse that cached id
                    // even if contactInfo.photoid changes through an event.
                    if(photoIds.size()<=0){
                        photoIds.add(contactInfo.photoid);
                    }
                    intent = new Intent(this, ImageBrowserActivity.class);
                    intent.putExtra("image_id", photoIds.get(0));
                    startActivity(intent);
                }
                break;
            case R.id.albumrelative:
                intent = new Intent(this, UserMomentsActivity.class);
                intent.putExtra("user_id", contactInfo.id);
                startActivity(intent);
                break;
            case R.id.friend_request_accept:
                respondToRequest(contactInfo, true);
                break;
            case R.id.friend_request_refuse:
                // Refusing first asks for confirmation; only the positive button calls
                // respondToRequest with false, and cancel does nothing.
                DialogHelper.createResourceDialogFull(FriendProfileActivity.this, 0,
                        R.string.confirm_delee,
                        R.string.cancel,
                        R.string.delete,
                        true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if(which == DialogInterface.BUTTON_POSITIVE){
                                    respondToRequest(contactInfo, false);
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 5 ties this entry to the handlers in onOptionsItemSelected and
        // onPrepareOptionsMenu.
        MenuItem profileSettings = menu.add(0, 5, 0, getString(R.string.title_people_friend_profile)).setIcon(R.drawable.menu_icon_setting);
        profileSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onEventComming(EventMessage message) {
        super.onEventComming(message);
        switch (message.what){
            case 203:
                // Only the note is copied from the event's ContactInfo, and the name is redrawn
                // because showName reflects it. The message's id is not checked in this case,
                // unlike 204.
                contactInfo.note=((ContactInfo)message.obj).note;
                nameText.setText(contactInfo.showName());
                break;
            case 204:
                // Closes the screen only when the event's contact id equals the shown contact's
                // id.
                if(contactInfo.id.equals(((ContactInfo)message.obj).id)){
                    FriendProfileActivity.this.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent;
        switch (item.getItemId()){
            case 5:
                intent = new Intent(this, StandardActivity.class);
                intent.putExtra("extra_fragment", FriendSettingFragment.class);
                // Passes the current contactInfo, including any note already updated by event 203,
                // to FriendSettingFragment through StandardActivity.
                intent.putExtra("extra_contact_info", contactInfo);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingMask = menu.findItem(5);
        // Settings are hidden when the contact's id equals the logged-in user's id
        // (case-insensitive) or when the request bar is shown. For example, viewing your own
        // profile hides the item.
        settingMask.setVisible(!LoginManager.getUserId().equalsIgnoreCase(contactInfo.id) && !showAddAction);

        return super.onPrepareOptionsMenu(menu);
    }

}
