package com.cyralor.ratibalathoslengkap;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host for AudioCacheService, played by Robolectric, and the example that drives it:
 * mvn -q test -Dtest=AudioCacheExample -Dsteps="START; DOWNLOAD http://127.0.0.1:8000/a.mp3"
 * (the steps are listed in README.md). The tests share its host loop.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    static final String PREFIX = "com.cyralor.ratibalathoslengkap.";

    /**
     * Only the AudioCache service's own results are listened for; the workers' replies and
     * PROGRESS don't match this filter.
     */
    private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
            "DELETED", "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED"};

    final Application app = RuntimeEnvironment.getApplication();

    // every AudioCache broadcast received, in order
    final List<Intent> broadcasts = new ArrayList<>();

    ServiceController<AudioCacheService> controller;

    AudioCacheService service;

    boolean print;

    // the worker services running, by class name, with the id of their last start
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();

    private int startId;

    private BroadcastReceiver receiver;

    @Test
    public void run() throws Exception {

        // Each broadcast is printed as it arrives; the tests leave this off.
        this.print = true;

        start();

        Set<String> uris = new LinkedHashSet<>();

        for (String step : System.getProperty("steps", "START").split(";")) {

            String[] words = step.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1].trim() : null;

            System.out.println("> " + step.trim());

            if (words[0].equals("OPEN")) {

                // OPEN calls the service directly rather than through an intent.
                this.service.openCache(arg, false);
            }
            else if (words[0].equals("MERGE")) {

                // MERGE starts the loader as the service would, with MERGE_AND_DELETE set.
                this.app.startService(new Intent(this.app, AudioCacheLoader.class)
                        .putExtra(PREFIX + "extra.FILENAME", arg)
                        .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
            }
            else {

                if (words[0].equals("DOWNLOAD") || words[0].equals("DELETE")) {

                    // Remembered for the summary printed after the last step.
                    uris.add(arg);
                }

                command(words[0], arg);
            }

            // Settled after each step so its broadcasts print before the next step starts.
            settle();
        }

        for (String uri : uris) {

            CacheItem item = this.service.getItem(uri);
            File file = new File(this.service.getItemPath(uri));

            System.out.println(uri + ": " + item.getStatus() + ", cached " + this.service.isCached(uri) + ", path "
                    + file.getPath() + ", file exists " + file.isFile() + (file.isFile() ? ", " + file.length() + " bytes" : ""));
        }

        this.controller.destroy();

        // Settled again so what the service's destruction starts can finish before stop().
        settle();

        stop();
    }

    /**
     * Creates the service and binds it, listening to all its broadcasts.
     */
    @SuppressWarnings("unchecked")
    void start() {

        IntentFilter filter = new IntentFilter();

        // Every category of a received intent must be in the filter, so the default category is
        // listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        for (String name : BROADCASTS) {

            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }

        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                AudioCacheExample.this.broadcasts.add(intent);

                if (AudioCacheExample.this.print) {

                    StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));

                    for (String key : new TreeSet<>(intent.getExtras().keySet())) {

                        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                                .append(intent.getExtras().get(key));
                    }

                    System.out.println(line);
                }
            }
        };

        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);

        // Only created; onStartCommand comes from command(), with start ids of its own.
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly instead of through bindService, and the binder is cast to
        // reach the service.
        this.service = ((ServiceBinder<AudioCacheService>) this.controller.get()
                .onBind(new Intent(this.app, AudioCacheService.class))).getService();
    }

    /**
     * Ends what start() and the steps began. LocalBroadcastManager is one for the whole run, so the
     * receivers of one test must not reach into the next.
     */
    void stop() {

        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);

        if (this.service.currentCache != null) {

            this.controller.destroy();
        }

        // Workers left running are destroyed so their threads end with this test.
        for (ServiceController<? extends Service> worker : this.workers.values()) {

            worker.destroy();
        }
    }

    /**
     * Hands the service its own intent for action NAME, with arg as FROM_URI or FILENAME.
     */
    void command(String name, String arg) {

        Intent intent = new Intent(PREFIX + "AudioCache.action." + name);

        if (arg != null) {

            // For example DELETE a gives FROM_URI=a, and OPEN x gives FILENAME=x.
            intent.putExtra(name.equals("DOWNLOAD") || name.equals("DELETE")
                    ? PREFIX + "extra.FROM_URI" : PREFIX + "extra.FILENAME", arg);
        }

        // One counter serves both these starts and the workers', so every start id in a run is
        // distinct.
        this.service.onStartCommand(intent, 0, ++this.startId);
    }

    /**
     * Plays Android's part until nothing more happens, for a few seconds at most: services that
     * were started are created and given their intents, those stopped or done are destroyed, and
     * the main looper is idled.
     */
    void settle() throws InterruptedException {

        // Five seconds at most, so a worker that never ends can't hang the run.
        long deadline = System.currentTimeMillis() + 5000;

        // Four quiet rounds in a row, about 100 ms at 25 ms each, count as settled, which gives
        // worker threads time to reply.
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < deadline; ) {

            shadowOf(Looper.getMainLooper()).idle();

            boolean busy = startServices();

            // Any running worker keeps it busy; a worker leaves the map only once it has stopped.
            busy |= ! this.workers.isEmpty() || ! shadowOf(Looper.getMainLooper()).isIdle();

            quiet = busy ? 0 : quiet + 1;

            Thread.sleep(25);
        }
    }

    /**
     * One round of the host's service handling; true when anything was started or stopped.
     */
    boolean startServices() {

        ShadowContextWrapper shadow = shadowOf(this.app);
        boolean changed = false;

        // Stops are handled before starts, so a service stopped and restarted in one round is
        // destroyed before it is created again.
        for (Intent intent = shadow.getNextStoppedService(); intent != null; intent = shadow.getNextStoppedService()) {

            ServiceController<? extends Service> worker = this.workers.remove(intent.getComponent().getClassName());

            if (worker != null) {

                worker.destroy();
            }

            changed = true;
        }

        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {

            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> worker = this.workers.get(name);

            if (worker == null) {

                try {

                    // One controller per class, as Android keeps one instance of each service.
                    worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                }
                catch (ClassNotFoundException e) {

                    throw new IllegalStateException(e);
                }

                this.workers.put(name, worker);
            }

            this.lastStartIds.put(name, ++this.startId);

            worker.withIntent(intent).startCommand(0, this.startId);

            changed = true;
        }

        for (String name : new ArrayList<>(this.workers.keySet())) {

            Service worker = this.workers.get(name).get();

            // an IntentService stops itself with the id of the last start it has handled
            if (shadowOf(worker).isStoppedBySelf() && shadowOf(worker).getStopSelfId() == this.lastStartIds.get(name)) {

                // An older id means a later start is still to be handled, so the worker is left
                // running.
                this.workers.remove(name).destroy();

                changed = true;
            }
        }

        return changed;
    }

    /**
     * The broadcasts received of AudioCache action NAME.
     */
    List<Intent> received(String name) {

        List<Intent> found = new ArrayList<>();

        for (Intent intent : this.broadcasts) {

            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {

                found.add(intent);
            }
        }

        return found;
    }
}
