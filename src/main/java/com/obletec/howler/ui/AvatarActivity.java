/*
 * Shows a blurred version of the image whose path arrives in the intent extras. On confirm it
 * overwrites that file with the blurred bitmap and uploads it as the user's avatar. The activity
 * finishes with RESULT_OK after a successful upload, and with RESULT_CANCELED when the user
 * navigates up.
 */
package com.obletec.howler.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.GaussianBlur;

import java.io.File;

import roboguice.inject.InjectView;

public class AvatarActivity extends BaseActivity {

    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.avatar_image_view)
    ImageView avatarImageView;
    @InjectView(R.id.confirm_button)
    Button confirmButton;

    @Inject FileUtils fileUtils;
    @Inject Me me;

    private static final String TAG = "AvatarActivity";
    public static final String BUNDLE_KEY_AVATAR_PATH = "AVATAR";

    private Bitmap avatarImage;
    private String avatarFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_avatar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.profile_activity_title));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The caller must supply the image path under BUNDLE_KEY_AVATAR_PATH in the intent extras.
        avatarFilePath = getIntent().getExtras().getString(BUNDLE_KEY_AVATAR_PATH);
        Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarFilePath);

        GaussianBlur gaussian = new GaussianBlur(this);
        gaussian.setMaxImageSize(128);
        gaussian.setRadius(8);
        // The blurred bitmap is kept in a field because confirm saves and uploads this image, not
        // the original decode.
        avatarImage = gaussian.render(avatarBitmap, true);

        avatarImageView.setImageBitmap(avatarImage);

        confirmButton.setOnClickListener((v) -> uploadAvatar());
    }

    private void uploadAvatar() {
        showProcessing(false);
        // Saving overwrites the source file, so the upload sends the blurred image. If saving
        // fails, nothing is uploaded and an error dialog is shown.
        if (fileUtils.saveBitmap(avatarImage, avatarFilePath)) {
            me.uploadAvatar(new File(avatarFilePath), (error, myId) -> {
                // The dialog is hidden before either outcome is handled, so it never stays open
                // after the callback.
                hideProcessingDialog();
                if (error == null) {
                    setResult(RESULT_OK);
                    finish();
                }else {
                    showErrorDialog(getString(R.string.fail_to_update_me));
                }
            });
        }else {
            hideProcessingDialog();
            showErrorDialog(getString(R.string.cannot_save_image));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The file is only rewritten on confirm, so leaving here leaves it unchanged.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
