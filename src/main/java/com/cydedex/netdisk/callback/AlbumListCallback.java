/*
 * Listener that receives a loaded list of album FileItem entries.
 */
package com.cydedex.netdisk.callback;

import com.cydedex.disk.ui.album.FileItem;

import java.util.ArrayList;

public interface AlbumListCallback {
    void onAlbumsLoaded(ArrayList<FileItem> files);
}
