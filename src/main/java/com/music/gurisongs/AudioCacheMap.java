package com.music.gurisongs;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: an item per track url, its file in a folder on external storage. Past its
 * size the oldest item's file is deleted. Saved to and loaded from the app's private files.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface CacheDeleteListener {
        void onDeleted(String src, String trg, boolean result);
    }

    static final AudioCacheMap INVALID_MAP = new AudioCacheMap(0, null);

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    transient CacheDeleteListener deleteListener;
    transient BindingHelper.CacheStatusListener statusListener;

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.getInvalidItem();
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Adds the key with its file name; past the map's size the oldest item's file is deleted. */
    void addItem(String key, String name) {
        Map.Entry<String, CacheItem> eldest = null;
        synchronized (this) {
            itemFor(key).filename = name;
            if (items.size() > size) {
                Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                eldest = it.next();
                it.remove();
            }
        }
        if (eldest != null && eldest.getValue().flagged) {
            String path = getItemPath(eldest.getValue().filename);
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(eldest.getKey(), path, deleted);
            }
        }
    }

    /** A file name for the key: its hash, with the url's extension. */
    String createItemName(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot) : "";
        return Integer.toHexString(key.hashCode()) + extension;
    }

    /** True while the key's file has been downloaded into the cache folder. */
    synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.flagged;
    }

    /** The path of the key's file, or of a file of that name in the cache folder. */
    synchronized String getItemPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return getCachePath() + "/" + (item != null ? item.filename : key);
    }

    synchronized String getItemName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.filename : "";
    }

    String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "GuriSongs/cache").getAbsolutePath();
    }

    void setItemStatus(String key, CacheItem.CacheState state) {
        setItemStatusWithProgress(key, getItem(key).progress, state);
    }

    void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState state) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.progress = progress;
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized void setItemFlag(String key, boolean flag) {
        if (key != null) {
            itemFor(key).flagged = flag;
        }
    }

    synchronized void setItemProgress(String key, int progress) {
        if (key != null) {
            itemFor(key).progress = progress;
        }
    }

    /** Stores the key's playback position, a change that the status listener is told of. */
    void setItemPosition(String key, int ms) {
        if (key != null) {
            synchronized (this) {
                itemFor(key).position = ms;
            }
            setItemStatus(key, getState(key));
        }
    }

    /** Takes in the other map's items, the other map being the more recent. */
    void moreRecentCacheMap(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The map saved in the private file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }
}
