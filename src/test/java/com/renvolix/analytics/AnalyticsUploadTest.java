/*
 * Drives the two upload workers through the WorkManager test driver against a local HTTPS events
 * server, then checks what reached the server and which files remain. The app-closed tests write
 * event files into a temporary folder, schedule the upload, optionally drop the Activity and then
 * release the work. The app-running tests feed batches through a queue-backed callback. Each test
 * gets a fresh WorkManager, Activity and server in setUp, and the server is closed afterwards.
 * Responses must be queued before the work runs, because each request consumes the next queued
 * response.
 */
package com.renvolix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import com.renvolix.HostStandIns;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest
{
    /**
     * Unique work names that runUniqueWork looks up; they must match the names under which
     * AnalyticsBridge enqueues its workers, or the lookup's get(0) fails on an empty list.
     */
    private static final String AppClosedWork = "SyboAnalyticsWorker_AppClosed";
    private static final String AppRunningWork = "SyboAnalyticsWorker_AppRunning";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockWebServer server;

    @Before
    public void setUp() throws Exception
    {
        HostStandIns.initWorkManager();
        HostStandIns.startUnity();
        server = HostStandIns.startEventsServer();
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /**
     * Writes the content as UTF-8 under the temporary root and creates any parent folders, so a
     * path such as "enc/..." puts the file in a subfolder.
     */
    private File eventFile(String path, String content) throws Exception
    {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Queues one response per code, answered in queue order, so respond(200, 500) makes the first
     * send succeed and the second fail.
     */
    private void respond(int... codes)
    {
        for (int code : codes)
        {
            server.enqueue(new MockResponse.Builder().code(code).build());
        }
    }

    /**
     * Schedules the app-closed upload over the whole temporary folder, with maxChunks bounding
     * which chunk indices are sent. closeApp clears the Activity only after scheduling, and the
     * work is then released with its initial delay met.
     */
    private WorkInfo runAppClosed(int maxChunks, boolean closeApp) throws Exception
    {
        AnalyticsBridge.SetupWorkerForAppClosed(HostStandIns.eventsUrl(server), "BackEnd/1.0",
                folder.getRoot().getPath(), maxChunks, 5f, true);
        if (closeApp)
        {
            UnityPlayer.currentActivity = null;
        }
        return HostStandIns.runUniqueWork(AppClosedWork, true);
    }

    @Test
    public void appClosedUploadsChunksInOrderThenBufferAndDeletesThem() throws Exception
    {
        // The files are created out of send order, and chunk 1 sits in a subfolder, to show that
        // the worker finds files below the root, orders chunks by index and sends the buffer last.
        File buffer = eventFile("Sybo_Analytics_Buffer.log", "buffer");
        File chunk1 = eventFile("enc/Sybo_Analytics_Chunk_1.log", "one");
        File chunk0 = eventFile("Sybo_Analytics_Chunk_0.log", "zero");
        // With maxChunks 2 only indices 0 and 1 count, so chunk 2 must be neither sent nor
        // deleted.
        File beyondMax = eventFile("Sybo_Analytics_Chunk_2.log", "two");
        respond(200, 200, 200);

        assertEquals(WorkInfo.State.SUCCEEDED, runAppClosed(2, true).getState());

        assertEquals(3, server.getRequestCount());
        // Each row holds the body and the expected Content-Encoded header in send order; only the
        // file under enc/ is expected to carry "true".
        String[][] expected = {{"zero", "false"}, {"one", "true"}, {"buffer", "false"}};
        for (String[] e : expected)
        {
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("/events", request.getTarget());
            assertEquals(e[0], request.getBody().utf8());
            assertEquals(e[1], request.getHeaders().get("Content-Encoded"));
            assertEquals("application/octet-stream", request.getHeaders().get("Content-Type"));
            assertEquals("BackEnd/1.0", request.getHeaders().get("User-Agent"));
        }
        assertFalse(chunk0.exists() || chunk1.exists() || buffer.exists());
        assertTrue(beyondMax.exists());
    }

    @Test
    public void appClosedStopsWithRetryAtTheFirstFailedSendAndKeepsThatFile() throws Exception
    {
        File chunk0 = eventFile("Sybo_Analytics_Chunk_0.log", "zero");
        File chunk1 = eventFile("Sybo_Analytics_Chunk_1.log", "one");
        File buffer = eventFile("Sybo_Analytics_Buffer.log", "buffer");
        // Chunk 0 gets a 200 and chunk 1 a 500; no third response is queued because the worker is
        // expected to stop at the failure.
        respond(200, 500);

        WorkInfo info = runAppClosed(2, true);

        // ENQUEUED with one run attempt means the worker asked for a retry rather than failing.
        // The sent chunk is deleted, while the failed chunk and the unsent buffer are kept.
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertEquals(2, server.getRequestCount());
        assertFalse(chunk0.exists());
        assertTrue(chunk1.exists() && buffer.exists());
    }

    @Test
    public void appClosedRetriesWithoutSendingWhileAnActivityIsPresent() throws Exception
    {
        File buffer = eventFile("Sybo_Analytics_Buffer.log", "buffer");

        // closeApp false leaves the Activity in place, which the worker treats as the app still
        // running: it retries without sending or deleting anything.
        WorkInfo info = runAppClosed(1, false);

        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(0, server.getRequestCount());
        assertTrue(buffer.exists());
    }

    @Test
    public void appClosedWithoutEventFilesSucceeds() throws Exception
    {
        // A file whose name matches no event file name is ignored, so there is nothing to send and
        // the work succeeds.
        eventFile("other.log", "not an event file");

        assertEquals(WorkInfo.State.SUCCEEDED, runAppClosed(1, true).getState());
        assertEquals(0, server.getRequestCount());
    }

    /** What the game's C# side implements: hands out batches and hears of each send. */
    static class Batches implements AnalyticsBridge.FlushWhileRunningCallback
    {
        /**
         * Batches still to send, head first. GetData and GetDataMd5 read the head and
         * OnDataSendComplete removes it, so the next send sees the next batch.
         */
        final ArrayDeque<String> pending;
        /**
         * Callback calls in the order received, recorded as "started" and "complete <code>".
         */
        final List<String> heard = new ArrayList<>();
        /**
         * What OnDataSendComplete returns; true asks the worker to retry.
         */
        boolean retryOnComplete;

        Batches(String... batches) { pending = new ArrayDeque<>(Arrays.asList(batches)); }

        public boolean HasData() { return !pending.isEmpty(); }
        public void OnDataSendStarted() { heard.add("started"); }
        public boolean OnDataSendComplete(int statusCode, String errorMessage)
        {
            heard.add("complete " + statusCode);
            pending.poll();
            return retryOnComplete;
        }
        public byte[] GetData() { return pending.peek().getBytes(StandardCharsets.UTF_8); }
        public String GetDataMd5() { return "md5-" + pending.peek(); }
    }

    /**
     * Schedules the app-running flush with the given callback, and stopFirst stops it before the
     * work is released. Only the network constraint is met here, because delayed is false.
     */
    private WorkInfo runAppRunning(Batches callback, boolean stopFirst) throws Exception
    {
        AnalyticsBridge.SetupWorkerForAppRunning(HostStandIns.eventsUrl(server), "BackEnd/1.0", callback, 5f, true);
        if (stopFirst)
        {
            AnalyticsBridge.StopWorkerForAppRunning();
        }
        return HostStandIns.runUniqueWork(AppRunningWork, false);
    }

    @Test
    public void appRunningPostsEachBatchAsJsonThenStopsWhenNoDataIsLeft() throws Exception
    {
        Batches callback = new Batches("{\"a\":1}", "{\"b\":2}");
        // Both 200 and 202 count as success, so both batches go out in one pass.
        respond(200, 202);

        assertEquals(WorkInfo.State.SUCCEEDED, runAppRunning(callback, false).getState());

        for (String batch : new String[] {"{\"a\":1}", "{\"b\":2}"})
        {
            RecordedRequest request = server.takeRequest();
            assertEquals(batch, request.getBody().utf8());
            assertEquals("application/json", request.getHeaders().get("Content-Type"));
            assertEquals("BackEnd/1.0", request.getHeaders().get("User-Agent"));
        }
        // After the second completion the queue is empty, so HasData is false and the worker ends,
        // leaving InFlush false and FlushCallback cleared.
        assertEquals(Arrays.asList("started", "complete 200", "started", "complete 202"), callback.heard);
        assertFalse(AnalyticsBridge.InFlush);
        assertNull(AnalyticsBridge.FlushCallback);
    }

    @Test
    public void appRunningRetriesWhenTheCallerAsksOnCompletion() throws Exception
    {
        Batches callback = new Batches("{\"a\":1}", "{\"b\":2}");
        callback.retryOnComplete = true;
        // Only one response is queued because the callback asks for a retry after the first send,
        // which ends the pass with the second batch still pending.
        respond(503);

        WorkInfo info = runAppRunning(callback, false);

        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, server.getRequestCount());
        assertEquals(Arrays.asList("started", "complete 503"), callback.heard);
        // InFlush stays true while the work waits for its retry.
        assertTrue(AnalyticsBridge.InFlush);
    }

    @Test
    public void appRunningStoppedBeforeItsPassSucceedsWithoutSending() throws Exception
    {
        Batches callback = new Batches("{\"a\":1}");

        // The worker is expected to end at once, with no request and no started or complete call.
        assertEquals(WorkInfo.State.SUCCEEDED, runAppRunning(callback, true).getState());
        assertEquals(0, server.getRequestCount());
        assertTrue(callback.heard.isEmpty());
    }
}
