package com.cyralor.ratibalathoslengkap;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name; answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED. A MERGE_AND_DELETE request for a file that the service marked
 * not found is answered FILE_NOT_FOUND without reading.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    Intent work(Intent request) {

        String filename = request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

        // A merge request for a file the service has recorded under notfound_ plus its name is
        // answered without reading storage.
        if (request.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.MERGE_AND_DELETE", false)
                && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {

            return reply(request, "FILE_NOT_FOUND");
        }

        try {

            AudioCacheMap audioCacheMap = AudioCacheMap.load(this, filename);

            // Checked after the read, so a map loaded while the service was being stopped is never
            // registered.
            if (this.cancelled) {

                return reply(request, "CANCELLED");
            }

            AudioCacheService.registerCache(filename, audioCacheMap);

            return reply(request, "LOADED");
        }
        catch (FileNotFoundException e) {

            return reply(request, "FILE_NOT_FOUND");
        }
        catch (IOException e) {

            return reply(request, "ERROR");
        }
    }
}
