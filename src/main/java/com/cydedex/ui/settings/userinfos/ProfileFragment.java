/*
 * Shows the signed-in user's account page: photo, nickname, description, region, gender, user id,
 * login account and contact email status. Edit rows open pages with request codes 8, 16 and 32,
 * and onActivityResult refreshes the matching field; onResume re-reads every field from
 * LoginManager. Changing the photo runs picker (code 1), then ImageCropFragment, then event 24,
 * then a file upload through FriendApi, then updateUserInfo with the returned URL, then event 6
 * and a photo reload. Contact email state comes from bit 4 of the contact status and is updated
 * live by event 421 from ContactEmailFragment.
 */
package com.cydedex.ui.settings.userinfos;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.UserInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BitmapCache;
import com.cydedex.support.util.ImageDownloader;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.itemview.PhotoView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.friends.UserMomentsActivity;

import java.io.File;
import java.util.List;

public class ProfileFragment extends BaseFragment2 implements View.OnClickListener {

    private PhotoView ciProfilePhoto;

    private TextView nicknameView;
    private TextView aboutView;
    private TextView genderView;
    private TextView regionView;

    private TextTextItemView nicknameItem;
    private TextTextItemView descriptionItem;
    private TextTextItemView userIdItem;
    private TextTextItemView regionItem;
    private TextTextItemView genderItem;
    private TextTextItemView momentsItem;
    private TextTextItemView accountItem;
    private TextTextItemView emailItem;
    private View photoContainer;

    /**
     * The file uploaded for request code 4; it is set to null when its upload fails.
     */
    private File photoFile;

