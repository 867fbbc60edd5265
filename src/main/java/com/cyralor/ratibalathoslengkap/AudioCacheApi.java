/*
 * The calls a bound client makes on the audio cache: it can change an item's state, ask for a
 * download or a delete, and look items up. All calls except downloadItem name the item by
 * uniqueId; downloadItem takes a uri.
 */
package com.cyralor.ratibalathoslengkap;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    void setItemProgress(String uniqueId, int progress);

    void setItemStatusWithProgress(String uniqueId, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String uniqueId, CacheItem.CacheStatus status);

    void setItemFlag(String uniqueId, boolean flag);

    boolean downloadItem(String uri);

    boolean deleteItem(String uniqueId);

    CacheItem getItem(String uniqueId);

    boolean hasItem(String uniqueId);

    boolean isCached(String uniqueId);

    String getItemPath(String uniqueId);

    String getItemFileName(String uniqueId);
}
