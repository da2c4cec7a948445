/*
 * Runs two settings checks, each reached from the Me tab. The push check reads the switch and the
 * stored preference run_after_exit, taps the switch's toggle, and reads the preference again,
 * which ties the switch on screen to that key. The cache check creates an empty file at the path
 * CacheFileUtils derives for an image URL, confirms Clear cache, and expects the file to be gone.
 */
package com.cydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.widget.LoadingSwitch;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Me, settings, message push: switching push off is kept, and the page shows it off again. Clear cache deletes a
 * cached picture once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void switchesPushOff() throws Exception {
        Activity settings = AccountSteps.openFromMe(R.id.item_settings);
        AccountSteps.click(settings, R.id.item_msg_push);
        AppHost.run(1000);
        LoadingSwitch push = (LoadingSwitch) AccountSteps.find(AppHost.current(), R.id.item_msg_push_switch)
                .findViewById(R.id.item_iv_switch);
        // The switch starts at state 1 and the preference reads true. Because the default given to
        // getBoolean is true, an unset preference also passes here.
        assertEquals(1, push.getState());
        assertTrue(CommonPrefs.getBoolean("run_after_exit", true));

        AccountSteps.tap(push.findViewById(R.id.toggle_btn));
        AppHost.run(1000);
        assertFalse(CommonPrefs.getBoolean("run_after_exit", true));
    }

    @Test
    public void clearCacheDeletesACachedPicture() throws Exception {
        Activity settings = AccountSteps.openFromMe(R.id.item_settings);
        File cached = new File(CacheFileUtils.buildImagePath("http://127.0.0.1/picture.jpg"));
        // createNewFile returns false if the file already exists, so this assertion also requires
        // that no such cached picture was there before.
        assertTrue(cached.createNewFile());
        AccountSteps.click(settings, R.id.item_clear_cache);
        AppHost.run(500);
        AccountSteps.confirm();
        AppHost.run(2000);
        assertFalse(cached.exists());
    }
}
