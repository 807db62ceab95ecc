/*
 * Plays audio from a remote URL by making sure a local cached copy exists, downloading it through
 * the HTTP client when missing, then handing the local path to the wrapped AudioPlayer. The
 * constructor registers this object as that player's listener, so end, progress and error events
 * from the player feed back into its own state and progress. Every state change goes through
 * setCurrentState, which notifies state listeners synchronously, while progress updates are posted
 * through the main handler. Running downloads are tracked by item tag, so play and cache share one
 * job per tag.
 */
package com.obletec.howler.service.audio;

import com.obletec.howler.service.FileManager;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RemoteAudioPlayer implements AudioPlayerListener
{


    private final AudioPlayer audioPlayer;

    private final HttpClient httpClient;

    private final FileManager fileManager;

    private final Handler mainHandler;

    /**
     * Running downloads keyed by item tag; downloadItem adds each entry and the job's response
     * handler removes it, whether the download succeeded or failed.
     */
    private final Map<Object, HttpClient.DownloadJob> downloadJobMap = new HashMap<>();

    /**
     * Copy-on-write, so a listener may add or remove listeners while setCurrentState is iterating
     * without a ConcurrentModificationException.
     */
    private final Set<PlayerStateListener> playerStateListenerSet = new CopyOnWriteArraySet<>();

    /**
     * Item the player is bound to; download callbacks compare it by identity, and stop() clears it
     * so late responses are ignored.
     */
    private RemoteAudioPlayerItem currentItem;

    private PlayerState currentState = PlayerState.STOPPED;

    private AudioPlayerOnProgressUpdateHandler onProgressUpdateHandler;

    private float progress = 0;

    private PlaybackSpeed playbackSpeed;

    /**
     * Set only by player failures and cleared at the start of each play.
     */
    private AudioPlayerError audioPlayerError;

    public RemoteAudioPlayer(AudioPlayer audioPlayer, HttpClient httpClient, FileManager fileManager,
            Handler mainHandler)
    {
        this.audioPlayer = audioPlayer;
        // From here on, the player's end, progress and error callbacks drive this object's state.
        this.audioPlayer.addListener(this);
        this.httpClient = httpClient;
        this.fileManager = fileManager;
        this.mainHandler = mainHandler;
    }

    public void play(final RemoteAudioPlayerItem item, PlaybackSpeed playbackSpeed)
    {
        // The assert runs only when assertions are enabled; otherwise a null item fails at getTag
        // below.
        assert item != null;
        Log.fine(this, "Play item with tag: " + item.getTag());
        this.currentItem = item;
        this.playbackSpeed = playbackSpeed;
        this.audioPlayerError = null;
        // State is DOWNLOADING even on a cache hit, because playLocalAudioFile moves it to PLAYING
        // right away, so listeners see both transitions.
        setProgress(0);
        setCurrentState(PlayerState.DOWNLOADING);
        if (checkItemCacheFileExist(item))
        {
            playLocalAudioFile(item.getLocalCachePath());
        } else
        {
            // Reuses a download already running for this tag, for example one started by cache(),
            // rather than fetching the same file twice.
            HttpClient.DownloadJob downloadJob = getDownloadJob(item);
            if (downloadJob == null)
            {
                downloadJob = downloadItem(item);
            }
            // A job started by cache() gets this handler in place of its own.
            downloadJob.setHttpDownloadHandler(new HttpClient.HttpDownloadHandler()
            {
                @Override
                public void onResponse(HttpException e)
                {
                    // Removed before the result is checked, so after a failure a later play or
                    // cache for the tag starts a fresh download.
                    downloadJobMap.remove(item.getTag());
                    if (e == null)
                    {
                        Log.fine(this, "Download audio file success, tag: " + item.getTag());

                        // maybe item is changed, do not play
                        if ((currentState == PlayerState.DOWNLOADING || currentState == PlayerState.PAUSING) && currentItem == item)
                        {
                            // user may have pause the player when downloading
                            boolean wasPausing = currentState == PlayerState.PAUSING;
                            // playLocalAudioFile sets PLAYING and starts the player, then pause()
                            // returns both to PAUSING, so a pause made during the download still
                            // holds once the file is ready.
                            playLocalAudioFile(item.getLocalCachePath());
                            if (wasPausing)
                            {
                                pause();
                            }
                        }
                    } else
                    {
                        Log.severe(this, "Download audio message failed", e);
                        // The error field stays null on download failure; only player errors fill
                        // it. An item the player has left behind changes no state.
                        if (currentItem == item)
                        {
                            setCurrentState(PlayerState.ERROR);
                        }
                    }
                }
            });
        }
    }

    /**
     * The only test for a cache hit is whether a file exists at the item's local cache path.
     */
    private boolean checkItemCacheFileExist(RemoteAudioPlayerItem item)
    {
        return fileManager.getFile(item.getLocalCachePath()).exists();
    }

    /**
     * Prefetches without playing. Does nothing if the file exists or a download for the tag is
     * already running. Its response frees the tag, so a play after a failed prefetch downloads
     * again.
     */
    public void cache(RemoteAudioPlayerItem item)
    {
        if (!checkItemCacheFileExist(item) && getDownloadJob(item) == null)
        {
            downloadItem(item).setHttpDownloadHandler(e -> downloadJobMap.remove(item.getTag()));
        }
    }

    private HttpClient.DownloadJob getDownloadJob(RemoteAudioPlayerItem item)
    {
        return downloadJobMap.get(item.getTag());
    }

    /**
     * Sets PAUSING even while downloading; the download callback reads this state to start
     * playback and pause it at once.
     */
    public void pause()
    {
        audioPlayer.pause();
        setCurrentState(PlayerState.PAUSING);
    }

    /**
     * Clearing currentItem first makes any pending download response skip both playback and the
     * error state. Notification is skipped when the state is already STOPPED, so no duplicate
     * event is sent.
     */
    public void stop()
    {
        currentItem = null;
        audioPlayer.stop();
        if (currentState != PlayerState.STOPPED)
        {
            setCurrentState(PlayerState.STOPPED);
        }
    }

    /**
     * Gated on the wrapped player's own paused flag rather than on currentState, so the call
     * changes nothing when the player is not paused.
     */
    public void resume()
    {
        if (audioPlayer.isPausing())
        {
            audioPlayer.resume();
            setCurrentState(PlayerState.PLAYING);
        }
    }

    /**
     * Downloads straight to the cache path and records the job under the tag. Callers must attach
     * a response handler, because only those handlers remove the map entry.
     */
    private HttpClient.DownloadJob downloadItem(RemoteAudioPlayerItem item)
    {
        String url = item.getRemoteUrl();
        String cachePath = item.getLocalCachePath();
        Log.fine(this, "Start downloading audio file from " + url + " to " + cachePath);
        final HttpClient.DownloadJob downloadJob = httpClient.download(url, null, cachePath);
        downloadJobMap.put(item.getTag(), downloadJob);
        return downloadJob;
    }



    public PlayerState getCurrentState()
    {
        return currentState;
    }

    public float getProgress()
    {
        return progress;
    }


    public AudioPlayer getAudioPlayer()
    {
        return audioPlayer;
    }

    public AudioPlayerError getAudioPlayerError()
    {
        return audioPlayerError;
    }

    /**
     * Listeners run synchronously in the calling thread. There is no check for an unchanged state;
     * stop() does its own check.
     */
    private void setCurrentState(PlayerState currentState)
    {

        Log.fine(this, "Change state to " + currentState);
        this.currentState = currentState;
        for (PlayerStateListener playerStateListener : playerStateListenerSet)
        {
            playerStateListener.onStateChanged(currentState);
        }
    }

    public void setOnProgressUpdateHandler(AudioPlayerOnProgressUpdateHandler handler)
    {
        this.onProgressUpdateHandler = handler;
    }


    /**
     * The field updates at once, but the handler is called later through the main handler and is
     * read when the post runs. For example, play() calls setProgress(0), so the handler sees 0
     * before any player progress.
     */
    public void setProgress(final float progress)
    {
        this.progress = progress;

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (onProgressUpdateHandler != null)
                {
                    onProgressUpdateHandler.onPlayProgressUpdate(progress);
                }
            }
        });

    }

    public void addStateListener(PlayerStateListener playerStateListener)
    {
        playerStateListenerSet.add(playerStateListener);
    }

    public void removeStateListener(PlayerStateListener playerStateListener)
    {
        playerStateListenerSet.remove(playerStateListener);
    }

    /**
     * PLAYING is set before the player is asked to play, so an error the player reports later
     * moves it on to ERROR. The rate comes from the speed given to the last play call.
     */
    private void playLocalAudioFile(String localAudioPath)
    {
        setCurrentState(PlayerState.PLAYING);
        Log.fine(this, "Play audio at " + localAudioPath);
        audioPlayer.play(localAudioPath, playbackSpeed.getRate());
    }

    /**
     * Ready, play and pause events from the player are ignored; this class sets those states
     * itself in play, pause and resume.
     */
    @Override
    public void onPlay()
    {
    }

    @Override
    public void onReady()
    {
    }

    @Override
    public void onPause()
    { }

    /**
     * A natural end returns to STOPPED but, unlike stop(), leaves currentItem set.
     */
    @Override
    public void onPlayEnd()
    {
        setCurrentState(PlayerState.STOPPED);
    }

    @Override
    public void onPlayProgressUpdate(float progress)
    {
        setProgress(progress);
    }

    @Override
    public void onPlayerError(AudioPlayerError audioPlayerError)
    {
        // Stored before the state change, so listeners reacting to ERROR can read it through
        // getAudioPlayerError.
        this.audioPlayerError = audioPlayerError;
        setCurrentState(PlayerState.ERROR);
    }

    /**
     * The rate is passed to AudioPlayer.play; Fast plays at 1.3 times normal speed.
     */
    public enum PlaybackSpeed
    {

        Normal(1),
        Fast(1.3f);

        private final float rate;

        PlaybackSpeed(float rate)
        {
            this.rate = rate;
        }

        public float getRate()
        {
            return rate;
        }
    }

    /**
     * DOWNLOADING covers the wait for the cache file. PAUSING can also be entered from
     * DOWNLOADING, and then playback starts paused once the download ends.
     */
    public enum PlayerState
    {
        STOPPED, DOWNLOADING, PLAYING, PAUSING, ERROR
    }

    /**
     * Receives every state change in order, synchronously, from setCurrentState.
     */
    public interface PlayerStateListener
    {
        void onStateChanged(PlayerState playerState);
    }


}
