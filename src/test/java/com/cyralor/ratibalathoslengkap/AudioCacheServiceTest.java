/*
 * Exercises AudioCacheService through AudioCacheApi, with AudioCacheExample as the host. Each test
 * gets a freshly created and bound service from start() and is torn down in stop(). settle() runs
 * the main looper and the started workers until they go quiet, before any check that depends on
 * broadcasts or background work. cache() stands for a finished download by setting an item's
 * status, flag and path directly.
 */
package com.cyralor.ratibalathoslengkap;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Start, item state, delete and the size bound, through the service as the example hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * JUnit makes a new instance for each test, so broadcasts and workers never carry over between
     * tests.
     */
    private final AudioCacheExample host = new AudioCacheExample();

    private AudioCacheApi api;

    @Before
    public void start() {

        this.host.start();
        this.api = this.host.service;
    }

    @After
    public void stop() {

        this.host.stop();
    }

    @Test
    public void startAndBind() throws Exception {

        this.host.command("START", null);
        this.host.settle();

        assertFalse(this.api.hasItem("a"));
        // An absent item still answers, with a default READY item and an empty path rather than
        // null.
        assertEquals(CacheItem.CacheStatus.READY, this.api.getItem("a").getStatus());
        assertEquals("", this.api.getItemPath("a"));
        assertFalse(this.api.downloadItem(""));
    }

    @Test
    public void itemState() throws Exception {

        this.api.setItemStatus("a", CacheItem.CacheStatus.QUEUED);
        // Lets the STATUS_CHANGE broadcast reach the receiver registered in start().
        this.host.settle();

        Intent change = this.host.received("STATUS_CHANGE").get(0);

        assertEquals("QUEUED", change.getStringExtra(AudioCacheExample.PREFIX + "extra.STATUS"));
        assertEquals("a", change.getStringExtra(AudioCacheExample.PREFIX + "extra.FILE"));
        assertTrue(this.api.hasItem("a"));

        this.api.setItemStatusWithProgress("a", 40, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(40, this.api.getItem("a").getProgress());
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, this.api.getItem("a").getStatus());

        this.api.setItemProgress("a", 70);
        this.api.setItemFlag("a", true);
        // setPath is not on AudioCacheApi, so the test reaches the service's currentCache
        // directly.
        this.host.service.currentCache.setPath("a", "/x/y/a.mp3");

        assertEquals(70, this.api.getItem("a").getProgress());
        assertTrue(this.api.isCached("a"));
        assertEquals("/x/y/a.mp3", this.api.getItemPath("a"));
        assertEquals("a.mp3", this.api.getItemFileName("a"));

        // only a status makes an item
        this.api.setItemFlag("b", true);
        assertFalse(this.api.hasItem("b"));
    }

    @Test
    public void delete() throws Exception {

        File file = File.createTempFile("audio", ".mp3");

        cache("a", file.getPath());

        this.host.command("DELETE", "a");
        // A DELETE for a uri that was never cached should produce no DELETED broadcast, which the
        // count of 1 below checks.
        this.host.command("DELETE", "b");
        this.host.settle();

        assertFalse(file.exists());
        assertFalse(this.api.isCached("a"));
        assertEquals(CacheItem.CacheStatus.READY, this.api.getItem("a").getStatus());
        assertEquals(1, this.host.received("DELETED").size());
        assertEquals("a", this.host.received("DELETED").get(0).getStringExtra(AudioCacheExample.PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), this.host.received("DELETED").get(0).getStringExtra(AudioCacheExample.PREFIX + "extra.TO_PATH"));
        assertFalse(this.api.hasItem("b"));

        // a deletion that ends after the service is gone resets the item in the cache it was in
        File late = File.createTempFile("audio", ".mp3");
        // Held before destroy so the last assertion reads the map the delete was issued against.
        AudioCacheMap cache = this.host.service.currentCache;

        cache("c", late.getPath());
        this.host.command("DELETE", "c");
        this.host.controller.destroy();
        this.host.settle();

        assertFalse(late.exists());
        assertFalse(cache.isCached("c"));
    }

    @Test
    public void sizeBound() throws Exception {

        File file = File.createTempFile("audio", ".mp3");
        // A non-empty folder takes the place of a file. File.delete fails on it and it still
        // exists, so AudioCacheMap.trim computes deleted as false for it.
        File folder = File.createTempFile("audio", "");

        folder.delete();
        new File(folder, "inside").mkdirs();

        cache("first", folder.getPath());
        cache("second", file.getPath());

        // a use makes "first" newer than "second"
        this.api.getItem("first");

        // Together with first and second, items 2 to size-1 fill the map exactly. For a size of 10
        // that is 2 + 8 = 10 entries, so nothing is dropped yet.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {

            this.api.setItemStatus("item" + i, CacheItem.CacheStatus.READY);
        }

        // One more entry makes size+1, so trim drops the least recently used entry. That is
        // second, because the getItem above moved first behind it.
        this.api.setItemStatus("last", CacheItem.CacheStatus.READY);
        this.host.settle();

        assertFalse(file.exists());
        assertFalse(this.api.hasItem("second"));
        assertTrue(this.api.hasItem("first"));
        assertEquals("second", this.host.received("DELETED").get(0).getStringExtra(AudioCacheExample.PREFIX + "extra.FROM_URI"));

        // a file that can't be deleted is reported as an error
        this.api.setItemStatus("past", CacheItem.CacheStatus.READY);
        this.host.settle();

        assertTrue(folder.exists());
        assertEquals("first", this.host.received("ERROR").get(0).getStringExtra(AudioCacheExample.PREFIX + "extra.FILE"));
        assertEquals("Unable to delete file " + folder.getPath(),
                this.host.received("ERROR").get(0).getStringExtra(AudioCacheExample.PREFIX + "extra.ERROR_MESSAGE"));
    }

    private void cache(String uri, String path) {

        // The status comes first: setStatus creates a missing item, while setFlag and setPath only
        // change one that exists.
        this.api.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        this.api.setItemFlag(uri, true);
        this.host.service.currentCache.setPath(uri, path);
    }
}
