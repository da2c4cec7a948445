/*
 * Second stage of deleting a range from the video. When FFmpeg has written the tail segment, its
 * path is added after the head segment in the shared concat list, and a stream-copy concat of the
 * listed files is started through the activity's runCommand, which makes the joined file the
 * current video. All activity state is reached through the TrimSubscriber that created this
 * object.
 */
package com.cydedex.ui.media;

import android.widget.Toast;

import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

class ConcatSubscriber extends RxFFmpegSubscriber {

    final TrimSubscriber trim;
    final String trimmedPath;

    ConcatSubscriber(TrimSubscriber trim, String trimmedPath) {
        this.trim = trim;
        this.trimmedPath = trimmedPath;
    }

    @Override
    public void onFinish() {
        Logger.logInfo("-------onFinish------2,outputFile2:" + trimmedPath);
        // The head segment was written to the list first by TrimSubscriber, so the concat joins
        // head then tail in time order.
        trim.activity.appendToConcatList(trim.concatListPath, trimmedPath);

        String outFile = CacheFileUtils.getDirPath("/cydedex/photo/") + trim.activity.newFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-f");
        cmdlist.append("concat");
        cmdlist.append("-safe");
        // "-safe 0" lets the concat demuxer accept the absolute paths written into the list.
        cmdlist.append("0");
        cmdlist.append("-i");
        cmdlist.append(trim.concatListPath);
        cmdlist.append("-c");
        cmdlist.append("copy");
        cmdlist.append(outFile);
        Logger.logInfo("-------onFinish------3,outputFile3:" + outFile);

        // runCommand's own subscriber dismisses the dialog and pushes outFile onto the undo stack.
        trim.activity.runCommand(cmdlist, outFile);
    }

    @Override
    public void onProgress(int progress, long progressTime) {
        Logger.logInfo("-------onProgress:" + progress);
        if (trim.activity.progressDialog != null) {
            trim.activity.progressDialog.setTitle("waiting...." + progress + "%");
        }
    }

    @Override
    public void onCancel() {
        Logger.logInfo("-------onCancel------");
    }

    @Override
    public void onError(String message) {
        Logger.logInfo("-------onError------" + message);
        if (trim.activity.progressDialog != null) {
            trim.activity.progressDialog.dismiss();
        }
        Toast.makeText(trim.activity, "Video cut failed", Toast.LENGTH_SHORT).show();
    }

}
