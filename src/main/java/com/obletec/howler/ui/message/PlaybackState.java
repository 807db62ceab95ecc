package com.obletec.howler.ui.message;

import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletec.howler.R;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageVisitor;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.AudioPlayerOnProgressUpdateHandler;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItem;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.audio.Route;
import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.message.cell.AudioBubbleCell;
import com.obletec.howler.ui.widget.PhotoButton;
import com.obletec.howler.util.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackState extends ActivityState implements AudioPlayerOnProgressUpdateHandler, RemoteAudioPlayer.PlayerStateListener {
    private static final String TAG = "PlaybackState";

    protected final RemoteAudioPlayer remoteAudioPlayer;
    protected final AudioPlayer audioPlayer;
    private boolean coffeeModeEnabled;
    private boolean proximityEnabled;
    private boolean backToNormalWhenStopped = true;
    /**
     * 当前播放声音对应的消息
     */
    private Message currentMessage;
    private Timer dismissingPhotoTimer;
    private final RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;

    public PlaybackState(MessageActivity messageActivity, Message currentMessage, boolean coffeeModeEnabled, boolean proximityEnabled) {
        super(messageActivity);

        remoteAudioPlayer = messageActivity.getRemoteAudioPlayer();
        remoteAudioPlayerItemFactory = messageActivity.remoteAudioPlayerItemFactory;
        this.currentMessage = currentMessage;
        audioPlayer = remoteAudioPlayer.getAudioPlayer();
        this.coffeeModeEnabled = coffeeModeEnabled;
        this.proximityEnabled = proximityEnabled;
    }

    public void setCoffeeModeEnabled(boolean coffeeModeEnabled) {
        this.coffeeModeEnabled = coffeeModeEnabled;
    }

    @Override
    protected void onEnterState(OnStateChangeHandler stateChangeHandler) {
        if (getActivity().audioManager.isWiredHeadsetOn()) {
            getActivity().audioManager.setSpeakerphoneOn(false);
        } else {
            getActivity().audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioPlayer.setStreamType(AudioManager.STREAM_VOICE_CALL);
        }

        if (getActivity().roomManager.isRoomChallenge(getActivity().getRoom())) {
            EventTracker.getInstance().playMatch(currentMessage.getTo());
        }

        playMessage(currentMessage);
        remoteAudioPlayer.setOnProgressUpdateHandler(this);
        stateChangeHandler.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler stateChangeHandler) {
        MessageActivity activity = getActivity();
        if (!activity.audioManager.isWiredHeadsetOn()) {
            activity.audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // 退出状态是关闭图片
        activity.closePhotoMessageDetail();

        // 退出播放状态时移除监听器并停止播放
        remoteAudioPlayer.removeStateListener(this);
        remoteAudioPlayer.setOnProgressUpdateHandler(null);
        remoteAudioPlayer.stop();
        cancelShowPhotoCountdown();
        stateChangeHandler.onStateCompleted(this);
    }

    /**
     * 播放完消息之后，此方法决定下一条播放声音
     */
    final void determineNextAudioOrBackToNormal() {
        MessageActivity activity = getActivity();
        if (coffeeModeEnabled) {
            Message oldestUnread = getActivity().getOldestUnreadMessage(currentMessage.getCreatedTime());
            Message headMessage = getActivity().getNextMessage(currentMessage.getCreatedTime());
            if (headMessage instanceof TextMessage && !headMessage.isMyMessage(activity.getMe())) {
                activity.goToNormalState();
                activity.scrollToMessage(headMessage);
            } else if (oldestUnread != null) {
                playMessage(oldestUnread);
            } else {
                activity.goToWaitingMessageState();
                activity.soundMedia.play(SoundMedia.Type.MESSAGE_END);
            }
        } else if (backToNormalWhenStopped) {
            activity.goToNormalState();
        }
    }

    private void playMessage(final Message message) {
        getActivity().notifyMessageUpdate(currentMessage);
        if (remoteAudioPlayer.getCurrentState() != RemoteAudioPlayer.PlayerState.STOPPED) {
            remoteAudioPlayer.removeStateListener(this);
            remoteAudioPlayer.stop();
        }
        currentMessage = message;
        currentMessage.acceptVisitor(new MessageVisitor() {
            @Override
            public Object processAudioMessage(AudioMessage audioMessage) {
                startPlayback();
                getActivity().closePhotoMessageDetail();
                return null;
            }

            @Override
            public Object processPhotoMessage(PhotoMessage photoMessage) {
                getActivity().soundMedia.play(SoundMedia.Type.OPEN_PHOTO);
                EventTracker.getInstance().viewPhoto(photoMessage.hasAudio());
                getActivity().showPhotoMessageDetail(photoMessage);
                return null;
            }

            @Override
            public Object processTextMessage(TextMessage textMessage) {

                determineNextAudioOrBackToNormal();
                return null;
            }

            @Override
            public Object processStickerMessage(StickerMessage stickerMessage) {
                startPlayback();
                getActivity().closePhotoMessageDetail();
                return null;
            }
        });
    }

    private void startPlayback() {
        if (remoteAudioPlayer.getCurrentState() != RemoteAudioPlayer.PlayerState.STOPPED) {
            remoteAudioPlayer.removeStateListener(this);
            remoteAudioPlayer.stop();
        }
        getActivity().scrollToMessage(currentMessage);
        if (currentMessage.hasAudio()) {
            remoteAudioPlayer.addStateListener(this);
            boolean fastPlayback = getActivity().sharedPreferences.getBoolean(SharedPreferences.PREF_FAST_PLAYBACK);
            EventTracker.getInstance().listen(currentMessage, coffeeModeEnabled, proximityEnabled, fastPlayback);
            RemoteAudioPlayerItem remoteItem = remoteAudioPlayerItemFactory.getRemoteItem(currentMessage);
            if (remoteItem == null) {
                getActivity().goToNormalState();
            } else {
                remoteAudioPlayer.play(remoteItem, fastPlayback ? RemoteAudioPlayer.PlaybackSpeed.Fast : RemoteAudioPlayer.PlaybackSpeed.Normal);
                if (!getActivity().audioManager.isWiredHeadsetOn()) {
                    audioPlayer.setRoute(proximityEnabled ? Route.RECEIVER : Route.SPEAKER);
                }
            }
        } else if (coffeeModeEnabled) {
            getActivity().getMessageManager().markMessageRead(currentMessage);
            cancelShowPhotoCountdown();
            dismissingPhotoTimer = new Timer();
            dismissingPhotoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(() -> determineNextAudioOrBackToNormal());
                }
            }, 3000);
        }
    }

    @Override
    void onGainAudioFocus() {

    }

    @Override
    void onLossAudioFocus() {
        getActivity().goToNormalState();
    }

    @Override
    public void onMessageClick(Message message) {
        if (currentMessage.getEntityId() != null && message.getEntityId() != null && currentMessage.getEntityId().equals(message.getEntityId())) {
            // 如过是当前播放的消息，则应该暂停，继续播放
            if (audioPlayer.isPlaying()) {   // pause
                remoteAudioPlayer.pause();
            } else if (audioPlayer.isPausing()) { // resume
                remoteAudioPlayer.resume();
            } else {
                startPlayback();
            }
        } else {
            coffeeModeEnabled = !message.isRead();
            playMessage(message);
        }
    }

    @Override
    public void proximityStateChanged(final boolean proximityEnabled) {
        this.proximityEnabled = proximityEnabled;
        getActivity().displayBlackScreen(proximityEnabled);
        changeRoute(proximityEnabled);
    }

    private void changeRoute(boolean proximityEnabled) {
        if (proximityEnabled) {
            audioPlayer.setRoute(Route.RECEIVER);
            if (audioPlayer.isPausing()) {
                remoteAudioPlayer.resume();
            }
        } else {
            audioPlayer.setRoute(Route.SPEAKER);
            if (audioPlayer.isPlaying()) {
                remoteAudioPlayer.pause();
            } else {
                getActivity().goToNormalState();
            }
        }
    }

    @Override
    public void onStateChanged(RemoteAudioPlayer.PlayerState playerState) {
        switch (playerState) {
            case PLAYING:
                if (!currentMessage.isRead()) {
                    getActivity().getMessageManager().markMessageRead(currentMessage);
                }
                break;
            case ERROR:
                Toast.makeText(getActivity(), R.string.cant_play_temporarily, Toast.LENGTH_SHORT).show();
                getActivity().goToNormalState();
                break;
            case STOPPED:
                determineNextAudioOrBackToNormal();
                break;
        }
        getActivity().notifyMessageUpdate(currentMessage);
        updatePlayButton();
    }

    @Override
    void onRecyclerViewScrolled() {
        if (remoteAudioPlayer.getCurrentState() == RemoteAudioPlayer.PlayerState.PLAYING) {
            remoteAudioPlayer.pause();
        }
    }

    @Override
    public void onPhotoButtonClicked(PhotoButton photoButton) {
        getActivity().goToPhotoState(false);
    }

    @Override
    public void recordButtonTouched() {
        getActivity().goToRecordingState(false, false);
    }

    @Override
    public String toString() {
        return "PlaybackState coffee mode:" + coffeeModeEnabled + " proximity:" + proximityEnabled;
    }

    @Override
    public void updateMessageViewHolder(
            final MessageRecyclerAdapter.ViewHolder viewHolder,
            final Message message
    ) {
        if (currentMessage.getEntityId() != null && message.getEntityId() != null && currentMessage.getEntityId().equals(message.getEntityId())) {
            message.acceptVisitor(new MessageVisitor() {
                @Override
                public Object processAudioMessage(AudioMessage audioMessage) {
                    AudioBubbleCell audioBubbleCell = (AudioBubbleCell) viewHolder.messageBubbleCell;
                    final ImageView audioControlImageView = audioBubbleCell.audioControlImageView;
                    final ProgressBar loadingProgressBar = audioBubbleCell.loadingProgressBar;
                    switch (remoteAudioPlayer.getCurrentState()) {
                        case PLAYING:
                            loadingProgressBar.setVisibility(View.INVISIBLE);
                            audioControlImageView.setVisibility(View.VISIBLE);
                            audioControlImageView.setImageResource(android.R.drawable.ic_media_pause);

                            break;
                        case DOWNLOADING:
                            loadingProgressBar.setVisibility(View.VISIBLE);
                            audioControlImageView.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            loadingProgressBar.setVisibility(View.INVISIBLE);
                            audioControlImageView.setVisibility(View.VISIBLE);
                            audioControlImageView.setImageResource(android.R.drawable.ic_media_play);
                            break;
                    }
                    updateMessageProgress(viewHolder, audioMessage);
                    return null;
                }

                @Override
                public Object processPhotoMessage(PhotoMessage photoMessage) {
                    return null;
                }

                @Override
                public Object processTextMessage(TextMessage textMessage) {
                    return null;
                }

                @Override
                public Object processStickerMessage(StickerMessage stickerMessage) {
                    return null;
                }
            });
        }
    }

    private void updateMessageProgress(final MessageRecyclerAdapter.ViewHolder viewHolder, AudioMessage audioMessage) {
        float progress = remoteAudioPlayer.getProgress();
        AudioBubbleCell audioBubbleCell = (AudioBubbleCell) viewHolder.messageBubbleCell;
        final View progressView = audioBubbleCell.progressView;
        final TextView durationTextView = audioBubbleCell.durationTextView;

        final ViewGroup parentView = (ViewGroup) progressView.getParent();
        int progressWidth = Math.round(parentView.getWidth() * progress);
        int maxProgressSec = (int) (audioMessage.getDuration() / 1000);
        int progressSec = Math.round(maxProgressSec * progress);
        String progressText = String.format(" %s / %s", TimeUtils.secondsToDurationTimeFormat(progressSec), TimeUtils.secondsToDurationTimeFormat(maxProgressSec));
        if (progressView.getAlpha() == 0.0f) {
            progressView.setAlpha(1.0f);
        }
        progressView.setLayoutParams(new RelativeLayout.LayoutParams(progressWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
        if (progress >= 1.0f) {
            progressText = TimeUtils.secondsToDurationTimeFormat(Math.round((int) (audioMessage.getDuration().longValue() / 1000L)));
            durationTextView.setText(progressText);
            progressView.animate().alpha(0.0f);
        } else {
            durationTextView.setText(progressText);
        }
    }

    protected void setCurrentMessage(Message message) {
        currentMessage = message;
    }

    @Override
    public void onPlayButtonClick(PhotoMessage photoMessage) {
        super.onPlayButtonClick(photoMessage);
        if (currentMessage.equals(photoMessage)) {
            switch (remoteAudioPlayer.getCurrentState()) {
                case STOPPED:
                    startPlayback();
                    break;
                case PAUSING:
                    remoteAudioPlayer.resume();
                    break;
                default:
                    remoteAudioPlayer.pause();
                    break;
            }
        } else {
            setCurrentMessage(photoMessage);
            startPlayback();
        }
    }

    private void updatePlayButton() {
        PhotoDetailFragment fragment = (PhotoDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG);
        if (fragment != null) {
            boolean isPlaying = remoteAudioPlayer.getCurrentState() == RemoteAudioPlayer.PlayerState.PLAYING;
            fragment.setControlState(isPlaying);
        }
    }

    @Override
    public void onImageLoaded(PhotoMessage photoMessage) {
        super.onImageLoaded(photoMessage);
        onPlayButtonClick(photoMessage);
    }


    @Override
    public void onPlayProgressUpdate(float currentProgress) {
        getActivity().onPlaybackProgressUpdated(currentMessage, currentProgress);
    }

    @Override
    public void onImageViewPagerDragging() {
        super.onImageViewPagerDragging();
        if (remoteAudioPlayer.getCurrentState() == RemoteAudioPlayer.PlayerState.PLAYING) {
            remoteAudioPlayer.pause();
        }
        cancelShowPhotoCountdown();
    }

    private void cancelShowPhotoCountdown() {
        if (dismissingPhotoTimer != null) {
            dismissingPhotoTimer.cancel();
            dismissingPhotoTimer.purge();
            dismissingPhotoTimer = null;
        }
    }

    @Override
    public void onImageViewerToggleFullScreen() {
        super.onImageViewerToggleFullScreen();
        cancelShowPhotoCountdown();
        coffeeModeEnabled = false;
        backToNormalWhenStopped = false;
    }

    @Override
    public void shouldGoToNormalState() {
        getActivity().goToNormalState();
    }

    @Override
    public void onBackPressed() {
        if (audioPlayer.isPlaying()) {
            getActivity().goToNormalState();
        } else {
            super.onBackPressed();
        }
    }
}
