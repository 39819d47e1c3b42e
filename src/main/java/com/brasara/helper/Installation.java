/*
 * Returns an id for this installation: the first call writes a random UUID to a file in the app's
 * files directory, and every call reads that file back whole and returns its text.
 */
package com.brasara.helper;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id made once per installation and kept in the app's files.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * synchronized on the class, so concurrent first calls in one process cannot both create the
     * file.
     */
    public synchronized static String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes());
                out.close();
            }
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // The buffer is sized to the file's whole length.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        } catch (Exception e) {
            // Any I/O failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
