/*
 * Keeps per-URL download records in an access-ordered LinkedHashMap capped at size entries. Every
 * get or put moves that URL to the most recent end. An insert that takes the count past size drops
 * the eldest record and deletes its downloaded file. Setters go through item, which creates a
 * record on demand, while readers use items.get or CacheItem.empty so a query never adds a record.
 * write and read stream all records in order so a map can be saved to a file, and absorb merges in
 * a map built on another thread.
 */
package com.brameto.laguslamterbaikoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URL, least recently used first. It holds at most size URLs: past that the
 * eldest record leaves and its downloaded file is deleted. Methods are synchronized because the
 * service and the loader, saver and updater threads share maps through the registry.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so lookups count as use. With size 3
        // and URLs a, b and c inserted in that order, a get on a followed by a put of d evicts b,
        // not a.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. While the count is at or below the cap nothing leaves, so
                // with a cap of 0 each inserted record is removed at once.
                if (size() <= AudioCacheMap.this.size) return false;
                evicted(eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(CacheItem item) {
        // Only a record marked available has a file to remove; for any other record nothing is
        // deleted, not even its temp path.
        if (!item.available) return;
        String path = filePath(item.url, item);
        // File.delete returns false rather than throwing when the file is missing, and the
        // listener receives that result.
        boolean deleted = new File(path).delete();
        // Copied into a local so the null check and the call see the same listener, even if
        // another thread replaces the public field in between.
        FileDeleteListener listener = deleteListener;
        if (listener != null) listener.onDeleted(item.url, path, deleted);
    }

    /**
     * The record for url, made if there is none.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    private void statusChanged(String url, CacheItem.Status status) {
        // The listener runs on the caller's thread while this map's lock is held, because every
        // caller is synchronized.
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing URL gets CacheItem.empty() rather than null, and no record is made. A present
        // URL still becomes most recent.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        statusChanged(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgress(String url, int progress, CacheItem.Status status) {
        item(url).progress = progress;
        // Progress is stored before setStatus fires the listener, so a listener that reads the
        // record sees the new progress.
        setStatus(url, status);
    }

    public synchronized void setAvailable(String url, boolean available) {
        item(url).available = available;
    }

    /**
     * True when the record says the file is there.
     */
    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.available;
    }

    public synchronized void setFilePath(String url, String path) {
        item(url).filePath = path;
    }

    public synchronized String getFilePath(String url) {
        return filePath(url, items.get(url));
    }

    /**
     * The recorded path, else the cache directory plus the whole URL's hash, so that URLs that end
     * alike get their own files, and the URL's last path segment if it has one.
     */
    private String filePath(String url, CacheItem item) {
        // A record whose filePath is empty is treated as having no path.
        if (item != null && item.filePath.length() > 0) return item.filePath;
        String name = Uri.parse(url).getLastPathSegment();
        name = Integer.toHexString(url.hashCode()) + (name == null ? "" : "_" + name);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // The files sit under AudioCache on external storage, apart from the private app files
        // that hold the serialized maps.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Where FileDownloader writes the file until it is complete.
     */
    public synchronized String createTempPath(String url) {
        // The temp path is built from the final path, whether that path is recorded or derived. A
        // record with no path gets the derived one, and no record is created.
        return getFilePath(url) + FileDownloader.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String url, String tempPath) {
        item(url).tempPath = tempPath;
    }

    public synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        // Gives an empty string rather than null for a URL with no record.
        return item != null ? item.tempPath : "";
    }

    /**
     * Takes in the other map's records. They replace records for the same URLs here.
     */
    public void absorb(AudioCacheMap other) {
        ArrayList<CacheItem> taken;
        // The other map's records are copied under its lock and then put under this map's lock.
        // The two locks are never held together, so two maps absorbing each other cannot deadlock.
        // The CacheItem objects are shared, not copied, so a later change through either map shows
        // in both.
        synchronized (other) {
            taken = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            // Records are put in the other map's least-recent-first order, so its most recent stay
            // most recent here. Each put can evict, so taking in more than size records drops the
            // eldest and deletes their files.
            for (CacheItem item : taken) items.put(item.url, item);
        }
    }

    /**
     * Writes the record count, then each record least recently used first: url, file path, temp
     * path, status name, progress, available.
     */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // The count comes first so read knows how many records follow. writeUTF limits each string
        // to 65535 encoded bytes.
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.url);
            data.writeUTF(item.filePath);
            data.writeUTF(item.tempPath);
            // The status is stored by enum name, so a renamed constant makes earlier files fail in
            // read.
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
            data.writeBoolean(item.available);
        }
        data.flush();
    }

    /**
     * Reads records written by write into this map.
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // A negative count reads nothing. A stream that ends early throws EOFException, which is
        // an IOException, after the earlier records have already been put.
        int count = data.readInt();
        for (int i = 0; i < count; ++i) {
            CacheItem item = new CacheItem(data.readUTF());
            item.filePath = data.readUTF();
            item.tempPath = data.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                // Wrapping the error lets an unknown status name reach callers as an IOException,
                // which the loader reports as ERROR.
                throw new IOException(e);
            }
            item.progress = data.readInt();
            item.available = data.readBoolean();
            // Records are put in stored order, which rebuilds the least-recent-first order. A file
            // with more than size records keeps only its last size records, and evicting the
            // others deletes their files.
            items.put(item.url, item);
        }
    }
}
