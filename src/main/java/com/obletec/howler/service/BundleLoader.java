/*
 * Declares lookup of directories in the bundle and preparation of its content from preferences and
 * a progress value.
 */
package com.obletec.howler.service;

import java.io.File;

public interface BundleLoader {

    File getDirectoryInBundle(String path);

    void prepareBundleContent(SharedPreferences sharedPreferences, Float updatingProgress);

}
