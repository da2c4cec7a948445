/*
 * Chooses which bitmap to save once a snapshot request reports back. It does nothing when the flag
 * is true or when two saves are already pending. Otherwise, while playing, it reloads the media
 * item's picture through PictureLoadListener, and when stopped it saves the picture view's drawing
 * cache directly.
 */
package com.cydedex.ui.event.browser;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.data.MediaItem;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.media.playback.BasePlayFragment;

class SnapshotResultListener implements BasePlayFragment.SaveResultCallback
{
    final VideoBrowseFragment fragment;
    final MediaItem           item;

    SnapshotResultListener(VideoBrowseFragment fragment, MediaItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onResult(boolean clear) {
        if (clear) {
            return;
        }

        // snapshotCount rises in saveSnapshot and falls when the DAO reports back, so this caps
        // the saves still pending at two.
        if (fragment.snapshotCount >= 2) {
            return;
        }

        if (fragment.isPlaying()) {
            // 正在播，重新获取图片再保存截图
            ImageLoader.loadImage(UrlUtils.toFileUrl(fragment.mediaItem.mPicture), new PictureLoadListener(this));
        } else {
            // 未播放
            fragment.saveSnapshot(item, fragment.pictureView.getDrawingCache());
        }
    }
}
