/*
 * Copies an HTTP stream into a chain of temporary files in the app's files directory on a
 * background thread, handing finished files to a Listener through a Handler on the thread that
 * created the downloader. The consumer calls setWaitingForFile(true) to request the next file.
 * Once the current file grows past minimumBufferSize, the download thread closes it, starts a new
 * temp file and posts the finished one through streamFileReady. Errors and end of stream are
 * posted the same way, and cancel only sets a flag that the read loop checks between reads.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a stream from a URL. The stream is written to a series of temporary files; when a
 * file is requested and at least the minimum buffer size has been written, the current file is
 * handed to the listener and a new one is started.
 */
class StreamDownloader {

    interface Listener {
        void streamFileReady(File streamFile);
        void streamError();
        void streamCompleted();
    }

    static final String BUFFER_FILE_PREFIX = "RadioBuffer";
    static final String BUFFER_FILE_SUFFIX = ".tmp";

    private static final String TAG = "StreamDownloader";

    private Context context;
    private String url;
    private long minimumBufferSize;
    private Handler handler;
    private Listener listener;
    /**
     * Guards waitingForFile, which the consumer sets and the download thread reads and clears.
     */
    private Object fileLock;
    private File bufferFile;

    /**
     * Volatile so that a cancel from another thread is seen by the read loop.
     */
    private volatile boolean downloading;
    private boolean waitingForFile;

    public StreamDownloader(Context context, String url, long minimumBufferSize) {

        this.context = context;
        this.url = url;
        this.minimumBufferSize = minimumBufferSize;

        this.handler = new Handler();
        this.fileLock = new Object();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWaitingForFile(boolean waitingForFile) {
        synchronized (fileLock) {
            this.waitingForFile = waitingForFile;
        }
    }

    /**
     * The first buffer file is created before the thread starts, so that failure throws to the
     * caller, while later failures surface through streamError.
     */
    public void start() throws IOException {

        downloading = true;
        bufferFile = createTempBufferFile();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    downloadStream(url, minimumBufferSize);
                } catch (Exception e) {
                    Log.w(TAG, "Error occurred while downloading stream", e);
                    postStreamError();
                }
            }
        });
        thread.start();
    }

    public void cancel() {
        downloading = false;
    }

    private void downloadStream(String url, long minimumBufferSize) throws IOException {

        URL streamUrl = new URL(url);

        HttpURLConnection conn = (HttpURLConnection) streamUrl.openConnection();

        InputStream is = null;
        OutputStream os = null;

        try {

            conn.connect();

            is = conn.getInputStream();
            // openFileOutput takes a bare name, which works because the temp file was created in
            // getFilesDir.
            os = context.openFileOutput(bufferFile.getName(), Context.MODE_PRIVATE);

            byte[] data = new byte[8192];
            int bytesRead = 0;
            long bufferSize = 0;

            // Cancellation takes effect only after the current blocking read returns.
            while (downloading) {

                bytesRead = is.read(data);

                if (bytesRead == -1) {
                    break;
                }

                os.write(data, 0, bytesRead);
                bufferSize += bytesRead;

                synchronized (fileLock) {

                    // bufferSize counts bytes of the current file, and the check is strictly
                    // greater. For example, with full 8192-byte reads and a 65536 minimum, each
                    // file goes out after its ninth read (73728 bytes).
                    if (waitingForFile && bufferSize > minimumBufferSize) {

                        StreamUtil.close(os);
                        // The file is swapped before it is posted, so the listener owns the
                        // finished file while writing continues in a fresh one.
                        transferBuffer();
                        waitingForFile = false;
                        bufferSize = 0;

                        os = context.openFileOutput(bufferFile.getName(), Context.MODE_PRIVATE);

                    }

                }
            }

            // Completion is posted only when the server ended the stream, not when cancel stopped
            // the loop.
            if (bytesRead == -1) {
                postStreamCompleted();
            }

        } finally {

            downloading = false;

            StreamUtil.close(os);
            StreamUtil.close(is);

            // Deletes only the file still being written; files already handed over are the
            // listener's to remove.
            if (bufferFile != null) {
                bufferFile.delete();
            }

            try {
                conn.disconnect();
            } catch (Exception ignored) {
                // do nothing
            }
        }
    }

    private void transferBuffer() throws IOException {

        File bufferFileCopy = bufferFile;

        bufferFile = createTempBufferFile();

        postStreamFileReady(bufferFileCopy);
    }

    private File createTempBufferFile() throws IOException {
        return File.createTempFile(BUFFER_FILE_PREFIX, BUFFER_FILE_SUFFIX, context.getFilesDir());
    }

    private void postStreamFileReady(final File streamFile) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                // With no listener set, the file is deleted so that it is not left behind in the
                // files directory.
                if (listener == null) {
                    streamFile.delete();
                } else {
                    listener.streamFileReady(streamFile);
                }

            }
        });
    }

    private void postStreamError() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.streamError();
                }

            }
        });
    }

    private void postStreamCompleted() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.streamCompleted();
                }

            }
        });
    }
}
