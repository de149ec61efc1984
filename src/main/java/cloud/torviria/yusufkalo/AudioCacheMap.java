/*
 * An access-ordered LinkedHashMap of CacheItem records keyed by uri, with every read and write
 * going through this object's lock. The setters create a missing record on first use, change it
 * only when a value differs, and then tell statusListener. A record evicted past capacity has its
 * file deleted from the shared podcasts folder, and deleteCallback is told. write and read
 * serialise the records in order, so a loaded map keeps the saved use order; mergeFrom copies in
 * another map's records.
 */
package cloud.torviria.yusufkalo;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by uri, least recently used first. Past its capacity the eldest record is
 * dropped and its downloaded file deleted, which deleteCallback hears of. Each change of a record
 * is passed to statusListener. Downloaded files live in getCacheDir(), named by their records.
 * The loader, saver and the screens' sync task use a map off the main thread, so every access
 * holds its lock.
 */
public class AudioCacheMap {
    /**
     * Capacity 0, so any record put into it is evicted at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the app under the shared podcasts directory. The map is built in a field
     * initialiser of AudioCacheService, before there is a Context, so the directory cannot come
     * from one.
     */
    private static final String FOLDER = "cloud.torviria.yusufkalo";

    public interface DeleteCallback {
        void onDelete(String uri, String filePath, boolean ok);
    }

    /**
     * Set after construction; while it is null, changes go unreported.
     */
    AudioCacheListener.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // accessOrder true makes get and put move a record to the newest end, so a look-up counts
        // as use; containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With capacity 2, putting a and b, getting a and then
                // putting c evicts b, whose file is deleted.
                if(size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String uri, CacheItem item) {
        // Only an existing file is deleted and reported. ok is false when File.delete failed, and
        // the record is dropped either way.
        File file = new File(getCacheDir(), item.filename);
        if(file.exists()) {
            boolean ok = file.delete();
            if(deleteCallback != null) {
                deleteCallback.onDelete(uri, file.getPath(), ok);
            }
        }
    }

    /**
     * The name a uri's download is saved under: its hash, so that equal names from different
     * places differ, and the name the uri gives the file. A name without a slash is a record's
     * file name already and is returned as it is.
     */
    static String toFileName(String uriOrFileName) {
        if(uriOrFileName.indexOf('/') < 0) {
            return uriOrFileName;
        }
        // The hash may be negative, but toHexString prints its two's-complement digits, so the
        // name never starts with a minus sign. The hex is followed by "_" and the name URLUtil
        // guesses from the uri.
        return Integer.toHexString(uriOrFileName.hashCode()) + "_" + URLUtil.guessFileName(uriOrFileName, null, null);
    }

    /**
     * The record of uri, created when there is none.
     */
    private CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            item.filename = toFileName(uri);
            // Putting a new record can evict the eldest one when the map is full, deleting that
            // record's file.
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        // Called from the synchronized setters, so the listener runs while holding this map's
        // lock.
        if(statusListener != null) {
            statusListener.setStatus(uri, item.status);
        }
    }

    public synchronized boolean hasCached(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the record's downloaded copy is kept.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.retained;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh empty item that is not stored, so reads never create records
        // or cause evictions.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = record(uri);
        // An equal value skips the listener, so setting the same status twice sends nothing.
        if(item.status != status) {
            item.status = status;
            changed(uri, item);
        }
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = record(uri);
        if(item.progress != progress) {
            item.progress = progress;
            changed(uri, item);
        }
    }

    /**
     * Sends one notification for both fields instead of two.
     */
    public synchronized void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = record(uri);
        if(item.progress != progress || item.status != status) {
            item.progress = progress;
            item.status = status;
            changed(uri, item);
        }
    }

    public synchronized void setRetained(String uri, boolean retained) {
        CacheItem item = record(uri);
        if(item.retained != retained) {
            item.retained = retained;
            changed(uri, item);
        }
    }

    /**
     * The path of the downloaded file, for a uri and for its record's file name alike.
     */
    public synchronized String getFilePath(String uriOrFileName) {
        CacheItem item = items.get(uriOrFileName);
        // A name without a slash is not a key, so it falls to toFileName, which returns it
        // unchanged.
        return new File(getCacheDir(), item != null ? item.filename : toFileName(uriOrFileName)).getPath();
    }

    /**
     * The recorded temp path, else where HttpUtils writes the download before it is complete.
     */
    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        // Falls back when there is no record or its temp path is empty, deriving the temp file
        // from the final file path.
        return item != null && item.tempPath.length() > 0 ? item.tempPath : HttpUtils.getTempFile(new File(getFilePath(uri))).getPath();
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        // Sends no notification; the temp path is not part of what listeners hear.
        record(uri).tempPath = tempPath;
    }

    public String getCacheDir() {
        // Not synchronized: it reads no map state and depends only on the external storage
        // directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), FOLDER).getPath();
    }

    /**
     * The file name the uri gives, for showing.
     */
    public String getDisplayName(String uri) {
        return URLUtil.guessFileName(uri, null, null);
    }

    /**
     * Takes in every record of other; where both hold a uri, other's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> records;
        // Copies under other's lock, then puts under this one, never holding both at once, so two
        // maps merging into each other at the same time cannot deadlock. The CacheItem objects
        // themselves end up shared by both maps.
        synchronized(other) {
            records = new LinkedHashMap<>(other.items);
        }
        synchronized(this) {
            // Merged records become the newest, may evict this map's eldest ones, and are not
            // reported to statusListener.
            items.putAll(records);
        }
    }

    /**
     * Writes the records, eldest first, so that read restores their order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The format is the record count, then for each record: uri, file name, status name,
        // retained flag, progress and temp path. read must follow the same order. Iterating
        // entrySet does not count as access, so the order is kept.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.retained);
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // Adds to the records already present instead of replacing them; each put can evict past
        // capacity.
        for(int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            // valueOf needs the stored name to match a current Status constant.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.retained = in.readBoolean();
            item.progress = in.readInt();
            item.tempPath = in.readUTF();
            // Records are put straight into the map, so statusListener is not told about loaded
            // records.
            items.put(uri, item);
        }
    }
}
