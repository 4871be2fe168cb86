/*
 * Checks StreamDownloader against a local HTTP server that sends zero bytes on two paths:
 * "/stream" writes the whole body at once, while "/paused" stops partway until the test's listener
 * asks for the next file. Each test calls download, which wires a listener that records each
 * handed-over file's length, deletes the file and logs "error" or "completed". download then idles
 * the main looper until the first such event. The tests then check how many files were handed
 * over, their sizes, and what is left in the app's files directory.
 */
package com.zalberel.policeradiolib.media;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamDownloaderTest {
    private static final int STREAM_BYTES = 30000;
    /**
     * "/paused" sends MINIMUM_BUFFER + 2000 = 12000 bytes before pausing and the remaining 30000 -
     * 12000 = 18000 after, so both paths total STREAM_BYTES.
     */
    private static final int MINIMUM_BUFFER = 10000;

    private HttpServer server;
    private final List<Long> fileSizes = new ArrayList<Long>();
    private final List<String> events = new ArrayList<String>();
    /**
     * Holds the "/paused" response mid-stream until the listener, having received the first file,
     * asks for another one.
     */
    private final CountDownLatch nextFileAskedFor = new CountDownLatch(1);

    @Before
    public void startStream() throws Exception {
        // Port 0 lets the system pick a free port; download reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", exchange -> {
            exchange.sendResponseHeaders(200, STREAM_BYTES);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(new byte[STREAM_BYTES]);
            }
        });
        server.createContext("/paused", exchange -> {
            exchange.sendResponseHeaders(200, STREAM_BYTES);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(new byte[MINIMUM_BUFFER + 2000]);
                os.flush();
                // The wait returns after 10 seconds even without a countdown, so the response body
                // always gets finished.
                nextFileAskedFor.await(10, TimeUnit.SECONDS);
                os.write(new byte[STREAM_BYTES - MINIMUM_BUFFER - 2000]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @After
    public void stopStream() {
        server.stop(0);
    }

    private void download(boolean waitingForFile, String path) throws Exception {
        StreamDownloader downloader = new StreamDownloader(RuntimeEnvironment.getApplication(),
                "http://localhost:" + server.getAddress().getPort() + path, MINIMUM_BUFFER);
        downloader.setListener(new StreamDownloader.Listener() {
            public void streamFileReady(File streamFile) {
                fileSizes.add(streamFile.length());
                streamFile.delete();
                if (path.equals("/paused")) {
                    // Asking for a file again inside the callback lets a second file be handed
                    // over from the 18000 bytes sent after the pause.
                    downloader.setWaitingForFile(true);
                    nextFileAskedFor.countDown();
                }
            }

            public void streamError() {
                events.add("error");
            }

            public void streamCompleted() {
                events.add("completed");
            }
        });
        downloader.setWaitingForFile(waitingForFile);
        downloader.start();
        // At most 500 rounds of 20 ms, about 10 seconds; each round runs what is posted to the
        // main looper, and the loop stops at the first event.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void handsOverAFileOnceTheMinimumBufferIsWrittenAndReportsTheEnd() throws Exception {
        download(true, "/stream");

        assertEquals(List.of("completed"), events);
        assertEquals(1, fileSizes.size());
        // The size is strictly between the bounds: the file was handed over after the minimum
        // buffer was written, without the whole stream.
        assertTrue(fileSizes.get(0) > MINIMUM_BUFFER && fileSizes.get(0) < STREAM_BYTES);
        // The listener deletes every file it gets, so an empty directory shows nothing else was
        // left behind.
        assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list().length);
    }

    @Test
    public void eachLaterFileAlsoHoldsTheMinimumBuffer() throws Exception {
        download(true, "/paused");

        assertEquals(List.of("completed"), events);
        assertEquals(2, fileSizes.size());
        assertTrue(fileSizes.get(1) > MINIMUM_BUFFER);
    }

    @Test
    public void handsOverNoFileUntilOneIsAskedFor() throws Exception {
        download(false, "/stream");

        assertEquals(List.of("completed"), events);
        assertTrue(fileSizes.isEmpty());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "RadioBuffer.tmp").exists());
    }
}
