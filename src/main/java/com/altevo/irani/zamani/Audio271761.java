/*
 * Shows one song from the launching intent's extras and offers two actions on it. Adding to the
 * database runs AddToDatabaseTask; its listener records the song as pending and later sets the
 * button from the result. Downloading shows a progress dialog, arms a 30 s timeout and asks
 * TrackInfoReader for the stream's tags. One of three callbacks then fills the track fields and
 * starts FileDownloader, or reports failure. TransferReceiver, registered for the activity's whole
 * life, matches FileDownloader's broadcast by target path and ends the transfer state. Every
 * callback here runs on the main thread, so the shared fields need no locking.
 */
package com.altevo.irani.zamani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * The launcher activity: one song, given by the SONG_ID and STREAM_URL extras. Its button adds
 * the song to the app's database; its download image reads the stream's track info and has
 * FileDownloader save the stream into the public Music directory under a name made from it.
 */
public class Audio271761 extends Activity {

    /**
     * Read once in onCreate; either may be absent, in which case AudioItem holds null.
     */
    static final String EXTRA_SONG_ID = "com.altevo.irani.zamani.extra.SONG_ID";
    static final String EXTRA_STREAM_URL = "com.altevo.irani.zamani.extra.STREAM_URL";

    /**
     * Sent to FileDownloader as the source and target; its broadcasts carry EXTRA_TO_PATH back,
     * plus EXTRA_ERROR_MESSAGE on BROADCAST_ERROR.
     */
    static final String EXTRA_FROM_URI = "com.altevo.irani.zamani.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.altevo.irani.zamani.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.altevo.irani.zamani.extra.ERROR_MESSAGE";
    static final String BROADCAST_DOWNLOADED =
            "com.altevo.irani.zamani.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR = "com.altevo.irani.zamani.FileDownloader.broadcast.ERROR";

    /**
     * Ids for showDialog/removeDialog, built lazily by onCreateDialog.
     */
    static final int DIALOG_NO_DOWNLOAD_LINK_FOUND = 1;
    static final int DIALOG_TRANSFERRING_TO_MP3_DIRECTORY = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** How long the track info look-up may take before the user is told no link was found. */
    static final long NO_DOWNLOAD_LINK_FOUND_DELAY_MS = 30000;

    /**
     * Set by AddToDatabaseListener.onStatus when a task starts and cleared by the result, so
     * repeat taps on the same song start no second task meanwhile.
     */
    String pendingSongId;

    /**
     * Filled by the transfer callbacks right before startTransferToMP3Directory reads them.
     */
    String songID;
    String trackName;
    String albumName;
    String artistName;
    String trackInfoGenre;
    String streamURL;
    /**
     * True from the start of a transfer until TransferReceiver sees its broadcast;
     * downloadToMP3Directory returns early while it is set.
     */
    boolean transferingToMP3Directory;

    /** The file the current transfer to the MP3 directory writes. */
    String transferPath;

    AudioItem item;
    Button addButton;
    ImageView downloadImageView;

    /**
     * Runs the no-link timeout on the main thread; the same handler is passed to TrackInfoReader.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires only if no callback removed it within NO_DOWNLOAD_LINK_FOUND_DELAY_MS, swapping the
     * progress dialog for the alert.
     */
    private final Runnable noDownloadLinkFound = () -> {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        showDialog(DIALOG_NO_DOWNLOAD_LINK_FOUND);
    };
    /**
     * Kept so onDestroy unregisters the very instance registered in onCreate.
     */
    private TransferReceiver transferReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing SONG_ID leaves songId null, which AddToDatabaseTask reports as FAILED.
        item = new AudioItem(intent.getStringExtra(EXTRA_SONG_ID),
                intent.getStringExtra(EXTRA_STREAM_URL));
        setContentView(R.layout.audio271761);
        addButton = findViewById(R.id.add_to_database_button);
        downloadImageView = findViewById(R.id.download_image_view);
        addButton.setOnClickListener(v -> addToDatabase(item));
        downloadImageView.setOnClickListener(v -> downloadToMP3Directory(item));

