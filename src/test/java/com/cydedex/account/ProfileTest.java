/*
 * Tests the profile page, opened from the Me tab, by changing something in the UI and then
 * checking it in two places. The cloud's copy is read through a direct /user/user_login, whose
 * reply carries the account fields, and the screen is read through AppHost.visibleTexts. The
 * contact e-mail tests take the sent code from CloudServer.lastCode. The avatar test writes a real
 * PNG to external storage and registers Gallery as the media provider, so the app's pick result
 * resolves to that file. The uploaded photo is then compared byte for byte with the crop the app
 * cached.
 */
package com.cydedex.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import cloud.CloudServer;

/** Me, the profile, a new nickname: the cloud keeps it and the profile shows it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * This contact address is shared by the e-mail tests, and CloudServer.lastCode looks up the
     * sent code by it.
     */
    static final String CONTACT = "contact@example.com";

    @Test
    public void changesTheNickname() throws Exception {
        Activity profile = AccountSteps.openFromMe(R.id.item_user);
        AccountSteps.click(profile, R.id.item_nickname);
        AppHost.run(1000);
        Activity nickname = AppHost.current();
        AccountSteps.type(nickname, R.id.nicename_username, "Sunny");
        AccountSteps.click(nickname, R.id.text_right);
        AppHost.run(3000);

        // A direct login returns the account record, and its nickname field must now hold the name
        // typed in the app.
        assertEquals("Sunny", AccountSteps.post("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD)).getString("nickname"));
        assertTrue(AppHost.visibleTexts(AppHost.current()).contains("Sunny"));
    }

    @Test
    public void verifiesTheContactEmail() throws Exception {
        Activity profile = AccountSteps.openFromMe(R.id.item_user);
        // Before any verification, the profile shows the txt_email_require string.
        assertTrue(AppHost.visibleTexts(profile).contains(profile.getString(R.string.txt_email_require)));
        AccountSteps.click(profile, R.id.item_contact_email);
        AppHost.run(1000);
        Activity page = AppHost.current();
        AccountSteps.type(page, R.id.iet_email, CONTACT);
        AccountSteps.click(page, R.id.tv_sendcode);
        AppHost.run(2000);
        AccountSteps.type(page, R.id.iet_code, CloudServer.lastCode(CONTACT));
        AccountSteps.click(page, R.id.lb_submit);
        AppHost.run(2000);

        JSONObject user = AccountSteps.post("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD));
        assertEquals(CONTACT, user.getString("contact_email"));
        // This masks the status bit with value 4, which passes only when that bit is set, whatever
        // the others hold. For example, status 5 gives 4 and passes, while status 3 gives 0 and
        // fails.
        assertEquals(4, user.getInt("status") & 4);
        assertTrue(AppHost.visibleTexts(AppHost.current()).contains(CONTACT));
    }

    @Test
    public void showsTheAddressThatTheCodeVerified() throws Exception {
        Activity profile = AccountSteps.openFromMe(R.id.item_user);
        AccountSteps.click(profile, R.id.item_contact_email);
        AppHost.run(1000);
        Activity page = AppHost.current();
        AccountSteps.type(page, R.id.iet_email, CONTACT);
        AccountSteps.click(page, R.id.tv_sendcode);
        AppHost.run(2000);
        // The address is edited after the code went out: the code verifies the first one.
        AccountSteps.type(page, R.id.iet_email, "other@example.com");
        // The code belongs to CONTACT, while the field now holds the edited address. The
        // assertions below expect the page to show CONTACT and never the edited text.
        AccountSteps.type(page, R.id.iet_code, CloudServer.lastCode(CONTACT));
        AccountSteps.click(page, R.id.lb_submit);
        AppHost.run(2000);

        assertTrue(AppHost.visibleTexts(AppHost.current()).contains(CONTACT));
        assertFalse(AppHost.visibleTexts(AppHost.current()).contains("other@example.com"));
    }

    @Test
    public void opensTheVerifiedContactEmailInItsField() throws Exception {
        // The contact e-mail is verified through the cloud before the app launches. The page can
        // therefore only learn the address from the account, not from anything typed in this run.
        AccountSteps.fresh();
        AccountSteps.account();
        String token = AccountSteps.call("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD)).getString("token");
        String verifyId = AccountSteps.post("/user/modify_email", "token", token, "contact_email", CONTACT)
                .getString("verify_id");
        AccountSteps.post("/user/verify_email", "token", token, "verify_id", verifyId,
                "verify_code", CloudServer.lastCode(CONTACT));
        AppHost.launch(1000);
        MainActivity main = AccountSteps.login(AccountSteps.PASSWORD);
        AccountSteps.click(main, R.id.riv_me);
        AppHost.run(1000);
        AccountSteps.click(main, R.id.item_user);
        Activity profile = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(1000);

        AccountSteps.click(profile, R.id.item_contact_email);
        AppHost.run(1000);
        Activity page = AppHost.current();
        // The address field opens prefilled with the verified address, and the code field opens
        // empty.
        assertEquals(CONTACT, ((InputEditTextView) AccountSteps.find(page, R.id.iet_email)).getEditText().getText().toString());
        assertEquals("", ((InputEditTextView) AccountSteps.find(page, R.id.iet_code)).getEditText().getText().toString());
    }

    @Test
    public void uploadsTheCroppedAvatar() throws Exception {
        // A photo in the phone's gallery, which the app may read.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/me.png");
        photo.getParentFile().mkdirs();
        // This builds a 64x64 RGB image with a filled 48x48 square and writes it as PNG, so the
        // picked file holds real image data to crop.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 48, 48);
        ImageIO.write(image, "png", photo);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Gallery is registered under the media authority, so queries for the picked content URI
        // reach it.
        ShadowContentResolver.registerProviderInternal("media", new Gallery(picked, photo));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        Activity profile = AccountSteps.openFromMe(R.id.item_user);
        ImageView avatar = profile.findViewById(R.id.ci_more_profile_photo);
        // The avatar has no drawable before the upload, so the assertNotNull after it shows that a
        // photo was set.
        assertNull(avatar.getDrawable());
        AccountSteps.click(profile, R.id.ll_more_account_photo);
        AppHost.run(500);
        // This takes the intent the app started for a result and checks that it is a pick. It then
        // answers with RESULT_OK and the gallery URI, as the system picker would.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.run(1000);

        // The crop page: its confirm saves the crop, which the profile uploads.
        AccountSteps.click(AppHost.current(), R.id.text_right);
        AppHost.run(4000);
        assertEquals(profile.getString(R.string.tip_upload_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(avatar.getDrawable());
        String url = AccountSteps.post("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD)).getString("photoid");
        // The app caches the crop at the path CacheFileUtils builds from the photo's path with a
        // png extension. The URL in the account's photoid must serve exactly these bytes.
        File cropped = new File(CacheFileUtils.buildImagePathWithExt(photo.getPath(), "png"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
        }
    }

    /** The phone's gallery: the picked item's file path, as MediaStore answers it. */
    private static final class Gallery extends ContentProvider {
        /**
         * This is the only URI that query answers with a row.
         */
        private final Uri item;
        /**
         * The path of this file is what the DATA column returns.
         */
        private final File file;

        Gallery(Uri item, File file) {
            this.item = item;
            this.file = file;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has one column, MediaStore's DATA, which holds a file path. Any URI other
            // than item gets an empty cursor, so a lookup of it finds no path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (uri.equals(item)) {
                cursor.addRow(new Object[]{file.getPath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as PNG, matching the file the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
