/*
 * For each intent, onStartCommand runs on the main thread before the intent is queued, and records
 * its URL in two static sets shared with the worker thread. queued holds URLs with an unfinished
 * request, and cancelled holds URLs whose cancel is waiting to be seen. onHandleIntent then takes
 * the requests one at a time on the worker thread. It checks cancelled before connecting and again
 * after each read, streams into the part file, and renames that file only at the end. Every
 * outcome goes out as a local broadcast through reply.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches one file over HTTP per request, in turn, into TO_PATH (through a ".part" file). Every
 * event echoes the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE). The CANCEL action stops a queued or running
 * download of FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel is recorded only for a URL listed here, so a cancel for a URL with no pending
     * request is dropped.
     */
    private static final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The main thread adds to both sets and the worker thread removes from them, so both are
     * synchronized.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");

            if (url != null) {
                // A cancel is marked at once, so a download in progress sees it.
                if ("com.fenvanix.washingtonusa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                    if (queued.contains(url)) {
                        cancelled.add(url);
                    }
                } else {
                    queued.add(url);
                }
            }
        }

        // Cancel intents are queued here as well; onHandleIntent drops them at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels have already done their work in onStartCommand, so here they just end.
        if (request == null || "com.fenvanix.washingtonusa.FileDownloader.action.CANCEL".equals(request.getAction())) {
            return;
        }

        String url = request.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");
        String path = request.getStringExtra("com.fenvanix.washingtonusa.extra.TO_PATH");
        // Bytes are written to path plus ".part", so the file at path is never a partial download.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;

        try {
            // A cancel that arrived while this request waited in the queue ends it before any
            // connection is opened.
            if (cancelled.remove(url)) {
                reply("com.fenvanix.washingtonusa.FileDownloader.broadcast.CANCELLED", request);
                return;
            }

            reply("com.fenvanix.washingtonusa.FileDownloader.broadcast.DOWNLOADING", request);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.fenvanix.washingtonusa.extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Any status other than 200, such as 206 or 404, ends as ERROR with the code in the
            // message.
            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_http_error, code));
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                "com.fenvanix.washingtonusa.extra.UNACCEPTABLE_MIME_TYPES"
            );

            if (type != null && unacceptable != null) {
                for (String mime : unacceptable) {
                    // The match is on the prefix, so an entry "text/" rejects "text/html;
                    // charset=utf-8".
                    if (type.startsWith(mime)) {
                        throw new IOException(getString(R.string.download_unacceptable_type, type));
                    }
                }
            }

            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Because this starts at 0, the first chunk always sends a progress event, since the
            // clock is far past 500 ms.
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try {
                byte[] buffer = new byte[16384];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    // A cancel takes effect only after the current read returns. The part file is
                    // then closed and removed, and nothing is renamed.
                    if (cancelled.remove(url)) {
                        out.close();
                        part.delete();
                        reply("com.fenvanix.washingtonusa.FileDownloader.broadcast.CANCELLED", request);
                        return;
                    }

                    out.write(buffer, 0, count);
                    done += count;

                    // Progress goes out at most twice a second.
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        // putExtra changes the request itself, so later events, including
                        // DOWNLOADED and ERROR, also carry the last progress values.
                        reply(
                            "com.fenvanix.washingtonusa.FileDownloader.broadcast.PROGRESS",
                            request
                                .putExtra("com.fenvanix.washingtonusa.extra.PROGRESS_BYTES", done)
                                .putExtra("com.fenvanix.washingtonusa.extra.TOTAL_BYTES", total)
                        );
                    }
                }
            } finally {
                in.close();
                out.close();
            }

            // Any earlier file at path is removed before the rename. If renameTo then fails, the
            // catch also deletes the part file, so neither file is left.
            File file = new File(path);
            file.delete();

            if (!part.renameTo(file)) {
                throw new IOException(getString(R.string.download_not_saved, path));
            }

            reply("com.fenvanix.washingtonusa.FileDownloader.broadcast.DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException, such as a failed cast when the URL is not HTTP, is reported as
            // ERROR in the same way as an IOException.
            part.delete();
            // When the exception has no message, its toString is used instead.
            String message = e.getMessage();
            reply(
                "com.fenvanix.washingtonusa.FileDownloader.broadcast.ERROR",
                request.putExtra(
                    "com.fenvanix.washingtonusa.extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, url, message != null ? message : e.toString())
                )
            );
        } finally {
            // This runs on every path, including the cancel returns, so neither set keeps the URL
            // after its request has ended.
            queued.remove(url);
            cancelled.remove(url);

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        // Copying all of the request's extras, FROM_URI and TO_PATH among them, lets a receiver
        // tell which download an event is about.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // Local broadcasts reach only receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
