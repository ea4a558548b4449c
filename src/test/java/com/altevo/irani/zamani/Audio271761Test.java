/*
 * Each test runs an HTTP server on loopback that serves BODY at /song.mp3, and marks external
 * storage as mounted. It starts the screen with a song id and the stream url. Work posted from
 * background threads reaches the main looper, which Robolectric runs only when asked. until
 * therefore idles it between short sleeps until a condition holds. The download tests take the
 * service intent the screen starts and run a FileDownloader from it themselves. They then check
 * the saved bytes, the toast and the dialog state. Track tags, or a failure to read them, are set
 * per url on ShadowMediaMetadataRetriever.
 */
package com.altevo.irani.zamani;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio271761 as the host starts it: adding its song to the database and saving its stream
 * (served on loopback) into the Music directory through FileDownloader.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {

    /**
     * What the server sends, and what the saved file must equal byte for byte.
     */
    private static final byte[] BODY = "not really an mp3".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the url is built from the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // A known length sets Content-Length, which FileDownloader compares with the bytes it
            // received.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The public Music directory is under external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Zero delay stops the server at once and frees its port.
        server.stop(0);
    }

    private Audio271761 start(String songId) {
        Intent intent = new Intent(app, Audio271761.class)
                .putExtra(Audio271761.EXTRA_SONG_ID, songId)
                .putExtra(Audio271761.EXTRA_STREAM_URL, url);
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Audio271761.class, intent).setup().get();
    }

    /**
     * At most 500 rounds of 20 ms, about 10 s. Each round idles the main looper first, so posts
     * from background threads run before the check.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Clicks the download image, runs the FileDownloader the screen starts, checks its file. */
    private void download(Audio271761 activity, String name) throws Exception {
        activity.findViewById(R.id.download_image_view).performClick();
        Intent[] started = new Intent[1];
        // Robolectric records started services without running them; the test polls for the
        // recorded intent.
        until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Runs the download with the screen's own intent, so the extras the screen set are the
        // ones echoed back to it.
        Robolectric.buildService(FileDownloader.class, started[0]).create().startCommand(0, 1);
        // The screen clears this flag once it has handled the download's outcome.
        until(() -> !activity.transferingToMP3Directory);
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The toast names the saved file's full path.
        assertEquals(activity.getString(R.string.saved_to, file.getPath()),
                ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog (the device's also dismisses it)
        assertNull(shadowOf(activity)
                .getDialogById(Audio271761.DIALOG_TRANSFERRING_TO_MP3_DIRECTORY));
    }

    @Test
    public void addsOnceThenAlreadyAddedAndFailsWithoutId() throws Exception {
        // Both rounds use the same id, so the second screen's add finds the song already stored.
        for (int i = 0; i < 2; i++) {
            // the second screen's add finds the song in the table: ALREADY_ADDED, not FAILED
            Audio271761 activity = start("song-1");
            Button button = activity.findViewById(R.id.add_to_database_button);
            button.performClick();
            // The click's result arrives asynchronously; the button turning disabled marks it.
            until(() -> !button.isEnabled());
            assertEquals(activity.getString(R.string.in_database), button.getText().toString());
            assertNull(activity.pendingSongId);
        }
        // Neither a first add nor an already-added song shows a toast.
        assertNull(ShadowToast.getLatestToast());

        // With no song id the add fails: a toast, and the button stays enabled.
        Audio271761 activity = start(null);
        Button button = activity.findViewById(R.id.add_to_database_button);
        button.performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_add_to_database),
                ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
    }

    @Test
    public void taggedStreamIsSavedUnderItsTitleAndArtist() throws Exception {
        // The data source is the url with an empty header map, matching how TrackInfoReader calls
        // setDataSource.
        ShadowMediaMetadataRetriever.addMetadata(
                toDataSource(url, new HashMap<>()), METADATA_KEY_TITLE, "Night/Day");
        ShadowMediaMetadataRetriever.addMetadata(
                toDataSource(url, new HashMap<>()), METADATA_KEY_ARTIST, "Zamani");
        Audio271761 activity = start("song-2");
        // Expected name "title - artist.mp3": the "/" in "Night/Day" becomes "_", giving
        // "Night_Day - Zamani.mp3".
        download(activity, "Night_Day - Zamani.mp3");
        // the cancelled look-up post never shows its dialog
        shadowOf(getMainLooper()).idleFor(
                Duration.ofMillis(Audio271761.NO_DOWNLOAD_LINK_FOUND_DELAY_MS));
        assertNull(shadowOf(activity).getDialogById(Audio271761.DIALOG_NO_DOWNLOAD_LINK_FOUND));
    }

    @Test
    public void untaggedStreamIsSavedUnderTheSongId() throws Exception {
        // No tags are registered for this url, so the name is the song id plus ".mp3".
        download(start("song-3"), "song-3.mp3");
    }

    @Test
    public void unreadableStreamToastsThenNoDownloadLinkFound() throws Exception {
        // setDataSource now throws a RuntimeException, so the reader posts its failure runnable.
        ShadowMediaMetadataRetriever.addException(
                toDataSource(url, new HashMap<>()), new IllegalArgumentException("unreadable"));
        Audio271761 activity = start("song-4");
        activity.findViewById(R.id.download_image_view).performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // A failed tag read starts no download.
        assertNull(shadowOf(app).getNextStartedService());

        // Advances the clock past the delay so the delayed post runs and shows its dialog.
        shadowOf(getMainLooper()).idleFor(
                Duration.ofMillis(Audio271761.NO_DOWNLOAD_LINK_FOUND_DELAY_MS));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_download_link_found),
                shadowOf((AlertDialog) dialog).getMessage().toString());
    }
}
