/*
 * A plain holder for one image folder: its path, the path of its first image, its name taken from
 * the path, and its image count.
 */
package com.cydedex.support.widget.photo;

/**
 * 图片文件夹
 *
 */
public class PhotoFloder {
    /**
     * 文件夹路径
     */
    private String mDirectory;
    /**
     * 第一张图片的路径
     */
    private String mFirstImage;
    /**
     * 文件夹的名称
     */
    private String mFloderName;

    /**
     * 图片的数量
     */
    private int    mCounts;

    public String getDir() {
        return mDirectory;
    }

    public void setDir(String dir) {
        this.mDirectory = dir;
        // The name is the text after the last '/', e.g. "/sdcard/DCIM/Camera" gives "Camera", and
        // a path with no slash gives -1 + 1 = 0, so the whole string becomes the name.
        int lastIdx = this.mDirectory.lastIndexOf("/");
        mFloderName = this.mDirectory.substring(lastIdx + 1);
    }

    public String getFirstImage() {
        return mFirstImage;
    }

    public void setFirstImage(String firstImage) {
        this.mFirstImage = firstImage;
    }

    public String getFloderName() {
        return mFloderName;
    }

    public int getCount() {
        return mCounts;
    }

    public void setCount(int count) {
        this.mCounts = count;
    }
}
