package com.cydedex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start, as the README runs it (mvn -q test -Dtest=StartApp): the launcher activity
 * runs a few seconds, then the activity that shows and its texts are printed and the screen is
 * written to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity shown = AppHost.launch(Long.getLong("start.millis", 4000));
        System.out.println("Showing: " + shown.getClass().getName());
        for (String text : AppHost.visibleTexts(shown)) {
            System.out.println("  " + text);
        }
        File png = new File("target/screenshot.png");
        AppHost.screenshot(shown, png);
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
