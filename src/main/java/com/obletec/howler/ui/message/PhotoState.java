/*
 * Runs the photo-message flow of the message screen: on entry it shows the recording panel in a
 * prepare mode and lets the user either pick an image from the gallery or take one with an
 * embedded camera fragment. Both paths end in displayPhotoPreview, which records the chosen file
 * path and turns the photo button into a record button so a voice clip can be attached. The photo
 * button's state decides what each click does, moving from taking a photo to recording to sending.
 * Sending copies the photo into an app-private photos folder on the given executor, stopping any
 * active recording first, and then passes the copy and optional audio to the activity.
 */
package com.obletec.howler.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obletec.howler.R;
import com.obletec.howler.room.Room;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.ui.lesson.PhotoAttachAudioLesson;
import com.obletec.howler.ui.widget.CustomCameraFragment;
import com.obletec.howler.ui.widget.OnPhotoSourceSelectedListener;
import com.obletec.howler.ui.widget.PhotoButton;
import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.util.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * One state of the message activity's state machine; it is also the camera fragment's listener, so
 * a saved picture comes back through onPhotoSaved.
 */
public class PhotoState extends RecordingPanelState implements CustomCameraFragment.CustomCameraFragmentListener {
    public static final String TAG = "PhotoState";
    /**
     * Passed to startActivityForResult in selectImage and checked in onActivityResult, so only the
     * gallery picker's result is handled here.
     */
    private static final int RESULT_LOAD_IMAGE = 12345;
    /**
     * A recording must be strictly longer than this to be sent: 1000 ms sends the photo alone,
     * 1001 ms sends it with audio.
     */
    private static final int MINIMUM_RECORDING_DURATION = 1000;

    /**
     * Read in displayPhotoPreview; the lesson starts at most once per state instance because
     * photoAttachAudioLesson is non-null afterwards.
     */
    private boolean shouldStartAttachAudioLesson = false;
    private final AudioRecorder audioRecorder;
    private final Button sendButton;
    private final PhotoButton photoButton;
    private ImageButton switchCameraButton;
    /**
     * Replaced by a new fragment on every setUpCameraFragment call, including camera switches; it
     * stays null until takePhoto runs, yet switch-camera and TAKE_PHOTO clicks dereference it.
     */
    CustomCameraFragment cameraFragment;
    private final boolean backToWaitingNewMessageWhenFinished;
    /**
     * Source file that SendMessageTask copies; first set to a generated path when the camera is
     * set up, then overwritten by displayPhotoPreview with the saved or picked path.
     */
    private String photoPath;
    /**
     * Set when recording starts and read later in SendMessageTask.onPostExecute as the audio file
     * to send.
     */
    private String recordingFilePath;
    private final String photoFolder;
    /**
     * Set by startRecording and never cleared here; it decides whether a send must stop the
     * recorder first and whether shouldGoToNormalState leaves the state.
     */
    private boolean hasAudio;
    private PhotoAttachAudioLesson photoAttachAudioLesson;
    private Executor executor;

    public PhotoState(MessageActivity messageActivity,
                      boolean backToWaitingNewMessageWhenFinished,
                      Executor executor) {
        super(messageActivity);
        audioRecorder = messageActivity.getAudioRecorder();
        sendButton = messageActivity.sendButton;
        photoButton = messageActivity.photoButton;
        switchCameraButton = messageActivity.switchCameraButton;
        this.executor = executor;
        this.backToWaitingNewMessageWhenFinished = backToWaitingNewMessageWhenFinished;
        // The photos folder lives under the app's data directory; a failed mkdirs is only logged,
        // so a later copy into it can fail and then nothing is sent.
        String rootDir = messageActivity.getApplicationInfo().dataDir;
        photoFolder = rootDir + File.separator + "photos";
        File folder = new File(photoFolder);
        if (!folder.exists()) {
            boolean create_result = folder.mkdirs();
            if (!create_result) {
                Log.e(TAG, "Create photos folder failed: " + photoFolder);
            }
        }
        // Registered once in the constructor, so the panel's attach-voice button starts recording
        // even before the photo button reaches its RECORD state.
        getRecordingPanel().getAttachVoiceButton().setOnClickListener(v -> startRecording());
    }

