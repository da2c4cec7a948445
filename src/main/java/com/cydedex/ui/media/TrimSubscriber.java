/*
 * First callback in the chain that cutVideo starts to delete a range. When the head segment (video
 * start up to the range start) is done, its path goes into the concat list file. A second
 * stream-copy trim then cuts the tail from startSec onward, and its result goes to a
 * ConcatSubscriber. The fields hold that trim's inputs, plus the activity and list path that
 * ConcatSubscriber reads back.
 */
package com.cydedex.ui.media;

import android.widget.Toast;

import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

class TrimSubscriber extends RxFFmpegSubscriber {

    final VideoEditActivity activity;
    final String outputPath;
    final String concatListPath;
    /**
     * cutVideo passes the right edge of the deleted range here, and the whole video length as
     * totalSec, both in whole seconds.
     */
    final int startSec;
    final int totalSec;
    final String sourcePath;

    TrimSubscriber(VideoEditActivity activity, String outputPath, String concatListPath,
                   int startSec, int totalSec, String sourcePath) {
        this.activity = activity;
        this.outputPath = outputPath;
        this.concatListPath = concatListPath;
        this.startSec = startSec;
        this.totalSec = totalSec;
        this.sourcePath = sourcePath;
    }

    @Override
    public void onFinish() {
        Logger.logInfo("-------onFinish------1+outputFile:" + outputPath);
        activity.appendToConcatList(concatListPath, outputPath);

        String suffixOutPath = CacheFileUtils.getDirPath("/cydedex/photo/") + activity.newFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();

        cmdlist.append("-ss");
        cmdlist.append("" + startSec);
        cmdlist.append("-t");
        // Example: startSec 12 and totalSec 30 give "-t 19", so the tail runs from 12 s for 19 s,
        // one second past totalSec.
        cmdlist.append("" + (totalSec - startSec + 1));
        cmdlist.append("-accurate_seek");
        cmdlist.append("-i");
        cmdlist.append(sourcePath);
        cmdlist.append("-codec");
        cmdlist.append("copy");
        cmdlist.append("-avoid_negative_ts");
        cmdlist.append("1");
        cmdlist.append(suffixOutPath);

        // ConcatSubscriber keeps this subscriber to reach the activity and concatListPath when the
        // tail finishes.
        RxFFmpegSubscriber subscriber2 = new ConcatSubscriber(this, suffixOutPath);
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(cmdlist.build())
                .subscribe(subscriber2);
    }

    @Override
    public void onProgress(int progress, long progressTime) {
        Logger.logInfo("-------onProgress:" + progress);
        if (activity.progressDialog != null) {
            activity.progressDialog.setTitle("waiting...." + progress + "%");
        }
    }

    @Override
    public void onCancel() {
        Logger.logInfo("-------onCancel------");
    }

    @Override
    public void onError(String message) {
        Logger.logInfo("-------onError------" + message);
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        Toast.makeText(activity, "Video cut failed", Toast.LENGTH_SHORT).show();
    }

}
