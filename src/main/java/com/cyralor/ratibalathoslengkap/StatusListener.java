package com.cyralor.ratibalathoslengkap;

/**
 * Told of each change in the status of a cache item.
 */
public interface StatusListener {

    /**
     * Called on whichever thread set the status, after trim and outside the map's lock.
     */
    void onStatusChanged(String uniqueId, CacheItem.CacheStatus status);
}
