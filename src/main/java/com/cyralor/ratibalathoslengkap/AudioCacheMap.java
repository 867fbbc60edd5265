package com.cyralor.ratibalathoslengkap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by uniqueId (the uri) and bounded in number: past its size the
 * least recently used item is dropped and its file deleted. Used from the service's main thread and
 * from the workers' threads, so every access holds the map's lock; listeners are told outside it.
 */
public class AudioCacheMap {

    public interface CacheListener {

        void onFileDeleted(String uniqueId, String path, boolean deleted);
    }

    // placeholder that no service gives its listeners
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheListener listener;

    volatile StatusListener statusListener;

    /**
     * The most items kept; with 0, as in EMPTY, every item is dropped as soon as a status is set.
     */
    private final int size;

    // in access order, so the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, CacheListener listener) {

        this.size = size;
        this.listener = listener;
    }

    public void setStatus(String uniqueId, CacheItem.CacheStatus status) {

        synchronized (this) {

            // obtain adds the item when absent, so the status setters are the only calls that
            // create items.
            obtain(uniqueId).status = status;
        }

        // Called after the lock is released: trim takes the lock per item and deletes files
        // outside it, and the listener runs unlocked.
        statusChanged(uniqueId, status);
    }

    public void setStatusWithProgress(String uniqueId, int progress, CacheItem.CacheStatus status) {

        synchronized (this) {

            CacheItem item = obtain(uniqueId);

            item.progress = progress;
            item.status = status;
        }

        statusChanged(uniqueId, status);
    }

    public synchronized void setProgress(String uniqueId, int progress) {

        // In an access-ordered map get() is a use: it moves the item to the newest end, so setting
        // progress also shields it from trim.
        CacheItem item = this.items.get(uniqueId);

        if (item != null) {

            item.progress = progress;
        }
    }

    public synchronized void setFlag(String uniqueId, boolean flag) {

        CacheItem item = this.items.get(uniqueId);

        if (item != null) {

            item.flag = flag;
        }
    }

    public synchronized void setPath(String uniqueId, String path) {

        CacheItem item = this.items.get(uniqueId);

        if (item != null) {

            item.path = path;
        }
    }

    public synchronized CacheItem getItem(String uniqueId) {

        CacheItem item = this.items.get(uniqueId);

        // A copy, so callers can't change the map's item outside the lock; an absent key gives a
        // fresh READY item with an empty path.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uniqueId) {

        // containsKey is not an access, so asking leaves the item's age unchanged.
        return this.items.containsKey(uniqueId);
    }

    public synchronized boolean isCached(String uniqueId) {

        CacheItem item = this.items.get(uniqueId);

        return item != null && item.flag;
    }

    public synchronized String getPath(String uniqueId) {

        CacheItem item = this.items.get(uniqueId);

        // Empty for an absent item, the same as for an item whose path was never set.
        return item != null ? item.path : "";
    }

    public String getFileName(String uniqueId) {

        // For a path /x/y/a.mp3 this gives a.mp3, as the service test expects.
        return AudioCacheService.fileNameOf(getPath(uniqueId));
    }

    /**
     * The folder of this cache's audio files.
     */
    public String getDirectory() {

        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The file in getDirectory() that uri downloads to: its last path segment, behind the uri's
     * hash so that equal names from different places don't meet.
     */
    public String getTempPath(String uri) {

        // Null when the uri has no path; the name is then just the hash and an underscore.
        String name = Uri.parse(uri).getLastPathSegment();

        // Any character other than a letter, digit, underscore, dot or dash becomes an underscore,
        // so a last segment "a b.mp3" gives hash_a_b.mp3.
        name = Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");

        return new File(getDirectory(), name).getPath();
    }

    /**
     * Folds other's items into this map, replacing items under the same key.
     */
    public void mergeInto(AudioCacheMap other) {

        // Copied under other's lock, then added under this one, so the two locks are never held
        // together and two maps merging into each other can't deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();

        synchronized (other) {

            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {

                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }

        synchronized (this) {

            // New keys land at the newest end, and replacing an existing key counts as an access
            // too, so this map's untouched items become the oldest.
            this.items.putAll(copies);
        }

        // A merge can go past size; trim then drops this map's untouched items first.
        trim();
    }

    /**
     * Writes this map to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {

        // The lock is held for the whole write, so the count written matches the entries that
        // follow. Iterating the entry set doesn't change the use order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {

            // Format: item count, then per item uniqueId, status name, progress, flag and path,
            // oldest first; load() reads in the same order and so rebuilds the use order.
            out.writeInt(this.items.size());

            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {

                CacheItem item = entry.getValue();

                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.flag);
                out.writeUTF(item.path);
            }
        }
    }

    /**
     * Reads the app's private file of that name into a new map of the service's default size;
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {

        // The file holds no size; a loaded map always gets the service default.
        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {

            // A count of zero or below reads no items; a file shorter than its count gives
            // EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {

                String uniqueId = in.readUTF();
                // Without the lock, since the map is not shared yet; a repeated uniqueId
                // overwrites the earlier item's fields.
                CacheItem item = audioCacheMap.obtain(uniqueId);

                // valueOf throws IllegalArgumentException for a name not in CacheStatus; it is
                // rethrown as IOException so callers see one kind of failure.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.flag = in.readBoolean();
                item.path = in.readUTF();
            }
        }
        catch (IllegalArgumentException e) {

            throw new IOException(e);
        }

        // A file holding more items than the default is cut here, and with no listener the dropped
        // items' files are deleted unannounced.
        audioCacheMap.trim();

        return audioCacheMap;
    }

    // the item under uniqueId, added when absent; called holding the lock, or on a map not yet shared
    private CacheItem obtain(String uniqueId) {

        CacheItem item = this.items.get(uniqueId);

        if (item == null) {

            item = new CacheItem();

            this.items.put(uniqueId, item);
        }

        return item;
    }

    private void statusChanged(String uniqueId, CacheItem.CacheStatus status) {

        // Trim comes first, since the status just set may have added the item that takes the map
        // past size.
        trim();

        // Read once into a local: the field is volatile and may be cleared between the test and
        // the call.
        StatusListener statusListener = this.statusListener;

        if (statusListener != null) {

            statusListener.onStatusChanged(uniqueId, status);
        }
    }

    // drops the least recently used items past the size, deleting their files
    private void trim() {

        // One item per pass, taking the lock each time, so the file deletion and the listener run
        // outside it.
        while (true) {

            String uniqueId;
            String path;

            synchronized (this) {

                if (this.items.size() <= this.size) {

                    return;
                }

                // With access order, the first key is the least recently used.
                uniqueId = this.items.keySet().iterator().next();
                path = this.items.remove(uniqueId).path;
            }

            File file = new File(path);

            // Also true when the file was already gone; false for a path delete() can't remove,
            // such as a non-empty folder.
            boolean deleted = file.delete() || ! file.exists();

            CacheListener cacheListener = this.listener;

            if (cacheListener != null) {

                // Told about every dropped item, whether or not its file went.
                cacheListener.onFileDeleted(uniqueId, path, deleted);
            }
        }
    }
}
