/*
 * Exercises AudioCacheService under Robolectric against a loopback HttpServer on a port the OS
 * picks. The server answers 404 for paths containing "missing", a tiny HTML page for ".html", and
 * otherwise a fixed random 150 000-byte audio body, of which only a third is written for "short"
 * paths. Local broadcasts are recorded in events by their bare name. Each test drives the service
 * with start intents, then uses runNext to start the services it asked for and await to poll until
 * the expected broadcasts arrive. Every controller is kept in started so tearDown can destroy it.
 */
package com.altevo.irani.zamani;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** AudioCacheService with the four services it drives, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix: service actions append "action.", broadcasts append "broadcast.".
     */
    private static final String AC = "com.altevo.irani.zamani.AudioCache.";
    private static final String X = "com.altevo.irani.zamani.extra.";
    /**
     * Filled in setUp, so every test compares against the same bytes; a third of it, 50 000 bytes,
     * is what "short" paths send.
     */
    private static final byte[] BODY = new byte[150_000];

    /**
     * Broadcast names in arrival order with the prefix removed; duplicates are kept so count can
     * tally them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Both the service built by service() and every one started by runNext go here, so tearDown
     * destroys all of them.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The fixed seed makes the body identical on every run.
        new Random(7).nextBytes(BODY);
        // Port 0 lets the OS choose a free port, which url reads back through getAddress; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.contains("missing")) {
                // A length of -1 sends the 404 with no body at all.
                ex.sendResponseHeaders(404, -1);
            } else {
                boolean html = path.endsWith(".html");
                byte[] body = html ? "<html></html>".getBytes() : BODY;
                ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is announced even for "short" paths, so the client receives
                // fewer bytes than the header promised.
                ex.sendResponseHeaders(200, body.length);
                // "short" sends a third and drops the connection
                ex.getResponseBody().write(body, 0, path.contains("short") ? body.length / 3 : body.length);
            }
            // Closing here ends the exchange, including the short case before the announced length
            // is reached.
            ex.close();
        });
        server.start();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only prefixed broadcast actions, so substring always removes
                // AC + "broadcast." and leaves names such as "DOWNLOADED".
                events.add(intent.getAction().substring((AC + "broadcast.").length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(AC + "broadcast." + name);
        }
        // Intents without categories still match; this also lets ones sent with CATEGORY_DEFAULT
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver goes first, so broadcasts sent while the services shut down are not
        // recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // their receivers would outlive the test
        for (ServiceController<?> c : started) {
            c.destroy();
        }
        // A delay of 0 stops at once without waiting for exchanges still open.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Created but not started; each start comes from send with an intent.
     */
    private ServiceController<AudioCacheService> service() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        started.add(c);
        return c;
    }

    private void send(ServiceController<AudioCacheService> c, String action, String extra, String value) {
        send(c, new Intent(AC + "action." + action).putExtra(X + extra, value));
    }

    private void send(ServiceController<AudioCacheService> c, Intent intent) {
        // Local broadcasts are delivered through the main looper, so idling it after the command
        // puts any immediate broadcast into events before send returns.
        c.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next recorded started service with its intent, as the device would. */
    @SuppressWarnings("unchecked")
    private void runNext() throws Exception {
        // Robolectric records startService calls instead of running them; this takes the oldest
        // one and fails when none is pending.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The class comes from the intent's component, so only explicit intents can be replayed
        // this way.
        Class<? extends Service> cls =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // The service is built with its intent, created and given one start command, as a real
        // start would do.
        started.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Retries every 20 ms for up to 10 seconds; each pass idles the main looper first, so
        // broadcasts posted since the last pass are counted.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Past the deadline, fails with the events seen so far.
            assertTrue("events " + events, System.currentTimeMillis() < end);
        }
    }

    private int count(String name) {
        return Collections.frequency(events, name);
    }

    @Test
    public void downloadAlreadyCachedAndDelete() throws Exception {
        ServiceController<AudioCacheService> c = service();
        AudioCacheService s = c.get();
        // same file name in both uris, yet two files
        String a = url("/x/song.mp3");
        String b = url("/y/song.mp3");
        send(c, "DOWNLOAD", "FROM_URI", a);
        send(c, "DOWNLOAD", "FROM_URI", b);
        runNext();
        runNext();
        // The two runNext calls start the two download requests; both must report DOWNLOADED.
        await(() -> count("DOWNLOADED") == 2);
        assertNotEquals(s.getFilePath(a), s.getFilePath(b));
        for (String key : new String[] {a, b}) {
            assertTrue(s.isCached(key));
            assertArrayEquals(BODY, Files.readAllBytes(new File(s.getFilePath(key)).toPath()));
        }

        send(c, "DOWNLOAD", "FROM_URI", a);
        // No runNext is needed here: the cached answer comes back during send itself.
        assertEquals(1, count("ALREADY_IN_CACHE"));
        // nothing downloads, so the service does not hold the foreground
        assertTrue(shadowOf(s).isForegroundStopped());

        // a new download of a cached item deletes its old file
        File oldB = new File(s.getFilePath(b));
        send(c, new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", b).putExtra(X + "OVERWRITE", true));
        // Replacing b's old file shows up as the first DELETED broadcast.
        await(() -> count("DELETED") == 1);
        assertFalse(oldB.exists());

        File fileA = new File(s.getFilePath(a));
        send(c, "DELETE", "FROM_URI", a);
        await(() -> count("DELETED") == 2);
        assertFalse(fileA.exists());
        assertFalse(s.isCached(a));
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        ServiceController<AudioCacheService> c = service();
        String a = url("/a.mp3");
        send(c, "DOWNLOAD", "FROM_URI", a);
        runNext();
        await(() -> count("DOWNLOADED") == 1);
        send(c, new Intent(AC + "action.SAVE_CACHE").putExtra(X + "FILENAME", "t4").putExtra(X + "ONLY_IF_CHANGED", true));
        runNext();
        await(() -> count("SAVED") == 1);

        AudioCacheService.registerMap("t4", null);
        ServiceController<AudioCacheService> c2 = service();
        send(c2, "LOAD_CACHE", "FILENAME", "t4");
        runNext();
        await(() -> count("LOADED") == 1);
        AudioCacheService s2 = c2.get();
        assertEquals("t4", s2.currentFile);
        assertTrue(s2.isCached(a));
        assertEquals(c.get().getFilePath(a), s2.getFilePath(a));
    }

    @Test
    public void downloadForFormerFileGoesIntoThatFile() throws Exception {
        ServiceController<AudioCacheService> c = service();
        AudioCacheService s = c.get();
        // Switching the current file starts a service, which runNext consumes before any download
        // is queued.
        s.setCurrentFile("t5a", false);
        runNext();
        String a = url("/a.mp3");
        send(c, "DOWNLOAD", "FROM_URI", a);
        // The switch to t5b happens while a's download is still only requested.
        s.setCurrentFile("t5b", false);
        runNext();
        runNext();
        // One more start is recorded only after the earlier services have run, so this waits for
        // it before starting it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runNext();
        await(() -> count("DOWNLOADED") == 1);

        // The finished download belongs to the map that was current when it was requested, not to
        // t5b.
        assertFalse(s.isCached(a));
        AudioCacheMap stored = AudioCacheMap.load(app, "t5a");
        assertTrue(new File(stored.getFilePath(a)).exists() && stored.isCached(a));
    }

    @Test
    public void failuresEndInError() throws Exception {
        ServiceController<AudioCacheService> c = service();
        String html = url("/page.html");
        String gone = url("/missing.mp3");
        String cut = url("/short.mp3");
        // Each request's service is started before the next key is sent.
        for (String key : new String[] {html, gone, cut}) {
            send(c, "DOWNLOAD", "FROM_URI", key);
            runNext();
        }
        await(() -> count("ERROR") == 3);
        for (String key : new String[] {html, gone, cut}) {
            assertEquals(CacheItem.ItemState.ERROR, c.get().getCacheItem(key).state);
            // No failed download leaves a file at its cache path.
            assertFalse(new File(c.get().getFilePath(key)).exists());
        }
        File dir = new File(c.get().getFilePath(html)).getParentFile();
        // The parent of any cache path is the cache directory; it must hold no ".part" files after
        // the three failures.
        assertEquals(0, dir.list((d, name) -> name.endsWith(".part")).length);

        send(c, "LOAD_CACHE", "FILENAME", "nofile");
        // Loading a cache file that was never saved is the fourth ERROR.
        runNext();
        await(() -> count("ERROR") == 4);
    }
}