    @Override
    protected void onEnterState(ActivityState.OnStateChangeHandler handler) {
        getActivity().getSendTextButton().setVisibility(View.GONE);
        getActivity().showPhotoButtonOnlyInCenter();
        photoButton.setState(PhotoButton.State.SELECTING_PHOTO_SOURCE);
        // Send stays hidden until a photo is chosen; displayPhotoPreview makes it visible.
        showRecordingPanel();
        sendButton.setVisibility(View.INVISIBLE);
        getRecordingPanel().setMode(RecordingPanel.Mode.PREPARE_PHOTO);
        // Gallery selection opens the picker, any other source opens the back camera.
        getRecordingPanel().setOnPhotoSourceSelectedListener(source -> {
            if (source == OnPhotoSourceSelectedListener.Source.CAMERA_ROLL) {
                selectImage();
                getActivity().sendButton.setVisibility(View.INVISIBLE);
            } else {
                takePhoto(false);
            }
        });
        // The handler is told synchronously that entry is complete; the picker and camera work
        // continue afterwards.
        handler.onStateCompleted(this);
    }

    public void setShouldStartAttachAudioLesson(boolean shouldStartAttachAudioLesson) {
        this.shouldStartAttachAudioLesson = shouldStartAttachAudioLesson;
    }

    public void takePhoto(boolean useFrontCamera) {
        // The switch-camera button is shown only when some camera faces the front.
        if (hasFrontCamera()) {
            getActivity().switchCameraButton.setVisibility(View.VISIBLE);
        }
        EventTracker.getInstance().takePhoto();
        getRecordingPanel().setMode(RecordingPanel.Mode.TAKING_PHOTO);
        photoButton.setState(PhotoButton.State.TAKE_PHOTO);
        setUpCameraFragment(useFrontCamera);
    }

    /**
     * Each call builds a fresh fragment and a fresh target path; replace in the container drops
     * the previous fragment. The reference size is the bubble frame's current width and height,
     * which are 0 if it has not been laid out yet.
     */
    private void setUpCameraFragment(boolean useFrontCamera) {
        cameraFragment = new CustomCameraFragment();
        photoPath = FileUtils.generatePhotoFilePath(getActivity());

        CustomCameraFragment.Size refPictureFrameSize = new CustomCameraFragment.Size(getRecordingPanel().getBubbleFrameLayout().getWidth(),
                getRecordingPanel().getBubbleFrameLayout().getHeight());
        cameraFragment.setRefPictureFrameSize(refPictureFrameSize);
        cameraFragment.setPhotoPath(photoPath);
        cameraFragment.setUseFrontCamera(useFrontCamera);
        cameraFragment.setListener(this);
        getActivity().getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.camera_preview_container, cameraFragment)
                .commit();

