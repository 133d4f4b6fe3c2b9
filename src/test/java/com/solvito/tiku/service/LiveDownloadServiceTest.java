/*
 * Drives LiveDownloadService through broadcasts under Robolectric, against a local HTTP server
 * that serves recordings of SIZE bytes. It checks both the download list the service broadcasts
 * and the row the service stores through DatabaseUtil. send runs the main looper, so the service's
 * receiver has handled each command before the test goes on. Downloads run on another thread, so
 * await polls the latest notifyWTKlist list until an entry reaches a status, then reads the stored
 * row. The slow latch holds a "slow" recording at half its bytes so tests can act mid-download,
 * and tearDown opens the latch and deletes every id given to add.
 */
package com.solvito.tiku.service;

import static com.gensee.download.VodDownLoadStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * Every action sent or read is this prefix plus a name such as add, stop, begin, delete,
     * notifylist.service or notifyWTKlist.
     */
    private static final String VOD = "com.solvito.WNKzikao.tiku.live.vod.";
    /**
     * A slow recording stops after SIZE / 2 = 10000 of these bytes until the latch opens.
     */
    private static final int SIZE = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The server sends half of a recording whose id starts with "slow", then waits for this. */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Every id given to add, refused ones included, so that tearDown can delete them all in one
     * broadcast.
     */
    private final ArrayList<String> added = new ArrayList<String>();
    private HttpServer server;
    private DatabaseUtil database;
    private ServiceController<LiveDownloadService> service;

    @Before
    public void setUp() throws Exception {
        // The VOD server: it has every recording but those whose id starts with "missing".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vod/", exchange -> {
            // The path is /vod/<id>, and substring(5) drops the five characters of "/vod/", so
            // /vod/lesson1 gives lesson1.
            String id = exchange.getRequestURI().getPath().substring(5);
            // The declared length is SIZE even for a 404, so a missing recording differs from the
            // others only in its status code.
            exchange.sendResponseHeaders(id.startsWith("missing") ? 404 : 200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (id.startsWith("slow")) {
                    // Holds this handler thread, and with it the download's read, halfway until a
                    // test or tearDown counts the latch down.
                    slow.await();
                }
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Port 0 let the system pick a free port; the downloader takes this base URL and appends
        // the id.
        System.setProperty("gensee.vod.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/");
        // Opened before the service's worker opens it, so that the table is made once.
        database = new DatabaseUtil(app);
        database.getWritableDatabase();
        // Only create() runs: the service gets its commands as broadcasts, not as start intents.
        service = Robolectric.buildService(LiveDownloadService.class).create();
    }

    @After
    public void tearDown() {
        slow.countDown();
        // Runs before destroy, while the service's receiver is still registered to handle the
        // delete.
        deleteAdded();
        service.destroy();
        database.close();
        server.stop(0);
        System.clearProperty("gensee.vod.server");
    }

    /** The download list is kept for the process: the test's entries go. */
    private void deleteAdded() {
        send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", added));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Running the main looper delivers the broadcast and records any toast before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action, String vodId) {
        send(new Intent(VOD + action).putExtra("vodId", vodId));
    }

    private void add(String vodId) {
        added.add(vodId);
        command("add", vodId);
    }

    private List<Intent> lists() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> lists = new ArrayList<Intent>();
        // A copy is iterated because the recorded list may grow while the loop runs.
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if ((VOD + "notifyWTKlist").equals(intent.getAction())) {
                lists.add(intent);
            }
        }
        return lists;
    }

    /** The last list sent, or null. */
    private Intent last() {
        List<Intent> lists = lists();
        return lists.isEmpty() ? null : lists.get(lists.size() - 1);
    }

    /** vodId's entry in the last list sent, or null. */
    @SuppressWarnings("unchecked")
    private VodDownEntity listed(String vodId) {
        Intent last = last();
        for (VodDownEntity entity : last == null ? new ArrayList<VodDownEntity>()
                : (List<VodDownEntity>) last.getSerializableExtra("vodentity")) {
            if (entity.getDownloadId.equals(vodId)) {
                return entity;
            }
        }
        return null;
    }

    /** Waits until the list shows vodId in that status; returns its row, written before the list is sent. */
    private LiveVod await(String vodId, VodDownLoadStatus status) throws InterruptedException {
        VodDownEntity entity = listed(vodId);
        // Polls at most 200 times 50 ms, about 10 s, while the entry is missing or in another
        // status, rereading the latest list each time.
        for (int i = 0; i < 200 && (entity == null || entity.getnStatus != status.getStatus()); i++) {
            Thread.sleep(50);
            entity = listed(vodId);
        }
        assertEquals(status.getStatus(), entity.getnStatus);
        LiveVod vod = database.queryByVodId(vodId);
        // The row must hold the same status number, stored as text.
        assertEquals("" + status.getStatus(), vod.status);
        return vod;
    }

    @Test
    public void addDownloadsAndStoresEachStatus() throws Exception {
        // The actions in VOD start with this package name; this checks the test runs under it.
        assertEquals("com.solvito.WNKzikao", app.getPackageName());
        add("lesson1");
        // localPath must name a file holding all 20000 bytes.
        assertEquals(SIZE, new File(await("lesson1", FINISH).localPath).length());
        assertEquals(100, listed("lesson1").getnPercent);
    }

    @Test
    public void addIsRefusedWithAToast() throws Exception {
        // The order matters, as each case must pass the checks the earlier ones failed: an empty
        // id, then a plain file named vod where the folder should go, then an id already
        // downloading, then no server property.
        add("");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        File folder = new File(app.getFilesDir(), "vod");
        assertTrue(folder.createNewFile());
        add("lesson2");
        assertEquals("SD卡异常", ShadowToast.getTextOfLatestToast());
        folder.delete();
        // slow2 is held at half, so it is still in progress when it is added again.
        add("slow2");
        await("slow2", START);
        add("slow2");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        System.clearProperty("gensee.vod.server");
        add("lesson2");
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopStopsAndBeginStartsAgain() throws Exception {
        add("slow4");
        await("slow4", START);
        command("stop", "slow4");
        // Opening the latch ends the held transfer; the 300 ms sleep lets the download thread
        // finish it before the STOP status is checked.
        slow.countDown();
        Thread.sleep(300);
        await("slow4", STOP);
        // The latch is already open, so this transfer runs through to FINISH.
        command("begin", "slow4");
        await("slow4", FINISH);
    }

    @Test
    public void deleteRemovesEntriesAndFiles() throws Exception {
        add("lesson6");
        File file = new File(await("lesson6", FINISH).localPath);
        deleteAdded();
        assertNull(listed("lesson6"));
        assertFalse(file.exists());
    }

    @Test
    public void listIsSentOnRequestWithARisingIndex() throws Exception {
        add("lesson7");
        await("lesson7", FINISH);
        // The answer to notifylist.service must carry an index exactly one above the last list's,
        // e.g. 7 then 8.
        int index = last().getIntExtra("index", -1);
        send(new Intent(VOD + "notifylist.service"));
        assertEquals(index + 1, last().getIntExtra("index", -1));
        assertEquals(FINISH.getStatus(), listed("lesson7").getnStatus);
    }

    @Test
    public void startResumesUnfinishedDownloadsOnly() throws Exception {
        add("slow8");
        await("slow8", START);
        add("lesson8");
        add("slow8stopped");
        command("stop", "slow8stopped");
        // slow8 is held, lesson8 waits and slow8stopped is stopped; the new service must finish
        // the first two and leave the stopped one.
        service.destroy();
        slow.countDown();
        service = Robolectric.buildService(LiveDownloadService.class).create();
        await("slow8", FINISH);
        await("lesson8", FINISH);
        assertEquals(STOP.getStatus(), listed("slow8stopped").getnStatus);
    }

    @Test
    public void recordingTheServerLacksFails() throws Exception {
        add("missing9");
        await("missing9", FAILED);
    }

    @Test
    public void destroyUnregistersAndReleasesTheDownloader() throws Exception {
        add("slow10");
        await("slow10", START);
        // After destroy no further list may appear, even on request, and the row keeps START.
        service.destroy();
        int lists = lists().size();
        slow.countDown();
        send(new Intent(VOD + "notifylist.service"));
        Thread.sleep(300);
        assertEquals(lists, lists().size());
        assertEquals("" + START.getStatus(), database.queryByVodId("slow10").status);
        // A created service is needed again so that tearDown's delete is received and its destroy
        // has a service to end.
        service = Robolectric.buildService(LiveDownloadService.class).create();
    }
}
