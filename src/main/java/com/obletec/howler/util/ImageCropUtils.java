/*
 * Drives choosing and cropping a profile picture from an Activity. selectProfileImage offers the
 * camera or the gallery under PICK_IMAGE, and handlePickImage takes that result and starts a
 * square crop. handleCropResult, called for CROP_IMAGE, saves the cropped image as a JPEG and
 * remembers it as the avatar file. The camera writes to tmpFile, whose presence tells a capture
 * from a gallery pick. The context must be an Activity, because activities are started from it.
 */
package com.obletec.howler.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.obletec.howler.AppEnvironment;
import com.obletec.howler.R;
import com.obletec.howler.service.ExceptionLogger;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageCropUtils {

    private static final String TAG = "ImageCropUtils";
    /**
     * These are the request codes the host Activity matches in onActivityResult; CROP_IMAGE reuses
     * the crop library's own code.
     */
    public static final int PICK_IMAGE = 1;
    public static final int DONE_IMAGE_SELECT = 2;
    public static final int CROP_IMAGE = Crop.REQUEST_CROP;

    private final Context context;
    /**
     * This is where a camera capture is written; only the path is chosen here, and the file exists
     * once the camera saves to it.
     */
    private File tmpFile;
    /**
     * Holds the last saved crop; it stays null until a crop succeeds.
     */
    private File imageFile;

    public ImageCropUtils(Context context) {
        this.context = context;

        createTmpFile();
    }

    private void createTmpFile() {
        // The timestamp gives each instance, and each finished crop, a fresh name in external
        // storage.
        tmpFile = new File(Environment.getExternalStorageDirectory(),
                "hl-tmp-avatar" + new Date().getTime() + ".jpg");
    }

    public void selectProfileImage() {
        // A photo left by an earlier capture whose crop did not finish must not stand for this
        // choice.
        tmpFile.delete();

        // Try to use external apps such as Gallery, Google Photos.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        galleryIntent.setType("image/*");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));

        // The camera intent is the chooser's main target, and the gallery pick is added as an
        // extra choice.
        Intent chooserIntent = Intent.createChooser(cameraIntent, context.getString(R.string.select_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Intent[]{galleryIntent});

        ((Activity) context).startActivityForResult(chooserIntent, PICK_IMAGE);
    }

    public void cropImage(Uri uri) {
        assert (uri != null);
        // Every crop writes to the same cache file, overwriting the previous one.
        Uri destUri = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
        Crop.of(uri, destUri).asSquare().start((Activity) context);
    }

    public void handlePickImage(Intent data) {
        Uri imageUri = null;

        // A file at tmpFile means the camera just saved a photo, so it takes priority; otherwise
        // the gallery's Uri comes back in data.
        if (tmpFile.exists()) {
            imageUri = Uri.fromFile(tmpFile);
        }

        else if (data != null) {
            imageUri = data.getData();
        }

        else {
            Toast.makeText(context, R.string.cannot_crop, Toast.LENGTH_LONG)
                    .show();
        }

        if (imageUri != null) {
            cropImage(imageUri);
        }
    }

    /**
     * 处理裁剪结果
     *
     * @param data intent result
     * @return cropped bitmap
     */
    public Bitmap handleCropResult(Intent data) {
        Bitmap bitmap = null;
        try {
            Uri resultCropUri = Crop.getOutput(data);
            // The crop output is decoded through FileUtils.getImage, which also applies any EXIF
            // rotation.
            bitmap = FileUtils.getImage(resultCropUri.getPath());
            String imagePath = AppEnvironment.getAppEnvironment(context).getTempFolder()
                    + File.separator + "avatar-" + new Date().getTime() + ".jpg";

            // If decoding gave null, no file is written and imageFile becomes null.
            imageFile = saveCropImage(bitmap, imagePath);

            // create a new temporary file for next
            createTmpFile();

        } catch (IOException e) {
            Log.severe(TAG, "Failed to crop result", e);

            ExceptionLogger.getInstance().log(e);

            Toast.makeText(context, context.getString(R.string.cannot_save_image), Toast.LENGTH_SHORT).show();
            bitmap = null;
        }

        return bitmap;
    }


    public File saveCropImage(Bitmap finalBitmap, String imagePath) throws IOException {
        File file = null;
        // A null bitmap writes nothing and returns null; try-with-resources closes the stream even
        // when compress throws.
        if (finalBitmap != null) {
            file = new File(imagePath);
            try (FileOutputStream out = new FileOutputStream(file)) {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
        }

        return file;
    }

    public File getAvatarFile() {
        return imageFile;
    }

    public boolean isSelectedAvatar() {
        return imageFile != null;
    }
}
