/*
 * Serves fixed responses from a JDK HttpServer on a free loopback port, then checks how the cache
 * service downloads them: broadcasts, item status and path, file bytes, the saved cache file and
 * whether foreground has stopped. /a.mp3 returns AUDIO as audio/mpeg, /page.html returns HTML,
 * /slow.mp3 streams until release is counted down, and every other path returns 404. The latches
 * sending and release link the slow response to the cancel test: sending signals that bytes have
 * gone out, and release ends the stream. stop() counts release down before it stops the server, so
 * a slow stream that is still running ends its loop.
 */
package com.cyralor.ratibalathoslengkap;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.cyralor.ratibalathoslengkap.AudioCacheExample.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from a server on 127.0.0.1, through the service as the example hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * This body is shared by every test and filled with 7 in start, so assertArrayEquals compares
     * the file against a known non-zero pattern.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final AudioCacheExample host = new AudioCacheExample();

    private final CountDownLatch sending = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    private HttpServer server;

    @Before
    public void start() throws IOException {

        Arrays.fill(AUDIO, (byte) 7);

        // Port 0 lets the system pick a free port; uri() reads back the port that was bound.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {

            String path = exchange.getRequestURI().getPath();

            if (path.equals("/a.mp3")) {

                answer(exchange, 200, "audio/mpeg", AUDIO);
            }
            else if (path.equals("/page.html")) {

                answer(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
            }
            else if (path.equals("/slow.mp3")) {

                // a little at a time, until the test is over
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length of 10000000 is far more than will be sent: at 1000 bytes per
                // 20 ms it would take 10000 chunks, about 200 s, so the response stays open for
                // the whole test.
                exchange.sendResponseHeaders(200, 10000000);

                try {

                    // The do-while flushes a first chunk before it waits, so sending is counted
                    // down once bytes are on the wire; await returns true once release is counted
                    // down.
                    do {

                        exchange.getResponseBody().write(AUDIO, 0, 1000);
                        exchange.getResponseBody().flush();
                        this.sending.countDown();
                    }
                    while (! this.release.await(20, TimeUnit.MILLISECONDS));
                }
                catch (InterruptedException | IOException e) {

                }

                // This is reached after an IOException too, for example when the cancelled
                // download drops the connection, so the exchange is always closed.
                exchange.close();
            }
            else {

                answer(exchange, 404, "text/plain", "none".getBytes());
            }
        });
        this.server.start();

        this.host.start();
    }

    @After
    public void stop() {

        // Release comes first so that a slow stream still running ends its loop before the host
        // and server stop.
        this.release.countDown();
        this.host.stop();
        this.server.stop(0);
    }

    @Test
    public void download() throws Exception {

        String uri = uri("a.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(this.host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        this.host.service.openCache("downloads", false);
        // The intent is given to onStartCommand directly so that it can carry AUTOPLAY and the
        // PendingIntent along with the uri.
        this.host.service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        this.host.settle();

        String path = this.host.service.getItemPath(uri);
        Intent downloaded = this.host.received("DOWNLOADED").get(0);

        assertEquals(uri, this.host.received("DOWNLOADING").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("DOWNLOADED", lastStatus());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(this.host.service.isCached(uri));
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
        assertEquals("downloads", this.host.received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        // The first broadcast on the application is the autoplay PendingIntent, fired once the
        // download finishes.
        assertEquals("test.AUTOPLAY", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());

        this.host.command("DOWNLOAD", uri);

        // Asking again for a uri that is already cached starts no service; after settling,
        // ALREADY_IN_CACHE is broadcast.
        assertNull(shadowOf(this.host.app).peekNextStartedService());
        this.host.settle();
        assertEquals(1, this.host.received("ALREADY_IN_CACHE").size());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void downloadErrors() throws Exception {

        // An empty uri is refused at once, with false as the result.
        assertFalse(this.host.service.download("", false, false, null));

        this.host.command("DOWNLOAD", uri("none.mp3"));
        this.host.command("DOWNLOAD", uri("page.html"));
        this.host.settle();

        // The errors come in command order: first the 404, then the HTML response refused by its
        // content type.
        List<Intent> errors = this.host.received("ERROR");

        assertEquals(uri("none.mp3"), errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(uri("page.html"), errors.get(1).getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(errors.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, this.host.service.getItem(uri("none.mp3")).getStatus());
        assertEquals(CacheItem.CacheStatus.ERROR, this.host.service.getItem(uri("page.html")).getStatus());
        // The file for the rejected page is removed, not left partly written.
        assertFalse(new File(this.host.service.getItemPath(uri("page.html"))).exists());

        // the empty uri counted no download, so the foreground ends with the last one
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void cancel() throws Exception {

        String uri = uri("slow.mp3");

        this.host.command("DOWNLOAD", uri);
        // startServices is used in place of settle, so the download runs while the test goes on
        // and the stream never has to finish.
        this.host.startServices();

        assertTrue(this.sending.await(5, TimeUnit.SECONDS));

        File file = new File(this.host.service.getItemPath(uri));

        // Polls for up to 200 × 25 ms = 5 s until the first bytes reach the item's file.
        for (int i = 0; i < 200 && file.length() == 0; i++) {

            Thread.sleep(25);
        }

        assertTrue(file.length() > 0);

        // Stopping the FileDownloader service is what cancels the download in progress.
        this.host.app.stopService(new Intent(this.host.app, FileDownloader.class));

        // the downloader stops at the next bytes that arrive
        for (int i = 0; i < 50 && (file.exists() || this.host.service.getItem(uri).getStatus() != CacheItem.CacheStatus.CANCELLED); i++) {

            // Settles up to 50 times until the file is gone and the item has reached CANCELLED.
            this.host.settle();
        }

        assertEquals(CacheItem.CacheStatus.CANCELLED, this.host.service.getItem(uri).getStatus());
        assertFalse(file.exists());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFile() throws Exception {

        String uri = uri("a.mp3");

        this.host.service.openCache("queuedFor", false);
        this.host.command("DOWNLOAD", uri);
        // A second cache is opened before the queued download runs; the result must still land in
        // queuedFor, the cache that was open when it was asked for.
        this.host.service.openCache("openedAfter", false);
        this.host.settle();

        Intent downloaded = this.host.received("DOWNLOADED").get(0);
        AudioCacheMap queuedFor = AudioCacheMap.load(this.host.app, "queuedFor");

        assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(queuedFor.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, queuedFor.getItem(uri).getStatus());
        // The path saved in queuedFor matches the TO_PATH of the DOWNLOADED broadcast.
        assertEquals(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"), queuedFor.getPath(uri));
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    private String uri(String name) {

        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + name;
    }

    private String lastStatus() {

        List<Intent> changes = this.host.received("STATUS_CHANGE");

        // The STATUS extra of the newest STATUS_CHANGE broadcast is the status after the download.
        return changes.get(changes.size() - 1).getStringExtra(PREFIX + "extra.STATUS");
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {

        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent with the headers before the body is written, and then the
        // exchange is closed.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