        // Registered here rather than in onStart, so a result that arrives while the activity is
        // stopped still ends the transfer.
        transferReceiver = new TransferReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(transferReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferReceiver);
        // Drops a pending timeout so it cannot show a dialog after the activity is gone.
        cancelNoDownloadLinkFoundDialogHandler();
        super.onDestroy();
    }

    /**
     * AsyncTask.execute runs onPreExecute at once on this thread, so pendingSongId is already set
     * when a second tap arrives. A tap on another song, or on the same one after its result,
     * starts a new task.
     */
    void addToDatabase(final AudioItem audioItem) {
        if (pendingSongId != null && pendingSongId.equals(audioItem.songId)) {
            return;
        }
        new AddToDatabaseTask(this, audioItem, new AddToDatabaseListener(audioItem)).execute();
    }

    /**
     * ADDED and ALREADY_ADDED both leave the song in the table, so both disable the button; only
     * FAILED allows a retry.
     */
    void refreshButtonAfterAddTo271761DatabaseWorkDone(final AudioItem audioItem,
            final AddToDatabaseResult result) {
        pendingSongId = null;
        if (result == AddToDatabaseResult.FAILED) {
            addButton.setEnabled(true);
            addButton.setText(R.string.add_to_database);
            Toast.makeText(this, R.string.unable_to_add_to_database, Toast.LENGTH_LONG).show();
        } else {
            addButton.setEnabled(false);
            addButton.setText(R.string.in_database);
        }
    }

    /**
     * The progress dialog is not cancelable and stays up until a callback or the timeout removes
     * it.
     */
    void downloadToMP3Directory(final AudioItem audioItem) {
        if (transferingToMP3Directory) {
            return;
        }
        showDialog(DIALOG_GETTING_TRACK_INFO);
        handler.postDelayed(noDownloadLinkFound, NO_DOWNLOAD_LINK_FOUND_DELAY_MS);
        TrackInfoReader.read(audioItem.streamUrl, handler, new TransferWithTrackInfo(audioItem),
                new TransferWithoutTrackInfo(audioItem), new TrackInfoFailed());
    }

    void cancelNoDownloadLinkFoundDialogHandler() {
        handler.removeCallbacks(noDownloadLinkFound);
    }

    /**
     * Has FileDownloader save streamURL into the public Music directory, named
     * "trackName - artistName.mp3", or "songID.mp3" when there is no track name.
     */
    void startTransferToMP3Directory() {
        // Name rules, traced: title "A/B", artist "C" gives "A_B - C.mp3"; title "X", empty artist
        // gives "X.mp3"; empty title and songId "42" gives "42.mp3". String.valueOf turns a null
        // songID into "null".
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        String name;
        if (trackName == null || trackName.isEmpty()) {
            name = songID;
        } else if (artistName == null || artistName.isEmpty()) {
            name = trackName;
        } else {
            name = trackName + " - " + artistName;
        }
        // tags may hold characters that can't be in a file name
        name = String.valueOf(name).replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3";
        // Stored before the service starts, so TransferReceiver can tell this transfer's broadcast
        // from any other.
        transferPath = new File(directory, name).getPath();
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, streamURL);
        intent.putExtra(EXTRA_TO_PATH, transferPath);
        startService(intent);
    }

    /**
     * Spins the image about its own center, one turn per second, until TransferReceiver clears the
     * animation.
     */
    void startAnimatingDownloadImageView() {
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        downloadImageView.startAnimation(animation);
    }

    /**
     * Activity caches each dialog by id after the first build; removeDialog, rather than
     * dismissal, drops it so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_NO_DOWNLOAD_LINK_FOUND:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.no_download_link_found)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case DIALOG_TRANSFERRING_TO_MP3_DIRECTORY:
                return progressDialog(R.string.transferring_to_mp3_directory);
            case DIALOG_GETTING_TRACK_INFO:
                return progressDialog(R.string.getting_track_info);
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Not cancelable, so only the code can close these dialogs.
     */
    private ProgressDialog progressDialog(final int message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Ends the transfer to the MP3 directory when FileDownloader reports its file saved or failed.
     */
    class TransferReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ignores broadcasts when no transfer is running or when the path belongs to another
            // transfer.
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            if (transferPath == null || !transferPath.equals(toPath)) {
                return;
            }
            // State is reset before the toast, so the image can start a new download at once.
            transferPath = null;
            removeDialog(DIALOG_TRANSFERRING_TO_MP3_DIRECTORY);
            downloadImageView.clearAnimation();
            transferingToMP3Directory = false;
            String message;
            if (BROADCAST_DOWNLOADED.equals(intent.getAction())) {
                message = getString(R.string.saved_to, toPath);
            } else {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A missing error message yields an empty string in the text, not "null".
                message = getString(R.string.unable_to_transfer, error == null ? "" : error);
            }
            Toast.makeText(Audio271761.this, message, Toast.LENGTH_LONG).show();
        }
    }

    final class AddToDatabaseListener implements AddToDatabaseTask.Listener {

        final AudioItem audioItem;

        AddToDatabaseListener(final AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(final AddToDatabaseResult result) {
            refreshButtonAfterAddTo271761DatabaseWorkDone(audioItem, result);
        }

        /**
         * AddToDatabaseTask only sends -1; -3 is treated as pending too.
         */
        @Override
        public final void onStatus(final String songId, final int status) {
            if ((status == -3) || (status == -1)) {
                pendingSongId = songId;
            }
        }
    }

    final class TransferWithTrackInfo implements TrackInfoCallback {

        final AudioItem audioItem;

        TransferWithTrackInfo(final AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        /**
         * The track info dialog and the pending handler are cleared first. All fields are set
         * before startTransferToMP3Directory, so the transfer sees this item. Null metadata leaves
         * the names empty, not null.
         */
        @Override
        public final void onTrackInfo(final TrackInfo metadata) {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            cancelNoDownloadLinkFoundDialogHandler();
            songID = audioItem.songId;
            if (metadata != null) {
                trackName = metadata.title;
                albumName = metadata.album;
                artistName = metadata.artist;
            } else {
                trackName = "";
                albumName = "";
                artistName = "";
            }
            trackInfoGenre = "";
            streamURL = audioItem.streamUrl;
            startTransferToMP3Directory();
            // Set after startService; all of this runs on the main thread, so no broadcast can
            // arrive in between.
            transferingToMP3Directory = true;
            startAnimatingDownloadImageView();
            showDialog(DIALOG_TRANSFERRING_TO_MP3_DIRECTORY);
        }
    }

    final class TransferWithoutTrackInfo implements Runnable {

        final AudioItem audioItem;

        TransferWithoutTrackInfo(final AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // With every name empty, startTransferToMP3Directory falls back to "songID.mp3".
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            cancelNoDownloadLinkFoundDialogHandler();
            startAnimatingDownloadImageView();
            songID = audioItem.songId;
            trackName = "";
            albumName = "";
            artistName = "";
            trackInfoGenre = "";
            streamURL = audioItem.streamUrl;
            startTransferToMP3Directory();
            transferingToMP3Directory = true;
            showDialog(DIALOG_TRANSFERRING_TO_MP3_DIRECTORY);
        }
    }

    final class TrackInfoFailed implements Runnable {

        /**
         * Track info lookup failed: dismiss the track info dialog and tell the user.
         */
        @Override
        public final void run() {
            // Starts no transfer, so transferingToMP3Directory stays false and the image can be
            // tapped again.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio271761.this, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
