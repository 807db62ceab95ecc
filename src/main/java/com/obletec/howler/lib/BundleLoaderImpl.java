package com.obletec.howler.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's bundled content is its assets folder. getDirectoryInBundle copies the asked folder out
 * to the files directory, once, and answers the copy; prepareBundleContent drops earlier copies so
 * that a new bundle is copied afresh.
 */
public class BundleLoaderImpl implements BundleLoader {
    private static final String TAG = "BundleLoader";
    private static final String BUNDLE_FOLDER_NAME = "bundle";

    private final Context context;

    public BundleLoaderImpl(Context context) {
        this.context = context;
    }

    /**
     * A file that cannot be copied is logged and left out.
     */
    @Override
    public File getDirectoryInBundle(String path) {
        File directory = new File(getBundleDirectory(), path);
        if (!directory.exists()) {
            copyAssets(context.getAssets(), path, directory);
        }
        return directory;
    }

    @Override
    public void prepareBundleContent(SharedPreferences sharedPreferences, Float updatingProgress) {
        delete(getBundleDirectory());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private File getBundleDirectory() {
        return new File(context.getFilesDir(), BUNDLE_FOLDER_NAME);
    }

    /**
     * An asset path that lists children is a folder; one that lists none is a file.
     */
    private void copyAssets(AssetManager assets, String path, File destination) {
        try {
            String[] children = assets.list(path);
            if (children == null || children.length == 0) {
                copyAsset(assets, path, destination);
                return;
            }
            destination.mkdirs();
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(destination, child));
            }
        } catch (IOException e) {
            Log.severe(TAG, "Copying bundled asset " + path + " failed", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    private void copyAsset(AssetManager assets, String path, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
