/*
 * The worker thread of the IntentService takes each start intent in turn. onHandleIntent checks
 * the two required extras and announces DOWNLOADING. It then hands off to download, and the
 * outcome becomes exactly one DOWNLOADED or ERROR report. download throws IOException for every
 * failure it detects, so a single catch turns those into ERROR. send is the only place broadcasts
 * leave, through LocalBroadcastManager, so only receivers registered in this process hear them.
 */
package com.altevo.irani.zamani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR
 * (with ERROR_MESSAGE). Every report carries all the extras it was started with. The file is
 * written beside TO_PATH under a temporary name and renamed when complete, so a failure leaves no
 * partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * Request extras are read as EXTRA + name, e.g. "com.altevo.irani.zamani.extra.FROM_URI".
     */
    private static final String EXTRA = "com.altevo.irani.zamani.extra.";
    /**
     * Each report's action is BROADCAST + name, e.g.
     * "com.altevo.irani.zamani.FileDownloader.broadcast.DOWNLOADED".
     */
    private static final String BROADCAST = "com.altevo.irani.zamani.FileDownloader.broadcast.";
    /** PROGRESS is reported at most once per this many bytes. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there are no extras to echo, so nothing is reported.
        if (intent == null) {
            return;
        }
        // Captured once so every report, including errors, repeats the request's extras and a
        // receiver can match a report to its request.
        Bundle extras = intent.getExtras();
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing or empty value gives ERROR without a DOWNLOADING report first.
        if ((fromUri == null) || fromUri.isEmpty() || (toPath == null) || toPath.isEmpty()) {
            sendError(extras, "Missing source or destination");
            return;
        }
        send(extras, "DOWNLOADING", null);
        try {
            download(intent, extras, fromUri, new File(toPath));
            send(extras, "DOWNLOADED", null);
        } catch (IOException e) {
            // Some exceptions carry no message; toString still names the exception class.
            sendError(extras, (e.getMessage() != null) ? e.getMessage() : e.toString());
        }
    }

    private void download(Intent intent, Bundle extras, String fromUri, File target)
            throws IOException {
        // OVERWRITE defaults to false, so an existing target is refused before any network
        // traffic.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            throw new IOException("File already exists: " + target.getPath());
        }
        URLConnection urlConnection;
        try {
            // A malformed uri already fails with MalformedURLException, an IOException; an
            // IllegalArgumentException is wrapped so the caller's single catch still turns it into
            // ERROR.
            urlConnection = new URL(fromUri).openConnection();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid uri: " + fromUri, e);
        }
        // This rejects file: and similar schemes; https passes, since its connection subclasses
        // HttpURLConnection.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP uri: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // Non-null only while a partial file exists, so finally deletes a leftover and never the
        // finished download.
        File temp = null;
        try {
            // In milliseconds: 20 s to connect and 30 s for each read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if ((accept != null) && !accept.isEmpty()) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request; any status outside 2xx, e.g. 404, fails as "HTTP 404
            // Not Found".
            int status = connection.getResponseCode();
            if ((status < 200) || (status >= 300)) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // Normalised before comparing, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg", and
            // the listed types are compared ignoring case.
            String mimeType = mimeType(connection.getContentType());
            List<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && (mimeType != null)) {
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();

            // getAbsoluteFile gives a bare relative name a parent. mkdirs returns false when the
            // directory already exists, so isDirectory tells that case apart from a real failure.
            File dir = target.getAbsoluteFile().getParentFile();
            if ((dir != null) && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Cannot create " + dir.getPath());
            }
            // The temporary file is made in the target's directory, so renameTo moves it within
            // one filesystem.
            temp = File.createTempFile("download", ".part", dir);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    // Example: with 8192-byte reads, the first PROGRESS comes after 8 full reads
                    // (65536 bytes), and the next one after another 64 KiB past that point.
                    if (received - reported >= PROGRESS_STEP) {
                        reported = received;
                        // Carries only the extras to add to the echoed ones.
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
                        // 0 when the server does not tell the length
                        progress.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0));
                        send(extras, "PROGRESS", progress);
                    }
                }
                // a connection closed early ends the stream without an error
                if ((total >= 0) && (received != total)) {
                    throw new IOException("Incomplete download: " + received + " of " + total);
                }
            }
            // The streams are closed by now, so the renamed file holds every byte written.
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot write " + target.getPath());
            }
            // From here on the finished file sits at target and must not be deleted.
            temp = null;
        } finally {
            // Runs on success and on every failure.
            connection.disconnect();
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /** The mime part of a content type, e.g. "text/html" of "text/html; charset=utf-8". */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String mime = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        // Locale.ROOT keeps lower-casing the same whatever the device locale.
        return mime.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The message goes under ERROR_MESSAGE, beside the echoed extras.
     */
    private void sendError(Bundle extras, String message) {
        Intent error = new Intent();
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(extras, "ERROR", error);
    }

    /** Sends the broadcast NAME with the received extras plus those of more, if given. */
    private void send(Bundle extras, String name, Intent more) {
        Intent intent = new Intent(BROADCAST + name);
        // The action plus CATEGORY_DEFAULT are what a receiver's filter must match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (more != null) {
            // Added last, so a key in more replaces an echoed extra of the same name.
            intent.putExtras(more);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
