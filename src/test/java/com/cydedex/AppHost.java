package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;


import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: hosts the app as its launcher would. It starts the launcher activity from the
 * manifest with the cloud stand-in up, runs the main looper in real time so that background requests can answer, and brings
 * up each activity that the app starts, as Android would.
 */
public final class AppHost {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The results of finished activities that wait for the one below them to come back. */
    private static final Map<Activity, List<ActivityController<? extends Activity>>> pending = new IdentityHashMap<>();

    private AppHost() {
    }

    /** Starts the launcher activity of the manifest and runs the app for the given time. */
    public static Activity launch(long millis) throws Exception {
        cloud.CloudServer.start(18080);
        // A new test starts a new app: the activities of the last one are ended, so that they hear
        // no more events. View animations get their frames as the clock moves on (a running one
        // would hold the looper's idle).
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                if (i == stack.size() - 1) {
                    stack.get(i).pause().stop();
                }
                stack.get(i).destroy();
            } catch (RuntimeException e) {
                // an activity that its app had already torn down
            }
        }
        stack.clear();
        pending.clear();
        // A new app is a new process: the app context that CydedexApp keeps is this app, not an
        // earlier test's (the tests share one JVM).
        Field appContext = CydedexApp.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        // The file provider's roots, which it keeps by authority, are this app's folders too.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowChoreographer.setPaused(true);
        // The device's media player knows every sound file: each plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The phone's microphone hands silence as it is spoken (the host's would hand it at once,
        // and a recording would grow by gigabytes a second).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return spoken(record, size, 1);
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return spoken(record, size, 2);
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                return spoken(record, size, 1);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        open(main);
        return run(millis);
    }

    /** Waits as long as the microphone takes to hear that many units of its 16-bit samples. */
    private static int spoken(AudioRecord record, int units, int bytesPerUnit) {
        long bytesPerSecond = 2L * Math.max(8000, record.getSampleRate()) * Math.max(1, record.getChannelCount());
        try {
            Thread.sleep(units * bytesPerUnit * 1000L / bytesPerSecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return units;
    }

    /**
     * The phone's network is up: Android keeps the connectivity broadcast sticky, so that a receiver
     * that registers for it (the app's server link) hears it at once.
     */
    public static void networkUp() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The host's decoder prepares the file that a video view was handed, as a phone's would (the
     * host's video view plays nothing itself): a media player learns the file's length and the view's
     * prepared listener hears it; the metadata retriever knows the length too. From then on every
     * media player of the app decodes what it is handed, a file or a URL (decodesMedia).
     */
    public static void prepareVideo(VideoView view) throws Exception {
        decodesMedia();
        ShadowVideoView shadow = shadowOf(view);
        String path = shadow.getVideoPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMillis(path)));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadow.getOnPreparedListener().onPrepared(player);
    }

    /** Robolectric's media players learn the length of what they are handed from the media itself (ffprobe). */
    private static void decodesMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                java.lang.reflect.Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                int millis = durationMillis((String) name.get(source));
                return millis < 0 ? null : new ShadowMediaPlayer.MediaInfo(millis, 0);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        });
    }

    /** The media's length in ms, from ffprobe, or -1. */
    private static int durationMillis(String media) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                    media).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return p.waitFor() == 0 ? (int) (Double.parseDouble(out) * 1000) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Runs the main looper for about the given time, following each activity the app starts. */
    public static Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    open(next);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    // Only the top one is resumed; one below it is stopped already.
                    boolean top = i == stack.size() - 1;
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    if (top) {
                        finished.pause().stop();
                    }
                    finished.destroy();
                    pending.remove(finished.get());
                    // Its result waits for the one below until that one comes back, as Android
                    // holds it (onActivityResult just before onResume).
                    if (i > 0) {
                        pending.computeIfAbsent(stack.get(i - 1).get(), below -> new ArrayList<>()).add(finished);
                    }
                    if (top && i > 0) {
                        comeBack(stack.get(i - 1).restart()).resume();
                    }
                }
            }
            showTask();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return current();
    }

    /**
     * The phone turns its screen to the orientation that the showing activity asks for, as Android
     * does (the host only notes what is asked): the configuration changes, and an activity that
     * does not declare the change as its own (configChanges) is made anew.
     */
    public static Activity turnScreen() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        int asked = top.get().getRequestedOrientation();
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        boolean port = asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        int now = top.get().getResources().getConfiguration().orientation;
        if (land && now != Configuration.ORIENTATION_LANDSCAPE || port && now != Configuration.ORIENTATION_PORTRAIT) {
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
            top.configurationChange();
        }
        return current();
    }

    /** Runs until an activity of the given class shows, or fails after the given time. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T runUntil(Class<T> cls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (cls.isInstance(current())) {
                return (T) current();
            }
            run(100);
        }
        throw new AssertionError("expected " + cls.getSimpleName() + ", showing " + current());
    }

    /** The app's task as the activity manager reports it: the activity that shows is its top. */
    private static void showTask() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        if (!stack.isEmpty()) {
            task.baseActivity = stack.get(0).get().getComponentName();
            task.topActivity = current().getComponentName();
        }
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(stack.isEmpty() ? Collections.emptyList() : Collections.singletonList(task));
    }

    /** The activity restarted as the top gets the results that waited for it, before it resumes. */
    private static ActivityController<? extends Activity> comeBack(ActivityController<? extends Activity> below) {
        List<ActivityController<? extends Activity>> results = pending.remove(below.get());
        for (int i = 0; results != null && i < results.size(); i++) {
            deliverResult(results.get(i), below.get());
        }
        return below;
    }

    /** A finished activity that was started for a result hands it to the one below, as Android does. */
    private static void deliverResult(ActivityController<? extends Activity> finished, Activity below) {
        try {
            shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished.get()).getResultCode(),
                    shadowOf(finished.get()).getResultIntent());
        } catch (RuntimeException e) {
            // it was not started for a result
        }
    }

    public static Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private static void open(Intent intent) throws Exception {
        // CLEAR_TOP with SINGLE_TOP, as Android does: the activities above a running one of the
        // class end, and it gets the intent through onNewIntent.
        int clearTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & clearTop) == clearTop; i--) {
            ActivityController<? extends Activity> found = stack.get(i);
            if (found.get().getClass().getName().equals(intent.getComponent().getClassName()) && !found.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                // Only the top one is resumed; those below it are stopped already.
                for (boolean resumed = true; stack.size() > i + 1; resumed = false) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    try {
                        if (resumed) {
                            above.pause().stop();
                        }
                        above.destroy();
                    } catch (RuntimeException e) {
                        // an activity that its app had already torn down
                    }
                    pending.remove(above.get());
                }
                (wasTop ? found.pause() : found.restart()).newIntent(intent);
                comeBack(found).resume();
                showTask();
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        showTask();
    }

    /** The texts of the text views that show on the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
