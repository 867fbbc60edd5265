package com.cyralor.ratibalathoslengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The worker services' common part: each request is worked on in the background and answered by
 * one local broadcast, "com.cyralor.ratibalathoslengkap.NAME.broadcast.RESULT", carrying the
 * request's extras. Requests still queued when the service is stopped are answered CANCELLED; the
 * one being worked on sees cancelled and answers for itself.
 */
abstract class AudioCacheWorker extends IntentService {

    volatile boolean cancelled;

    private final String name;

    private final int notificationId;

    // requests taken but not yet worked on
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * @param notificationId the id of the notification that keeps the worker in the foreground, for
     *                       one that is started with startForegroundService; 0 for none
     */
    AudioCacheWorker(String name, int notificationId) {
        super(name);

        this.name = name;
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A service started with startForegroundService must call startForeground soon after
        // starting; 0 marks a worker that is started normally.
        if (this.notificationId != 0) {

            startForeground(this.notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }

        // Recorded before the base class queues it, so onDestroy can answer every request not yet
        // taken.
        this.queued.add(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent request) {

        // The same Intent object comes back here, and Intent equality is identity. remove() fails
        // once onDestroy has cleared the list, so a request already answered CANCELLED is not
        // worked on too.
        if (this.queued.remove(request)) {

            send(work(request));
        }
    }

    /**
     * Does what the request asks and returns its answer, made by reply().
     */
    abstract Intent work(Intent request);

    final Intent reply(Intent request, String result) {

        // For example, FileDownloader with DOWNLOADED gives
        // com.cyralor.ratibalathoslengkap.FileDownloader.broadcast.DOWNLOADED.
        Intent reply = new Intent("com.cyralor.ratibalathoslengkap." + this.name + ".broadcast." + result);

        // Every category of an intent must be in a receiver's filter, so filters for these replies
        // must list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the request's extras so a receiver can tell which request is being answered.
        return reply.putExtras(request);
    }

    final void send(Intent reply) {

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {

        // Set first, so the request being worked on sees it and stops.
        this.cancelled = true;

        // Iterating a synchronized list needs its lock; holding it also keeps onStartCommand from
        // adding mid-loop.
        synchronized (this.queued) {

            for (Intent request : this.queued) {

                send(reply(request, "CANCELLED"));
            }

            this.queued.clear();
        }

        stopForeground(true);

        super.onDestroy();
    }
}
