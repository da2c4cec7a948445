package com.cydedex;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cydedex.data.MediaItem;
import com.cydedex.session.MediaDao;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 18: a snapshot taken in live view is saved to the phone's media. */
@RunWith(RobolectricTestRunner.class)
public class LiveToolsTest {
    @Test
    public void snapshotIsSaved() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();
        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        LiveSteps.runUntilPlaying(play, 15000);
        AppHost.run(1000);

        // The landscape media bar names its buttons; the portrait one builds them in code.
        View bar = play.findViewById(R.id.camera_media_view_land);
        bar.findViewById(R.id.item_snapshot).performClick();

        final List<MediaItem> saved = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (saved.isEmpty() && System.currentTimeMillis() < end) {
            MediaDao.getInstance().queryAll(list -> {
                if (list != null) {
                    saved.addAll(list);
                }
            });
            AppHost.run(500);
        }
        assertTrue("no snapshot saved", !saved.isEmpty());
        assertTrue(new File(saved.get(0).mPicture).exists());
    }
}
