/*
 * Keeps one cache file's download records in a HashMap keyed by track uri, guarded by this
 * object's monitor. Getters never add a record: an unknown uri reads as CacheItem.empty(). Setters
 * go through item(), which creates the record on first use, and then changed() reports the new
 * state to statusListener while the lock is still held. write and read turn the records into a
 * stream of flagged entries and back. merge folds in another map's records and deletes files that
 * only a replaced record named. Every path is the shared CacheSettings folder plus a record's file
 * name.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track uri. Files live in the cache folder of
 * CacheSettings; an item holds only its file's name. Every change of an item is told to the
 * status listener.
 */
public class AudioCacheMap {
    /**
     * merge calls this once for each file it tries to remove, after the attempt, with the full
     * path and File.delete's result.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener and no records at creation; a caller that uses its
     * setters adds records to this one instance.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Every read and write of this map happens while this object's monitor is held, in a
     * synchronized method or in the synchronized blocks of merge and write.
     */
    private final Map<String, CacheItem> items;
    /**
     * Package-visible and set from outside this class; while it is null, changes are made but not
     * reported.
     */
    CacheBinding.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        items = new HashMap<>(size);
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return CacheSettings.directory;
    }

    /**
     * Where a download of uri is saved: the hash of the uri and the name the uri ends with.
     */
    public String createPath(String uri) {
        // For example, a uri whose hashCode is 255 and that ends in song.mp3 gives "ff_song.mp3"
        // in the cache folder. Two uris share a path only when both their hash codes and their
        // guessed names match.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An uri that is no item gives an empty item.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is returned without being stored, so asking about an unknown uri never
        // grows the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isCached(String uri) {
        // This reports the record's pinned flag, not whether its file is on disk.
        return getItem(uri).pinned;
    }

    /**
     * The path in the cache folder of the item's file; a key that is no item is taken as the name
     * of a file there. Empty when there is no name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For example, the key "ff_song.mp3" with no record of its own resolves to that name in
        // the cache folder, so callers can pass either a uri or a stored file name.
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The partial file that DownloadHelper writes while the item downloads.
     */
    public String getTempPath(String uri) {
        String path = getPath(uri);
        // For example, "/cache/ff_song.mp3" gives "/cache/ff_song.mp3.tmp"; a key with no name
        // yields "" rather than a bare ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized void setPath(String uri, String path) {
        // Only the last path segment is stored, so getPath always rebuilds the path inside the
        // cache folder, whatever directory path named.
        item(uri).fileName = new File(path).getName();
        changed(uri);
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).pinned = cached;
        changed(uri);
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        item(uri).state = state;
        changed(uri);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
        changed(uri);
    }

    public synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = state;
        changed(uri);
    }

    /**
     * Callers must already hold the lock; read uses it on a new map that no other thread can see
     * yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        if (statusListener != null) {
            // items.get(uri) is never null here, because every caller has just created the record
            // through item(uri).
            statusListener.onStatusChanged(uri, items.get(uri).state);
        }
    }

    /**
     * Takes in the items of other. Where both hold a track, a pinned item wins over one that is
     * not, else this map's item stays; a file that only the dropped item named is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The copy is taken under other's lock, and the loop then takes only this lock, so the
            // two monitors are never held at the same time.
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String uri = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem dropped;
            CacheItem kept;
            synchronized (this) {
                CacheItem mine = items.get(uri);
                // For example, mine unpinned and theirs pinned takes theirs; mine pinned, or both
                // unpinned, keeps mine; a uri only they hold is always taken.
                boolean take = mine == null || (!mine.pinned && item.pinned);
                if (take) {
                    items.put(uri, item);
                }
                // When their record is not taken, it is the dropped one, and its file is the
                // candidate for deletion.
                dropped = take ? mine : item;
                kept = take ? item : mine;
            }
            // Deletion runs outside the lock. dropped is null only for a uri this map did not
            // hold, and a file that both records name is left in place.
            if (dropped != null && dropped.fileName.length() > 0 && !dropped.fileName.equals(kept.fileName)) {
                File file = new File(getDirectory(), dropped.fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(uri, file.getPath(), deleted);
                    }
                }
            }
        }
    }

    /**
     * Writes the items as the cache file that read takes back.
     */
    public void write(OutputStream out) throws IOException {
        // The stream is flushed but not closed; the caller owns out and closes it.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // A null key is skipped, since writeUTF cannot write null.
                if (entry.getKey() != null) {
                    CacheItem item = entry.getValue();
                    // Each record is a true marker, then the uri, file name, pinned flag, state
                    // name and progress; read expects exactly this order.
                    data.writeBoolean(true);
                    data.writeUTF(entry.getKey());
                    data.writeUTF(item.fileName);
                    data.writeBoolean(item.pinned);
                    data.writeUTF(item.state.name());
                    data.writeInt(item.progress);
                }
            }
        }
        // The false marker ends the list, so an empty map writes only this one byte.
        data.writeBoolean(false);
        data.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // The rebuilt map has neither a delete listener nor a status listener, so loading reports
        // nothing.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A stream that ends before the false marker makes readBoolean or readUTF throw
        // EOFException.
        while (data.readBoolean()) {
            CacheItem item = map.item(data.readUTF());
            item.fileName = data.readUTF();
            item.pinned = data.readBoolean();
            // valueOf throws IllegalArgumentException for a stored name that is not a CacheState
            // constant.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
        }
        return map;
    }
}
