/*
 * Downloads one URL to a file on the worker thread and reports each stage as a local broadcast
 * carrying the request's extras. A non-200 response, a content type listed in
 * UNACCEPTABLE_MIME_TYPES, or an IOException becomes an ERROR with a message. A cancel, set when
 * the service is destroyed, stops the copy between chunks. Whenever the result is not DOWNLOADED,
 * the target file is deleted.
 */
package com.peldetor;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, reporting DOWNLOADING, PROGRESS and then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends AudioCacheWorker
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.peldetor.extra.TO_PATH"));
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
            "com.peldetor.extra.UNACCEPTABLE_MIME_TYPES");
        String errorMessage = null;
        broadcast(reply("DOWNLOADING", intent));
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra("com.peldetor.extra.FROM_URI")).openConnection();
            // Request properties must be set before the connection is made, and getContentType and
            // getResponseCode make it.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.peldetor.extra.ACCEPT_HEADER"));
            // String.valueOf turns a missing content type into the text null rather than throwing.
            // Parameters are cut off, so audio/mpeg; charset=x gives audio/mpeg.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorMessage = connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
            {
                errorMessage = "Unacceptable content type " + mimeType;
            }
            else
            {
                // This is -1 when the server sends no length, and that value is passed on in
                // TOTAL_BYTES as is.
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                {
                    // The cancel flag is checked before each read, so a cancel takes effect after
                    // at most one more 8192-byte chunk; read returns -1 at the end of the stream.
                    for (int count; !cancelled && (count = in.read(buffer)) > 0; )
                    {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // One PROGRESS broadcast goes out per chunk written, with the running byte
                        // total.
                        broadcast(reply("PROGRESS", intent)
                            .putExtra("com.peldetor.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.peldetor.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            connection.disconnect();
        }
        catch (IOException e)
        {
            errorMessage = e.toString();
        }

        if (errorMessage != null || cancelled)
        {
            // No partial file is kept.
            file.delete();
        }
        // An error outranks a cancel when both happened.
        if (errorMessage != null)
        {
            broadcast(reply("ERROR", intent).putExtra("com.peldetor.extra.ERROR_MESSAGE", errorMessage));
        }
        else if (cancelled)
        {
            broadcast(reply("CANCELLED", intent));
        }
        else
        {
            broadcast(reply("DOWNLOADED", intent));
        }
    }
}
