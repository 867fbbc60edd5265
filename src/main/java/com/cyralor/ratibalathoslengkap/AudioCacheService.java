/*
 * Keeps an in-memory map of audio items keyed by source URI, downloads missing files through the
 * FileDownloader service, and saves or restores the map by starting the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Those services answer with local broadcasts,
 * which four inner receivers registered in onCreate turn into status changes on currentCache and
 * into AudioCache broadcasts for clients. savingFilename, loadingFilename and queuedFilename keep
 * at most one save and one load per name in flight, and a load asked for while that file is being
 * saved waits until the saver reports. activeDownloads counts handed-off downloads: the foreground
 * notification stays while it is above zero, and reaching zero saves the map if anything changed
 * since the last confirmed save. A static registry keyed by cache file name holds the maps that
 * startSaving hands off and that openCache and mergeAndDelete look up.
 */
package com.cyralor.ratibalathoslengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache manager for downloading audio files and keeping track of them
 *
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size argument for every AudioCacheMap this service creates; defaultCacheSize exposes the
     * same value to the rest of the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the cache file the current map belongs to, empty until openCache sets it. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and download tags each request with it so
     * FileDownloaderReceiver can tell whether a result belongs to the map that is current when the
     * result arrives.
     */
    String currentFilename = "";

    // declared before currentCache, which is created with it
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {

        // Turns the map's deletion report into a DELETED broadcast, or into an ERROR broadcast
        // with a localized message naming the path that could not be removed.
        @Override
        public void onFileDeleted(String uniqueId, String path, boolean deleted) {

            if (deleted) {

                broadcastDeleted(uniqueId, path);
            }
            else {

                broadcastErrorMessage(uniqueId, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * statusCallback is declared far below, so it is still null while this initializer runs; that
     * is why onCreate attaches it to the map instead of this line.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheListener);



    /**
     * Each receiver field is non-null exactly while it is registered: onCreate registers only when
     * the field is null and onDestroy unregisters and nulls it, so registrations stay paired.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Created lazily by getNotificationBuilder and reused, so download progress keeps editing the
     * same notification rather than building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the cache file whose save is in flight, empty when none; startSaving refuses a
     * second save of the same name and AudioCacheSaverReceiver ignores outcomes for any other
     * name.
     */
    private String savingFilename;
    /**
     * Same role as savingFilename for the loader: a load of this name is not started twice and
     * only its outcome is acted on.
     */
    private String loadingFilename;
    /**
     * A load requested while that same file was being saved; AudioCacheSaverReceiver starts it
     * after SAVED, CANCELLED or ERROR for the save.
     */
    private String queuedFilename = "";

    /**
     * Millisecond timestamps compared by isChangedSinceSave; statusCallback and completed loads
     * set lastChangeTime, and only a confirmed SAVED sets lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Incremented by showForegroundNotification for each download handed to FileDownloader and
     * decremented by finishDownload; the foreground state ends when it returns to zero.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight. Created on first add and set back to null when it empties,
     * so every reader must allow for null; being a set, the extra add from each DOWNLOADING
     * broadcast leaves one entry per URI.
     */
    private Set<String> pendingUrls;

    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent, when it is
     * non-null.
     */
    private StatusListener externalListener;  // listener notified of item status changes

    // cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * All traffic to and from the helper services and clients goes through this local broadcast
     * manager, which delivers only inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Every bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    /**
     * Sets up the notification channel, makes sure a usable map with statusCallback attached is
     * current, and registers the four receivers; the null checks keep a receiver from being
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id given in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" has to match the channel id used in getNotificationBuilder, or
            // notifications on API 26 and later have no channel.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance, hidden from the lock screen and without badge, lights or vibration,
            // so frequent progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared AudioCacheMap.EMPTY instance is replaced by a fresh map, so
        // status changes and the listener attached next land in a map owned by this service.
        if (this.currentCache == null) {

            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheListener);
        }
        else if (this.currentCache == AudioCacheMap.EMPTY) {

            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheListener);
        }

        // make service listen to changes in status of its cache
        this.currentCache.statusListener = this.statusCallback;

        // listen to download broadcasts of the FileDownloader
        if (this.downloaderReceiver == null) {

            // The five FileDownloader outcomes that FileDownloaderReceiver tests one after
            // another.
            IntentFilter intentFilter = new IntentFilter("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        // listen to saved, cancelled or error messages of the AudioCacheSaver
        if (this.saverReceiver == null) {

            // The three AudioCacheSaver outcomes; each of them clears savingFilename in
            // AudioCacheSaverReceiver.
            IntentFilter intentFilter = new IntentFilter("com.cyralor.ratibalathoslengkap.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);

            // there is nothing for the service to be saving yet
            this.savingFilename = "";
        }

        // listen to loaded, not found, cancelled or error messages of the AudioCacheLoader
        if (this.loaderReceiver == null) {

            // The four AudioCacheLoader outcomes, including FILE_NOT_FOUND, which is told apart
            // from a plain error.
            IntentFilter intentFilter = new IntentFilter("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);

            // there is nothing for the service to be loading yet
            this.loadingFilename = "";
        }

        // listen to saved, cancelled or error messages of the AudioCacheUpdater
        if (this.updaterReceiver == null) {

            // The three AudioCacheUpdater outcomes, matched on the KEY extra by
            // AudioCacheUpdaterReceiver.
            IntentFilter intentFilter = new IntentFilter("com.cyralor.ratibalathoslengkap.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.ratibalathoslengkap.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first so no late broadcast acts on the state being torn down, then
     * makes a last save if something changed, and only then detaches and drops the map.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);

            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);

            this.saverReceiver = null;

            // Clearing savingFilename here lets the saveIfChanged call below start a save even if
            // an earlier save of the same file is still unconfirmed, because startSaving skips a
            // name equal to savingFilename.
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);

            this.loaderReceiver = null;

            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);

            this.updaterReceiver = null;
        }

        // Has to come before currentCache is set to null, since saveCache saves currentCache; its
        // SAVED confirmation is never seen, as the saver receiver is already unregistered.
        saveIfChanged();

        if (this.currentCache != null) {

            // The map may remain in the static registry after this service is gone, so its
            // listeners are cut loose to stop it from calling back into the destroyed instance.
            this.currentCache.statusListener = null;
            this.currentCache.listener = null;
        }

        this.currentCache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action string; actions that match none of the branches do nothing
     * and still return START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only gets the service running; work arrives later through binding or further
        // commands.
        if (action.equals("com.cyralor.ratibalathoslengkap.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.cyralor.ratibalathoslengkap.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to currentFilename; if both are empty the
            // empty name reaches startSaving, which ignores it.
            String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves unconditionally,
            // while with the flag set nothing happens unless isChangedSinceSave reports a newer
            // change.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.ONLY_IF_CHANGED", false);

            if (! onlyIfChanged || isChangedSinceSave()) {

                saveCache(filename);
            }
        }
        else if (action.equals("com.cyralor.ratibalathoslengkap.AudioCache.action.LOAD_CACHE")) {

            // Same fallback as SAVE_CACHE; startLoading then either starts the loader, queues the
            // load behind a running save of that file, or ignores a name already loading.
            String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            startLoading(filename);
        }
        else if (action.equals("com.cyralor.ratibalathoslengkap.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.cyralor.ratibalathoslengkap.AudioCache.action.DOWNLOAD")) {

            // Missing boolean extras default to false and a missing AUTOPLAY_INTENT arrives as
            // null, which download accepts.
            String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.cyralor.ratibalathoslengkap.AudioCache.action.DELETE")) {

            // Items are keyed by the URI they were downloaded from, so FROM_URI doubles as the
            // unique id for deletion.
            String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI");

            deleteItem(uri);
        }

        // START_NOT_STICKY: if the process is killed the service is not recreated to redeliver a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Sets the boolean "notfound_" plus the file name to true in the private "AudioCacheService"
     * preferences, e.g. "old" becomes key "notfound_old"; apply writes in the background, and this
     * class only ever stores true. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name through startSaving, which applies all the
     * checks.
     */
    final void saveCache(String filename) {

        startSaving(filename, this.currentCache);
    }

    /**
     * Starts a save only for a non-empty name, an existing map and a name not already being saved.
     * The saver intent carries only the file name; the map itself is put in the static registry
     * under that name first.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {

        if (filename != null && filename.length() > 0 && audioCacheMap != null && ! filename.equals(this.savingFilename)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, audioCacheMap);

            saverIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME", filename);

            // in order to ignore confirmations for other filenames
            this.savingFilename = filename;

            // startForegroundService is used because on API 26 and later a background app may not
            // start a plain service; the started service then has to call startForeground
            // promptly.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * This and the following setters forward to the current map and do nothing once currentCache
     * is null, which is the case after onDestroy.
     */
    @Override
    public final void setItemProgress(String uniqueId, int progress) {

        if (this.currentCache != null) {

            this.currentCache.setProgress(uniqueId, progress);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String uniqueId, int progress, CacheItem.CacheStatus status) {

        if (this.currentCache != null) {

            this.currentCache.setStatusWithProgress(uniqueId, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String uniqueId, CacheItem.CacheStatus status) {

        if (this.currentCache != null) {

            this.currentCache.setStatus(uniqueId, status);
        }
    }

    @Override
    public final void setItemFlag(String uniqueId, boolean flag) {

        if (this.currentCache != null) {

            this.currentCache.setFlag(uniqueId, flag);
        }
    }

    /**
     * Plain download: the cache shortcut is honoured, nothing autoplays and no pending intent is
     * passed.
     */
    @Override
    public final boolean downloadItem(String uri) {

        return download(uri, false, false, null);
    }

    /**
     * Built once, with the application context, on the "audio_cache" channel. Ongoing and alerting
     * only once, so progress updates change the bar silently; callers set content text and
     * progress on this shared builder before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {

            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }


    /**
     * Returns true when the item is cached in the current map, before the background deletion has
     * finished, so true does not mean the file is gone. Returns false for a null or empty id, no
     * map, an uncached item, or while ConnectivityChecker reports offline.
     */
    @Override
    public final boolean deleteItem(final String uniqueId) {

        if (this.currentCache != null && uniqueId != null && uniqueId.length() > 0) {

            if (ConnectivityChecker.isOnline()) {

                if (this.currentCache.isCached(uniqueId)) {

                    // delete the cached file, reset the item and broadcast the deletion
                    final String path = this.currentCache.getPath(uniqueId);

                    if (path != null && path.length() > 0) {

                        // An existing file is deleted in the background and the item is reset in
                        // the callback; a file already missing on disk resets the item right away.
                        File file = new File(path);

                        if (file.exists()) {

                            // the cache that holds the item, kept for the callback, which can run
                            // after onDestroy has set currentCache to null
                            final AudioCacheMap cache = this.currentCache;

                            // The callback runs once the FileDeleteTask has its result and works
                            // on the captured map rather than the field.
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                // called with the result of the deletion
                                @Override
                                public void onResult(boolean result) {

                                    // On success the flag is cleared, the item goes back to READY
                                    // and DELETED is broadcast; on failure the item is left
                                    // unchanged and an ERROR names the path.
                                    if (result) {

                                        cache.setFlag(uniqueId, false);

                                        cache.setStatus(uniqueId, CacheItem.CacheStatus.READY);

                                        broadcastDeleted(uniqueId, path);
                                    }
                                    else {

                                        broadcastErrorMessage(uniqueId, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            fileDeleteTask.execute(path);
                        }
                        else {

                            // file doesn't exist
                            this.currentCache.setFlag(uniqueId, false);

                            // A file already missing is treated as deleted for the item's state,
                            // but no DELETED broadcast is sent in this case.
                            this.currentCache.setStatus(uniqueId, CacheItem.CacheStatus.READY);
                        }
                    }

                    // Reached for every cached item, including one whose stored path is null or
                    // empty, where nothing is deleted.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Without a map an empty CacheItem is returned instead of null, so callers can read it without
     * a null check.
     */
    @Override
    public final CacheItem getItem(String uniqueId) {

        if (this.currentCache != null) {

            return this.currentCache.getItem(uniqueId);
        }

        return CacheItem.empty();
    }

    /**
     * Like isCached and the path getters below, this answers false or an empty string when there
     * is no map.
     */
    @Override
    public final boolean hasItem(String uniqueId) {

        if (this.currentCache != null) {

            return this.currentCache.hasItem(uniqueId);
        }

        return false;
    }

    @Override
    public final boolean isCached(String uniqueId) {

        if (this.currentCache != null) {

            return this.currentCache.isCached(uniqueId);
        }

        return false;
    }


    @Override
    public final String getItemPath(String uniqueId) {

        if (this.currentCache != null) {

            return this.currentCache.getPath(uniqueId);
        }

        return "";
    }


    @Override
    public final String getItemFileName(String uniqueId) {

        if (this.currentCache != null) {

            return this.currentCache.getFileName(uniqueId);
        }

        return "";
    }

    /**
     * Creates the set on first use; removePendingUrl sets it back to null when it empties.
     */
    private void addPendingUrl(String url) {

        if (this.pendingUrls == null) {

            this.pendingUrls = new ArraySet<>();
        }

        this.pendingUrls.add(url);
    }

    /**
     * Dropping the empty set keeps the null-means-nothing-pending state that isPending relies on.
     */
    private void removePendingUrl(String url) {

        if (this.pendingUrls != null) {

            this.pendingUrls.remove(url);

            if (this.pendingUrls.isEmpty()) {

                this.pendingUrls = null;
            }
        }
    }

    /**
     * Tolerates both a null set and a null url, answering false in each case.
     */
    final boolean isPending(String url) {

        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Download a file unless it is already being downloaded, or it is already in the cache
     * and overwriting has not been requested.
     * @param uri The request URI
     * @param overwrite whether to download again even if the file is in the cache
     * @param autoplay whether to send the pending intent once the download has completed
     * @param autoplayIntent pending intent to send for autoplay
     * @return true if the file is pending, already in the cache, or its download has been started; false otherwise.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {

        // Checked before the null and empty checks; isPending answers false for null, so a null
        // uri still falls through to the final false.
        if (isPending(uri)) {
            // already being downloaded

            return true;
        }

        if (this.currentCache != null && uri != null && uri.length() > 0) {

            // The shortcut needs the map to call the item cached and the file to exist on disk; a
            // cached entry whose file has vanished falls through and is downloaded again.
            if (! overwrite && this.currentCache.isCached(uri)) {

                String path = this.currentCache.getPath(uri);

                File file = new File(path);

                if (file.exists()) {

                    // The item is marked READY and ALREADY_IN_CACHE carries the stored path; no
                    // download, notification or pending entry is created.
                    this.currentCache.setStatus(uri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(uri, path);

                    return true;
                }
            }

            // Offline, nothing changes and false is returned, apart from the shortcut above.
            if (ConnectivityChecker.isOnline()) {

                // mark the file added to the map, but not downloaded
                this.currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // ensure any intermediate directories exist
                File file = new File(this.currentCache.getDirectory());

                // mkdirs creates the cache directory and any missing parents; its boolean result
                // is not checked.
                file.mkdirs();

                // set the temporary path where the file will be downloaded first
                String tempPath = this.currentCache.getTempPath(uri);

                // The item's path is switched to the temporary path, and TO_PATH below is read
                // back from the map, so it equals tempPath.
                this.currentCache.setPath(uri, tempPath);

                // send a file-download intent
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH", this.currentCache.getPath(uri));

                downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file current now; FileDownloaderReceiver
                // compares this tag with currentFilename when results arrive, which may be after
                // another cache was opened.
                downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {

                    downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The overwrite argument only decides whether the shortcut above is skipped; the
                // downloader receives false here in every case.
                downloadIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();

                unacceptable.add("text/html");

                downloadIntent.putStringArrayListExtra("com.cyralor.ratibalathoslengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // counted and shown only for a download handed to FileDownloader
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // By this point the notification has been shown and counted; the uri is marked
                // pending right after, so further download calls for it return true at once.
                startService(downloadIntent);

                addPendingUrl(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Tells clients the file is already available at path without a download.
     */
    private void broadcastAlreadyInCache(String uri, String path) {

        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH", path);

        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item
     * or file it concerns.
     */
    final void broadcastError() {

        Intent errorIntent = new Intent();

        errorIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILE", "");

        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * from is an item id or a cache file name, depending on the caller; it goes in FILE next to
     * the message text.
     */
    final void broadcastErrorMessage(String from, String message) {

        Intent errorIntent = new Intent();

        errorIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILE", from);

        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Both DELETED and DOWNLOADED carry the item's URI in FROM_URI and its file path in TO_PATH.
     */
    final void broadcastDeleted(String from, String to) {

        Intent deletedIntent = new Intent();

        deletedIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        deletedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI", from);
        deletedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH", to);

        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String from, String to) {

        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI", from);
        downloadedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH", to);

        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Null or empty names are ignored. The registry is a ConcurrentHashMap created on first use,
     * and since that map rejects null values, a null cache removes the entry instead of being
     * stored.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {

        if (filename != null && filename.length() > 0) {

            if (cacheRegistry == null) {

                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cache != null) {

                cacheRegistry.put(filename, cache);
            }
            else {

                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * If the name matches savingFilename the load waits in queuedFilename; otherwise a non-empty
     * name not already loading starts the loader. An empty name while nothing is saving equals the
     * empty savingFilename and just sets queuedFilename to its idle empty value.
     */
    final void startLoading(String filename) {

        if (filename != null && filename.equals(this.savingFilename)) {

            // the saver's receiver starts it once the save is done
            this.queuedFilename = filename;
        }
        else if (filename != null && filename.length() > 0 && ! filename.equals(this.loadingFilename)) {

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME", filename);

            this.loadingFilename = filename;

            startService(loaderIntent);

            // A load that was queued is now running, so the queue slot is freed.
            if (filename.equals(this.queuedFilename)) { // in case this was previously queued

                this.queuedFilename = "";
            }
        }
    }

    /**
     * Announces that the cache file with this name has been loaded.
     */
    final void broadcastLoaded(String filename) {

        Intent loadedIntent = new Intent();

        loadedIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both a cancelled save and a cancelled load; FILENAME says which file.
     */
    final void broadcastCancelled(String filename) {

        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        cancelledIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * The directory of the current map, or an empty string when there is none.
     */
    public final String getCacheDirectory() {

        if (this.currentCache != null) {

            return this.currentCache.getDirectory();
        }

        return "";
    }

    /**
     * Each status change stamps lastChangeTime, which is what makes isChangedSinceSave true, then
     * broadcasts STATUS_CHANGE with the enum constant's name, e.g. "DOWNLOADING", and the item id
     * in FILE, then forwards to externalListener.
     */
    private StatusListener statusCallback = new StatusListener() {

        @Override
        public void onStatusChanged(String uniqueId, CacheItem.CacheStatus status) {

            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();

            statusIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            statusIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.STATUS", status.name());

            statusIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILE", uniqueId);

            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);

            if (AudioCacheService.this.externalListener != null) {

                AudioCacheService.this.externalListener.onStatusChanged(uniqueId, status);
            }
        }
    };

    /**
     * Gives package code the same size argument this service uses for new maps.
     */
    static int defaultCacheSize() {

        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Keeps the text after the last '/', or after the last backslash only when there is no '/'.
     * "/a/b/song.mp3" gives "song.mp3", "x\y.ogg" gives "y.ogg", "a/b\c" gives "b\c", a bare name
     * comes back unchanged and null gives "".
     */
    static String fileNameOf(String path) {

        if (path == null) {

            return "";
        }

        int index = path.lastIndexOf('/');

        if (index < 0) {

            index = path.lastIndexOf('\\');
        }

        if (index >= 0) {

            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * Handles FileDownloader results. A result concerns the current map when its
     * AUDIO_CACHE_FILENAME tag equals currentFilename or the map already holds the uri; the action
     * tests are separate ifs, though one intent carries a single action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // the cache file the download was queued for
            String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.AUDIO_CACHE_FILENAME");

            // A missing tag counts as not current; the result can still update the map through
            // hasItem.
            boolean currentFile = (filename != null && filename.equals(currentFilename));

            if ("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    // hasItem lets a download started under another cache name still update the
                    // current map when that map holds the uri.
                    if (currentFile || currentCache.hasItem(uri)) {

                        String path = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH");

                        // set cache to downloading state
                        currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                        // Marks the uri pending even if this service did not start the download
                        // itself; the set keeps one entry per uri.
                        addPendingUrl(uri);

                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH", path);

                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentFile || currentCache.hasItem(uri)) {

                        String path = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH");

                        // deleteItem sets this same flag back to false after removing the file.
                        currentCache.setFlag(uri, true);

                        // set cache to downloaded state
                        currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY", false);

                        // A cancelled PendingIntent throws CanceledException, which is swallowed
                        // so the rest of the handling still runs.
                        if (autoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Computed before removePendingUrl, because isPending would answer false
                        // afterwards; finishDownload then balances the count that download added.
                        boolean remove = currentFile || isPending(uri);

                        removePendingUrl(uri);

                        broadcastDownloaded(uri, path);

                        if (remove) {

                            finishDownload();
                        }
                    }

                    // For a download tagged with another cache file, the updater records it in
                    // that file; this runs even when the current map was updated above, and a null
                    // tag makes startUpdater do nothing.
                    if (! currentFile) {
                        // hand the downloaded file to the updater so that the cache file
                        // it was queued for records it

                        String path = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH");

                        startUpdater(filename, uri, path, intent);
                    }
                }
            }

            if ("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentFile || currentCache.hasItem(uri)) {

                        // Both counts default to 0 and are cast to int for the bar; e.g. 1,250,000
                        // of 5,000,000 bytes shows a quarter-full bar with the downloaded file's
                        // name as text.
                        long progressBytes = intent.getLongExtra("com.cyralor.ratibalathoslengkap.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cyralor.ratibalathoslengkap.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH");

                        String fileName = "";

                        if (path != null) {

                            fileName = fileNameOf(path);
                        }

                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();

                        // Uses the id that startForeground used, so this replaces the content of
                        // the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }

            // The current map's item becomes CANCELLED; the count is released once per pending or
            // current-file download, including one that belonged to a cache file no longer open.
            if ("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentFile || currentCache.hasItem(uri)) {

                        currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                        if (currentFile || isPending(uri)) {

                            removePendingUrl(uri);

                            finishDownload();
                        }
                    }
                    else if (isPending(uri)) {
                        // queued for a cache file that is no longer the current one

                        removePendingUrl(uri);

                        finishDownload();
                    }
                }
            }

            // Like CANCELLED, but the item becomes ERROR and the downloader's message, when
            // present, is passed on to clients.
            if ("com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentFile || currentCache.hasItem(uri)) {

                        currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                        // the ERROR_MESSAGE text is forwarded with the uri in FILE
                        String message = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.ERROR_MESSAGE");

                        // Without a message the generic error is sent, whose empty FILE does not
                        // identify the item.
                        if (message != null && message.length() > 0) {

                            broadcastErrorMessage(uri, message);
                        }
                        else {

                            broadcastError();
                        }

                        if (currentFile || isPending(uri)) {

                            removePendingUrl(uri);

                            finishDownload();
                        }
                    }
                    else if (isPending(uri)) {
                        // queued for a cache file that is no longer the current one

                        removePendingUrl(uri);

                        finishDownload();
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater outcomes, keyed by the uri in KEY. A download that is still
     * pending here, e.g. one tagged for cache "A" while "B" is open and B's map lacks the uri,
     * releases its count on this outcome; one already released by FileDownloaderReceiver only gets
     * the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyralor.ratibalathoslengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    String path = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY", false);

                    // Autoplay is fired from the AUTOPLAY extras this intent carries; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.ratibalathoslengkap.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {

                            try {

                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; only a still-pending uri also clears its
                    // entry and calls finishDownload, so each download decrements the count once.
                    if (isPending(uri)) {

                        removePendingUrl(uri);

                        broadcastDownloaded(uri, path);

                        finishDownload();
                    }
                    else {

                        broadcastDownloaded(uri, path);
                    }
                }
            }

            // CANCELLED and ERROR from the updater only release a still-pending download; no
            // status or client broadcast is sent for them.
            if ("com.cyralor.ratibalathoslengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        removePendingUrl(uri);

                        finishDownload();
                    }
                }
            }

            if ("com.cyralor.ratibalathoslengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        removePendingUrl(uri);

                        finishDownload();
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader outcomes. The MERGE_AND_DELETE extra marks loads of another cache
     * file meant to be folded into the current one; the rest apply only to the current file or the
     * tracked loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

                if (intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.MERGE_AND_DELETE", false)) {

                    // LOADED is broadcast only when mergeAndDelete found a registered map for the
                    // file; otherwise nothing is reported.
                    if (mergeAndDelete(filename)) {

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                }
                else {

                    if (filename != null && filename.length() > 0) {

                        // openCache runs while loadingFilename still holds this name, so if no map
                        // is registered for it, the startLoading inside openCache sees the same
                        // name and does not start a second load.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {

                            openCache(filename, true);

                            if (filename.equals(AudioCacheService.this.queuedFilename)) {

                                AudioCacheService.this.queuedFilename = "";
                            }

                            // A completed load counts as a change, so the next saveIfChanged or
                            // ONLY_IF_CHANGED save writes it back.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            AudioCacheService.this.loadingFilename = "";
                        }
                        else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                            // another cache file, now registered for a later openCache

                            broadcastLoaded(filename);

                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }

            // Only the tracked load is reported and cleared; a cancel for any other name is
            // ignored.
            if ("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                    broadcastCancelled(filename);

                    AudioCacheService.this.loadingFilename = "";
                }
            }

            // For a merge load the file is remembered as not found and nothing is broadcast; for
            // the tracked normal load clients get the generic error.
            if ("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

                if (intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.MERGE_AND_DELETE", false)) {
                    // remember cache files that do not exist

                    markNotFound(AudioCacheService.this, filename);
                }
                else {

                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                        broadcastError();

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            // Errors of merge loads are ignored entirely; only the tracked normal load reports an
            // error and frees loadingFilename.
            if ("com.cyralor.ratibalathoslengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

                if (! intent.getBooleanExtra("com.cyralor.ratibalathoslengkap.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                        broadcastError();

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    // if changes have been made since the last save
    private boolean isChangedSinceSave() {

        // Any status change sets lastChangeTime through statusCallback, so "changed" means a status
        // change or a load happened after the last confirmed save; both times start at zero, so a
        // fresh service reports no change.
        return this.lastChangeTime > this.lastSaveTime;
    }


    /**
     * Acts only on outcomes for the save in flight. Each outcome clears savingFilename before
     * starting a queued load, because startLoading would otherwise see the name still being saved
     * and queue it again. Only SAVED moves lastSaveTime, so after a cancel or error the changes
     * still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyralor.ratibalathoslengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    // notify clients that the cache has been saved
                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.cyralor.ratibalathoslengkap.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME", filename);

                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedFilename);

                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            if ("com.cyralor.ratibalathoslengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    broadcastCancelled(filename);

                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedFilename);

                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            if ("com.cyralor.ratibalathoslengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    broadcastError();

                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedFilename);

                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Needs a non-empty cache file name, uri and path. All extras of the downloader broadcast,
     * such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, and the three keys are written
     * afterwards so they override any copied values.
     */
    private void startUpdater(String filename, String uri, String path, Intent intent) {

        if (filename != null && ! filename.isEmpty()
                && uri != null && ! uri.isEmpty()
                && path != null && ! path.isEmpty()) {

            Intent updaterIntent = new Intent("com.cyralor.ratibalathoslengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {

                updaterIntent.putExtras(intent.getExtras());
            }

            updaterIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.KEY", uri);
            updaterIntent.putExtra("com.cyralor.ratibalathoslengkap.extra.PATH", path);

            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * For a file other than the current one whose map the loader has registered: the loaded map
     * gets this service's listeners, mergeInto is called with the old current map, and the loaded
     * map becomes current under currentFilename. The merged file is deleted from app storage,
     * flagged not found and dropped from the registry. Returns false when no map is registered.
     */
    private boolean mergeAndDelete(String filename) {

        if (filename != null && filename.length() > 0 && ! filename.equals(this.currentFilename)) {

            AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);

            if (audioCacheMap != null) {

                audioCacheMap.listener = this.cacheListener;
                audioCacheMap.statusListener = this.statusCallback;

                if (audioCacheMap != this.currentCache && this.currentCache != null) {

                    audioCacheMap.mergeInto(this.currentCache);
                }

                this.currentCache = audioCacheMap;

                AudioCacheService.registerCache(this.currentFilename, this.currentCache);

                File file = getFileStreamPath(filename);

                final String path = file.getAbsolutePath();

                if (file.exists()) {

                    // The deletion result is not used; the file is flagged not found below whether
                    // or not it was removed.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        // delete file in background

                        @Override
                        public void onResult(boolean result) {

                        }
                    });

                    fileDeleteTask.execute(path);
                }

                markNotFound(this, filename);

                AudioCacheService.removeCache(filename);

                return true;
            }
        }

        return false;
    }

    /**
     * The count is clamped at zero so an extra call cannot leave it negative. With two downloads
     * it goes 2, then 1 with the notification kept, then 0, which saves if changed and removes the
     * foreground notification.
     */
    private void finishDownload() {

        --this.activeDownloads;

        if (this.activeDownloads <= 0) {

            this.activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Saves under currentFilename; an empty name is dropped by startSaving, so nothing is written
     * before a cache has been opened.
     */
    private void saveIfChanged() {

        if (isChangedSinceSave()) {

            saveCache(this.currentFilename);
        }
    }

    private void showForegroundNotification(Notification notification) {

        // Called once for each download handed to FileDownloader; finishDownload balances it.
        ++this.activeDownloads;

        // Every download uses the same id, so repeated calls update one notification instead of
        // adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Makes the cache registered for the given file the current one, creating and loading it if needed.
     */
    final void openCache(String filename, boolean merge) {

        // A name with no registered map gets a fresh map, registered and loaded; a registered map
        // is reused.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);

        if (audioCacheMap == null) {

            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheListener);

            this.currentCache.statusListener = this.statusCallback;

            AudioCacheService.registerCache(filename, this.currentCache);

            // call this after registering cache and setting currentCache!
            startLoading(filename);
        }
        else {

            // The registered map gets this service's listeners so its deletions and status changes
            // reach the broadcasts above.
            audioCacheMap.listener = this.cacheListener;
            audioCacheMap.statusListener = this.statusCallback;

            // mergeInto is called with the old current map only when asked and when the two maps
            // differ.
            if (merge && this.currentCache != null && audioCacheMap != this.currentCache) {

                audioCacheMap.mergeInto(this.currentCache);
            }

            this.currentCache = audioCacheMap;
        }

        // Set last in both branches; in the first one the loader has already been started, and its
        // LOADED reply is matched against this name.
        this.currentFilename = filename;
    }

    /**
     * Null or empty names and a registry not yet created are ignored.
     */
    private static void removeCache(String filename) {

        if (filename != null && filename.length() > 0 && cacheRegistry != null) {

            cacheRegistry.remove(filename);
        }
    }

    /**
     * Null for a null or empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {

        if (filename != null && filename.length() > 0 && cacheRegistry != null) {

            return cacheRegistry.get(filename);
        }

        return null;
    }
}
