/*
 * Exercises the cache service, held by the example host, as it saves, opens, loads and merges
 * named cache files. Each test calls the service or sends a command and then calls host.settle()
 * before it checks anything. The checks cover the broadcasts the host collected, the files read
 * back with AudioCacheMap.load, the service's items, and the services started on the application.
 * start and stop wrap every test around the same host instance.
 */
package com.cyralor.ratibalathoslengkap;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.cyralor.ratibalathoslengkap.AudioCacheExample.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving, loading and merging cache files, through the service as the example hosts it. The
 * registry of cache maps lives as long as the test run, so each test names files of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    /**
     * JUnit 4 builds a new test object for each test method, so each test gets its own host; only
     * the registry of cache maps outlives a test.
     */
    private final AudioCacheExample host = new AudioCacheExample();

    @Before
    public void start() {

        this.host.start();
    }

    @After
    public void stop() {

        this.host.stop();
    }

    @Test
    public void save() throws Exception {

        // The open is settled before the item is set, so the DOWNLOADED status is set with the
        // file named saved already open.
        this.host.service.openCache("saved", false);
        this.host.settle();
        this.host.service.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        this.host.command("SAVE_CACHE", "saved");
        this.host.settle();

        // The first SAVED broadcast names the file that was written.
        assertEquals("saved", this.host.received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        // Reading the file through AudioCacheMap.load, apart from the service, shows the status
        // reached the saved file.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, AudioCacheMap.load(this.host.app, "saved").getItem("a").getStatus());

        // nothing changed since
        this.host.service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        // The list of started services stays empty, so with ONLY_IF_CHANGED and no change since
        // the last save, no saver service is started.
        assertTrue(shadowOf(this.host.app).getAllStartedServices().isEmpty());

        this.host.service.setItemStatus("b", CacheItem.CacheStatus.READY);
        // No save command comes before destroy, yet item b is in the file afterwards, so
        // destroying the controller writes the open cache.
        this.host.controller.destroy();
        this.host.settle();

        assertTrue(AudioCacheMap.load(this.host.app, "saved").hasItem("b"));
    }

    @Test
    public void openAndLoad() throws Exception {

        // The map is built and saved outside the service, so the service meets the file only by
        // opening it by name.
        AudioCacheMap saved = new AudioCacheMap(8, null);

        saved.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        saved.setFlag("a", true);
        saved.setPath("a", "/audio/a.mp3");
        saved.save(this.host.app, "opened");

        this.host.service.openCache("opened", false);
        // an item of the outgoing cache, set before the load is in
        this.host.service.setItemStatus("b", CacheItem.CacheStatus.QUEUED);
        this.host.settle();

        CacheItem item = this.host.service.getItem("a");

        assertEquals("opened", this.host.received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.getStatus());
        assertTrue(item.getFlag());
        assertEquals("/audio/a.mp3", item.getPath());
        // Item b was set on the outgoing cache before the settle, and it is still there once the
        // loaded file is in place.
        assertTrue(this.host.service.hasItem("b"));

        // LOAD_CACHE with no file name loads again, which makes a second LOADED broadcast.
        this.host.command("LOAD_CACHE", null);
        this.host.settle();

        assertEquals(2, this.host.received("LOADED").size());

        // A name with no file behind it gives one ERROR broadcast rather than another LOADED.
        this.host.command("LOAD_CACHE", "missing");
        this.host.settle();

        assertEquals(1, this.host.received("ERROR").size());
    }

    @Test
    public void queuedLoad() throws Exception {

        this.host.service.openCache("queued", false);
        this.host.settle();
        this.host.service.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);

        // Save and load are sent back to back with no settle between them.
        this.host.command("SAVE_CACHE", null);
        this.host.command("LOAD_CACHE", null);

        List<Intent> started = shadowOf(this.host.app).getAllStartedServices();

        // Only the saver has started at this point; the load has been held back behind it.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        this.host.settle();

        List<Intent> saved = this.host.received("SAVED");
        List<Intent> loaded = this.host.received("LOADED");

        assertEquals(1, loaded.size());
        // SAVED is broadcast before LOADED, so the load reads the file after the save has written
        // item a.
        assertTrue(this.host.broadcasts.indexOf(saved.get(0)) < this.host.broadcasts.indexOf(loaded.get(0)));
        assertTrue(this.host.service.hasItem("a"));
    }

    @Test
    public void merge() throws Exception {

        this.host.service.openCache("current", false);
        this.host.settle();
        this.host.service.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);

        AudioCacheMap older = new AudioCacheMap(8, null);

        older.setStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        older.save(this.host.app, "older");

        // This merges the older file into the open cache "current", which already holds item a.
        merge("older");

        assertEquals("older", this.host.received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(this.host.service.hasItem("a"));
        assertTrue(this.host.service.hasItem("b"));
        assertFalse(this.host.app.getFileStreamPath("older").exists());
        // After the merge the file is deleted and the preference notfound_older is set to true.
        assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_older", false));

        // marked not found: not read again, even when the file is back
        older.setStatus("c", CacheItem.CacheStatus.DOWNLOADED);
        older.save(this.host.app, "older");

        merge("older");

        // The LOADED count stays at 1 and item c never arrives, because the notfound_older mark
        // skips the file even though it exists again.
        assertEquals(1, this.host.received("LOADED").size());
        assertFalse(this.host.service.hasItem("c"));
        assertTrue(this.host.app.getFileStreamPath("older").exists());
    }

    /**
     * Starts AudioCacheLoader directly with MERGE_AND_DELETE set, instead of sending a command
     * through the service, then settles.
     */
    private void merge(String filename) throws InterruptedException {

        this.host.app.startService(new Intent(this.host.app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", filename)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        this.host.settle();
    }
}
