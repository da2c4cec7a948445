/*
 * Drives the cloud memory web page from start to finish. It calls the page's MVAPI bridge object
 * directly, with arguments scraped from the page's HTML. A text file written to external storage
 * is picked and uploaded, the test polls the page until it is listed, downloads it under two
 * names, and checks that sharing its link fills the clipboard.
 */
package com.cydedex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.cloud_memory.CloudMemoryFragment;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.ui.activity.StandardActivity;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Me's cloud memory page uploads a file picked on the phone; the cloud keeps it and the
 * page lists it; its Download button brings it back to the phone (a name without an extension
 * too) and Share copies its link.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMemoryTest {
    @Test
    public void uploadedFileIsListedDownloadedAndShared() throws Exception {
        // The known text written here is what both downloads are later compared against.
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(notes.toPath(), "cloud memory notes".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity page = AccountSteps.openFromMe(R.id.item_cloud_memory);
        WebView web = WebSteps.webView(page);
        String html = WebSteps.page(web);
        // The listing starts without the file, so the later match shows that the upload added it.
        assertFalse(html.contains("notes.txt"));

        // Upload: the page's button asks the app for files; the user picks the file in the picker
        CloudMemoryFragment.JsBridge api = (CloudMemoryFragment.JsBridge) WebSteps.bridge(web, "MVAPI");
        // Takes the argument list of the page's selectFile call, strips its quotes and splits it
        // on comma-space into seven parts; the second and fourth are parsed as ints and the fifth
        // as a boolean.
        String[] args = WebSteps.find(html, "MVAPI.selectFile\\(([^)]*)\\)").replace("'", "").split(", ");
        api.selectFile(args[0], Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]),
                Boolean.parseBoolean(args[4]), args[5], args[6]);
        LFilePickerActivity picker = AppHost.runUntil(LFilePickerActivity.class, 5000);
        AppHost.run(300);
        ListView files = first(picker.getWindow().getDecorView(), ListView.class);
        // Presses each row whose text contains notes.txt, so only that file ends up chosen.
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemAtPosition(i).toString().contains("notes.txt")) {
                AccountSteps.pressItem(files, i);
            }
        }
        // The first Button found in the picker's window is taken as its confirm button.
        AccountSteps.press(first(picker.getWindow().getDecorView(), Button.class));
        // Once the StandardActivity is current again, the page is reloaded every 200 ms for up to
        // 10 s until the uploaded file appears.
        AppHost.runUntil(StandardActivity.class, 5000);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            AppHost.run(200);
            html = WebSteps.page(web);
            if (html.contains("notes.txt")) {
                break;
            }
        }
        assertTrue(html, html.contains("notes.txt"));

        // Download: the file comes back to the phone
        api.download(WebSteps.find(html, "data-file=\"([^\"]*)\""),
                WebSteps.find(html, "data-info=\"([^\"]*)\"").replace("&quot;", "\""));
        // The download is expected in the cloudMemory cache directory under the file's own name;
        // the loop waits up to 10 s for it to exist.
        File got = new File(CacheFileUtils.getDirPath("/cydedex/cloudMemory/"), "notes.txt");
        for (long end = System.currentTimeMillis() + 10000; !got.exists() && System.currentTimeMillis() < end; ) {
            AppHost.run(200);
        }
        assertEquals("cloud memory notes", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

        // The same file as a cloud file named without an extension downloads too
        api.download(WebSteps.find(html, "data-file=\"([^\"]*)\""),
                WebSteps.find(html, "data-info=\"([^\"]*)\"").replace("&quot;", "\"").replace("notes.txt", "notes"));
        // The info JSON names the file notes instead of notes.txt, so the file should be saved
        // without an extension beside the first copy.
        File plain = new File(got.getParent(), "notes");
        for (long end = System.currentTimeMillis() + 10000; !plain.exists() && System.currentTimeMillis() < end; ) {
            AppHost.run(200);
        }
        assertEquals("cloud memory notes", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));

        // Share: the link is copied
        String url = WebSteps.find(html, "data-url=\"([^\"]*)\"");
        api.share("copy", "notes.txt", url, url);
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getText().toString());
    }

    /**
     * Depth-first, pre-order search: it returns root if root matches, otherwise the first match
     * among the children in index order, or null when nothing in the tree matches.
     */
    private static <T extends View> T first(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