    /**
     * Shown when an upload starts and cancelled by whichever callback ends the chain, or in
     * onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * One photo at most, with the camera offered; request code 1 routes the picked path to the
     * crop page in onActivityResult.
     */
    private void launchPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
        intent.setPhotoCount(1);
        intent.setShowCamera(true);
        startActivityForResult(intent, 1);
    }

    /**
     * Takes a URL already returned by the file upload and saves it as photoid, through a new
     * UserInfo where only that field is set.
     */
    private void uploadPhoto(String url) {
        UserInfo userInfo = new UserInfo();
        userInfo.photoid = url;
        LoginManager.updateUserInfo(userInfo, new LoginManager.ResultListener() {
            @Override
            public void onResult(int result) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                if (ResponseUtils.isSuccess(result)) {
                    // On success, posts event 6 and reloads the photo so the page shows the new
                    // image.
                    PermissionResultPoster.postResult(new EventMessage(6));
                    loadProfilePhoto();
                    AppUtils.showShortToastRes(R.string.tip_upload_success);
                } else {
                    AppUtils.showShortToastRes(R.string.tip_upload_failed);
                    photoFile = null;
                }
            }
        });
    }

    /**
     * 1 maps to male, 2 to female and 0 to "hard to say"; any other value clears the text.
     */
    private void showGender(int gender) {
        switch (gender) {
            case 1:
                genderView.setText(getResources().getString(R.string.male));
                break;
            case 2:
                genderView.setText(getResources().getString(R.string.female));
                break;
            case 0:
                genderView.setText(getResources().getString(R.string.txt_more_account_gender_hardtosay));
                break;
            default:
                genderView.setText("");
                break;
        }
    }

    private void loadProfilePhoto() {

        UserInfo userInfo = LoginManager.getUserInfo();

        // A URL saved in UserPrefs by the event 24 upload takes precedence over the photoid in
        // LoginManager's user info.
        String userPhoto = UserPrefs.getString("key_user_profile", "");
        if (!TextUtils.isEmpty(userPhoto)) {
            userInfo.photoid = userPhoto;
        }
        String url = userInfo.photoid;
        if (TextUtils.isEmpty(url))
            return;
        // Check cache
        final Bitmap bitmap = BitmapCache.getInstance().getBitmap(UrlUtils.buildUrlWithToken(userInfo.photoid));
        // A cached bitmap is shown at once, keyed by the token-built URL.
        if (bitmap != null && !bitmap.isRecycled()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // isBackEnabled is checked before setting the image view.
                    if (isBackEnabled())
                        ciProfilePhoto.setImageBitmap(bitmap);
                    BitmapCache.getInstance().putBitmap(UrlUtils.buildUrlWithToken(userInfo.photoid), bitmap);
                }
            });
        }
        // Download the photo from the server.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The network download runs off the main thread, and only a usable bitmap is
                // posted back to the UI thread.
                final Bitmap bitmap = ImageDownloader.downloadBitmap(UrlUtils.buildUrlWithToken(userInfo.photoid));

                if (bitmap != null && !bitmap.isRecycled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (isBackEnabled())
                                ciProfilePhoto.setImageBitmap(bitmap);
                            BitmapCache.getInstance().putBitmap(UrlUtils.buildUrlWithToken(userInfo.photoid), bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column, returning null
     * when the query has no rows.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        String[] proj = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(proj[0]);
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }

    @Override
    protected void onPageCreate(Bundle savedInstanceState) {
        setTitle(R.string.people_myaccount);

        loadProfilePhoto();

    }

    @Override
    protected void initViews() {
        ciProfilePhoto = (PhotoView) findView(R.id.ci_more_profile_photo);
        photoContainer = findView(R.id.ll_more_account_photo);
        nicknameItem = (TextTextItemView) findView(R.id.item_nickname);

        descriptionItem = (TextTextItemView) findView(R.id.item_descripe);

        regionItem = (TextTextItemView) findView(R.id.item_region);

        genderItem = (TextTextItemView) findView(R.id.item_gender);

        momentsItem = (TextTextItemView) findView(R.id.item_account_post);

        userIdItem = (TextTextItemView) findView(R.id.item_userid);

        accountItem = (TextTextItemView) findView(R.id.item_accout);

        emailItem = (TextTextItemView) findView(R.id.item_contact_email);
        emailItem.setOnClickListener(this);

        // Shows the login email when one exists, otherwise the phone number.
        userIdItem.setValueText(LoginManager.getUserId());

        if (!TextUtils.isEmpty(LoginManager.getCurrentEmail())) {
            accountItem.setValueText(LoginManager.getCurrentEmail());
        } else {
            accountItem.setValueText(LoginManager.getPhoneNumber());
        }

        // An empty contact email shows a red "required" prompt with a red spot; a set but
        // unverified email shows a red "please verify" prompt; a verified one shows the address.
        if (TextUtils.isEmpty(LoginManager.getContactEmail())) {
            emailItem.setValueText(getResources().getString(R.string.txt_email_require));
            Drawable drawable = getResources().getDrawable(R.drawable.red_spot);
            Drawable[] drawables = {drawable, null, null, null};
            emailItem.getValueView().setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            emailItem.getValueView().setTextColor(getResources().getColor(R.color.red));
        } else {
            // Bit 4 of the contact status is set once the contact email is verified
            if ((LoginManager.getContactStatus() & 4) == 0) {
                Drawable drawable = getResources().getDrawable(R.drawable.red_spot);
                Drawable[] drawables = {drawable, null, null, null};
                emailItem.getValueView().setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                emailItem.setValueText(getResources().getString(R.string.txt_email_please_vertify));
                emailItem.getValueView().setTextColor(getResources().getColor(R.color.red));
            } else {
                emailItem.setValueText(LoginManager.getContactEmail());
            }
        }
        // The value views are kept so onResume and onActivityResult can update them directly.
        nicknameView = nicknameItem.getValueView();
        aboutView = descriptionItem.getValueView();
        regionView = regionItem.getValueView();
        genderView = genderItem.getValueView();

        // Description and moments are always tappable. Nickname, region and gender become editable
        // only for isCydedexUser accounts.
        ciProfilePhoto.setOnClickListener(this);
        photoContainer.setOnClickListener(this);
        descriptionItem.setOnClickListener(this);
        momentsItem.setOnClickListener(this);

        if (LoginManager.isCydedexUser()) {
            nicknameItem.setOnClickListener(this);
            regionItem.setOnClickListener(this);
            genderItem.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setTitle(R.string.people_myaccount);
        if (resultCode == Activity.RESULT_OK) {
            // Results count only with RESULT_OK; the user info is re-read so edits made by the
            // child page appear here.
            final UserInfo userInfo = LoginManager.getUserInfo();
            switch (requestCode) {
                case 1:
                    // Below API 33, the picker returns a list of paths under "result" and the
                    // first one is cropped; on 33 and above, ACTION_PICK returns a content Uri
                    // that is resolved through MediaStore.
                    if (Build.VERSION.SDK_INT < 33) {
                        if (data == null) {
                            return;
                        }
                        if (!data.hasExtra("result")) {
                            return;
                        }
                        pushFragment(ImageCropFragment.newInstance((String) ((List<?>) (data.getSerializableExtra("result"))).get(0)));
                    } else {
                        pushFragment(ImageCropFragment.newInstance(getPathFromUri(data.getData())));
                    }
                    break;
                case 4:
                    // Request 4 uploads photoFile only when it exists and is non-empty; a good
                    // upload continues in uploadPhoto.
                    if (!photoFile.exists() || photoFile.length() == 0) {
                        return;
                    }
                    progressDialog = ProgressDialog.show(activity, getString(R.string.txt_wait_loading), getString(R.string.txt_wait_please));
                    FriendApi.uploadFile(photoFile.getAbsolutePath(), new FriendApi.UrlCallback() {
                        @Override
                        public void onUrlResult(int retCode, String url) {
                            if (ResponseUtils.isSuccess(retCode)) {
                                uploadPhoto(url);
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                                AppUtils.showShortToastRes(R.string.tip_upload_failed);
                                photoFile = null;
                            }
                        }
                    });
                    break;
                // Codes 8, 16 and 32 match the codes that onClick uses to open the nickname,
                // description and gender pages.
                case 8:
                    nicknameView.setText(userInfo.nickname);
                    break;
                case 16:
                    aboutView.setText(userInfo.about);
                    break;
                case 32:
                    showGender(userInfo.gender);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_descripe:
                startFragmentForResult(ResetDescFragment.class, 16);
                break;
            case R.id.item_nickname:
                startFragmentForResult(ResetNicknameFragment.class, 8);
                break;
            case R.id.item_gender:
                startFragmentWithArgsForResult(GenderFragment.class, null, 32);
                break;
            case R.id.ll_more_account_photo:
                // Below API 33, the photo row does nothing for accounts that are not
                // isCydedexUser.
                if (Build.VERSION.SDK_INT < 33) {
                    if (LoginManager.isCydedexUser()) {
                        // Bits 1 and 4 of the mask mark permissions that still have to be requested
                        int permissions = PermissionUtils.getPermissionMask(getContext());
                        // For example, mask 5 requests both permissions, 1 requests only the
                        // camera, 4 only storage, and 0 opens the picker. Requests use code 1, so
                        // onRequestPermissionsResult can open the picker once permission is
                        // granted.
                        if ((permissions & 1) != 0 && (permissions & 4) != 0) {
                            PermissionUtils.requestCameraAndStorageFromFragment(this, 1);
                        } else if ((permissions & 1) != 0) {
                            PermissionUtils.requestCameraFromFragment(this, 1);
                        } else if ((permissions & 4) != 0) {
                            PermissionUtils.requestStorageFromFragment(this, 1);
                        } else {
                            launchPhotoPicker();
                        }
                    }
                } else {
                    // On API 33 and above, READ_MEDIA_IMAGES is requested through the activity
                    // with code 246, which the code-1 branch of onRequestPermissionsResult does
                    // not handle, so the user taps again after granting.
                    int checkPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 246);
                        requestDenyCount++;
                        // The counter only increases, so from the third request on (count 3 > 2) a
                        // toast follows each request.
                        if (requestDenyCount > 2) {
                            Toast.makeText(activity, "has no permission ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The pick result returns under code 1 and is handled by the API 33+
                        // branch of onActivityResult.
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("image/*");
                        startActivityForResult(pickIntent, 1);
                    }
                }
                break;
            case R.id.ci_more_profile_photo:
                // Viewing the full-size photo is limited to isCydedexUser accounts that have a
                // non-empty photoid.
                if (LoginManager.isCydedexUser()) {
                    String photoId = LoginManager.getUserInfo().photoid;
                    if (!TextUtils.isEmpty(photoId)) {
                        Intent intent = new Intent(activity, ImageBrowserActivity.class);
                        intent.putExtra("image_id", photoId);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.item_account_post:
                Intent intent = new Intent(activity, UserMomentsActivity.class);
                intent.putExtra("user_id", LoginManager.getUserId());
                intent.putExtra("can_edit", true);
                startActivity(intent);
                break;
            case R.id.item_contact_email:
                // An empty or unverified contact email (bit 4 clear) opens the verification page;
                // a verified one opens the update page.
                if (TextUtils.isEmpty(LoginManager.getContactEmail())) {
                    startFragment(ContactEmailFragment.class);
                } else {
                    if ((LoginManager.getContactStatus() & 4) == 0) {
                        startFragment(ContactEmailFragment.class);
                    } else {
                        startFragment(ContactEmailUpdateFragment.class);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {

        if (progressDialog != null) {
            progressDialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * Counts READ_MEDIA_IMAGES permission requests made from the photo row.
     */
    int requestDenyCount = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1 (camera or storage) is handled; any denied entry blocks the picker, while an
        // empty result array leaves granted true.
        if (requestCode == 1) {
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                }
            }
            if (granted) {
                launchPhotoPicker();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.people_myaccount);
        // Runs each time the page returns, so edits saved elsewhere appear without a reload.
        UserInfo userInfo = LoginManager.getUserInfo();
        nicknameView.setText(userInfo.nickname);
        aboutView.setText(userInfo.about);

        // Region falls back from level 3 to level 2 to level 1; if all are empty, the previous
        // text stays.
        if (!TextUtils.isEmpty(userInfo.location_level3)) {
            regionView.setText(userInfo.location_level3);
        } else if (!TextUtils.isEmpty(userInfo.location_level2)) {
            regionView.setText(userInfo.location_level2);
        } else if (!TextUtils.isEmpty(userInfo.location_level1)) {
            regionView.setText(userInfo.location_level1);
        }

        showGender(userInfo.gender);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_account, null);
    }

    @Override
    protected void onEventMessage(EventMessage em) {
        switch (em.what) {
            case 24:
                // 从相机或相册回来后获取到的图片
                String filePath = (String) em.obj;
                File file = new File(filePath);
                // Only an existing, non-empty file is uploaded. The URL is saved to UserPrefs
                // before uploadPhoto, so the loadProfilePhoto call after a successful save reads
                // it.
                if (file.exists() && file.length() != 0) {
                    progressDialog = ProgressDialog.show(activity, getString(R.string.txt_wait_loading), getString(R.string.txt_wait_please));
                    FriendApi.uploadFile(file.getAbsolutePath(), new FriendApi.UrlCallback() {
                        @Override
                        public void onUrlResult(int retCode, String url) {
                            if (ResponseUtils.isSuccess(retCode)) {
                                UserPrefs.putString("key_user_profile", url);
                                uploadPhoto(url);
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                                AppUtils.showShortToastRes(R.string.tip_upload_failed);
                            }
                        }
                    });
                }
                break;
            case 421:
                // Event 421 comes from ContactEmailFragment after a successful verification; gray
                // text replaces the red prompt style.
                String emailAddress = (String) em.obj;
                emailItem.getValueView().setTextColor(Color.GRAY);
                emailItem.setValueText(emailAddress);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean receiveEvents() {
        return true;
    }
}
