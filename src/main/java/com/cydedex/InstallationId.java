/*
 * Gives the app a per-installation identifier. On the first request it writes a random UUID to the
 * INSTALLATION file in the app's files directory, reads the file back and caches the text in a
 * static field. getInstallationId is synchronized, so simultaneous first calls create the file
 * only once, and later calls skip the disk. Clearing app data yields a new id, and any I/O failure
 * is rethrown as a RuntimeException.
 */
package com.cydedex;

import android.content.Context;

import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    private static String cachedInstallationId;

    private static String readFileText(File uuidFile) throws IOException {
        RandomAccessFile file = new RandomAccessFile(uuidFile, "r");
        byte[] bytes;
        try {
            bytes = new byte[(int) file.length()];
            file.readFully(bytes);
        } finally {
            file.close();
        }
        return new String(bytes);
    }

    private static void writeNewUuid(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

    public synchronized static String getInstallationId(Context context) {
        if (cachedInstallationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    writeNewUuid(installation);
                }
                cachedInstallationId = readFileText(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Logger.logInfo("uuid = " + cachedInstallationId);
        return cachedInstallationId;
    }
}
