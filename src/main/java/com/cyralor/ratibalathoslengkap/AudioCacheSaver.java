/*
 * A worker request that finds the map registered under FILENAME and writes it to the app's private
 * file of that name. Cancellation is checked only before the write begins.
 */
package com.cyralor.ratibalathoslengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file; answers SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    Intent work(Intent request) {

        String filename = request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);

        if (this.cancelled) {

            return reply(request, "CANCELLED");
        }

        if (audioCacheMap != null) {

            try {

                audioCacheMap.save(this, filename);

                return reply(request, "SAVED");
            }
            catch (IOException e) {

            }
        }

        // Reached when no map is registered under filename or when save threw; the reply does not
        // carry the exception's detail.
        return reply(request, "ERROR");
    }
}