        // The fragment's view exists only after the transaction commits and layout runs, so this
        // waits for the first layout where it is non-null, wires tap-to-focus, focuses once, and
        // removes itself so later layouts do nothing. It reads the cameraFragment field at layout
        // time, so it acts on the newest fragment.
        getActivity().cameraPreviewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (cameraFragment.getView() != null) {
                    cameraFragment.getView().setOnClickListener(v -> cameraFragment.autoFocus());
                    cameraFragment.autoFocus();
                    getActivity().cameraPreviewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Walks every camera index and returns on the first front-facing one; a device with zero
     * cameras gives false.
     */
    private boolean hasFrontCamera() {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras > 0) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        }
        return false;
    }

    public void selectImage() {
        EventTracker.getInstance().selectPhoto();
        // The chosen image returns through the activity to onActivityResult under
        // RESULT_LOAD_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(intent, RESULT_LOAD_IMAGE);
    }

    /**
     * Tears down what entry and recording set up; an ongoing recording is stopped with an empty
     * callback, so no message is sent from it here.
     */
    @Override
    protected void onLeaveState(ActivityState.OnStateChangeHandler handler) {
        getActivity().getSendTextButton().setVisibility(View.VISIBLE);
        if (cameraFragment != null) {
            getActivity().getFragmentManager()
                    .beginTransaction()
                    .remove(cameraFragment)
                    .commit();
        }
        photoButton.setState(PhotoButton.State.NORMAL);
        getActivity().updateUIForConnectionStatus();
        hideRecordingPanel();

        if (audioRecorder.getState() == AudioRecorderState.Recording) {
            getActivity().audioPlayer.stop();
            audioRecorder.stop(recorder -> {
            });
        }
        audioRecorder.setOnProgressUpdateHandler(null);
        handler.onStateCompleted(this);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the normal state, unlike cancel, which honours
        // backToWaitingNewMessageWhenFinished.
        getActivity().goToNormalState();
    }

    @Override
    void onCancelButtonClick() {
        leaveState();
    }

    /**
     * The copy's name is the current time in milliseconds plus .jpg inside the photos folder.
     */
    @Override
    void onSendButtonClick() {
        // pass message to the activity and leave this state
        String sentPhotoPath = photoFolder + File.separator + new Date().getTime() + ".jpg";
        // Read before stopping, so it is the recorder's position at the moment of the click.
        int durationMs = audioRecorder.getCurrentPositionMs();
        // When recording, the send task starts only in the stop callback so the audio file is
        // complete first. leaveState then runs at once without waiting for the task.
        if (hasAudio && audioRecorder.getState() == AudioRecorderState.Recording) {
            getActivity().audioPlayer.stop();
            audioRecorder.stop(recorder -> new SendMessageTask(getActivity().getRoom(), durationMs).
                    executeOnExecutor(executor, sentPhotoPath));
        } else {
            new SendMessageTask(getActivity().getRoom(), durationMs).
                    executeOnExecutor(executor, sentPhotoPath);
        }
        leaveState();
    }

    @Override
    void onSwitchCameraButtonClick() {
        super.onSwitchCameraButtonClick();

        // Camera id 0 switches to the front camera; any other id switches back to the back camera.
        int cameraId = cameraFragment.getCameraHost().getCameraId();
        switch (cameraId) {
            case 0:
                setUpCameraFragment(true);
                break;
            default:
                setUpCameraFragment(false);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data is ignored silently; only an OK result from the picker
        // is handled.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            // The DATA column holds a file system path, which copyImage later reads.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // This local variable shadows the photoPath field. The field is only updated
                // through displayPhotoPreview. No row or no DATA column gives null.
                String photoPath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (photoPath != null) {
                    displayPhotoPreview(photoPath);
                    return;
                }
            }
            // The toast is shown when the query returns no cursor, no row, no DATA column or a null path.
            Toast.makeText(getActivity(), R.string.cannot_save_image, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Shared end of both the camera and gallery paths; it stores the path that SendMessageTask
     * copies.
     */
    public void displayPhotoPreview(String photoPath) {
        this.photoPath = photoPath;
        photoButton.setState(PhotoButton.State.RECORD);
        getRecordingPanel().setMode(RecordingPanel.Mode.REVIEW_PHOTO);
        getRecordingPanel().setSelectedPhotoPath(photoPath);
        sendButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.GONE);
        if (shouldStartAttachAudioLesson && photoAttachAudioLesson == null) {
            photoAttachAudioLesson = new PhotoAttachAudioLesson(this,
                    getActivity().getSharedPreferences(),
                    getActivity());
            photoAttachAudioLesson.start();

        }
    }

    @Override
    public void onPhotoButtonClicked(PhotoButton photoButton) {
        Log.d(TAG, "On photo button clicked");
        // TAKE_PHOTO disables the photo and switch buttons until onPhotoSaved re-enables them;
        // RECORDING sends; other states do nothing.
        switch (photoButton.getState()) {
            case TAKE_PHOTO:
                cameraFragment.takePictureAfterAutoFocus();
                photoButton.setEnabled(false);
                switchCameraButton.setEnabled(false);
                break;
            case RECORD:
                startRecording();
                break;
            case RECORDING:
                onSendButtonClick();
                break;
        }
    }

    public void startRecording() {
        // Set before starting so that a send stops the recorder and shouldGoToNormalState can
        // leave.
        hasAudio = true;
        EventTracker.getInstance().attachAudio();
        Log.d(TAG, "Start recording");
        getRecordingPanel().setServiceProvider(new RecordingPanel.ServiceProvider() {
            @Override
            public AudioManager getAudioManager() {
                return getActivity().audioManager;
            }

            @Override
            public AudioRecorder getAudioRecorder() {
                return audioRecorder;
            }

            @Override
            public RemoteAudioPlayerItemFactory getRemoteAudioPlayerItemFactory() {
                return getActivity().remoteAudioPlayerItemFactory;
            }

            @Override
            public RemoteAudioPlayer getRemoteAudioPlayer() {
                return getActivity().remoteAudioPlayer;
            }
        });
        // The panel's progress display is bounded by the recorder's own maximum.
        getRecordingPanel().setMaxDuration(audioRecorder.getMaxDurationMs());
        getRecordingPanel().setMode(RecordingPanel.Mode.RECORDING);
        photoButton.setState(PhotoButton.State.RECORDING);
        recordingFilePath = FileUtils.generateRecordingFilePath(getActivity().systemServiceProvider);
        audioRecorder.start(recordingFilePath);
        // Reaching the maximum only stops the audio player; the state stays, so the user still
        // sends or cancels.
        audioRecorder.setOnMaxDurationReachedHandler(recorder -> {
            getActivity().audioPlayer.stop();
        });
        // The progress value is ignored; the position is read from the recorder and applied on the
        // UI thread handler.
        getRecordingPanel().setOnProgressUpdateHandler(progress -> getActivity().getUIThreadHandler().post(() -> photoButton.setCurrentPositionMs(audioRecorder.getCurrentPositionMs())));
    }

    @Override
    public String toString() {
        return PhotoState.TAG;
    }

    /**
     * Leaving goes to the waiting-message state or the normal state, chosen once at construction.
     */
    private void leaveState() {
        if (backToWaitingNewMessageWhenFinished) {
            getActivity().goToWaitingMessageState();
        } else {
            getActivity().goToNormalState();
        }
    }

    @Override
    public void onPhotoSaved(String photoPath) {
        // Re-enables the buttons that a TAKE_PHOTO click disabled before the preview is shown.
        switchCameraButton.setEnabled(true);
        photoButton.setEnabled(true);
        displayPhotoPreview(photoPath);
    }

    @Override
    public void shouldGoToNormalState() {
        // Requests to return to normal are acted on only after recording has started; before that
        // they are ignored.
        if (hasAudio) {
            getActivity().goToNormalState();
        }
    }

    /**
     * Takes the destination path as its first argument, copies the photo there in the background
     * and returns that path, or null on failure or no argument.
     */
    private class SendMessageTask extends AsyncTask<String, Void, String> {
        final Room room;
        final long recordingDurationMs;

        public SendMessageTask(Room room, long recordingDurationMs) {
            this.room = room;
            this.recordingDurationMs = recordingDurationMs;
        }

        @Override
        protected String doInBackground(String... strings) {
            String outputPhotoPath = null;
            if (strings.length > 0) {
                outputPhotoPath = strings[0];
                // Reads the outer photoPath field when the task runs, not a value captured at send
                // time.
                boolean result = getActivity().getFileUtils().copyImage(photoPath, outputPhotoPath);
                if (!result) {
                    outputPhotoPath = null;
                }
            }
            return outputPhotoPath;
        }

        @Override
        protected void onPostExecute(String outputPhotoPath) {
            super.onPostExecute(outputPhotoPath);
            // A null or empty result means the copy failed; nothing is sent and the user is not
            // told.
            if (!TextUtils.isEmpty(outputPhotoPath)) {
                MessageActivity activity = getActivity();
                // Example: a 2500 ms recording sends the audio file with its duration; 800 ms
                // sends the photo with no audio and duration 0.
                if (recordingDurationMs > MINIMUM_RECORDING_DURATION) {
                    activity.sendPhotoMessage(room, outputPhotoPath, recordingFilePath, recordingDurationMs);
                } else {
                    // There is an audio panel shown, but no actual audio recorded. For this case,
                    // we act the same as only sending a photo without audio attachment
                    activity.sendPhotoMessage(room, outputPhotoPath, null, 0);
                }
            }
        }
    }
}
