/*
 * A worker that fetches FROM_URI over HttpURLConnection and streams the body into TO_PATH. work()
 * broadcasts DOWNLOADING and hands the connection, the status and type checks and the copy to
 * fetch(). fetch() returns an error text or null, and it throws on I/O failure, which work() turns
 * into a message as well. work() then combines that outcome with the shared cancelled flag into
 * one final reply, while fetch sends PROGRESS broadcasts as it copies.
 */
package com.cyralor.ratibalathoslengkap;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into the file TO_PATH, replacing what is there. Broadcasts DOWNLOADING, then
 * PROGRESS as bytes arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED; after ERROR
 * or CANCELLED no partial file is left. A download under way when the service is stopped ends
 * with the next bytes that arrive.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    Intent work(Intent request) {

        File file = new File(request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.TO_PATH"));

        send(reply(request, "DOWNLOADING"));

        String error;

        try {

            error = fetch(request, file);
        }
        catch (IOException e) {

            error = getString(R.string.download_failed, e.toString());
        }

        // Cancellation outranks an error message. Either case deletes the file, which may be a
        // partial copy or the file that was there before the download.
        if (this.cancelled || error != null) {

            file.delete();

            if (this.cancelled) {

                return reply(request, "CANCELLED");
            }

            return reply(request, "ERROR").putExtra("com.cyralor.ratibalathoslengkap.extra.ERROR_MESSAGE", error);
        }

        return reply(request, "DOWNLOADED");
    }

    /**
     * Returns null once the whole answer is in the file, or why it was not taken.
     */
    private String fetch(Intent request, File file) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(
                request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.FROM_URI")).openConnection();

        try {

            connection.setRequestProperty("Accept", request.getStringExtra("com.cyralor.ratibalathoslengkap.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();

            // Any status outside 200–299 becomes an error text before a byte is written; work()
            // still deletes the existing file at TO_PATH.
            if (code < 200 || code > 299) {

                return getString(R.string.download_http_error, code, connection.getResponseMessage());
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cyralor.ratibalathoslengkap.extra.UNACCEPTABLE_MIME_TYPES");

            if (type != null && unacceptable != null) {

                // Keeps only the bare media type, lowercased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". List entries therefore match only if written as lowercase bare
                // types.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);

                if (unacceptable.contains(type)) {

                    return getString(R.string.download_unacceptable_type, type);
                }
            }

            // getContentLength is -1 when the server sends no length, so TOTAL_BYTES can be -1
            // while PROGRESS_BYTES keeps growing.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;

            // getParentFile is null for a bare file name, so TO_PATH needs a folder part.
            file.getParentFile().mkdirs();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {

                byte[] buffer = new byte[16384];

                // Stops at end of stream or as soon as cancelled is set. A cancel seen here still
                // makes fetch return null, and work() then checks cancelled itself.
                for (int count = in.read(buffer); count >= 0 && ! this.cancelled; count = in.read(buffer)) {

                    out.write(buffer, 0, count);

                    progressBytes += count;

                    send(reply(request, "PROGRESS")
                            .putExtra("com.cyralor.ratibalathoslengkap.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.cyralor.ratibalathoslengkap.extra.TOTAL_BYTES", totalBytes));
                }
            }

            return null;
        }
        finally {

            connection.disconnect();
        }
    }
}
