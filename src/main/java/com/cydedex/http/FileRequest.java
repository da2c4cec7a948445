/*
 * Holds a multipart upload's form field name, file path and either a numeric file type or a tag,
 * passing 80000 to HttpRequest's constructor.
 */
package com.cydedex.http;

import android.text.TextUtils;

import java.io.File;

public class FileRequest extends HttpRequest {
    protected int fileType = 0;
    protected String fieldName = null;
    protected File file = null;
    protected String filePath = null;
    protected String tag = null;

    public FileRequest(ApiUrls.HostType hostType, String urlPath) {
        super(hostType, urlPath, 80000);
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getTag() {
        return this.tag;
    }

    public int getFileType() {
        return this.fileType;
    }

    /**
     * Creates the File from filePath on the first call and caches it; returns null while the path
     * is empty or unset.
     */
    public File getFile() {
        if (this.file == null && !TextUtils.isEmpty(this.filePath)) {
            this.file = new File(this.filePath);
        }
        return this.file;
    }

    public void setFileAndType(String fieldName, String filePath, int fileType) {
        this.fieldName = fieldName;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    /**
     * Leaves fileType unchanged, which is 0 by default.
     */
    public void setFileAndTag(String fieldName, String filePath, String tag) {
        this.fieldName = fieldName;
        this.filePath = filePath;
        this.tag = tag;
    }
}
