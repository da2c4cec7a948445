/*
 * getTask builds a new UploadTask for the given folder id on every call.
 */
package com.cydedex.upload;

import java.util.HashMap;

public class UploadTaskFactory {

    private static HashMap<String,UploadTask> taskMap = new HashMap<>();

    public static UploadTask getTask(String folderId) {
        return new UploadTask(folderId);
    }
}
