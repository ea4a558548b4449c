/*
 * Drives Audio271761_PlaylistManager under Robolectric by building it with explicit intents, then
 * polling the main looper until a matching local broadcast is recorded. The manager's current
 * playlist is set and read through its static methods, so setUp clears it before each test. await
 * removes each broadcast it returns, so later waits see only newer ones. Fixture playlists come
 * from Playlist.Expander with two tracks and are compared through fields, a flat list of every
 * playlist and track field in order. Failure broadcasts carry a STATUS extra, which assertStatus
 * checks against the status readStatus reports.
 */
package com.altevo.irani.zamani;

import static com.altevo.irani.zamani.Audio271761_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** Loads, expands, saves and cancels through Audio271761_PlaylistManager as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audio271761_PlaylistManager> M = Audio271761_PlaylistManager.class;
    private static final String P = "com.altevo.irani.zamani.Audio271761.PlaylistManager.";
    private static final String X = "com.altevo.irani.zamani.PlaylistManager.extra.";
    /**
     * Load failures arrive under this broadcast, with the reason in the STATUS extra.
     */
    private static final String NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // reaching the next.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : "ERROR PLAYLIST_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED PLAYLIST_NOT_LOADED"
                .split(" ")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandsFromResourcesAndSaves() throws Exception {
        Playlist input = playlist(5L);
        setCurrentPlaylist(input);
        // Framework string arrays supply files, titles, descriptions and track types, in the order
        // the extras below use them.
        int[] ids = {android.R.array.emailAddressTypes, android.R.array.postalAddressTypes,
                android.R.array.organizationTypes, android.R.array.imProtocols};
        Intent expand = intent("EXPAND", "expanded.bin").putExtra(X + "FILES_RES_ID", ids[0])
                .putExtra(X + "TITLES_RES_ID", ids[1]).putExtra(X + "DESCRIPTIONS_RES_ID", ids[2])
                .putExtra(X + "TRACK_TYPES_RES_ID", ids[3]).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        run(expand, "PLAYLIST_EXPANDED");
        // Expansion keeps AudioService holding the very object that was set as current.
        assertSame(input, AudioService.playlist);
        // Three descriptions for four urls: the last track has none.
        List<Object> want = new ArrayList<>(fields(input).subList(0, 6));
        for (int i = 0; i < 4; i++) {
            for (int id : ids) {
                String[] a = app.getResources().getStringArray(id);
                want.add(i < a.length ? a[i] : null);
            }
        }
        assertEquals(want, fields(getCurrentPlaylist()));
        // SAVE_AFTER_EXPANDING makes the manager save after expanding; that broadcast can follow
        // PLAYLIST_EXPANDED, so it is awaited on its own.
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        // The timestamp is the current time, so the load below reports FRESH.
        Playlist saved = save(playlist(System.currentTimeMillis()), "list.bin");
        run(createLoadIntent(app, "list.bin"), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // Every field the save wrote comes back equal, including the track with an empty title and
        // no description.
        assertEquals(fields(saved), fields(AudioService.playlist));
    }

    @Test
    public void reportsLoadAndSaveFailures() throws Exception {
        assertStatus(run(createLoadIntent(app, "none.bin"), NOT_LOADED), "NOT_FOUND");
        // Two days is 172 800 000 ms, far past the one-hour limit of 3 600 000 ms given below, so
        // the load is STALE.
        save(playlist(System.currentTimeMillis() - 2 * 86_400_000L), "old.bin");
        assertStatus(run(createLoadIntent(app, "old.bin").putExtra(X + "MAX_AGE_MILLISECS",
                3_600_000L), NOT_LOADED), "STALE");
        // Mode 0 is MODE_PRIVATE, which creates or truncates the file in app storage.
        try (OutputStream out = app.openFileOutput("bad.bin", 0)) {
            out.write(new byte[] {0, 0, 0, 1, 0}); // cut short after the format version
        }
        assertStatus(run(createLoadIntent(app, "bad.bin"), NOT_LOADED), "ERROR_LOADING");
        assertNull(getCurrentPlaylist());

        // No playlist is current at this point, so saving fails with ERROR_SAVING.
        assertStatus(run(intent("SAVE", "x.bin"), "ERROR"), "ERROR_SAVING");
    }

    @Test
    public void cancelStopsLoad() throws Exception {
        save(playlist(System.currentTimeMillis()), "list.bin");
        // Both reach one instance on the main thread before the worker takes the load.
        ServiceController<Audio271761_PlaylistManager> service =
                Robolectric.buildService(M, new Intent(P + "action.CANCEL", null, app, M)).create();
        service.startCommand(0, 1);
        service.withIntent(createLoadIntent(app, "list.bin")).startCommand(0, 2);
        assertStatus(await("ERROR"), "CANCELLED_LOADING");
        assertNull(getCurrentPlaylist());
    }

    private static Playlist playlist(long timestamp) {
        // Tracks come from parallel arrays: two urls and two titles, one of them empty, but only
        // one description.
        Playlist.Expander e = new Playlist.Expander("p1", "Mix");
        e.timestamp = timestamp;
        e.description = "Two tracks";
        e.category = "talk";
        return e.addTracks(new String[] {"http://h/1.mp3", "http://h/2.mp3"},
                new String[] {"One", ""}, new String[] {"first"}, new String[] {"mp3", "ogg"})
                .build();
    }

    private static List<Object> fields(Playlist p) {
        // Six playlist fields, then four per track, so list equality checks track count and order
        // as well.
        List<Object> all = new ArrayList<>(Arrays.asList(p.id, p.title, p.timestamp,
                p.description, p.label, p.category));
        for (Playlist.Track t : p.tracks) {
            all.addAll(Arrays.asList(t.url, t.title, t.description, t.trackType));
        }
        return all;
    }

    /**
     * Clearing the playlist after saving means a later load or save cannot pick up the one set
     * here.
     */
    private Playlist save(Playlist p, String filename) throws Exception {
        setCurrentPlaylist(p);
        run(intent("SAVE", filename), "PLAYLIST_SAVED");
        setCurrentPlaylist(null);
        return p;
    }

    private void assertStatus(Intent broadcast, String status) {
        assertEquals(status, broadcast.getStringExtra(X + "STATUS"));
        assertEquals(status, readStatus(app).name());
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets buildService create the manager directly from this intent.
        return new Intent(P + "action." + action, null, app, M).putExtra(X + "FILENAME", filename);
    }

    private Intent run(Intent intent, String broadcast) throws Exception {
        // Each call builds a fresh instance, so services share only static state.
        Robolectric.buildService(M, intent).create().startCommand(0, 1);
        return await(broadcast);
    }

    private Intent await(String broadcast) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if ((P + "broadcast." + broadcast).equals(i.getAction())) {
                    // Returning right after the remove ends the iteration before the list is
                    // touched again.
                    received.remove(i);
                    return i;
                }
            }
            Thread.sleep(20);
        }
        // Lists the broadcasts still unclaimed, to show what arrived instead.
        throw new AssertionError("no " + broadcast + ", got " + received);
    }
}
