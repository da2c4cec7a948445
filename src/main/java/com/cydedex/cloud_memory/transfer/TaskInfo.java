package com.cydedex.cloud_memory.transfer;

/**
 * One download of the cloud memory page: the address it is fetched from and the folder and name
 * of the file it is written to.
 */
public class TaskInfo {
    private final String url;
    private final String filePath;
    private final String fileName;

    public TaskInfo(String url, String filePath, String fileName) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
