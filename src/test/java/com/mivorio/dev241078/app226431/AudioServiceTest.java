/*
 * Drives AudioService under Robolectric the way a bound screen would. Each test sets a playlist on
 * the service, sends command intents through the ServiceController, then moves the main looper's
 * clock forward so the shadow media player can prepare and play. Every local broadcast on the five
 * listed actions is appended to received in the order it arrives, and states() and last() read
 * that log back. The shadow player reports every source as 5000 ms long with a 100 ms preparation
 * delay, so tests idle 100 ms after play before they expect Playing.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.ServiceBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The length the shadow player reports for every source. Idling for this long reaches the end
     * of the current track.
     */
    static final int TRACK_MILLIS = 5000;

    ServiceController<AudioService> controller;
    AudioService service;
    /**
     * Starts empty in every test because JUnit builds a new instance for each test method.
     */
    final List<Intent> received = new ArrayList<>();

    /** Binds as a screen does and listens to the broadcasts a screen's AudioServiceReceiver takes. */
    @Before
    public void bind() {
        // Applies to every data source set after this point, so each item reports TRACK_MILLIS of
        // audio and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        controller = Robolectric.buildService(AudioService.class).create();
        // The binder holds the service in serviceRef. Unwrapping it gives the same instance a
        // screen drives, without a ServiceConnection.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev241078.app226431.broadcast." + action);
        }
        // LocalBroadcastManager delivers on the main looper, so nothing reaches received until
        // idle() runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void unbind() {
        // Tears the service down after each test so playback and the receiver's source do not
        // carry into the next test.
        controller.destroy();
    }

    /**
     * Builds a playlist of remote file items with no descriptions. For example, playlist(3) gives
     * track0.mp3 to track2.mp3, titled "Track 0" to "Track 2".
     */
    static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost/station/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander("station", "Station").expand(files, titles, new String[0], types).build();
    }

    /**
     * Delivers an action to onStartCommand as a screen's intent would. When a track index is
     * given, player type 3 is sent with it, and the STATE_CHANGED broadcast later echoes that type
     * back. Idling for zero time runs posted work without moving the clock, so the 100 ms
     * preparation is still pending when this returns.
     */
    void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (trackIndex != null) {
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle(Duration.ZERO);
    }

    /**
     * First moves the clock by duration and runs what falls due, then runs anything those tasks
     * posted at the new time.
     */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns state names in broadcast order, so each transition appears once for each time it
     * happened.
     */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest intent whose action ends with the suffix, or null if none arrived. Tests
     * call it only for actions that have been sent.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesResumesAndStopsAnItemOfTheBoundPlaylist() {
        Playlist playlist = playlist(3);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Preparation has not finished yet, because send idles for zero time.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // The 100 ms preparation delay runs out here, and the player starts.
        idle(Duration.ofMillis(100));
        assertTrue(service.isPlaying() && service.isActive());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT"));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", -1));
        assertEquals(3, last("STATE_CHANGED").getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0));

        idle(Duration.ofMillis(2000));
        // The position starts at 0 on prepare, so 2000 ms of clock gives 2000.
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // While paused the clock keeps running, but the position must stay at 2000.
        idle(Duration.ofMillis(3000));
        assertEquals(2000, service.getPosition());

        // Play on the paused track goes on where it was.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getPosition());

        send(service.getStopAction(), null);
        assertTrue(service.isStopped() && !service.isActive());
        // Stop resets the position to -1 and leaves the service inactive.
        assertEquals(-1, service.getPosition());
        // Playing appears twice: once after preparing and once on resume. No second Preparing
        // follows the resume.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void trackEndFollowsRepeatModeAndNextPreviousFollowPlayOrder() {
        Playlist playlist = playlist(3);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        idle(Duration.ofMillis(100));

        // Repeat one: the track starts over.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // A full track's length reaches the end. Under ONE_TRACK the index stays at 2 and playback
        // starts again from the top.
        idle(Duration.ofMillis(TRACK_MILLIS));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < TRACK_MILLIS);

        // Repeat all: from the last track to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The first idle reaches the end of index 2, which wraps to 0. The extra 100 ms lets the
        // new item finish preparing.
        idle(Duration.ofMillis(TRACK_MILLIS));
        idle(Duration.ofMillis(100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Manual previous and next in sequence.
        send(service.getPreviousAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getNextAction(), null);
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffle: next is another track.
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        send(service.getNextAction(), null);
        assertNotEquals(0, playlist.getCurrentIndex());
        playlist.playOrder = Playlist.PlayOrder.SEQUENTIAL;

        // Repeat off: the end of the last track stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        idle(Duration.ofMillis(100));
        // After preparing, one track length reaches the end of the last item. With OFF there is
        // nothing to go on to, so the index stays at 2.
        idle(Duration.ofMillis(TRACK_MILLIS));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void anUnplayableItemStopsAndBroadcastsAnError() throws Exception {
        Playlist playlist = playlist(1);
        // Registers an IOException for this exact source, so setting it as the data source fails.
        // The exception's message is expected to appear in the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(playlist.getUri(0))), new IOException("unreachable"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE").contains("unreachable"));
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void aLoadedCopyOfThePlayingPlaylistTakesItsCurrentTrack() {
        Playlist playing = playlist(3);
        service.setPlaylist(playing);
        send(service.getPlayAction(), 2);
        Playlist loaded = playlist(3);
        // A playlist whose id differs from "station", holding one item.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(new String[]{"a"}, null, null, null).build();
        // onPlaylistLoaded is static. A playlist with the same id as the one playing takes its
        // current index and player state. Preparing is expected because the play command was sent
        // but the clock has not passed the preparation delay.
        AudioService.onPlaylistLoaded(loaded);
        AudioService.onPlaylistLoaded(other);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, loaded.playerState);
        assertEquals(0, other.getCurrentIndex());
    }
}
