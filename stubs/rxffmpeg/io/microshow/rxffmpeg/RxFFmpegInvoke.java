// Stand-in for RxFFmpeg's RxFFmpegInvoke (rxffmpeg, which bundles its own ffmpeg, is not served): runs the command line
// with Debian's /usr/bin/ffmpeg through ProcessBuilder, on an RxJava2 io thread, reporting on the main thread. Progress
// comes from ffmpeg's own "Duration:" and "time=" lines; a non-zero exit is an error.
package io.microshow.rxffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxFFmpegInvoke {
    private static final String TAG = "RxFFmpeg";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private volatile boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.create(new FlowableOnSubscribe<RxFFmpegProgress>() {
            @Override
            public void subscribe(FlowableEmitter<RxFFmpegProgress> emitter) throws Exception {
                run(command, emitter);
            }
        }, BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(command));
        if (!args.isEmpty() && "ffmpeg".equals(args.get(0))) {
            args.set(0, FFMPEG);
        } else {
            args.add(0, FFMPEG);
        }
        args.add(1, "-nostdin");
        final Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        emitter.setCancellable(process::destroy);
        long durationUs = 0;
        StringBuilder tail = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (debug) {
                    Log.d(TAG, line);
                }
                tail.append(line).append('\n');
                if (tail.length() > 2000) {
                    tail.delete(0, tail.length() - 2000);
                }
                Matcher d = DURATION.matcher(line);
                if (durationUs == 0 && d.find()) {
                    durationUs = toMicros(d);
                }
                Matcher t = TIME.matcher(line);
                if (t.find()) {
                    long timeUs = toMicros(t);
                    int percent = durationUs > 0 ? (int) Math.min(100, timeUs * 100 / durationUs) : 0;
                    emitter.onNext(new RxFFmpegProgress(percent, timeUs));
                }
            }
        }
        int exit = process.waitFor();
        if (emitter.isCancelled()) {
            return;
        }
        if (exit == 0) {
            emitter.onNext(new RxFFmpegProgress(100, durationUs));
            emitter.onComplete();
        } else {
            emitter.onError(new RuntimeException("ffmpeg exited with " + exit + ": " + tail.toString().trim()));
        }
    }

    private static long toMicros(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1_000_000);
    }
}
