/*
 * Helpers for image and recording files: they build timestamped paths for new recordings and
 * photos, derive the small-photo and access-token avatar URLs, and copy or save images. copyImage
 * is the main path. getImage decodes the file and turns it upright from its EXIF orientation,
 * resizeImage caps the longer side at 1920 pixels, and the result is written as JPEG.
 * ExifUtils.copyExif then carries the source metadata over, with the orientation and size tags
 * replaced. Failures are logged and reported through a false return rather than an exception.
 */
package com.obletec.howler.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.obletec.howler.auth.Session;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.SystemServiceProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * The folder is created on first use; if mkdirs fails, the error is only logged and the path
     * is still returned.
     */
    public static String generateRecordingFilePath(SystemServiceProvider systemServiceProvider) {
        String recordingFolder = systemServiceProvider.getAudioFilePath();

        File folderFile = new File(recordingFolder);
        if (!folderFile.exists()) {
            boolean mkdirSuccess = folderFile.mkdirs();
            if (!mkdirSuccess) {
                android.util.Log.e(TAG, "Create recording path failed: " + recordingFolder);
            }
        }

        // Names use the current time in milliseconds, so two calls in the same millisecond give
        // the same path.
        return recordingFolder + File.separator + new Date().getTime() + ".mp4";
    }

    public static String generatePhotoFilePath(Context context) {
        // Photos go in a photos subfolder under the app's private data directory.
        String rootDir = context.getApplicationInfo().dataDir;
        String photoFolder = rootDir + File.separator + "photos";

        File folderFile = new File(photoFolder);
        if (!folderFile.exists()) {
            boolean mkdirSuccess = folderFile.mkdirs();
            if (!mkdirSuccess) {
                android.util.Log.e(TAG, "Create photo path failed: " + photoFolder);
            }
        }

        return photoFolder + File.separator + new Date().getTime() + ".jpg";
    }

    public static String generateSmallPhoto(String sourceUrl) {
        String smallPhoto = sourceUrl;

        if (!TextUtils.isEmpty(sourceUrl)) {

            StringBuilder photoFile = new StringBuilder(sourceUrl);
            // Only the last dot is replaced, so "a/b.jpg" becomes "a/b_m.jpg"; null or empty input
            // is returned unchanged.
            photoFile.replace(sourceUrl.lastIndexOf("."),
                    sourceUrl.lastIndexOf(".") + 1, "_m.");
            smallPhoto = photoFile.toString();
        }

        return smallPhoto;
    }

    public static String getAvatarUrl(String picUrl, Session session) {
        // The session's access token is appended as a query parameter; an empty or null URL is
        // returned as is.
        return !TextUtils.isEmpty(picUrl) ? String.format("%s?access_token=%s", picUrl, session.getAccessToken()) : picUrl;
    }

    /**
     * 拷贝图片并自动生成缩略图
     *
     * @param srcPath  原图路径
     * @param destPath 拷贝路径
     * @return 是否拷贝成功
     */
    public boolean copyImage(String srcPath, String destPath) {
        boolean success = true;
        Bitmap bitmap;
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(destPath);

            bitmap = getImage(srcPath);
            if (bitmap == null) {
                // getImage returns null for files whose bounds cannot be read; this is turned into
                // an IOException so the shared catch reports it.
                throw new IOException("Not a decodable image: " + srcPath);
            }

            bitmap = resizeImage(bitmap, 1920);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            //更新照片头信息
            Map<String, String> customizeTags = new HashMap<String, String>();
            // getImage has already rotated the pixels, so the copy must declare normal orientation
            // or viewers would rotate it a second time. Width and length are set to the resized
            // size.
            customizeTags.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            customizeTags.put(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bitmap.getWidth()));
            customizeTags.put(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bitmap.getHeight()));

            ExifUtils.copyExif(srcPath, destPath, customizeTags);
        } catch (IOException | OutOfMemoryError e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(TAG, "Failed to copy image: ", e);
            success = false;
        } finally {
            // The stream, opened before decoding, is closed on every path, including when decoding
            // fails.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.severe(TAG, "Failed to copy image", e);
                    ExceptionLogger.getInstance().log(e);
                }
            }
        }

        return success;
    }

    private Bitmap resizeImage(Bitmap bitmap, int maxLength) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Only images with a side longer than maxLength are scaled, and the aspect ratio is kept:
        // 4000x3000 with 1920 gives height 1920*3000/4000 = 1440 and width 1920. Smaller images
        // are returned unchanged.
        if (height > maxLength || width > maxLength) {
            // 按比例缩放图片
            if (height > width) {
                width = maxLength * width / height;
                height = maxLength;
            } else {
                height = maxLength * height / width;
                width = maxLength;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return bitmap;
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory, then writes those bytes to fileName;
     * returns false on an IOException.
     */
    public boolean saveBitmap(Bitmap photo, String fileName) {
        // 字节数组输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean success = true;

        // 将位图压缩为jpg格式
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        File file = new File(fileName);

        FileOutputStream out = null;
        try {
            // FileOutputStream would also create the file, and it truncates an existing one.
            file.createNewFile();
            out = new FileOutputStream(file);
            out.write(baos.toByteArray());
        } catch (IOException e) {
            Log.severe(TAG, "Failed to save bitmap", e);
            ExceptionLogger.getInstance().log(e);
            success = false;
        }
        finally {
            // 关闭文件流
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.severe(TAG, "Failed to copy image", e);
                    ExceptionLogger.getInstance().log(e);
                }
            }
        }

        return success;
    }

    /**
     * Decodes in two passes: the first reads only the bounds to check that the file is an image,
     * and the second decodes the full-size pixels. The EXIF orientation is then applied.
     */
    public static Bitmap getImage(String pathName) throws IOException {
        Bitmap image = null;
        assert (pathName != null);
        InputStream in = new FileInputStream(pathName);

        // Decode the input stream into a bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapFactory.decodeStream(in, null, options);
        in.close();

        // BitmapFactory leaves -1 in outWidth and outHeight when it cannot decode the stream, and
        // in that case null is returned.
        if (options.outWidth != -1 && options.outHeight != -1) {
            final BitmapFactory.Options scalingOptions = new BitmapFactory.Options();
            scalingOptions.inJustDecodeBounds = false;
            scalingOptions.inDither = true;
            scalingOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            in = new FileInputStream(pathName);
            image = BitmapFactory.decodeStream(in, null, scalingOptions);
            in.close();

            final ExifInterface exif = new ExifInterface(pathName);
            final int rotation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations are handled; mirrored or other orientation values
            // leave the image as decoded.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    image = rotateImage(image, 90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    image = rotateImage(image, 180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    image = rotateImage(image, 270f);
                    break;
            }
        }

        return image;
    }

    /**
     * Returns a new, filtered bitmap rotated by degree; the source is not recycled here.
     */
    private static Bitmap rotateImage(Bitmap src, float degree) throws OutOfMemoryError {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // create new bitmap object
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                src.getHeight(), matrix, true);

        return bitmap;
    }
}
