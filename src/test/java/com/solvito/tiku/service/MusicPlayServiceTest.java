/*
 * Drives MusicPlayService with broadcasts under Robolectric and checks both the MediaPlayer it
 * creates and the broadcasts it sends back. ShadowMediaPlayer is given each path's length and
 * preparation delay, and the create listener captures the service's player. idle advances the main
 * looper's clock, so playback positions move by exact milliseconds. Real sleeps are used only
 * where progress reports are counted.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String ACTION = "com.solvito.WNKzikao.tiku.action.";
    private static final String FILE = "/sdcard/lesson.mp3";
    private static final String STREAM = "http://127.0.0.1/lesson.mp3";
    private static final String SECURE_STREAM = "https://127.0.0.1/lesson.mp3";

    private ServiceController<MusicPlayService> service;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // The host's part: Robolectric's player has no decoder, so it is given each path's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(10000, 0));
        // The streams last 200000 ms and become ready 100 ms after preparation starts, so a test
        // can see them before they play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(200000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE_STREAM), new MediaInfo(200000, 100));
        // Each player the service creates replaces the last, so tests read the latest one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        service = Robolectric.buildService(MusicPlayService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static Intent command(String action) {
        return new Intent(ACTION + action);
    }

    private static Intent play(String path) {
        return command("PLAY").putExtra("newmediapath", path);
    }

    private static Intent seek(int millis) {
        return command("SEEKTO").putExtra("currentProgress", millis);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // idle(0) runs what is due now without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if ((ACTION + action).equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * The count covers every progress broadcast so far, so two equal counts mean none came between
     * them.
     */
    private static int progressReports() throws InterruptedException {
        Thread.sleep(1200);
        idle(0);
        return sent("PLAY_UPDATE_PROGRESS").size();
    }

    private static Intent lastState() {
        List<Intent> states = sent("PLAY_STATE");
        return states.get(states.size() - 1);
    }

    /** The host's part: the buffered percent of a stream, as the network stack reports it. */
    private void buffered(int percent) {
        // The shadow never reports buffering, so the listener the service set is read from the
        // player's private field and called directly.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
        idle(0);
    }

    @Test
    public void playsAFileFromTheStartAndReportsProgress() throws Exception {
        send(play(FILE));
        assertEquals(10000, lastState().getIntExtra("playduration", 0));
        assertTrue(progressReports() > 0);
        idle(3000);
        // After 3 s more, playing the same path must start over at position 0.
        send(play(FILE));
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void emptyPathPlaysNothing() {
        send(play(""));
        // An empty path must leave the player without a data source, still IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void preparesAStreamAsynchronouslyAndReportsBuffering() {
        send(play(STREAM));
        assertFalse(player.isPlaying());
        // 100 ms is the stream's preparation delay; only then does it play.
        idle(100);
        assertTrue(player.isPlaying());
        assertEquals(200000, lastState().getIntExtra("playduration", 0));
        buffered(40);
        // The first CURRENT_MUSIC_CHANGED must carry the buffered 40 as secondaryProgress.
        assertEquals(40, sent("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));
        send(play(SECURE_STREAM));
        // An https path must be prepared asynchronously too.
        assertFalse(player.isPlaying());
    }

    @Test
    public void playsAPartOfAnAnalysisFromItsStart() {
        // Playback must begin at playstartmills, 60000, and this PLAY_STATE must carry no
        // playduration.
        send(play(STREAM).putExtra("fromanaly", true).putExtra("playduration", 30000).putExtra("playstartmills", 60000));
        idle(100);
        assertTrue(player.isPlaying());
        assertEquals(60000, player.getCurrentPosition());
        assertFalse(lastState().hasExtra("playduration"));
    }

    @Test
    public void pausesAndResumesInPlace() {
        send(play(FILE));
        idle(2000);
        send(command("PAUSE"));
        assertFalse(player.isPlaying());
        send(command("PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        // 2000 ms on the clock moved the position to 2000, and resuming with newmedia false keeps
        // it.
        assertEquals(2000, player.getCurrentPosition());
    }

    @Test
    public void stops() {
        send(play(FILE));
        send(command("STOP"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seekIgnoresOutOfRangeAndResumesWhenPaused() {
        send(play(FILE));
        send(command("PAUSE"));
        // 10000 equals the file's length and -1 is below zero; both must be ignored, leaving the
        // player paused.
        send(seek(10000));
        send(seek(-1));
        assertFalse(player.isPlaying());
        send(seek(5000));
        assertTrue(player.isPlaying());
        assertEquals(5000, player.getCurrentPosition());
    }

    @Test
    public void seekInAStreamIsCappedAtItsBufferedPart() {
        send(play(STREAM));
        idle(100);
        buffered(50);
        // 50 percent of 200000 ms caps seeks below 100000: a seek to 100000 is ignored, one to
        // 99000 obeyed.
        send(seek(100000));
        assertEquals(0, player.getCurrentPosition());
        send(seek(99000));
        assertEquals(99000, player.getCurrentPosition());
    }

    @Test
    public void completionAndErrorSendPlayState4() {
        send(play(FILE));
        // Running the clock through the whole 10000 ms completes playback; the state must be 4
        // then, 1 after playing again, and 4 after an error.
        idle(10000);
        assertEquals(4, lastState().getIntExtra("playState", 0));
        send(play(FILE));
        assertEquals(1, lastState().getIntExtra("playState", 0));
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertEquals(4, lastState().getIntExtra("playState", 0));
    }

    @Test
    public void stopServiceEndsProgressReports() throws Exception {
        send(play(FILE));
        send(command("PLAY_STOP_SERVICE"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Once stopped, a later 1.2 s window must add no progress report.
        int reports = progressReports();
        assertEquals(reports, progressReports());
    }
}
