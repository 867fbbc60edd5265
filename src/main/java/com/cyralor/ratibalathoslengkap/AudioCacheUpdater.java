package com.cyralor.ratibalathoslengkap;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was queued for (AUDIO_CACHE_FILENAME): KEY is
 * set flagged and DOWNLOADED at PATH, and the map is written to the file. Answers SAVED, ERROR or
 * CANCELLED, each with KEY.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    Intent work(Intent request) {

        String filename = request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.KEY");

        try {

            // The map in memory is preferred, so its unsaved changes are written along with this
            // one.
            AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);

            if (audioCacheMap == null) {

                try {

                    // Not registered: read the file, or start an empty map when there is none, so
                    // the first download into a new file still gets recorded.
                    audioCacheMap = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e) {

                    audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            // Checked after loading and before any change, so a cancelled request leaves both the
            // map and the file untouched.
            if (this.cancelled) {

                return reply(request, "CANCELLED");
            }

            // Status must be set first: it adds the item when absent, and setFlag and setPath
            // change only an existing item.
            audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            audioCacheMap.setFlag(key, true);
            audioCacheMap.setPath(key, request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.PATH"));

            audioCacheMap.save(this, filename);

            return reply(request, "SAVED");
        }
        catch (IOException e) {

            return reply(request, "ERROR");
        }
    }
}
