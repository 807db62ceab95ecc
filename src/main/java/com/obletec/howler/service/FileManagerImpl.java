/*
 * Implements FileManager with java.io files. getFile wraps a path; copyFile first deletes any
 * existing destination, then streams the source into it through NIO channels, logging each failure
 * and reporting it as false.
 */
package com.obletec.howler.service;

import com.obletec.howler.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileManagerImpl implements FileManager {
    public File getFile(String path) {
        return new File(path);
    }

    /**
     * Returns true only when the try block finishes without an IOException; a failure is first
     * logged to both Log and ExceptionLogger.
     */
    public boolean copyFile(String sourceFilePath, String destinationFilePath) {
        File sourceFile = new File(sourceFilePath);
        File destinationFile = new File(destinationFilePath);

        // An existing destination is deleted first; if the delete fails, the copy is abandoned and
        // the old file stays in place.
        if (destinationFile.exists()) {
            boolean success = destinationFile.delete();
            if (!success) {
                Log.severe(this, "Fail to delete destination file " + destinationFilePath);
                ExceptionLogger.getInstance().log(new IllegalStateException("Fail to delete destination file " + destinationFilePath));
                return false;
            }
        }

        // Both streams are closed on every path, a failed copy too.
        try (FileInputStream fileInputStream = new FileInputStream(sourceFile);
             FileOutputStream fileOutputStream = new FileOutputStream(destinationFile)) {
            FileChannel fileInputChannel = fileInputStream.getChannel();
            FileChannel fileOutputChannel = fileOutputStream.getChannel();
            // Copies the source in one transferTo call from offset 0. A missing source makes the
            // FileInputStream constructor throw FileNotFoundException, an IOException, so the
            // method returns false after the destination was already deleted.
            fileInputChannel.transferTo(0, fileInputChannel.size(), fileOutputChannel);
            return true;
        } catch (IOException e) {
            Log.severe(this, "IOException when copying files from " + sourceFilePath + " to " + destinationFilePath, e);
            ExceptionLogger.getInstance().log(e);
            return false;
        }
    }
}
