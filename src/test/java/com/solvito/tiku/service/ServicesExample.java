/*
 * send and pump share the printed and toasts cursors into Robolectric's recorded broadcasts and
 * toasts, so each reply is printed once. commands keeps the example's own broadcasts out of that
 * output. Each step waits a fixed span so that downloads and playback can move before the next
 * command.
 */
package com.solvito.tiku.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, doing the host's part as Android would: creates both services, sends them the app's broadcasts
 * with the input of -Dvod.add, -Dvod.stop, -Dvod.begin, -Dvod.delete (comma-separated ids), -Dmedia.path and
 * -Dmedia.ms, prints every broadcast and toast that comes back, and destroys them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> commands = new ArrayList<Intent>();
    private int printed;
    private int toasts;

    @Test
    public void run() throws Exception {
        ServiceController<LiveDownloadService> live = Robolectric.buildService(LiveDownloadService.class).create();
        for (String id : ids("vod.add")) {
            // Adds and stops wait 0 ms, so nothing is printed until the 3000 ms pump after them.
            send(intent("live.vod.add").putExtra("vodId", id), 0);
        }
        for (String id : ids("vod.stop")) {
            send(intent("live.vod.stop").putExtra("vodId", id), 0);
        }
        pump(3000);
        for (String id : ids("vod.begin")) {
            send(intent("live.vod.begin").putExtra("vodId", id), 3000);
        }
        // The delete is always sent, with an empty list when vod.delete is unset.
        send(intent("live.vod.delete").putStringArrayListExtra("vodlist", ids("vod.delete")), 100);
        live.destroy();
        System.out.println("= LiveDownloadService destroyed and created again");
        live = Robolectric.buildService(LiveDownloadService.class).create();
        send(intent("live.vod.notifylist.service"), 3000);
        live.destroy();

        String path = System.getProperty("media.path", "");
        // Integer.getInteger gives 5000 when media.ms is unset or not a number.
        int length = Integer.getInteger("media.ms", 5000);
        // Robolectric's MediaPlayer has no decoder: the host gives it the media's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(length, 0));
        ServiceController<MusicPlayService> music = Robolectric.buildService(MusicPlayService.class).create();
        send(intent("action.PLAY").putExtra("newmediapath", path), 2000);
        send(intent("action.PAUSE"), 100);
        send(intent("action.PLAY").putExtra("newmedia", false), 1000);
        // Seeks to half the length, e.g. 2500 of 5000 ms, then waits the whole length so playback
        // can run to its end.
        send(intent("action.SEEKTO").putExtra("currentProgress", length / 2), length);
        send(intent("action.STOP"), 100);
        send(intent("action.PLAY_STOP_SERVICE"), 100);
        music.destroy();
    }

    private static ArrayList<String> ids(String key) {
        String value = System.getProperty(key);
        // The limit -1 keeps empty parts, so "a,,b" gives a, an empty id and b; the copy is a true
        // ArrayList, as putStringArrayListExtra needs.
        return new ArrayList<String>(value == null ? new ArrayList<String>() : Arrays.asList(value.split(",", -1)));
    }

    private static Intent intent(String action) {
        return new Intent("com.solvito.WNKzikao.tiku." + action);
    }

    private void send(Intent intent, long millis) throws InterruptedException {
        System.out.println("> " + describe(intent));
        // Recorded so that pump does not print this command when it shows up among the sent
        // broadcasts.
        commands.add(intent);
        app.sendBroadcast(intent);
        pump(millis);
    }

    /** Lets that long pass, in real time and on the host's clock, printing what comes back. */
    private void pump(long millis) throws InterruptedException {
        // Steps are 100 ms, so 0 runs no step and 150 runs two.
        for (long passed = 0; passed < millis; passed += 100) {
            // The looper's clock and real time both move 100 ms a step: the first for the
            // services' main-thread work, the second for their other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (; printed < sent.size(); printed++) {
                // Intent does not override equals, so only the very intents sent here are skipped.
                if (!commands.contains(sent.get(printed))) {
                    System.out.println("< " + describe(sent.get(printed)));
                }
            }
            for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
                System.out.println("< toast " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
            }
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private static String describe(Intent intent) {
        // Cuts the 26 characters of "com.solvito.WNKzikao.tiku.", so an action prints as e.g.
        // live.vod.add.
        StringBuilder text = new StringBuilder(intent.getAction().substring(26));
        for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (key.equals("vodentity")) {
                List<String> entries = new ArrayList<String>();
                // Each download entry prints as id, status number and percent.
                for (VodDownEntity entity : (List<VodDownEntity>) value) {
                    entries.add(entity.getDownloadId + " status " + entity.getnStatus + " " + entity.getnPercent + "%");
                }
                value = entries;
            }
            text.append(' ').append(key).append('=').append(value);
        }
        return text.toString();
    }
}
