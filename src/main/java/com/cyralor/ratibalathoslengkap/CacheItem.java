package com.cyralor.ratibalathoslengkap;

/**
 * One cached audio file: its status, download progress, flag (its file is downloaded) and path.
 */
public class CacheItem {

    /**
     * save() writes the constant names, so renaming or removing one makes files holding it fail to
     * load.
     */
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.READY;

    int progress;

    boolean flag;

    /**
     * Starts empty rather than null, because save() writes it with writeUTF.
     */
    String path = "";

    CacheItem() {
    }

    /**
     * A field-by-field copy; getItem and mergeInto hand these out so no two holders share one
     * item.
     */
    CacheItem(CacheItem other) {

        this.status = other.status;
        this.progress = other.progress;
        this.flag = other.flag;
        this.path = other.path;
    }

    /**
     * The item for a uniqueId that is not there.
     */
    public static CacheItem empty() {

        return new CacheItem();
    }

    public CacheStatus getStatus() {

        return this.status;
    }

    public int getProgress() {

        return this.progress;
    }

    public boolean getFlag() {

        return this.flag;
    }

    public String getPath() {

        return this.path;
    }
}
