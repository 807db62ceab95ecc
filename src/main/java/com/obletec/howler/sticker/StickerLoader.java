/*
 * Reads the sticker folders shipped in the app bundle into Sticker objects and copies their image
 * and audio files into the local caches. getStickers walks each subfolder of the stickers
 * directory, fills one Sticker from the folder's JSON file, then hands the folder's files to
 * cacheStickerAssets. Images go to imageCachePath, and audio goes to the path that the
 * RemoteAudioPlayerItem for that sticker chooses.
 */
package com.obletec.howler.sticker;

import com.google.common.io.Files;
import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.FileManager;
import com.obletec.howler.service.audio.RemoteAudioPlayerItem;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StickerLoader
 * Load stickers from local bundle and extract into local storage
 *
 */
public class StickerLoader {
    public static final String STICKER_FOLDER_NAME = "stickers";

    private final BundleLoader bundleLoader;
    private final RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;
    private final String imageCachePath;
    private final FileManager fileManager;

    public StickerLoader(BundleLoader bundleLoader, RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory, String imageCachePath, FileManager fileManager) {
        this.bundleLoader = bundleLoader;
        this.remoteAudioPlayerItemFactory = remoteAudioPlayerItemFactory;
        this.imageCachePath = imageCachePath;
        this.fileManager = fileManager;
    }

    /**
     * Get stickers from local bundle
     *
     * @return stickers found in the bundle
     */
    public List<Sticker> getStickers() {
        File stickerDirectory = bundleLoader.getDirectoryInBundle(STICKER_FOLDER_NAME);
        // listFiles returns null when the path is not a readable directory; that case and an empty
        // folder both give an empty list.
        File[] files = stickerDirectory.listFiles();
        List<Sticker> stickers = new ArrayList<>();

        if (files == null || files.length == 0) {
            return stickers;
        }

        try {
            for (File file : files) {
                // Loose files at the top level are skipped, because each subfolder is one sticker.
                if (!file.isDirectory()) {
                    continue;
                }

                Sticker sticker = new Sticker();
                File[] stickerFiles = file.listFiles();

                if (stickerFiles == null) {
                    continue;
                }

                for (File stickerFile : stickerFiles) {
                    // Extensions are compared ignoring case; if a folder holds several JSON files,
                    // each later one overwrites the fields set by the one before it.
                    if (Files.getFileExtension(stickerFile.getPath()).equalsIgnoreCase("json")) {
                        JSONObject stickerJson = new JSONObject(getFileContent(stickerFile));
                        // getString and getLong throw JSONException when a key is missing, which
                        // ends the whole scan through the RuntimeException below, so one bad file
                        // stops all stickers from loading.
                        sticker.setId(stickerJson.getString("id"));
                        sticker.setType(Sticker.Type.SYSTEM.getValue());
                        sticker.setName(stickerJson.getString("name"));
                        sticker.setAudioFilePath(stickerJson.getString("audio_url"));
                        sticker.setIconFilePath(stickerJson.getString("photo_url"));
                        sticker.setEmoji(stickerJson.getString("emoji"));
                        sticker.setCreatedTime(stickerJson.getLong("created_time"));
                        sticker.setModifiedTime(stickerJson.getLong("modified_time"));
                    }
                }

                // A folder without any JSON file still adds a Sticker, with its fields left unset.
                stickers.add(sticker);

                cacheStickerAssets(sticker, stickerFiles);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return stickers;
    }

    /**
     * Cache photo and audio files in cache path
     *
     * @param sticker
     * @param stickerFolderFiles
     */
    public void cacheStickerAssets(Sticker sticker, File[] stickerFolderFiles) {
        RemoteAudioPlayerItem remoteAudioPlayerItem = remoteAudioPlayerItemFactory.getRemoteItem(sticker);
        for (File assetFile : stickerFolderFiles) {
            String extension = Files.getFileExtension(assetFile.getPath());
            // Unlike the JSON check, these extensions must match exactly, so "PNG" or "MP3" files
            // fall to the default case and are not copied.
            switch (extension) {
                case "mp3":
                case "caf":
                case "mp4":
                    fileManager.copyFile(assetFile.getAbsolutePath(), remoteAudioPlayerItem.getLocalCachePath());
                    break;

                case "png":
                case "jpg":
                    // The target path is joined by plain concatenation, so imageCachePath must
                    // already end with a separator.
                    fileManager.copyFile(assetFile.getAbsolutePath(), imageCachePath + sticker.getCacheImageFileName());
                    break;
                default:
                    break;
            }

        }
    }

    private static String getFileContent(File file) {
        // Content read so far is returned even if reading fails part way
        StringBuilder stringBuilder = new StringBuilder();
        // Lines are joined without their line breaks, which suits JSON because newlines there are
        // only whitespace.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String readLine;
            //Check if the next line still have text
            while ((readLine = reader.readLine()) != null) {
                // add a line to the string builder
                stringBuilder.append(readLine);
            }
        } catch (IOException e) {
            //Cannot read the file
            Log.severe("StickerLoader", "Failed to load stickers from file: ", e);
            ExceptionLogger.getInstance().log(e);
        }
        return stringBuilder.toString();
    }
}
