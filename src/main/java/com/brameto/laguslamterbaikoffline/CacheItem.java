/*
 * Mutable per-URL cache record whose public fields are read and written directly; only the URL is
 * set at construction, and the paths start empty, status READY, progress 0 and available false.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * One URL's record in an AudioCacheMap: where its file goes, its download status and progress,
 * and whether the file is there.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String url;
    /**
     * Empty until a path is recorded. AudioCacheMap.getFilePath then gives the default path.
     */
    public String filePath = "";
    public String tempPath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean available;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * A fresh record standing for a URL that has none.
     */
    public static CacheItem empty() {
        // The record's url is the empty string, so it matches no real URL's record.
        return new CacheItem("");
    }
}
