/*
 * Lays out the app's working directories under the application data directory and makes sure they
 * exist. Construction derives downloads, recordings and tmp from the data root, with audio and
 * profile_image nested inside downloads, then creates them. getDownloadedAudioFolder builds and
 * creates a per-URL subfolder of audio.
 */
package com.obletec.howler;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppEnvironment {
	private static final String AUDIO = "audio";

	private static final String RECORDINGS = "recordings";

	private static final String DOWNLOADS = "downloads";

	private static final String TEMP = "tmp";

	private static final String PROFILE_IMAGE = "profile_image";

	private final Context mContext;

	private final String mDownloadDir;

	private final String mRecordingDir;

	private final String mTempDir;

	private final String mAudioDir;

	private final String mProfileImageDir;

	/**
	 * Each call builds a fresh instance from the application context, so the directory checks run
	 * again every time.
	 */
	public static AppEnvironment getAppEnvironment(Context context) {
		return new AppEnvironment(context.getApplicationContext());
	}

	private AppEnvironment(Context context) {
		mContext = context;
		String rootDir = mContext.getApplicationInfo().dataDir;
		mDownloadDir = rootDir + File.separator + DOWNLOADS;
		mRecordingDir = rootDir + File.separator + RECORDINGS;
		mTempDir = rootDir + File.separator + TEMP;
		mAudioDir = mDownloadDir + File.separator + AUDIO;
		mProfileImageDir = mDownloadDir + File.separator + PROFILE_IMAGE;
		createDirs();
	}

	/**
	 * Downloads is created before audio and profile_image because mkdir makes only the last path
	 * element and needs its parent to exist; existing directories are left alone.
	 */
	private void createDirs() {
		File dir = new File(mDownloadDir);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}

		dir = new File(mRecordingDir);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}

		dir = new File(mTempDir);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
		
		dir = new File(mAudioDir);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}

		dir = new File(mProfileImageDir);
		if (!dir.isDirectory()) {
			dir.mkdir();
		} 
	}

	public String getAudioFolder() {
		return mAudioDir;
	}

	public String getProfileImageFolder() {
		return mProfileImageDir;
	}

	/**
	 * Takes the last two /word/word segments of an http or https URL as group and name: a URL
	 * ending in /news/clip.mp3 yields audio/news/clip, made with any missing parents. Without a
	 * match the whole input, cut before its first dot, is the name.
	 */
	public String getDownloadedAudioFolder(String url) {
		String groupName = "";
		Pattern p = Pattern.compile("https?://\\S+/(\\w+)/(\\w+)");
		Matcher m = p.matcher(url);
		if (m.find()) {
			groupName = m.group(1);
			url = m.group(2);
		}
		// use the file name up to its first dot as the folder name
		String userFolderName = url;
		int index = userFolderName.indexOf(".");
		if (index > 0){
			userFolderName = userFolderName.substring(0, index);
		}
		String folder = getAudioFolder() + File.separator + groupName + File.separator +userFolderName;
		File f = new File(folder);
		if(!f.isDirectory()){
			f.mkdirs();
		}	
		return folder;
	}
	
	public String getRecordingFolder() {
		return mRecordingDir;
	}
	
	public String getTempFolder() {
		return mTempDir;
	}
	
	/**
	 * True when the build flavor name contains production anywhere in it.
	 */
	public static boolean isProductionBuild(){
		return BuildConfig.FLAVOR.contains("production");
	}
}
