/*
 * Drives one MediaPlayer at a time over the Playlist a bound screen handed over. A start command
 * picks a track, and play then prepares that track asynchronously from the app's assets or from a
 * uri. onPrepared starts it, and onCompletion asks the playlist what comes next. Playback state
 * lives in state, currentItem, resumePosition and player, and every change of state goes out
 * through setState. A main-thread Handler broadcasts the position once a second while a track
 * plays, and the static instance lets playlist managers line up a newly loaded playlist with the
 * one playing without binding.
 */
package com.mivorio.dev241078.app226431;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import unnamed.ServiceBinder;

/**
 * Plays the items of a station's playlist with a MediaPlayer. Screens bind to it (a
 * {@link ServiceBinder}) to hand it their playlist and read where playback stands, and start it
 * with the actions of the getters below; it tells them what changes through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Where playback stands; broadcast by name in the STATE extra. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.mivorio.dev241078.app226431.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev241078.app226431.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev241078.app226431.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev241078.app226431.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev241078.app226431.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev241078.app226431.audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev241078.app226431.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev241078.app226431.audio.action.PLAY_IF_PAUSED";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226431.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app226431.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app226431.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.extra.PLAYLIST_ID";
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241078.app226431.extra.AUDIO_ITEM";
    static final String EXTRA_STATE = "com.mivorio.dev241078.app226431.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app226431.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE";

    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static AudioService instance;

    /** The kind of screen that handed over the playlist, sent back in STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoResume;
    /**
     * Milliseconds saved when an active player is released. It is reset to 0 for a new track and
     * at a track's end, and onPrepared uses it only when autoResume is on.
     */
    private int resumePosition;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper, so the position ticker always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while playing, so a pause or stop ends the chain at
            // its next run even when it was not removed.
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, wrapping this running service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, and no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Keeps the previous player type when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request for another station's list (a finished download's auto-play) is not
            // this list's track.
            if (playlist != null && (playlistId == null || playlistId.equals(playlist.id))) {
                // Without an index extra the playlist's current track plays; play does nothing for
                // an index the playlist has no item for.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            }
        } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // Both pause actions behave alike here, and pause acts only while a track is playing.
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Nothing plays when the playlist reports that it could not move back.
            if (playlist != null && playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when the item named matches the paused one; a missing extra is null and
            // never matches.
            if (state == PlaybackState.Paused && currentItem != null && currentItem.isSameAs(item)) {
                resume();
            }
        }
        // START_NOT_STICKY: a service the system kills is not restarted to replay commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player before the static instance is cleared.
        stopPlayback();
        // Guarded so that the onDestroy of an older instance can't clear a newer one that has
        // already set itself.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A loaded playlist that is the one playing takes over where playback stands: the current
     * track and the state.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        adoptCurrentIndex(loaded);
    }

    /**
     * The playlist a station's manager expanded anew: when it is the one playing, it takes over
     * where playback stands.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        adoptCurrentIndex(expanded);
    }

    private static void adoptCurrentIndex(Playlist other) {
        AudioService service = instance;
        // Acts only when the other list is the same as the one playing. The index is copied only
        // when it is valid there: playing index 5 into an expanded list of 3 items leaves that
        // list's own index.
        if (service != null && other != null && service.playlist != null
                && service.playlist.isSameAs(other)) {
            if (other.isValidIndex(service.playlist.getCurrentIndex())) {
                other.setCurrentIndex(service.playlist.getCurrentIndex());
            }
            // The state is copied even when the index is not.
            other.playerState = service.state;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared: playing or paused, so it has a position and a text. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // Any uri with a scheme counts as streaming, not only http(s); with no current item,
        // nothing streams.
        return currentItem != null && !currentItem.isAsset();
    }

    /** Milliseconds into the current track, or -1 when no track is prepared. */
    public int getPosition() {
        return isActive() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether a track played again starts where it was stopped rather than at its start. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Stops and releases the player; the current track stays current. */
    public void stopPlayback() {
        // Release comes first, because releasePlayer saves the position only while state still
        // says Playing or Paused.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            if (isActive()) {
                // Only an active player has a position worth keeping; one still preparing leaves
                // the saved position as it was.
                resumePosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
    }

    /**
     * Plays the playlist's item at index: a paused current track goes on where it was, any other
     * one is prepared from its uri.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // An identity check against the playlist's own object: the paused current track goes on
        // without being prepared again.
        if (state == PlaybackState.Paused && item == currentItem) {
            resume();
            return;
        }
        // Playing the current track again after a stop keeps resumePosition and sends no
        // TRACK_CHANGED, so with autoResume it goes on from where it was stopped.
        boolean sameItem = item == currentItem;
        releasePlayer();
        if (!sameItem) {
            resumePosition = 0;
            currentItem = item;
            Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
            changed.putExtra(EXTRA_TRACK_INDEX, index);
            broadcaster.sendBroadcast(changed);
        }
        // Shows the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is taken relative to the playlist's folder when it has one:
                // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing is broadcast before prepareAsync, and onPrepared later moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Falls back to the exception's class name when it has no message, so the error text
            // is never "null".
            fail(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // The ticker is removed right away, so no position broadcast goes out after a pause.
            handler.removeCallbacks(positionTicker);
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        // Removing the ticker before posting it keeps at most one ticker chain running, and the
        // post sends a first position at once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has already been released and replaced.
        if (mp != player) {
            return;
        }
        // The seek comes before start, so playback begins at the saved position.
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resume();
    }

    /** At a track's end the playlist's repeat mode and play order pick what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Cleared so that a track played again after finishing starts from its beginning.
        resumePosition = 0;
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            AudioItem next = playlist.getCurrentItem();
            // The same object means the playlist repeats this track, which is still prepared.
            if (next == currentItem) {
                // Repeating the one track: it is already prepared, so it only starts over.
                mp.seekTo(0);
                resume();
            } else {
                play(playlist.getCurrentIndex());
            }
        } else {
            // When the playlist has no next track, playback stops and the current track stays
            // current.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    private void fail(String message) {
        stopPlayback();
        // The text is cleared after stopping, so no stale title is shown beside the error.
        setNowPlayingText("");
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error, message));
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        // Repeated states send nothing: stopPlayback while already Stopped broadcasts no
        // STATE_CHANGED.
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is null until the first track plays, so receivers can get a null item.
        intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        broadcaster.sendBroadcast(intent);
    }
}
