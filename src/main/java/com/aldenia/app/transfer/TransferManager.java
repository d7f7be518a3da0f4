/*
 * Tracks upload and download progress in one process-wide registry keyed by a generated id.
 * Callers add a transfer to get its id, report byte counts through update (and updateTotal once
 * the size is known), then close it with finish. Every method that touches the map synchronizes on
 * the single instance. The LinkedHashMap keeps insertion order, so snapshot lists transfers oldest
 * first, as a copied list holding the same live Transfer objects.
 */
package com.aldenia.app.transfer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransferManager {
    public static final int TYPE_UPLOAD = 0;
    public static final int TYPE_DOWNLOAD = 1;
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_DONE = 1;
    public static final int STATUS_ERROR = 2;

    private static final TransferManager instance = new TransferManager();
    private final Map<String, Transfer> transferMap = new LinkedHashMap<String, Transfer>();

    private TransferManager() {
    }

    public static TransferManager getInstance() {
        return instance;
    }

    public synchronized String add(int type, String name, long total) {
        String id = System.currentTimeMillis() + "_" + (int) (Math.random() * 100000);
        Transfer transfer = new Transfer(id, name, type, total);
        transferMap.put(id, transfer);
        return id;
    }

    public synchronized void update(String id, long done) {
        Transfer transfer = transferMap.get(id);
        // Finished or failed transfers ignore late progress reports, so their final state stays
        // fixed.
        if (transfer == null || transfer.status != STATUS_RUNNING) return;

        long now = System.currentTimeMillis();
        long dt = now - transfer.lastUpdateTime;
        // Speed is recalculated at most every 500 ms
        if (dt >= 500) {
            // Speed comes from the bytes added since the last sample: 300000 more bytes after 600
            // ms gives 300000*1000/600 = 500000 B/s; between samples the previous speed is kept.
            long db = done - transfer.lastDone;
            if (dt > 0) transfer.speed = (long) (db * 1000.0 / dt);
            transfer.lastDone = done;
            transfer.lastUpdateTime = now;
        }
        // With a known total, done is capped at it; with total 0 (unknown) the raw count is kept
        // and percent stays 0.
        transfer.done = Math.min(done, transfer.total > 0 ? transfer.total : done);
        // Example: done 250 of total 1000 gives 25.
        transfer.percent = transfer.total > 0 ? (int) ((transfer.done * 100) / transfer.total) : 0;
        if (transfer.percent > 100) transfer.percent = 100;
    }

    public synchronized void updateTotal(String id, long total) {
        Transfer transfer = transferMap.get(id);
        if (transfer == null) return;
        // Non-positive values are ignored, so an unknown size never replaces a known one.
        if (total > 0) transfer.total = total;
    }

    public synchronized void finish(String id, boolean success, String message) {
        Transfer transfer = transferMap.get(id);
        if (transfer == null) return;
        transfer.status = success ? STATUS_DONE : STATUS_ERROR;
        transfer.message = message == null ? "" : message;
        // A failed transfer keeps the last percent it reached.
        transfer.percent = success ? 100 : transfer.percent;
        transfer.speed = 0;
    }

    public synchronized void remove(String id) {
        transferMap.remove(id);
    }

    public synchronized void clearFinished() {
        // Keys are collected first because removing from the map while iterating its entrySet
        // would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<String>();
        for (Map.Entry<String, Transfer> entry : transferMap.entrySet()) {
            if (entry.getValue().status != STATUS_RUNNING) {
                toRemove.add(entry.getKey());
            }
        }
        for (String id : toRemove) {
            transferMap.remove(id);
        }
    }

    public synchronized boolean hasRunning() {
        for (Transfer transfer : transferMap.values()) {
            if (transfer.status == STATUS_RUNNING) return true;
        }
        return false;
    }

    public synchronized List<Transfer> snapshot() {
        return new ArrayList<Transfer>(transferMap.values());
    }

    public static String typeText(int type) {
        // Any type other than TYPE_UPLOAD gets the download label.
        return type == TYPE_UPLOAD ? "上传" : "下载";
    }

    public static String statusText(int status) {
        switch (status) {
            case STATUS_RUNNING:
                return "进行中";
            case STATUS_DONE:
                return "已完成";
            case STATUS_ERROR:
                return "失败";
        }
        // Status codes other than the three constants fall back to this label.
        return "未知";
    }

    public static String formatSpeed(long bytesPerSec) {
        // 1048576 is 1024*1024, so 1572864 gives "1.50 MB/s", 1536 gives "1.5 KB/s", and anything
        // under 1024 prints as whole bytes.
        if (bytesPerSec >= 1048576) {
            return String.format("%.2f MB/s", bytesPerSec / 1048576.0);
        }
        if (bytesPerSec >= 1024) {
            return String.format("%.1f KB/s", bytesPerSec / 1024.0);
        }
        return bytesPerSec + " B/s";
    }

    public static class Transfer {
        public final String id;
        public final String name;
        public final int type;
        public long total;
        public long done;
        public int percent;
        public long speed;
        public int status;
        public String message;
        /**
         * Time and byte count of the last speed sample, set in the constructor and moved forward
         * by update.
         */
        private long lastUpdateTime;
        private long lastDone;

        public Transfer(String id, String name, int type, long total) {
            this.id = id;
            this.name = name;
            this.type = type;
            // A negative total is clamped to 0, which the rest of the code treats as an unknown
            // size.
            this.total = Math.max(total, 0);
            this.done = 0;
            this.percent = 0;
            this.speed = 0;
            this.status = STATUS_RUNNING;
            this.message = "";
            this.lastUpdateTime = System.currentTimeMillis();
            this.lastDone = 0;
        }
    }
}
