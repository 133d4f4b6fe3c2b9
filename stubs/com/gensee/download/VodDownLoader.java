/* Stand-in for the Gensee SDK (served by no registry here): downloads recordings over HTTP, one at a time
 * on a worker thread, from the base URL in the system property gensee.vod.server plus the recording's id,
 * into a folder. The download list is kept for the process. */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {
    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);
        void onDLStart(String downLoadId);
        void onDLPosition(String downLoadId, int percent);
        void onDLFinish(String downLoadId, String localPath);
        void onDLStop(String downLoadId);
        void onDLError(String downLoadId, int errorCode);
    }

    /** Every entry of the process, with the status that the last instance left it in; also the lock. */
    private static final List<VodDownLoadEntity> ENTRIES = new ArrayList<VodDownLoadEntity>();

    private final OnDownloadListener listener;
    private final File dir;
    private final LinkedList<String> queue = new LinkedList<String>();
    /** The id the worker downloads; null once it is given up. */
    private String current;
    private String server;
    private boolean autoDownloadNext;
    /** Set by download(): the worker may take the next entry even when auto-next is off. */
    private boolean next;
    private boolean released;
    private Thread worker;

    private VodDownLoader(OnDownloadListener listener, File dir) {
        this.listener = listener;
        this.dir = dir;
    }

    public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
        return new VodDownLoader(listener, dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
    }

    public void setAutoDownloadNext(boolean autoDownloadNext) {
        synchronized (ENTRIES) {
            this.autoDownloadNext = autoDownloadNext;
            ENTRIES.notifyAll();
        }
    }

    public List<VodDownLoadEntity> getDownloadList() {
        synchronized (ENTRIES) {
            return new ArrayList<VodDownLoadEntity>(ENTRIES);
        }
    }

    /** 0 when queued; 5: empty id, 6: no server set, 3: no folder, 1: queued already. */
    public int download(String id) {
        if (id == null || id.isEmpty()) {
            return 5;
        }
        String url = System.getProperty("gensee.vod.server");
        if (url == null || url.isEmpty()) {
            return 6;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 3;
        }
        synchronized (ENTRIES) {
            if (id.equals(current) || queue.contains(id)) {
                return 1;
            }
            server = url;
            entry(id, true).nStatus = VodDownLoadStatus.WAIT.getStatus();
            queue.add(id);
            next = true;
            if (worker == null) {
                worker = new Thread(this::work, "VodDownLoader");
                worker.start();
            }
            ENTRIES.notifyAll();
        }
        return 0;
    }

    public void stop(String id) {
        synchronized (ENTRIES) {
            VodDownLoadEntity entry = giveUp(id);
            if (entry != null && entry.nStatus != VodDownLoadStatus.FINISH.getStatus()) {
                entry.nStatus = VodDownLoadStatus.STOP.getStatus();
                listener.onDLStop(id);
            }
        }
    }

    public void delete(List<String> ids) {
        for (String id : ids) {
            synchronized (ENTRIES) {
                ENTRIES.remove(giveUp(id));
            }
            new File(dir, id).delete();
        }
    }

    /** Ends the worker; the entries keep their status. */
    public void release() {
        synchronized (ENTRIES) {
            released = true;
            current = null;
            ENTRIES.notifyAll();
        }
    }

    /** Takes id off this instance's queue, makes the worker give it up, and returns its entry. */
    private VodDownLoadEntity giveUp(String id) {
        queue.remove(id);
        if (id.equals(current)) {
            current = null;
        }
        return entry(id, false);
    }

    private VodDownLoadEntity entry(String id, boolean add) {
        for (VodDownLoadEntity entry : ENTRIES) {
            if (entry.downLoadId.equals(id)) {
                return entry;
            }
        }
        VodDownLoadEntity entry = null;
        if (add) {
            entry = new VodDownLoadEntity(id);
            ENTRIES.add(entry);
        }
        return entry;
    }

    private void work() {
        while (true) {
            VodDownLoadEntity entry;
            String url;
            synchronized (ENTRIES) {
                current = null;
                while (!released && (queue.isEmpty() || !(autoDownloadNext || next))) {
                    try {
                        ENTRIES.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (released) {
                    return;
                }
                next = false;
                current = queue.poll();
                entry = entry(current, true);
                entry.nStatus = VodDownLoadStatus.BEGIN.getStatus();
                entry.nPercent = 0;
                url = server + current;
            }
            fetch(entry, url);
        }
    }

    private void fetch(VodDownLoadEntity entry, String url) {
        String id = entry.downLoadId;
        File file = new File(dir, id);
        HttpURLConnection connection = null;
        try {
            if (!report(id, () -> listener.onDLPrepare(id))) {
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400) {
                report(id, () -> fail(entry, code));
                return;
            }
            entry.nLength = connection.getContentLength();
            if (!report(id, () -> {
                entry.nStatus = VodDownLoadStatus.START.getStatus();
                listener.onDLStart(id);
            })) {
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = entry.nLength > 0 ? (int) (done * 100 / entry.nLength) : 0;
                    if (!report(id, () -> {
                        if (percent > entry.nPercent) {
                            entry.nPercent = percent;
                            listener.onDLPosition(id, percent);
                        }
                    })) {
                        return;
                    }
                }
            }
            report(id, () -> {
                entry.nStatus = VodDownLoadStatus.FINISH.getStatus();
                entry.nPercent = 100;
                listener.onDLFinish(id, file.getPath());
            });
        } catch (IOException e) {
            report(id, () -> fail(entry, -1));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(VodDownLoadEntity entry, int code) {
        entry.nStatus = VodDownLoadStatus.FAILED.getStatus();
        listener.onDLError(entry.downLoadId, code);
    }

    /** Runs a callback of the worker's download unless it has been given up; the lock keeps stop and release out meanwhile. */
    private boolean report(String id, Runnable callback) {
        synchronized (ENTRIES) {
            if (!id.equals(current)) {
                return false;
            }
            callback.run();
            return true;
        }
    }
}
