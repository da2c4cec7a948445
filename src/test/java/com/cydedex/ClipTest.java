/*
 * Runs one scenario from end to end. A signed-in account with a cloud-recording camera opens cloud
 * playback and asks for a clip through the clip dialog. The clip page loads and plays the clip,
 * and the video editor then applies a filter, a text, music and a sticker, undoes one step, makes
 * a new edit and saves. Each edit is detected by taking a snapshot of the MP4 files in the photo
 * cache folder before the action. videos and runUntilNewVideo then poll that folder for exactly
 * one new file. isMp4 checks the file's header bytes, and streams lists the file's stream kinds
 * through an external ffprobe process.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.account.AccountSteps;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.ui.AddStickerActivity;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.ClipPlayFragment;
import com.cydedex.ui.media.VideoEditActivity;
import com.cydedex.ui.media.view.AddMusicDialog;
import com.cydedex.ui.media.view.FilterBottomSheet;
import com.cydedex.ui.media.view.TextEditDialog;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.view.ClipDialogFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * In cloud playback the clip button's dialog asks the cloud for a clip and opens the clip
 * page, which waits for the cloud to make it, fetches it and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipTest {
    @Test
    public void clipOfTheCloudRecordIsMadeFetchedAndPlayed() throws Exception {
        LiveSteps.accountWithCloudCamera();
        AppHost.networkUp();
        MainActivity main = LiveSteps.login();
        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_back);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 20000);
        AppHost.run(1000);

        AccountSteps.press(play.findViewById(R.id.camera_playback_media_view_port).findViewById(R.id.item_clip));
        AppHost.run(1000);
        // The dialog is looked up in the playing page's child fragment manager, under its class
        // name as the tag. A null result means the press on item_clip did not open it.
        ClipDialogFragment dialog = (ClipDialogFragment) page.getChildFragmentManager()
                .findFragmentByTag(ClipDialogFragment.class.getName());
        assertNotNull("no clip dialog", dialog);
        AccountSteps.press(dialog.getView().findViewById(R.id.tv_start_clipping));
        StandardActivity clip = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(5000);
        Fragment shown = null;
        // The loop keeps the last ClipPlayFragment among the activity's fragments; any other
        // fragment leaves shown unchanged. If none matches, shown stays null and the assertion
        // below fails.
        for (Fragment f : clip.getSupportFragmentManager().getFragments()) {
            shown = f instanceof ClipPlayFragment ? f : shown;
        }
        assertTrue("no clip page", shown != null);
        // The cloud makes the clip from the record and says so over the server link; the page
        // fetches the clip and plays it.
        View loading = clip.findViewById(R.id.ll_loading);
        // The loop polls in 200 ms steps for at most 20 s while the loading view is visible. On
        // timeout it exits without failing, so the assertions after it report a clip that never
        // loaded.
        long end = System.currentTimeMillis() + 20000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            AppHost.run(200);
        }
        assertEquals(View.VISIBLE, clip.findViewById(R.id.video_view).getVisibility());
        assertTrue(clip.findViewById(R.id.mBtn_download).isEnabled());

        // The clip is short enough to edit. The editor makes each step a new MP4 with ffmpeg.
        AppHost.prepareVideo(clip.findViewById(R.id.video_view));
        View edit = clip.findViewById(R.id.mBtn_edit_video);
        assertTrue(edit.isShown() && edit.isEnabled());
        AccountSteps.click(clip, R.id.mBtn_edit_video);
        VideoEditActivity editor = AppHost.runUntil(VideoEditActivity.class, 5000);
        AppHost.run(1000);
        AppHost.prepareVideo(editor.findViewById(R.id.video_edit_view));
        // The editor writes each new MP4 of an edit step into this folder; every step compares it
        // against a snapshot taken just before.
        File photos = new File(CacheFileUtils.getDirPath("/cydedex/photo/"));

        // A filter: black and white.
        java.util.Set<File> before = videos(photos);
        AccountSteps.press(editor.findViewById(R.id.ll_filter));
        AppHost.run(1000);
        DialogFragment sheet = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(FilterBottomSheet.class.getName());
        RecyclerView filters = sheet.getView().findViewById(R.id.rvFilter);
        // The row at adapter position 1 has to be laid out already, since
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        AccountSteps.press(filters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_item_stickers));
        AppHost.run(300);
        AccountSteps.press(sheet.getView().findViewById(R.id.iv_done));
        File filtered = runUntilNewVideo(photos, before);
        assertTrue(isMp4(filtered));
        assertTrue(editor.findViewById(R.id.tv_undo).isEnabled());

        // A text burnt into the picture.
        before = videos(photos);
        AccountSteps.press(editor.findViewById(R.id.ll_text));
        AppHost.run(1000);
        DialogFragment text = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(TextEditDialog.class.getName());
        ((EditText) text.getView().findViewById(R.id.etText)).setText("Front door");
        AccountSteps.press(text.getView().findViewById(R.id.iv_done));
        File texted = runUntilNewVideo(photos, before);
        assertTrue(isMp4(texted));

        // Music from the cloud's clip resources, fetched and mixed in.
        before = videos(photos);
        AccountSteps.press(editor.findViewById(R.id.ll_music));
        AppHost.run(2000);
        DialogFragment music = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(AddMusicDialog.class.getName());
        ListView tracks = music.getView().findViewById(R.id.lv);
        // The music list must hold exactly one track. Its row is first selected through ll, then
        // applied through tv_use.
        assertEquals(1, tracks.getAdapter().getCount());
        AccountSteps.press(tracks.getChildAt(0).findViewById(R.id.ll));
        AppHost.run(300);
        AccountSteps.press(tracks.getChildAt(0).findViewById(R.id.tv_use));
        File mixed = runUntilNewVideo(photos, before);
        assertTrue(isMp4(mixed));
        // ffprobe prints one codec_type per line in stream order. For example, "audio\nvideo"
        // becomes "audio,video", so the mixed file has two streams, with audio listed first.
        assertEquals("audio,video", streams(mixed));

        // A sticker, chosen on its own page.
        before = videos(photos);
        AccountSteps.press(editor.findViewById(R.id.ll_sticker));
        Activity stickers = AppHost.runUntil(AddStickerActivity.class, 5000);
        AppHost.run(500);
        AccountSteps.press(((GridView) stickers.findViewById(R.id.gvStickers)).getChildAt(0).findViewById(R.id.iv_item_stickers));
        AppHost.run(300);
        AccountSteps.press(stickers.findViewById(R.id.iv_done));
        // The test waits to be back in the editor before it polls for the stickered file.
        AppHost.runUntil(VideoEditActivity.class, 5000);
        File stickered = runUntilNewVideo(photos, before);
        assertTrue(isMp4(stickered));

        // The sticker is undone, then a new edit is made: the undone sticker is no longer there to redo.
        AccountSteps.press(editor.findViewById(R.id.tv_undo));
        AppHost.run(1000);
        assertTrue(editor.findViewById(R.id.tv_redo).isEnabled());
        before = videos(photos);
        AccountSteps.press(editor.findViewById(R.id.ll_filter));
        AppHost.run(1000);
        sheet = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(FilterBottomSheet.class.getName());
        filters = sheet.getView().findViewById(R.id.rvFilter);
        AccountSteps.press(filters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_item_stickers));
        AppHost.run(300);
        AccountSteps.press(sheet.getView().findViewById(R.id.iv_done));
        assertTrue(isMp4(runUntilNewVideo(photos, before)));
        assertFalse(editor.findViewById(R.id.tv_redo).isEnabled());

        // Saved: the last MP4 is the edited clip.
        AccountSteps.press(editor.findViewById(R.id.text_save));
        assertEquals(editor.getString(R.string.ve_save), ShadowToast.getTextOfLatestToast());
    }

    /** The MP4 files in the folder. */
    private static java.util.Set<File> videos(File dir) {
        // listFiles returns null when the folder does not exist or cannot be read. Mapping that to
        // an empty set lets the first snapshot work before the editor has made the folder.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        return new java.util.HashSet<>(java.util.Arrays.asList(files == null ? new File[0] : files));
    }

    /** Runs until the editor's wait is over with a new MP4 in the folder, and returns it. */
    private static File runUntilNewVideo(File dir, java.util.Set<File> before) throws Exception {
        // The loop polls every 300 ms for up to 30 s. For example, with before = {a.mp4, b.mp4}
        // and the folder holding {a, b, c}, now becomes {c} and c is returned once the latest
        // dialog is closed. Two new files at once never match, so that case ends in the
        // AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.run(300);
            java.util.Set<File> now = videos(dir);
            now.removeAll(before);
            if (now.size() == 1 && !ShadowDialog.getLatestDialog().isShowing()) {
                return now.iterator().next();
            }
        }
        throw new AssertionError("no new video from the editor");
    }

    /** The kinds of the file's streams, as ffprobe reads them. */
    private static String streams(File f) throws Exception {
        // With -v error only errors are logged, and csv=p=0 prints each stream's codec_type alone
        // on its line. ffprobe must be on the PATH, or start throws an IOException.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                f.getPath()).start();
        // All of standard output is read before waitFor, so the process does not block on a full
        // output pipe.
        String out = new String(p.getInputStream().readAllBytes()).trim().replace('\n', ',');
        p.waitFor();
        return out;
    }

    /**
     * An ISO base media (MP4) file begins with a 4-byte box size followed by the box type "ftyp"
     * in bytes 4 to 7. A file shorter than 8 bytes gives a short read and returns false.
     * ISO-8859-1 maps each byte to exactly one character.
     */
    private static boolean isMp4(File f) throws Exception {
        byte[] head = new byte[8];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            return in.read(head) == 8 && new String(head, 4, 4, "ISO-8859-1").equals("ftyp");
        }
    }
}
