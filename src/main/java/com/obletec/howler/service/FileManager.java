package com.obletec.howler.service;

import java.io.File;

/**
 * getFile only builds a File for the path. copyFile reports failure by returning false.
 */
public interface FileManager {
    File getFile(String path);

    /**
     * copy file
     *
     * @param sourceFilePath      source file path
     * @param destinationFilePath destination file path
     * @return if succeed return true
     */
    boolean copyFile(String sourceFilePath, String destinationFilePath);
}
